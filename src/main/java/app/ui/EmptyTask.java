/*
 * Queued for a non-root command whose target has a marker, keeping the marker, parent option and
 * target; its run has an empty body.
 */
package app.ui;

final class EmptyTask implements Runnable {

	private final Marker marker;

	final Dispatcher dispatcher;

	private final Option option;

	private final OptionTarget target;

	EmptyTask( Dispatcher dispatcher, Marker marker, Option option, OptionTarget target ) {
		this.dispatcher = dispatcher;
		this.marker = marker;
		this.option = option;
		this.target = target;
	}

	@Override
	public final void run() {
	}
}
