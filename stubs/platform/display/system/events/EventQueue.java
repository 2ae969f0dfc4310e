// Stand-in for the phone runtime's event thread: one worker thread runs the posted tasks in order.
package platform.display.system.events;

import java.util.ArrayDeque;

public final class EventQueue {

	private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

	private boolean stopping;

	public EventQueue() {
		Thread worker = new Thread( this::work, "event-queue" );
		// Being a daemon, the worker never keeps the process alive.
		worker.setDaemon( true );
		worker.start();
	}

	/**
	 * Tasks posted after stop are dropped.
	 */
	public void post( Runnable task ) {
		synchronized ( tasks ) {
			if ( !stopping ) {
				tasks.addLast( task );
				tasks.notifyAll();
			}
		}
	}

	/**
	 * The worker runs what is queued, then ends. This returns at once, so a caller that holds a
	 * lock a queued task waits for cannot deadlock.
	 */
	public void stop() {
		synchronized ( tasks ) {
			stopping = true;
			tasks.notifyAll();
		}
	}

	private void work() {
		while ( true ) {
			Runnable task;
			synchronized ( tasks ) {
				while ( tasks.isEmpty() && !stopping ) {
					try {
						tasks.wait();
					} catch ( InterruptedException e ) {
						// An interrupt ends the worker without running what is still queued.
						return;
					}
				}
				task = tasks.pollFirst();
			}
			if ( task == null ) {
				return;
			}
			runTask( task );
		}
	}

	/**
	 * A failing task is reported and the queue goes on, as a phone's event thread does.
	 */
	private static void runTask( Runnable task ) {
		try {
			task.run();
		} catch ( RuntimeException | Error e ) {
			e.printStackTrace();
		}
	}
}
