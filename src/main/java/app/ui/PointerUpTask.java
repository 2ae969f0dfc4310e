/*
 * Queued for a pointer release; when run, it passes the stored coordinates to the release handler
 * of whichever screen is current at that time.
 */
package app.ui;

final class PointerUpTask
	implements Runnable
{

	final Dispatcher dispatcher;

	private final int pointX;

	private final int pointY;

    PointerUpTask(final Dispatcher dispatcher, final int x, final int y )
    {
        this.dispatcher = dispatcher;
        pointX = x;
        pointY = y;
    }

	@Override
	public final void run()
    {
        dispatcher.manager.current.onPointerUp( pointX, pointY );
    }
}
