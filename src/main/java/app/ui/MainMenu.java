/*
 * Base screen whose input and notice hooks are empty: repaint requests go through the manager set
 * by onAttach, onAttach reports a changed size before the shown notice, and isShown asks the
 * manager whether this screen is current.
 */
package app.ui;

import app.ui.canvas.BaseCanvas;
import platform.display.system.Platform;
import platform.display.system.events.ScreenHandle;

/**
 * Base of every screen. The hooks do nothing here; Widget and SceneBase override them. lastWidth
 * and lastHeight hold the last width and height reported to onSizeChanged, -1 before any.
 */
public abstract class MainMenu {

	ScreenHandle handle;

	ScreenManager manager;

	int lastWidth = -1;

	int lastHeight = -1;

	boolean fullScreen;

	Marquee marquee;

	int scrollOffset;

	int scrollLimit;

	String title;

	ReleaseListener listener;

	MainMenu() {
	}

	/**
	 * A canvas draws itself through render. Other screens override this.
	 */
	void paint( Graphics g ) {
		// Only BaseCanvas subclasses draw by default; any other screen that does not override this
		// paints nothing.
		if ( this instanceof BaseCanvas ) {
			( ( BaseCanvas ) this ).render( g );
		}
	}

	void onKeyPress( int keyCode ) {
	}

	void onKeyRelease( int keyCode ) {
	}

	void onKeyRepeat( int keyCode ) {
	}

	void onPointerPress( int x, int y ) {
	}

	void onPointerDrag( int x, int y ) {
	}

	void onPointerUp( int x, int y ) {
	}

	void onSizeChanged( int width, int height ) {
	}

	void showNotify() {
	}

	void onHide() {
	}

	/**
	 * Asks for a repaint of a region. The manager drops it unless this screen is current.
	 */
	void repaint( int x, int y, int width, int height ) {
		// Before onAttach has set manager, repaint requests are dropped here.
		if ( manager != null ) {
			manager.postEvent( this, x, y, width, height );
		}
	}

	void repaint() {
		repaint( 0, 0, getWidth(), getHeight() );
	}

	public int getWidth() {
		return Platform.getInstance().getScreen().getWidth();
	}

	public int getHeight() {
		return Platform.getInstance().getScreen().getHeight();
	}

	/**
	 * Calls onSizeChanged only when the size differs from the one last reported.
	 */
	void updateViewport() {
		int width = getWidth();
		int height = getHeight();
		// Both start at -1, so the first call always reports; a change such as 240x320 to 320x240
		// reports once, and repeated calls at the same size do nothing.
		if ( width != lastWidth || height != lastHeight ) {
			lastWidth = width;
			lastHeight = height;
			onSizeChanged( width, height );
		}
	}

	String getTitle() {
		return title;
	}

	ReleaseListener getReleaseListener() {
		return listener;
	}

	/**
	 * Called when the screen is about to be shown by manager: size check, then the shown notice.
	 */
	void onAttach( ScreenManager manager ) {
		// Set first, so repaint calls made from onSizeChanged or showNotify reach the manager.
		this.manager = manager;
		updateViewport();
		showNotify();
	}

	/**
	 * The hidden notice for a screen that was left.
	 */
	void notifyHidden() {
		onHide();
	}

	boolean isShown() {
		// False until attached; after that the manager decides.
		return manager != null && manager.isCurrent( this );
	}
}
