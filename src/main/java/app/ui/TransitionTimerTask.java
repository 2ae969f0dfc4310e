package app.ui;

import platform.display.DisplayListener;
import platform.display.Displays;
import platform.display.system.events.CommandNode;

import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs on the Timer thread. When isShown is true, it fires the scene's first command through the
 * current listener.
 */
final class TransitionTimerTask extends TimerTask {

	private TimedScene screen;
	final ScreenManager owner;

	TransitionTimerTask( ScreenManager manager, TimedScene timed ) {
		owner = manager;
		screen = timed;
	}

	@Override
	public final void run() {
		if ( screen.isShown() ) {
			DisplayListener listener = Displays.current().getListener();
			Vector<Option> commands = new Vector<>();
			Vector<CommandNode> nodes = screen.handle.getCommandNodes();
			for ( int i = 0; i < nodes.size(); i++ )
				commands.addElement( nodes.elementAt( i ).getCommand() );

			// A scene with no commands throws ArrayIndexOutOfBoundsException here.
			listener.commandAction( commands.get( 0 ), screen );
		}
	}
}
