/*
 * Wraps a Graphics2D behind int colours and anchor flags: alignX and alignY turn an anchor point
 * into a top-left corner for images and text, and translate keeps its own running offsets beside
 * those it applies.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws on a java.awt surface. getTranslateX and getTranslateY return the current translation,
 * which Dispatcher.paint uses to undo it. Anchors: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT,
 * 16 TOP, 32 BOTTOM, 64 BASELINE; 0 is top-left.
 */
public final class Graphics {

	private final Graphics2D g;

	/**
	 * Sum of all translate offsets since construction; the wrapped Graphics2D is never asked for
	 * them.
	 */
	private int translateX;

	private int translateY;

	public Graphics( Graphics2D g ) {
		this.g = g;
		g.setFont( Font.getInstance().font );
	}

	public final void setColor( int rgb ) {
		// Masks off the top byte, so any alpha bits are dropped and the colour is always opaque,
		// e.g. 0x80ff0000 draws opaque red.
		g.setColor( new Color( rgb & 0xffffff ) );
	}

	/**
	 * Sets the drawing colour to the grey level, 0 black to 255 white.
	 */
	public final void setGrayScale( int level ) {
		// Puts the same level in all three channels, e.g. 128 gives 0x808080.
		setColor( level << 16 | level << 8 | level );
	}

	public final void fillRect( int x, int y, int width, int height ) {
		g.fillRect( x, y, width, height );
	}

	public final void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
		g.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
	}

	/**
	 * Angles in degrees, counter-clockwise from three o'clock.
	 */
	public final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
		g.fillArc( x, y, width, height, startAngle, arcAngle );
	}

	public final void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 ) {
		// Three-point polygon; fillPolygon closes it back to the first point.
		g.fillPolygon( new int[] { x1, x2, x3 }, new int[] { y1, y2, y3 }, 3 );
	}

	/**
	 * A quarter of a 14 px disc with its top-left corner at x, y, starting at startAngle: the
	 * caller centres it by subtracting 7 from both coordinates.
	 */
	public final void drawDot( int x, int y, int startAngle ) {
		g.fillArc( x, y, 14, 14, startAngle, 90 );
	}

	public final void drawImage( Image image, int x, int y, int anchor ) {
		// The anchor aligns the image's box at x, y, e.g. anchor 1 with width 40 draws from x -
		// 20; the vertical bits work the same way with the height.
		g.drawImage( image.pixels, alignX( x, image.getWidth(), anchor ), alignY( y, image.getHeight(), anchor ), null );
	}

	/**
	 * Copies a width x height region from sx, sy to x, y (top-left). Transform 2 mirrors it
	 * horizontally and 1 vertically.
	 */
	public final void drawRegion( Image image, int sx, int sy, int width, int height, int transform, int x, int y ) {
		int left = sx;
		int right = sx + width;
		int top = sy;
		int bottom = sy + height;
		// Swapping the source edges makes drawImage read the region back to front, which mirrors
		// it while the destination rectangle stays the same; e.g. sx 10, width 20 reads from 30 to
		// 10.
		if ( ( transform & 2 ) != 0 ) {
			left = right;
			right = sx;
		}
		if ( ( transform & 1 ) != 0 ) {
			top = bottom;
			bottom = sy;
		}
		g.drawImage( image.pixels, x, y, x + width, y + height, left, top, right, bottom, null );
	}

	/**
	 * y is the top of the text.
	 */
	public final void drawString( String text, int x, int y ) {
		drawSubstring( text, 0, text.length(), x, y, 0 );
	}

	public final void drawSubstring( String text, int offset, int length, int x, int y, int anchor ) {
		Font font = Font.getInstance();
		int ascent = font.metrics.getAscent();
		// With BASELINE the baseline sits at y, so the top is y minus the ascent; otherwise the
		// font height is aligned as for an image. Either way the string is drawn at top plus
		// ascent, because Graphics2D.drawString takes a baseline.
		int top = ( anchor & 64 ) != 0 ? y - ascent : alignY( y, font.getHeight(), anchor );
		g.drawString( text.substring( offset, offset + length ), alignX( x, font.stringWidth( text, offset, length ), anchor ), top + ascent );
	}

	public final void translate( int x, int y ) {
		// Kept here as well as applied, because the getters report these sums.
		translateX += x;
		translateY += y;
		g.translate( x, y );
	}

	public final int getTranslateX() {
		return translateX;
	}

	public final int getTranslateY() {
		return translateY;
	}

	public final void setClip( int x, int y, int width, int height ) {
		// Replaces any earlier clip, in the current translated coordinates.
		g.setClip( x, y, width, height );
	}

	public final void setClipSize( int width, int height ) {
		setClip( 0, 0, width, height );
	}

	private static int alignX( int x, int width, int anchor ) {
		// HCENTER wins when RIGHT is also set; LEFT or no bit leaves x as it is. Halving
		// truncates: width 41 centred at 100 starts at 80.
		if ( ( anchor & 1 ) != 0 ) {
			return x - width / 2;
		}
		if ( ( anchor & 8 ) != 0 ) {
			return x - width;
		}
		return x;
	}

	private static int alignY( int y, int height, int anchor ) {
		// VCENTER wins over BOTTOM; TOP, BASELINE or no bit leave y as it is, and drawSubstring
		// handles BASELINE before calling this.
		if ( ( anchor & 2 ) != 0 ) {
			return y - height / 2;
		}
		if ( ( anchor & 32 ) != 0 ) {
			return y - height;
		}
		return y;
	}
}
