// Stand-in for the phone runtime's game-key state of a canvas.
package platform.display;

import app.ui.canvas.CanvasScreen;

public final class KeyState {

	private int pressed;

	/**
	 * The canvas argument is ignored in this stub.
	 */
	public synchronized void press( CanvasScreen canvas, int action ) {
		pressed |= 1 << action;
	}

	public synchronized void release( CanvasScreen canvas, int action ) {
		pressed &= ~( 1 << action );
	}

	/**
	 * A canvas here does not suppress its key events, so every key still reaches its callbacks.
	 */
	public boolean isHandled( CanvasScreen canvas ) {
		return false;
	}
}
