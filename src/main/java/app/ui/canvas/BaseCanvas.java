/*
 * Abstract full-screen canvas: prepareDisplay calls takeFullScreen, the display size getters
 * forward to getWidth and getHeight, and subclasses implement render, which MainMenu.paint calls.
 */
package app.ui.canvas;

import app.ui.Graphics;

/**
 * A canvas covering the whole screen, drawn through render.
 */
public abstract class BaseCanvas extends CanvasScreen {

	protected BaseCanvas() {
	}

	/**
	 * Takes the whole screen. The size is reported afresh to onSizeChanged once shown.
	 */
	public final void prepareDisplay() {
		takeFullScreen();
	}

	public final int getDisplayWidth() {
		return getWidth();
	}

	public final int getDisplayHeight() {
		return getHeight();
	}

	public abstract void render( Graphics g );
}
