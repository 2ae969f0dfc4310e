/*
 * Receives display callbacks and turns them into work for the screen manager. Key, pointer and
 * command input is mostly posted to the manager's event queue as tasks that read the current
 * screen when they run. Paint, size changes and hide notices act on the current screen directly.
 * For canvas screens, keys first pass through the platform key state, and only unhandled keys are
 * queued. shutdown queues an exit task for the current screen, then stops the queue and cancels
 * the timer.
 */
package app.ui;

import app.ui.canvas.CanvasScreen;
import platform.display.DisplayListener;
import platform.display.Displays;
import platform.display.KeyState;
import platform.display.system.events.PointerEvent;
import platform.display.system.events.ScreenHandle;

import java.util.Objects;

final class Dispatcher implements DisplayListener {

	/**
	 * ScreenManager's constructor passes itself as both manager and owner.
	 */
	final ScreenManager manager;

	ScreenManager owner;

	private void sendKey( CanvasScreen canvas, int keyCode, boolean pressed ) {
		KeyState keyState = Displays.keyStateOf( canvas );
		boolean handled = false;
		// A key code with no game action (0) skips the key state and is always queued.
		int action = ScreenManager.mapKey( keyCode );
		if ( action != 0 ) {
			if ( pressed ) {
				keyState.press( canvas, action );
			} else {
				keyState.release( canvas, action );
			}

			handled = keyState.isHandled( canvas );
		}

		// Kind 0 queues a press and kind 1 a release, matching the switch in KeyTask.
		if ( !handled )
			if ( pressed ) {
				manager.eventQueue.post( new KeyTask( manager, ( short ) 0, keyCode ) );
			} else {
				manager.eventQueue.post( new KeyTask( manager, ( short ) 1, keyCode ) );
			}
	}

	@Override
	public final ScreenManager getScreenManager() {
		return owner;
	}

	@Override
	public final ScreenHandle getHandle( MainMenu screen ) {
		return screen.handle;
	}

	@Override
	public final void keyPressed( int keyCode ) {
		if ( manager.current != null && manager.current instanceof CanvasScreen ) {
			sendKey( ( CanvasScreen ) manager.current, keyCode, true );
		} else {
			manager.eventQueue.post( new KeyTask( manager, ( short ) 0, keyCode ) );
		}
	}

	@Override
	public final void pointerPressed( int x, int y ) {
		// Pointer events are dropped while no screen is current; each one is wrapped with kind 0
		// for press, 1 for drag or 2 for release.
		if ( manager.current != null )
			manager.eventQueue.post( new PointerEvent( Objects.requireNonNull( manager.eventQueue ), new PointerPressTask( this, x, y ), ( short ) 0, x, y ) );
	}

	/**
	 * A root option notifies the screen's release listener on the queue, and nothing happens if
	 * the screen or listener is null. Other options queue a task only when their target has a
	 * marker.
	 */
	@Override
	public final void commandAction( Option option, MainMenu screen ) {
		if ( option.isRoot() ) {
			if ( screen != null ) {
				ReleaseListener listener = screen.getReleaseListener();
				if ( listener != null ) {
					manager.eventQueue.post( new NotifyTask( this, listener, option, screen ) );
				}
			}
			return;
		}

		Option parent = option.getParent();
		OptionTarget target = option.getBody();
		Marker marker = target.marker;
		if ( marker != null )
			manager.eventQueue.post( new EmptyTask( this, marker, parent, target ) );
	}

	@Override
	public final void paint( Graphics g ) {
		if ( manager.current != null ) {
			// A screen paint that throws is printed and swallowed, so the translation reset below
			// still runs and the next paint starts at the origin.
			try {
				manager.current.paint( g );
			} catch ( Throwable throwable ) {
				throwable.printStackTrace();
			}
			g.translate( -g.getTranslateX(), -g.getTranslateY() );
		}
	}

	@Override
	public final MainMenu getCurrentScreen() {
		return owner.getCurrent();
	}

	@Override
	public final void keyRepeated( int keyCode ) {
		// Repeats are queued as kind 2, with no canvas key-state path and no check for a current
		// screen.
		manager.eventQueue.post( new KeyTask( manager, ( short ) 2, keyCode ) );
	}

	@Override
	public final void pointerDragged( int x, int y ) {
		if ( manager.current != null ) {
			manager.eventQueue.post( new PointerEvent( Objects.requireNonNull( manager.eventQueue ), new PointerDownTask( this, x, y ), ( short ) 1, x, y ) );
		}
	}

	@Override
	public final void hideNotify() {
		MainMenu screen = owner.getCurrent();
		if ( screen != null ) {
			screen.onHide();
		}
	}

	@Override
	public final void keyReleased( int keyCode ) {
		if ( manager.current != null && manager.current instanceof CanvasScreen ) {
			sendKey( ( CanvasScreen ) manager.current, keyCode, false );
		} else {
			manager.eventQueue.post( new KeyTask( manager, ( short ) 1, keyCode ) );
		}
	}

	@Override
	public final void pointerReleased( int x, int y ) {
		if ( manager.current != null ) {
			manager.eventQueue.post( new PointerEvent( Objects.requireNonNull( manager.eventQueue ), new PointerUpTask( this, x, y ), ( short ) 2, x, y ) );
		}
	}

	@Override
	public final void sizeChanged() {
		if ( manager.current != null ) {
			// Canvas screens are reset to -1 first, matching Widget.takeFullScreen.
			if ( manager.current instanceof CanvasScreen ) {
				manager.current.lastWidth = -1;
				manager.current.lastHeight = -1;
			}
			manager.current.updateViewport();
		}
	}

	@Override
	public final void shutdown() {
		// The exit task is posted before the queue is stopped.
		if ( manager.current != null )
			manager.eventQueue.post( new ExitScreenTask( manager, manager.eventQueue, new ExitTask( this ) ) );
		manager.eventQueue.stop();
		manager.timer.cancel();
	}

	Dispatcher( ScreenManager manager, ScreenManager owner ) {
		this.manager = manager;
		this.owner = owner;
	}
}
