/*
 * Base for widget screens: creates a platform handle for each widget and supplies empty defaults
 * for pointer, key, size and visibility callbacks, which subclasses override as needed. The
 * repaint methods are final and forward to the parent.
 */
package app.ui;

import app.ui.canvas.CanvasScreen;
import platform.display.system.Platform;

public abstract class Widget extends MainMenu {

	/**
	 * The handle is created in this constructor, so it exists before any subclass constructor code
	 * runs.
	 */
	protected Widget() {
		handle = Platform.getInstance().getEvents().createHandle( this );
	}

	/**
	 * Static shortcut to the same key-code mapping that ScreenManager and Dispatcher use.
	 */
	public static int getGameAction( int keyCode ) {
		return ScreenManager.mapKey( keyCode );
	}

	@Override
	protected void onPointerPress( int x, int y ) {
	}

	@Override
	protected void onHide() {
	}

	@Override
	protected void showNotify() {
	}

	@Override
	protected void onPointerDrag( int x, int y ) {
	}

	@Override
	public final void repaint( int x, int y, int width, int height ) {
		super.repaint( x, y, width, height );
	}

	@Override
	public final void repaint() {
		super.repaint();
	}

	@Override
	protected void onPointerUp( int x, int y ) {
	}

	/**
	 * Runs once per widget. Canvas screens get lastWidth and lastHeight set to -1, as in
	 * Dispatcher.sizeChanged. The viewport updates only when manager is set.
	 */
	public final void takeFullScreen() {
		if ( !fullScreen ) {
			fullScreen = true;

			if ( this instanceof CanvasScreen ) {
				lastWidth = -1;
				lastHeight = -1;
			}

			if ( manager != null ) {
				updateViewport();
			}
		}
	}

	@Override
	protected void onSizeChanged( int width, int height ) {
	}

	@Override
	protected void onKeyPress( int keyCode ) {
	}

	@Override
	protected void onKeyRepeat( int keyCode ) {
	}

	@Override
	protected void onKeyRelease( int keyCode ) {
	}
}
