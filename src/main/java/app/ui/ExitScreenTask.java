/*
 * Queued event whose run executes the given hide-notice task once the event queue reaches it; the
 * constructor keeps only the queue and the task.
 */
package app.ui;

import platform.display.system.events.EventQueue;
import platform.display.system.events.QueuedEvent;

/**
 * Runs the hide notice of a screen that was left, on the event queue.
 */
final class ExitScreenTask extends QueuedEvent {

	private final Runnable task;

	/**
	 * The manager is not needed to run the notice.
	 */
	ExitScreenTask( ScreenManager manager, EventQueue queue, Runnable task ) {
		super( queue );
		this.task = task;
	}

	@Override
	public final void run() {
		task.run();
	}
}
