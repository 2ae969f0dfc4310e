// Stand-in for the phone runtime's MIDlet base: the lifecycle calls, the app descriptor's
// properties, exit and platform requests.
package app.midlet;

import platform.display.DisplayListener;
import platform.display.Displays;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SystemSettings {

	/**
	 * Every url passed to platformRequest, oldest first.
	 */
	public static final List<String> platformRequests = new CopyOnWriteArrayList<>();

	/**
	 * Set by the launcher: only then does shutdown end the process.
	 */
	static volatile boolean launched;

	private static Map<String, String> descriptor;

	private volatile boolean destroyed;

	/**
	 * The value of key in the app descriptor, or null. The descriptor is the classpath resource
	 * /app.jad unless the launcher was given another.
	 */
	public static String getProperty( String key ) {
		return descriptor().get( key );
	}

	/**
	 * Starts the application; called again after pauseGame, it resumes it.
	 */
	public abstract void startGame();

	public abstract void pauseGame();

	/**
	 * The runtime is ending the application.
	 */
	public abstract void destroyGame();

	/**
	 * The application exits: stops the display's event queue (it runs what is queued, then ends)
	 * and ends the process when the launcher started it.
	 */
	public final void shutdown() {
		destroyed = true;
		DisplayListener listener = Displays.primary().getListener();
		if ( listener != null ) {
			listener.shutdown();
		}
		if ( launched ) {
			System.exit( 0 );
		}
	}

	public final boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Records url and returns false: the application need not exit for it. Nothing is opened.
	 */
	public final boolean platformRequest( String url ) {
		platformRequests.add( url );
		return false;
	}

	static synchronized Map<String, String> descriptor() {
		if ( descriptor == null ) {
			// In this stub the descriptor is read once from the classpath and cached; with no
			// /app.jad the map is empty, so every property is null.
			try ( InputStream in = SystemSettings.class.getResourceAsStream( "/app.jad" ) ) {
				descriptor = in != null ? readDescriptor( in ) : new HashMap<>();
			} catch ( IOException e ) {
				throw new UncheckedIOException( e );
			}
		}
		return descriptor;
	}

	static synchronized void useDescriptor( Map<String, String> values ) {
		descriptor = values;
	}

	/**
	 * Reads "Key: Value" lines.
	 */
	static Map<String, String> readDescriptor( InputStream in ) throws IOException {
		Map<String, String> values = new HashMap<>();
		BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
		for ( String line = reader.readLine(); line != null; line = reader.readLine() ) {
			int colon = line.indexOf( ':' );
			// Lines with no colon, or starting with one, are skipped; a repeated key keeps its
			// last value.
			if ( colon > 0 ) {
				values.put( line.substring( 0, colon ).trim(), line.substring( colon + 1 ).trim() );
			}
		}
		return values;
	}
}
