/*
 * Queued event that runs a switch task and then repaints the manager's current screen, if there is
 * one.
 */
package app.ui;

import platform.display.system.events.EventQueue;
import platform.display.system.events.QueuedEvent;

/**
 * Runs a screen switch, then repaints whichever screen is current after it. The timed branch of
 * ShowScreenTask asks for its repaint before current is set, so that request is dropped.
 */
final class SwitchScreenTask extends QueuedEvent {

	final ScreenManager owner;

	private final Runnable task;

	SwitchScreenTask( ScreenManager manager, EventQueue queue, Runnable task ) {
		super( queue );
		owner = manager;
		this.task = task;
	}

	@Override
	public final void run() {
		// The task runs first so that the repaint reaches the screen it made current, not the one
		// being left.
		task.run();
		if ( owner.current != null ) {
			owner.current.repaint();
		}
	}
}
