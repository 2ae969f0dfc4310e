/*
 * Command with a label, a default priority of 4 and a platform node created for it at
 * construction. An option with no parent counts as root. getParent and getBody throw
 * IllegalStateException for a root, so callers check isRoot first, as Dispatcher.commandAction
 * does.
 */
package app.ui;

import platform.display.system.Platform;
import platform.display.system.events.CommandNode;

public final class Option {

	String label;

	int priority;

	int count;

	CommandNode node;

	private Option parent;

	private OptionTarget body;

	public Option( String label ) {
		this.label = label;
		priority = 4;
		count = 0;
		node = Platform.getInstance().getEvents().createNode( this );
	}

	public final int getPriority() {
		return priority;
	}

	public final String getLabel() {
		return label;
	}

	public final int getCount() {
		return count;
	}

	final OptionTarget getBody() {
		if ( isRoot() ) {
			throw new IllegalStateException();
		}
		return body;
	}

	final Option getParent() {
		if ( isRoot() ) {
			throw new IllegalStateException();
		}
		return parent;
	}

	final boolean isRoot() {
		return parent == null;
	}
}
