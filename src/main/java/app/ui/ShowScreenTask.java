package app.ui;

final class ShowScreenTask implements Runnable {

	private final MainMenu screen;

	final ScreenManager owner;

	ShowScreenTask( ScreenManager manager, MainMenu screen ) {
		owner = manager;
		this.screen = screen;
	}

	@Override
	public final void run() {
		// Cleanup is queued, not run. Its task reads current now, before current is replaced
		// below.
		if ( owner.current != null )
			owner.eventQueue.post( new ExitScreenTask( owner, owner.eventQueue, new CleanupTask( this ) ) );

		if ( screen instanceof TimedScene ) {
			screen.onAttach( owner );
			screen.getScreen();
			// Only the first timed scene in a chain saves the screen to return to.
			if ( TimedScene.previousScene == null )
				TimedScene.previousScene = owner.current;
			owner.current = screen;
			TimedScene timed = (TimedScene) screen;
			// A height of -2 means no timer. Otherwise it is the delay in ms.
			if ( timed.getHeight() != -2 ) {
				owner.timer.schedule( new TransitionTimerTask( owner, timed ), timed.getHeight() );
			}
		} else {
			// Here current is set before getScreen, the reverse of the timed branch.
			screen.onAttach( owner );
			owner.current = screen;
			screen.getScreen();
		}
	}
}
