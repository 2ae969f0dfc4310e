// Stand-in for the phone runtime's resource access: resources come from the classpath.
package platform.io;

import java.io.InputStream;

public final class ResourceStream {

	private ResourceStream() {
	}

	/**
	 * The stream of the resource name ("/RP3"), or null when there is none.
	 */
	public static InputStream open( Class<?> owner, String name ) {
		// A leading / resolves from the classpath root.
		return owner.getResourceAsStream( name );
	}
}
