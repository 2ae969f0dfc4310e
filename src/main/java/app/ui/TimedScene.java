/*
 * Shows a frame's text content, with an optional overlay image, as a scrolling list under the
 * title.
 */
package app.ui;

/**
 * Scrolling scene with an optional overlay. getDelay is the auto-transition delay in ms,
 * and -2 means none.
 */
public final class TimedScene extends SceneBase {

	public final static Option okResult = new Option( "OK" );

	/**
	 * The scene that was current before the first timed scene was shown; the release handler
	 * switches back to it and clears it.
	 */
	static MainMenu previousScene;

	SoundPlayer frame;

	int delay;

	static ReleaseListener releaseHandler = new ReleaseHandler();

	public final int getDelay() {
		return delay;
	}

	@Override
	final int computeDelta( int action, int offset, int limit ) {
		Font font = Font.getInstance();

		// Scrolls up one line unless already at the top, and scrolls down one line while the
		// visible bottom is above the larger of the overlay width and the content height.
		if ( action == 1 && offset != 0 ) {
			return -font.getHeight();
		}

		if ( action == 6 ) {
			SoundPlayer player = frame;
			if ( player.content != null && limit < (player.overlay != null && player.overlay.getWidth() > player.content.getTotalHeight() ? player.overlay.getWidth() : player.content.getTotalHeight()) ) {
				return font.getHeight();
			}
		}

		return 0;
	}

	@Override
	final int drawList( Graphics g ) {
		SoundPlayer player = frame;

		if ( player.content == null ) {
			return 0;
		}

		if ( player.overlay != null ) {
			g.drawImage( player.overlay, 0, 0, 20 );
			// The text is shifted right by the overlay's height plus 2 pixels, then shifted back
			// after drawing.
			g.translate( player.overlay.getHeight() + 2, 0 );
		}

		int drawn = player.content.drawLines( g );

		if ( player.overlay != null ) {
			g.translate( -player.overlay.getHeight() - 2, 0 );
		}

		return drawn;
	}

	@Override
	final void showNotify() {
		super.showNotify();
		// SceneBase.showNotify also zeroes scrollOffset, and this repeats it after the parent
		// call.
		scrollOffset = 0;
	}
}
