// Stand-in for the phone runtime's pointer event: runs the task made for a press (kind 0), drag
// (1) or release (2) at x, y.
package platform.display.system.events;

public final class PointerEvent extends QueuedEvent {

	private final Runnable task;

	/**
	 * In this stub kind, x and y are ignored.
	 */
	public PointerEvent( EventQueue queue, Runnable task, short kind, int x, int y ) {
		super( queue );
		this.task = task;
	}

	@Override
	public void run() {
		task.run();
	}
}
