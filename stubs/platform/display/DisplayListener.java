// Stand-in for the phone runtime's display: what a display sends its input and paint calls to.
package platform.display;

import app.ui.Graphics;
import app.ui.MainMenu;
import app.ui.Option;
import app.ui.ScreenManager;
import platform.display.system.events.ScreenHandle;

public interface DisplayListener {

	ScreenManager getScreenManager();

	ScreenHandle getHandle( MainMenu screen );

	MainMenu getCurrentScreen();

	void keyPressed( int keyCode );

	void keyReleased( int keyCode );

	void keyRepeated( int keyCode );

	void pointerPressed( int x, int y );

	void pointerDragged( int x, int y );

	void pointerReleased( int x, int y );

	void commandAction( Option option, MainMenu screen );

	void paint( Graphics g );

	void hideNotify();

	/**
	 * The display's size changed.
	 */
	void sizeChanged();

	/**
	 * The application is ending: stop the display's event queue.
	 */
	void shutdown();
}
