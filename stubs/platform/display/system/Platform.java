// Stand-in for the phone runtime's platform: the factory of display objects, the key map and the
// screen size (360 x 480). Works before any window exists.
package platform.display.system;

import app.ui.MainMenu;
import app.ui.Option;
import platform.display.system.events.CommandNode;
import platform.display.system.events.EventQueue;
import platform.display.system.events.ScreenHandle;

public final class Platform {

	private static final Platform instance = new Platform();

	private final Events events = new Events();

	private final KeyMap keyMap = new KeyMap();

	/**
	 * The size is fixed and does not depend on any window.
	 */
	private final Screen screen = new Screen( 360, 480 );

	public static Platform getInstance() {
		return instance;
	}

	public Events getEvents() {
		return events;
	}

	public KeyMap getKeyMap() {
		return keyMap;
	}

	public Screen getScreen() {
		return screen;
	}

	public static final class Events {

		public ScreenHandle createHandle( MainMenu screen ) {
			// The screen argument is ignored; each call gives a new, empty handle.
			return new ScreenHandle();
		}

		public CommandNode createNode( Option option ) {
			return new CommandNode( option );
		}

		public EventQueue createQueue() {
			return new EventQueue();
		}
	}

	/**
	 * Game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, from the arrow and fire keys or the
	 * digits 2, 4, 6, 8 and 5; 0 for any other key.
	 */
	public static final class KeyMap {

		public int getGameAction( int keyCode ) {
			switch ( keyCode ) {
			case -1:
			case '2':
				return 1;
			case -3:
			case '4':
				return 2;
			case -4:
			case '6':
				return 5;
			case -2:
			case '8':
				return 6;
			case -5:
			case '5':
				return 8;
			default:
				return 0;
			}
		}
	}

	public static final class Screen {

		private final int width;

		private final int height;

		Screen( int width, int height ) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
}
