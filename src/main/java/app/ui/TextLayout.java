/*
 * Wraps a string into lines at the screen width and draws them. Wrapping is lazy: lineCount is -1
 * until getTotalHeight or drawLines first needs the layout, and both lock the layout while
 * wrapping and reading. lineEnds holds the sorted character indexes where lines break.
 */
package app.ui;

import platform.display.system.Platform;

final class TextLayout {

	private String text;

	private int lineCount;

	private int[] lineEnds;

	private boolean inverted;

	private int maxWidth;

	private int margin;

	public TextLayout() {
		this( null );
	}

	public TextLayout( String text ) {
		lineEnds = new int[4];
		inverted = false;
		maxWidth = -1;
		margin = 0;
		synchronized ( this ) {
			this.text = text;
			lineCount = -1;
		}
	}

	/**
	 * Inserts index in sorted order, growing the array by 4 when only one free slot would remain.
	 */
	private void addLineBreak( int index ) {
		int pos;
		for ( pos = 0; pos < lineCount && index >= lineEnds[pos]; pos++ ) {
		}

		if ( lineCount + 1 == lineEnds.length ) {
			int[] grown = new int[lineEnds.length + 4];
			System.arraycopy( lineEnds, 0, grown, 0, lineCount );
			lineEnds = grown;
		}

		System.arraycopy( lineEnds, pos, lineEnds, pos + 1, lineCount - pos );
		lineEnds[pos] = index;
		lineCount++;
	}

	/**
	 * Breaks at each newline. When a line grows past maxWidth, it breaks at the last space seen
	 * or, if there is none, before the overflowing character. With a space at index 5 and an
	 * overflow at 12, the break goes at 6 and scanning restarts from 6.
	 */
	private void wrapText() {
		if ( text != null ) {
			maxWidth = Platform.getInstance().getScreen().getWidth() - margin;
			lineCount = 0;
			Font font = Font.getInstance();

			int lineStart = 0;

			int next = 0;
			for ( int pos = 0; pos < text.length(); pos++ ) {
				if ( text.charAt( pos ) == ' ' ) {
					next = pos + 1;
				}

				if ( text.charAt( pos ) == '\n' ) {
					addLineBreak( pos );
					lineStart = pos + 1;
					next = 0;
					continue;
				}

				if ( font.stringWidth( text, lineStart, pos - lineStart + 1 ) > maxWidth ) {
					if ( next != 0 ) {
						addLineBreak( next );
						pos = next - 1;
					}
					else {
						addLineBreak( pos );
						next = pos;
					}
					lineStart = next;
					next = 0;
				}
			}
		}
	}

	public final int getTotalHeight() {
		synchronized ( this ) {
			if ( lineCount == -1 )
				wrapText();
			Font font = Font.getInstance();
			if ( text == null )
				return 0;
			// Text without breaks, including the empty string, takes one line.
			if ( lineCount == 0 )
				return font.getHeight();
			int total = lineCount * font.getHeight();

			// A line is added when text follows the last break, as drawLines draws it: "ab\n" breaks
			// at index 2, and the newline itself makes a second, blank line.
			if ( lineEnds[lineCount - 1] != text.length() ) {
				total += font.getHeight();
			}

			return total;
		}
	}

	public final int drawLines( Graphics g ) {
		if ( text != null ) {
			synchronized ( this ) {
				if ( lineCount == -1 )
					wrapText();
				Font font = Font.getInstance();

				int start = 0;
				int y = 0;
				for ( int k = 0; k < lineCount; k++ ) {
					// Each line's background is filled first across maxWidth, white unless
					// inverted.
					g.setGrayScale( inverted ? 0 : 255 );
					g.fillRect( 0, y, maxWidth, font.getHeight() );
					g.setGrayScale( inverted ? 255 : 0 );
					g.drawSubstring( text, start, lineEnds[k] - start, 0, y, 0 );
					start = lineEnds[k];
					y += font.getHeight();
				}

				// Draws the text after the last break, or one blank line for empty text; y ends as
				// the total height drawn.
				if ( start != text.length() || text.length() == 0 ) {
					g.setGrayScale( inverted ? 0 : 255 );
					g.fillRect( 0, y, maxWidth, font.getHeight() );
					g.setGrayScale( inverted ? 255 : 0 );
					g.drawSubstring( text, start, text.length() - start, 0, y, 0 );
					y += font.getHeight();
				}

				return y;
			}
		}
		return 0;
	}
}
