// Stand-in for the phone runtime's peer of a command (an Option).
package platform.display.system.events;

import app.ui.Option;

public final class CommandNode {

	private final Option command;

	public CommandNode( Option command ) {
		this.command = command;
	}

	public Option getCommand() {
		return command;
	}
}
