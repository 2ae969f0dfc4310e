/*
 * Keeps up to five encoded sounds with their MIME type and loop count, and runs at most one media
 * Player. load reads a resource into a slot, queue marks a loaded slot as pending, and run closes
 * the current player and starts a new one for the pending slot. After stop, load, queue and run do
 * nothing.
 */
import java.io.ByteArrayInputStream;
import app.lib.media.Manager;
import app.lib.media.Player;
import app.lib.media.control.PlaybackControl;

/**
 * Plays one sound at a time from five slots. load fills a slot, queue picks the pending slot, and
 * run, called through canvas.soundPlayer, builds and starts the player.
 */
public final class SoundPlayer implements Runnable {

    /**
     * Volatile so that the check in canPlay sees a stop made on another thread; once set, it is
     * never cleared.
     */
    private volatile boolean closed;
    private Player player;
    private GameCanvas canvas;
    private int pendingIndex;
    private int currentIndex;
    private int slotCount;
    private byte[][] dataSlots;
    private String[] mimeTypes;
    private int[] loopCounts;
    /**
     * Priority for queue. Only load writes it, always with 0, so each later queue call replaces
     * the pending slot.
     */
    private int[] startTimes;
    private int playingIndex;

    public SoundPlayer(GameCanvas canvas) {
        this.canvas = canvas;
        this.pendingIndex = -1;
        this.currentIndex = -1;
        this.slotCount = 5;
        this.dataSlots = new byte[5][];
        this.mimeTypes = new String[this.slotCount];
        this.loopCounts = new int[this.slotCount];
        this.startTimes = new int[this.slotCount];
        this.playingIndex = -1;
        canvas.soundPlayer = this;
    }

    private boolean hasData(int index) {
        return this.dataSlots[index] != null;
    }

    private boolean canPlay() {
        // Playing is allowed only when, after updatePlayAllowed, canvas.playAllowed is true and the
        // player is not closed.
        canvas.updatePlayAllowed();
        return !this.closed && canvas.playAllowed;
    }

    public final synchronized void stop() {
        if (!this.closed) {
            this.closed = true;
            stopSound(-1);
        }
    }

    public final synchronized void stopSound(int index) {
        if (index == -1) {
            for (int i = 0; i < this.slotCount; i++) {
                stopSound(i);
            }
        } else {
            // The player stops only when this slot is playing or pending; the slot's data is
            // dropped either way.
            if (this.currentIndex == index || this.pendingIndex == index) {
                reset();
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                    this.playingIndex = -1;
                }
            }
            this.dataSlots[index] = null;
        }
    }

    public final synchronized void load(int index, int resourceIndex, int loops) {
        if (!this.closed) {
            if (hasData(index)) {
                stopSound(index);
            }
            byte[] bytes = ResourceLoader.readBytes(resourceIndex);
            // The low ten bits of the resource index pick the type entry: 1 maps to WAV, 3 to AMR,
            // 9 to iMelody, and any other value to MIDI.
            byte type = ResourceLoader.entryTypes[resourceIndex & 1023];
            this.mimeTypes[index] = type != 1 ? (type != 3 ? (type != 9 ? "audio/midi" : "audio/imelody") : "audio/amr") : "audio/x-wav";
            this.dataSlots[index] = bytes;
            this.loopCounts[index] = loops;
            this.startTimes[index] = 0;
        }
    }

    public final void play() {
        // When playback is blocked, any player is closed and the canvas flag is forced back on;
        // nothing is started here.
        if (!canPlay()) {
            reset();
            canvas.playAllowed = true;
            canvas.updatePlayAllowed();
        }
    }

    public final void queue(int index) {
        if (canPlay() && hasData(index) && (this.pendingIndex < 0 || this.startTimes[this.pendingIndex] <= this.startTimes[index])) {
            this.pendingIndex = index;
        }
    }

    public final synchronized void reset() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.playingIndex = -1;
        }
        this.pendingIndex = -1;
        this.currentIndex = -1;
    }

    @Override
    public final synchronized void run() {
        if (canPlay()) {
            // Read into a local first, because reset clears pendingIndex.
            int pending = this.pendingIndex;
            if (pending >= 0) {
                if (this.currentIndex >= 0) {
                    reset();
                }
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                    this.playingIndex = -1;
                }
                this.pendingIndex = -1;
                try {
                    this.player = null;
                    this.player = Manager.createPlayer(new ByteArrayInputStream(this.dataSlots[pending]), this.mimeTypes[pending]);
                    this.playingIndex = pending;
                } catch (Throwable t) {
                    return;
                }
                try {
                    this.player.setLoopCount(this.loopCounts[pending]);
                } catch (Throwable t) {
                    // ignore
                }
                try {
                    PlaybackControl control = (PlaybackControl) this.player.getControl();
                    if (control != null) {
                        control.activate();
                    }
                    this.player.start();
                    // Set only after start succeeds, so stopSound treats a failed start as not
                    // playing.
                    this.currentIndex = pending;
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
    }
}
