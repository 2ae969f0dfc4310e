package app.ui;

import platform.display.system.events.EventQueue;
import platform.display.system.events.QueuedEvent;

/**
 * Runs the hide notice of a screen that was left, on the event queue.
 */
final class ExitScreenTask extends QueuedEvent {

	final ScreenManager owner;

	private final Runnable task;

	ExitScreenTask( ScreenManager manager, EventQueue queue, Runnable task ) {
		super( queue );
		owner = manager;
		this.task = task;
	}

	@Override
	public final void run() {
		task.run();
	}
}
