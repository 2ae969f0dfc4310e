// Stand-in for the phone's record store: each record is a file, kept between runs in the folder
// named by the system property records.dir, by default <user.home>/.midlet-records/<MIDlet-Name>.
package platform.io;

import app.midlet.SystemSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RecordStore {

	private RecordStore() {
	}

	/**
	 * The record's bytes, or null when there is no such record.
	 */
	public static byte[] read( int id ) {
		Path file = file( id );
		try {
			return Files.exists( file ) ? Files.readAllBytes( file ) : null;
		} catch ( IOException e ) {
			throw new UncheckedIOException( e );
		}
	}

	public static void write( int id, byte[] data ) {
		Path file = file( id );
		try {
			Files.createDirectories( file.getParent() );
			Files.write( file, data );
		} catch ( IOException e ) {
			throw new UncheckedIOException( e );
		}
	}

	public static void delete( int id ) {
		try {
			Files.deleteIfExists( file( id ) );
		} catch ( IOException e ) {
			throw new UncheckedIOException( e );
		}
	}

	private static Path file( int id ) {
		String dir = System.getProperty( "records.dir" );
		Path folder = dir != null ? Paths.get( dir )
				: Paths.get( System.getProperty( "user.home" ), ".midlet-records", SystemSettings.getProperty( "MIDlet-Name" ) );
		// Each record is one whole file named <id>.rec, so write replaces the record entirely.
		return folder.resolve( id + ".rec" );
	}
}
