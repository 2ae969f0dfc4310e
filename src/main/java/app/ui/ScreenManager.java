/*
 * Holds the current screen, a timer and the event queue that carries screen changes, key and
 * pointer tasks and repaints. getInstance gives one manager per primary display by registering its
 * dispatcher as the display listener on first use. switchTo and postEvent only post work, and the
 * current screen changes when the queued task runs.
 */
package app.ui;

import platform.display.Displays;
import platform.display.system.Platform;
import platform.display.system.events.EventQueue;
import platform.display.system.events.RepaintEvent;

import java.util.Objects;
import java.util.Timer;

public final class ScreenManager  {

	MainMenu current;

	private Dispatcher dispatcher;

	final Timer timer;

	EventQueue eventQueue;

	ScreenManager() {
		current = null;
		dispatcher = null;
		timer = new Timer();
		dispatcher = new Dispatcher( this, this );
		eventQueue = Platform.getInstance().getEvents().createQueue();
	}

	static int mapKey( int keyCode ) {
		return Platform.getInstance().getKeyMap().getGameAction( keyCode );
	}

	public static ScreenManager getInstance() {
		ScreenManager manager;
		if ( Displays.primary().getListener() == null ) {
			manager = new ScreenManager();
			Displays.primary().setListener( manager.dispatcher );
		}
		else {
			manager = Displays.primary().getListener().getScreenManager();
		}
		return manager;
	}

	public final void switchTo( MainMenu screen ) {
		// Switching to the screen that is already current, or to null, does nothing.
		if ( screen == current || screen == null )
			return;

		eventQueue.post( new SwitchScreenTask( this, eventQueue, new ShowScreenTask( this, screen ) ) );
	}

	final void postEvent( MainMenu screen, int x, int y, int width, int height ) {
		// Repaints for screens other than the current one are dropped.
		if ( current == screen ) {
			eventQueue.post( new RepaintEvent( Objects.requireNonNull( eventQueue ), x, y, width, height ) );
		}
	}

	public final MainMenu getCurrent() {
		return current;
	}

	final boolean isCurrent( MainMenu screen ) {
		return current != null && current == screen;
	}
}
