/*
 * An empty class with no fields or methods; OptionTarget holds a reference to one.
 */
package app.ui;

final class Marker {
}
