/*
 * Holds a single Marker reference, null until something assigns it.
 */
package app.ui;

/**
 * The body of a non-root option. commandAction queues a task only when marker is set.
 */
final class OptionTarget {

	Marker marker;
}
