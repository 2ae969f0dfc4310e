/*
 * Wraps a BufferedImage decoded by ImageIO from a slice of a byte array; createImage is the only
 * way to build one and rejects data it cannot decode, so pixels is never null.
 */
package app.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image decoded from PNG bytes. Graphics draws its pixels.
 */
public final class Image {

	final BufferedImage pixels;

	private Image( BufferedImage pixels ) {
		this.pixels = pixels;
	}

	/**
	 * Throws IllegalArgumentException when the bytes are not an image ImageIO can read.
	 */
	public static Image createImage( byte[] data, int offset, int length ) {
		BufferedImage decoded;
		try {
			decoded = ImageIO.read( new ByteArrayInputStream( data, offset, length ) );
		} catch ( IOException e ) {
			throw new IllegalArgumentException( e );
		}
		// ImageIO.read returns null rather than throwing when no reader recognises the data.
		if ( decoded == null ) {
			throw new IllegalArgumentException( "not an image" );
		}
		return new Image( decoded );
	}

	public final int getWidth() {
		return pixels.getWidth();
	}

	public final int getHeight() {
		return pixels.getHeight();
	}
}
