/*
 * Lazily creates one shared 14-point plain sans-serif font and its metrics, taken from the
 * graphics of a throwaway 1x1 image; Graphics sets this font and measures text with it.
 */
package app.ui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The one font of the screens: a plain sans-serif java.awt font, measured on an offscreen image
 * so that it works with no display.
 */
public final class Font {

	private static Font instance;

	final java.awt.Font font;

	final FontMetrics metrics;

	private Font() {
		font = new java.awt.Font( java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 14 );
		Graphics2D g = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB ).createGraphics();
		metrics = g.getFontMetrics( font );
		g.dispose();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized Font getInstance() {
		if ( instance == null ) {
			instance = new Font();
		}
		return instance;
	}

	public final int getHeight() {
		return metrics.getHeight();
	}

	public final int stringWidth( String text ) {
		return metrics.stringWidth( text );
	}

	public final int stringWidth( String text, int offset, int length ) {
		// Measures characters offset to offset plus length minus one, e.g. ("abcdef", 2, 3)
		// measures "cde"; out-of-range values make substring throw.
		return metrics.stringWidth( text.substring( offset, offset + length ) );
	}
}
