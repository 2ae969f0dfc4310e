/*
 * Gives code outside this package a screen's platform handle.
 */
package app.ui;

import platform.display.system.events.ScreenHandle;

public final class StateAccess {
	public static ScreenHandle getHandle( MainMenu screen ) {
		return screen.handle;
	}
}
