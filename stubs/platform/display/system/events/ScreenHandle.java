// Stand-in for the phone runtime's per-screen peer: it holds the screen's command nodes.
package platform.display.system.events;

import java.util.Vector;

public final class ScreenHandle {

	private final Vector<CommandNode> commandNodes = new Vector<>();

	public Vector<CommandNode> getCommandNodes() {
		return commandNodes;
	}
}
