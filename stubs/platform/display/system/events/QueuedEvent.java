// Stand-in for the phone runtime's events: a task meant for one event queue.
package platform.display.system.events;

public abstract class QueuedEvent implements Runnable {

	protected final EventQueue queue;

	protected QueuedEvent( EventQueue queue ) {
		this.queue = queue;
	}
}
