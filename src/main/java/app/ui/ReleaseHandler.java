/*
 * Returns to the scene recorded before the timed scene, then clears that record.
 */
package app.ui;

final class ReleaseHandler implements ReleaseListener {

	@Override
	public final void onRelease( MainMenu screen ) {
		screen.manager.switchTo( TimedScene.previousScene );
		TimedScene.previousScene = null;
	}
}
