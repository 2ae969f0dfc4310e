package app.ui;

/**
 * Queued by commandAction for a non-root option whose target has a marker.
 */
final class EmptyTask implements Runnable {

	private final Marker panel;

	final Dispatcher dispatcher;

	private final Option node;

	private final OptionTarget layer;

	EmptyTask( Dispatcher dispatcher, Marker marker, Option option, OptionTarget target ) {
		this.dispatcher = dispatcher;
		panel = marker;
		node = option;
		layer = target;
	}

	@Override
	public final void run() {
	}
}
