/*
 * Paints a white background, an optional marquee, the wrapped title and a scrolled list below
 * them. Keys mapped to actions 1 and 6 scroll that list by steps that subclasses compute.
 */
package app.ui;

/**
 * Scene with a title and a list scrolled by scrollOffset pixels.
 */
public abstract class SceneBase extends MainMenu {

	abstract int computeDelta( int action, int offset, int limit );

	@Override
	final void paint( Graphics g ) {
		g.setGrayScale( 255 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		g.setGrayScale( 0 );

		int top = 0;
		if ( marquee != null )
			top += marquee.draw( g );

		// Translations are stacked and then undone: a marquee 16 high and a title 32 high give
		// listTop 49, the list is shifted up by scrollOffset, and the final moves return to the
		// origin.
		g.translate( 0, top );
		TextLayout title = new TextLayout( getTitle() );
		int bottom = title.drawLines( g ) + top;
		g.setClip( 0, title.getTotalHeight(), getWidth(), title.getTotalHeight() );
		int listTop = bottom + 1;

		g.translate( 0, listTop - top );
		g.setClipSize( getWidth(), getHeight() - listTop );
		g.translate( 0, -scrollOffset );
		drawList( g );
		g.translate( 0, scrollOffset );
		g.translate( 0, -listTop );
	}

	@Override
	final void onHide() {
		super.onHide();
	}

	abstract int drawList( Graphics g );

	@Override
	void showNotify() {
		scrollOffset = 0;
		super.showNotify();
	}

	@Override
	final void repaint() {
		super.repaint();
	}

	@Override
	final void onKeyPress( int keyCode ) {
		int action = ScreenManager.mapKey( keyCode );

		if ( action == 1 || action == 6 ) {
			// limit is the bottom edge of the visible area, the offset plus scrollLimit.
			scrollOffset += computeDelta( action, scrollOffset, scrollOffset + scrollLimit );
			super.repaint();
		}
	}

	@Override
	final void onKeyRepeat( int keyCode ) {
		onKeyPress( keyCode );
	}
}
