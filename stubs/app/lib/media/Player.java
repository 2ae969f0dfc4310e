// Stand-in for the phone runtime's media player: WAV plays through a javax.sound.sampled Clip, MIDI
// through a javax.sound.midi Sequencer. A type this runtime cannot decode, or a machine with no
// sound device, gives a silent player that still keeps its state.
package app.lib.media;

import app.lib.media.control.PlaybackControl;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public final class Player {

	private final String contentType;

	private final PlaybackControl control = this::activate;

	private byte[] data;

	private int loopCount = 1;

	private boolean activated;

	private boolean started;

	private boolean closed;

	private Clip clip;

	private Sequencer sequencer;

	Player( byte[] data, String contentType ) {
		this.data = data;
		this.contentType = contentType;
	}

	/**
	 * -1 plays forever; n plays the sound n times.
	 */
	public synchronized void setLoopCount( int count ) {
		loopCount = count;
	}

	public PlaybackControl getControl() {
		return control;
	}

	public synchronized void start() {
		if ( closed || started ) {
			return;
		}
		activate();
		if ( clip != null ) {
			if ( loopCount == -1 ) {
				clip.loop( Clip.LOOP_CONTINUOUSLY );
			} else if ( loopCount > 1 ) {
				clip.loop( loopCount - 1 );
			} else {
				clip.start();
			}
		}
		if ( sequencer != null ) {
			sequencer.setLoopCount( loopCount == -1 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1 );
			sequencer.start();
		}
		started = true;
	}

	/**
	 * Stops the sound and frees the device and the data.
	 */
	public synchronized void close() {
		release();
		closed = true;
		started = false;
		data = null;
	}

	public String getContentType() {
		return contentType;
	}

	public synchronized int getLoopCount() {
		return loopCount;
	}

	/**
	 * True once start was called, until close.
	 */
	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	private synchronized void activate() {
		if ( activated || closed ) {
			return;
		}
		activated = true;
		try {
			if ( "audio/x-wav".equals( contentType ) ) {
				clip = AudioSystem.getClip();
				clip.open( AudioSystem.getAudioInputStream( new ByteArrayInputStream( data ) ) );
			} else if ( "audio/midi".equals( contentType ) ) {
				sequencer = MidiSystem.getSequencer();
				sequencer.open();
				sequencer.setSequence( new ByteArrayInputStream( data ) );
			}
		} catch ( Exception e ) {
			// No device, or data that javax.sound cannot read: the player stays silent.
			release();
		}
	}

	private void release() {
		if ( clip != null ) {
			clip.close();
			clip = null;
		}
		if ( sequencer != null ) {
			sequencer.close();
			sequencer = null;
		}
	}
}
