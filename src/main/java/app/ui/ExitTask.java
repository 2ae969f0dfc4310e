/*
 * Captures the manager's current screen at construction, and notifies that screen it is hidden
 * when run.
 */
package app.ui;

final class ExitTask implements Runnable {

	final Dispatcher dispatcher;

	private MainMenu scene;

	ExitTask( Dispatcher dispatcher ) {
		this.dispatcher = dispatcher;
		scene = dispatcher.manager.current;
	}

	@Override
	public final void run() {
		scene.notifyHidden();
	}
}
