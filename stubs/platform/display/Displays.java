// Stand-in for the phone's display: its listener, the offscreen buffer that repaints draw into,
// and the window (if any) that shows that buffer.
package platform.display;

import app.ui.canvas.CanvasScreen;
import platform.display.system.Platform;

import java.awt.Component;
import java.awt.image.BufferedImage;

public final class Displays {

	private static final Displays primary = new Displays();

	private static final KeyState keyState = new KeyState();

	private final BufferedImage buffer;

	private volatile DisplayListener listener;

	private volatile Component window;

	private Displays() {
		Platform.Screen screen = Platform.getInstance().getScreen();
		// The buffer's size is fixed at construction by the 360 x 480 Platform screen.
		buffer = new BufferedImage( screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB );
	}

	public static Displays primary() {
		return primary;
	}

	/**
	 * The phone has one display, so the current one is the primary one.
	 */
	public static Displays current() {
		return primary;
	}

	/**
	 * In this stub the canvas argument is ignored: every canvas shares one KeyState.
	 */
	public static KeyState keyStateOf( CanvasScreen canvas ) {
		return keyState;
	}

	public DisplayListener getListener() {
		return listener;
	}

	public void setListener( DisplayListener listener ) {
		this.listener = listener;
	}

	/**
	 * What was painted last. Lock it while reading it.
	 */
	public BufferedImage getBuffer() {
		return buffer;
	}

	/**
	 * The component that shows the buffer; the launcher sets it.
	 */
	public void setWindow( Component window ) {
		this.window = window;
	}

	/**
	 * Shows the buffer in the window, if there is one.
	 */
	public void show() {
		Component shown = window;
		if ( shown != null ) {
			shown.repaint();
		}
	}
}
