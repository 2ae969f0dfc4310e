/*
 * Queued key event that calls the press, release or repeat handler of the manager's current
 * screen, chosen by kind 0, 1 or 2.
 */
package app.ui;

import platform.display.system.events.QueuedEvent;

final class KeyTask extends QueuedEvent {

	final ScreenManager owner;

	private short kind;

	private int code;

	KeyTask( ScreenManager manager, short kind, int keyCode ) {
		super( manager.eventQueue );
		owner = manager;
		this.kind = kind;
		code = keyCode;
	}

	@Override
	public final void run() {
		// The current screen is read when the task runs; nothing happens if none is set or if kind
		// has any other value.
		switch ( kind ) {
		case 0:
			if ( owner.current != null ) {
				owner.current.onKeyPress( code );
				break;
			}
			break;

		case 1:
			if ( owner.current != null ) {
				owner.current.onKeyRelease( code );
				break;
			}
			break;

		case 2:
			if ( owner.current != null ) {
				owner.current.onKeyRepeat( code );
				break;
			}
			break;
		}

	}
}
