/*
 * Runs on the event queue for a root command and passes the captured screen to its release
 * listener, which may switch screens.
 */
package app.ui;

final class NotifyTask implements Runnable {

	private final ReleaseListener listener;

	final Dispatcher dispatcher;

	private final MainMenu scene;

	private final Option option;

	NotifyTask( Dispatcher dispatcher, ReleaseListener listener, Option option, MainMenu screen ) {
		this.dispatcher = dispatcher;
		this.listener = listener;
		this.option = option;
		scene = screen;
	}

	@Override
	public final void run() {
		listener.onRelease( scene );
	}
}
