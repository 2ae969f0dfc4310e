/*
 * Abstract Widget subclass adding nothing but a protected constructor.
 */
package app.ui.canvas;

import app.ui.Widget;

/**
 * A screen that draws itself. Dispatcher sends its keys through the display's KeyState first.
 */
public abstract class CanvasScreen extends Widget {

	protected CanvasScreen() {
	}
}
