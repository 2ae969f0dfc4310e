/*
 * Captures the manager's current screen when built, and tells that screen it is hidden when run.
 */
package app.ui;

final class CleanupTask implements Runnable {

	final ShowScreenTask showTask;

	private MainMenu screen;

	CleanupTask( ShowScreenTask task ) {
		showTask = task;
		screen = task.owner.current;
	}

	@Override
	public final void run() {
		screen.notifyHidden();
	}
}
