/*
 * Paints one line of text tiled across the current screen's width, starting at startX, with each
 * copy advanced by the text width plus gap. The static width, speed and gap settings are shared by
 * all instances.
 */
package app.ui;

import platform.display.DisplayListener;
import platform.display.Displays;

public final class Marquee {

	String text;

	Marquee next;

	int startX;

	int scrollOffset;

	static int scrollWidth = 250;

	static int scrollSpeed = 5;

	static int gap = 10;

	static int lineHeight() {
		Font font = Font.getInstance();

		return font.getHeight();
	}

	/**
	 * Returns the font height, the vertical space the line used.
	 */
	final int draw( Graphics g ) {
		Font font = Font.getInstance();

		// Locks this marquee while its text and offsets are read.
		synchronized ( this ) {
			int step = font.stringWidth( text ) + gap;
			g.drawString( text, startX, 0 );
			int x = startX + step;
			DisplayListener listener = Displays.current().getListener();
			for ( ; x < listener.getCurrentScreen().getWidth(); x += step ) {
				g.drawString( text, x, 0 );
			}

			// Once the first copy has moved fully off the left edge, scrollOffset records where
			// the second copy begins.
			if ( startX + step < 0 )
				scrollOffset = startX + step;
		}

		return font.getHeight();
	}
}
