// Stand-in for the phone runtime's application properties: values of the app descriptor.
package app.platform.system;

public final class SystemSettings {

	private SystemSettings() {
	}

	/**
	 * The descriptor's value for key, or null.
	 */
	public static String getProperty( String key ) {
		// Reads the same cached descriptor.
		return app.midlet.SystemSettings.getProperty( key );
	}
}
