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
			screen.repaint();
			// Only the first timed scene in a chain saves the screen to return to.
			if ( TimedScene.previousScene == null )
				TimedScene.previousScene = owner.current;
			owner.current = screen;
			TimedScene timed = (TimedScene) screen;
			// A delay of -2 means no timer. Otherwise it is in ms.
			if ( timed.getDelay() != -2 ) {
				owner.timer.schedule( new TransitionTimerTask( owner, timed ), timed.getDelay() );
			}
		} else {
			// Here current is set before repaint, the reverse of the timed branch.
			screen.onAttach( owner );
			owner.current = screen;
			screen.repaint();
		}
	}
}
