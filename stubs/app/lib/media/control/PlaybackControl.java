// Stand-in for the phone runtime's media control of a player.
package app.lib.media.control;

public interface PlaybackControl {

	/**
	 * Readies the player's sound (decodes it and takes the audio device) so that start plays at
	 * once.
	 */
	void activate();
}
