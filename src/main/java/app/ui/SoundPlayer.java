/*
 * Holds a TextLayout and an Image, both null until assigned.
 */
package app.ui;

/**
 * What a TimedScene shows: wrapped text and an optional image beside it.
 */
final class SoundPlayer {

	TextLayout content;

	Image overlay;
}
