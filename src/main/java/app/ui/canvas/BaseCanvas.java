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
		drawOverlay();
	}

	public final int getDisplayWidth() {
		return resetViewport();
	}

	public final int getDisplayHeight() {
		return selectAtPointer();
	}

	public abstract void render( Graphics g );
}
