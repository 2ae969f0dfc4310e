// Stand-in for the phone runtime's repaint: paints a region through the display listener into the
// display's offscreen buffer, then shows the buffer in the window if there is one.
package platform.display.system.events;

import app.ui.Graphics;
import platform.display.DisplayListener;
import platform.display.Displays;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class RepaintEvent extends QueuedEvent {

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	public RepaintEvent( EventQueue queue, int x, int y, int width, int height ) {
		super( queue );
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		Displays display = Displays.primary();
		DisplayListener listener = display.getListener();
		// With no listener, the repaint is dropped and nothing is shown.
		if ( listener == null ) {
			return;
		}
		BufferedImage buffer = display.getBuffer();
		synchronized ( buffer ) {
			Graphics2D g = buffer.createGraphics();
			try {
				g.clipRect( x, y, width, height );
				listener.paint( new Graphics( g ) );
			} finally {
				g.dispose();
			}
		}
		display.show();
	}
}
