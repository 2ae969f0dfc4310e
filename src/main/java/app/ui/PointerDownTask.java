/*
 * Queued for a pointer drag; when run, it passes the stored coordinates to the drag handler of
 * whichever screen is current at that time.
 */
package app.ui;

final class PointerDownTask
	implements Runnable
{

	final Dispatcher dispatcher;

	private final int pointX;

	private final int pointY;

    PointerDownTask(final Dispatcher dispatcher, final int x, final int y )
    {
        this.dispatcher = dispatcher;
        pointX = x;
        pointY = y;
    }

	@Override
	public final void run()
    {
        dispatcher.manager.current.onPointerDrag( pointX, pointY );
    }
}
