// Stand-in for the phone runtime's media manager: makes players for sound data.
package app.lib.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Manager {

	/**
	 * Every player made, oldest first, so that tests can see what the game asked to play.
	 */
	public static final List<Player> players = new CopyOnWriteArrayList<>();

	private Manager() {
	}

	/**
	 * type is a MIME type: "audio/x-wav" and "audio/midi" play through javax.sound; others
	 * ("audio/amr", "audio/imelody") get a silent player.
	 */
	public static Player createPlayer( InputStream stream, String type ) throws IOException {
		Player player = new Player( stream.readAllBytes(), type );
		players.add( player );
		return player;
	}
}
