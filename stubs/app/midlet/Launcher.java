// Stand-in for the phone runtime's application launcher: reads the app descriptor, starts the
// MIDlet it names and shows the display in a 360 x 480 window with keys and mouse as the phone's
// keys and pointer.
package app.midlet;

import platform.display.DisplayListener;
import platform.display.Displays;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class Launcher {

	private Launcher() {
	}

	/**
	 * args[0], if given, is the path of the descriptor to use instead of the one on the classpath.
	 */
	public static void main( String[] args ) throws Exception {
		if ( args.length > 0 ) {
			try ( InputStream in = Files.newInputStream( Paths.get( args[0] ) ) ) {
				SystemSettings.useDescriptor( SystemSettings.readDescriptor( in ) );
			}
		}
		SystemSettings.launched = true;
		String className = SystemSettings.getProperty( "MIDlet-1" ).split( "," )[2].trim();
		SystemSettings midlet = ( SystemSettings ) Class.forName( className ).getDeclaredConstructor().newInstance();
		midlet.startGame();
		SwingUtilities.invokeAndWait( () -> open( midlet ) );
	}

	private static void open( SystemSettings midlet ) {
		Displays display = Displays.primary();
		BufferedImage buffer = display.getBuffer();
		JPanel panel = new JPanel() {
			@Override
			protected void paintComponent( java.awt.Graphics g ) {
				synchronized ( buffer ) {
					g.drawImage( buffer, 0, 0, null );
				}
			}
		};
		panel.setPreferredSize( new Dimension( buffer.getWidth(), buffer.getHeight() ) );
		panel.setFocusable( true );
		panel.addKeyListener( new KeyAdapter() {

			// Device key code of each key held down, by AWT key code: a second press while held
			// is the key repeating.
			private final Map<Integer, Integer> held = new HashMap<>();

			@Override
			public void keyPressed( KeyEvent e ) {
				int code = deviceKey( e );
				DisplayListener listener = display.getListener();
				if ( code == 0 || listener == null ) {
					return;
				}
				if ( held.putIfAbsent( e.getKeyCode(), code ) == null ) {
					listener.keyPressed( code );
				} else {
					listener.keyRepeated( code );
				}
			}

			@Override
			public void keyReleased( KeyEvent e ) {
				Integer code = held.remove( e.getKeyCode() );
				DisplayListener listener = display.getListener();
				if ( code != null && listener != null ) {
					listener.keyReleased( code );
				}
			}
		} );
		MouseAdapter mouse = new MouseAdapter() {

			@Override
			public void mousePressed( MouseEvent e ) {
				DisplayListener listener = display.getListener();
				if ( listener != null ) {
					listener.pointerPressed( e.getX(), e.getY() );
				}
			}

			@Override
			public void mouseDragged( MouseEvent e ) {
				DisplayListener listener = display.getListener();
				if ( listener != null ) {
					listener.pointerDragged( e.getX(), e.getY() );
				}
			}

			@Override
			public void mouseReleased( MouseEvent e ) {
				DisplayListener listener = display.getListener();
				if ( listener != null ) {
					listener.pointerReleased( e.getX(), e.getY() );
				}
			}
		};
		panel.addMouseListener( mouse );
		panel.addMouseMotionListener( mouse );

		JFrame frame = new JFrame( SystemSettings.getProperty( "MIDlet-Name" ) );
		frame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		frame.addWindowListener( new WindowAdapter() {

			@Override
			public void windowIconified( WindowEvent e ) {
				midlet.pauseGame();
			}

			@Override
			public void windowDeiconified( WindowEvent e ) {
				midlet.startGame();
			}

			@Override
			public void windowClosing( WindowEvent e ) {
				midlet.destroyGame();
			}
		} );
		frame.add( panel );
		frame.setResizable( false );
		frame.pack();
		frame.setLocationRelativeTo( null );
		display.setWindow( panel );
		frame.setVisible( true );
		panel.requestFocusInWindow();
	}

	/**
	 * Arrows -1 up, -2 down, -3 left, -4 right; Enter -5 (fire); F1 -6 and F2 -7 (softkeys);
	 * digits, * and # as their characters. 0 for any other key.
	 */
	private static int deviceKey( KeyEvent e ) {
		switch ( e.getKeyCode() ) {
		case KeyEvent.VK_UP:
			return -1;
		case KeyEvent.VK_DOWN:
			return -2;
		case KeyEvent.VK_LEFT:
			return -3;
		case KeyEvent.VK_RIGHT:
			return -4;
		case KeyEvent.VK_ENTER:
			return -5;
		case KeyEvent.VK_F1:
			return -6;
		case KeyEvent.VK_F2:
			return -7;
		default:
			char c = e.getKeyChar();
			return c >= '0' && c <= '9' || c == '*' || c == '#' ? c : 0;
		}
	}
}
