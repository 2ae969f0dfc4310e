/*
 * Runs the whole game from one thread. run loops about every 33 ms, passing a clamped elapsed time
 * to tick under the canvas lock, then pumps the sound player and asks for a repaint, which render
 * answers under the same lock. Key and pointer handlers run on the UI thread and only set held
 * slots, a bounded command queue, latches and a one-shot stroke; tick consumes these. mode decides
 * whether the menu, stage loading, play, the pause list or a cutscene advances. A stage goes
 * through startStage, 24 loading ticks, beginStage, playStage once per tick, and then endStage or
 * releaseStage back to the menu, while the animation slots, sprite text, record helpers and music
 * choice are shared through the static instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import platform.io.RecordStore;

/**
 * The game's core: the game thread, input, text and sprite animation, the record store, music, and
 * the flow between the menus and a stage.
 */
public class GameCanvas extends GameConfig implements Runnable {
    // what the game thread drives
    static final int MENU = 0;
    static final int LOADING = 1;
    static final int PLAY = 2;
    static final int PAUSED = 3;
    /**
     * Covers both the opening scene beginStage plays when disablePaint is set and the scene
     * playStage starts on ending any stage but stage 0.
     */
    static final int CUTSCENE = 4;

    /**
     * Index i selects text table TEXT_TABLES + i in loadTexts, so the order here must follow the
     * table resources; setLocale matches a code against this array.
     */
    static final String[] LOCALES = {"en", "fr", "it", "de", "es", "pt"};
    // text tables, one per locale, then the sheets this class loads itself
    static final int TEXT_TABLES = 1024;
    // menu music, stage music, stage-clear jingle
    static final int[] MUSIC = {9216, 9217, 9218};
    /**
     * playStage scales this by the sine and cosine of cameraAngle and shifts right by 12, treating
     * 4096 as one, so each component stays within plus or minus 12 per tick.
     */
    static final int GRAVITY = 12;
    /**
     * This is the angle aimed at while left or right is held; cameraAngle moves one unit per tick,
     * so going from level to full tilt takes 16 ticks, about half a second at the 33 ms loop.
     */
    static final int MAX_TILT = 16;
    /**
     * Passed to prepareJump on every vehicle when fire was latched during play.
     */
    static final int JUMP = 3000;

    /**
     * Set by the constructor; static helpers such as countChaserBeaten go through it, so they
     * reach the most recently built canvas.
     */
    public static GameCanvas instance;
    public static Thread gameThread;
    public static LocoRocoMIDlet appController;
    /**
     * run checks this on each pass, and updatePlayAllowed reads it; volatile so that a write from
     * another thread is seen by the loop.
     */
    public volatile boolean stopRequested;
    /**
     * render sets it once it has drawn, and run clears it when it asks for a repaint; while it is
     * false run asks again only after 250 ms.
     */
    public boolean frameDrawn = true;
    public boolean frameReady;
    /**
     * run ticks and repaints only while this equals 2; onShow and onHide pass 2 and 1 to
     * dispatchState.
     */
    public volatile int threadState;
    /**
     * The elapsed time is measured from here and clamped to 1..100 ms, so a long stall or a hidden
     * spell advances the game by at most 100 ms.
     */
    public long lastTickTime;

    /**
     * dataBuffer and dataPosition form one shared big-endian read cursor for readByte, readShort
     * and readInt; endStage points it at a stage record before reading.
     */
    public static byte[] dataBuffer;
    public static int dataPosition;

    // record ids of the 20 stages; the settings record follows the last, and record 20 keeps the
    // second toggle
    public final int[] stageRecordIds = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
    /**
     * Stored as one byte in the settings record; startStage sets it to 1 and saves before each
     * stage.
     */
    public int playerSpeed;
    /**
     * Stored as 0 or 1 in the second byte of the settings record.
     */
    public boolean invulnerable;

    /**
     * This is the table for the current locale; localize indexes it directly with no range check.
     */
    private String[] texts;
    /**
     * True when a second locale table exists; startUp then opens screen 17 instead of 10.
     */
    public boolean multiLocale;
    /**
     * This is the sprite font used by drawText and the measuring methods, indexed by character
     * minus 32; when it is null they fall back to the platform Font.
     */
    private SpriteFrame[] glyphs;
    /**
     * Taken from the height of fontSprites[1]; it is used as menu row spacing and as the margin
     * above the bottom edge.
     */
    public int fontGapX;
    public int menuMargin;
    /**
     * itemCapWidth and lineHeight, like menuMargin and fontGapX, are read from the dimensions of
     * the first font sprites instead of being fixed in code.
     */
    public static int itemCapWidth;
    public static int lineHeight;
    public String timeText = "0:00:00";

    public SpriteFrame[] fontSprites;
    public SpriteFrame[] overlaySprites;
    public SpriteFrame[] hudSprites;
    public SpriteFrame[] menuSprites;
    /**
     * Also used as the glyph set for the highlighted row of the pause list.
     */
    public static SpriteFrame[] iconSprites;
    public static SpriteFrame[] stageSprites;
    public static SpriteFrame[] tileSprites;
    public static SpriteFrame[] levelSprites;
    public static SpriteFrame[] titleSprites;
    public static SpriteFrame[] loadingSprites;
    public static SpriteFrame[] menuSheet;
    public static SpriteFrame[] creditsSkin;

    // animation blocks by resource id, and the animation each slot plays
    private final Hashtable animations = new Hashtable();
    /**
     * Each of the 96 slots points at one animation array inside a loaded block, which is shared
     * and not copied; slotFrame and slotTime hold the slot's own frame index and the ms spent in
     * it. Slots 7 to 10 are used during a stage, and 91 and 92 on the menu.
     */
    private final int[][] slotAnimation = new int[96][];
    private final int[] slotFrame = new int[96];
    private final int[] slotTime = new int[96];
    /**
     * These are the output of the last stepAnimation call and are overwritten by every call, so
     * read them straight after it.
     */
    public int deltaX;
    public int deltaY;
    public static int pendingCount;

    // held key slots, menu commands waiting for the game thread, touch pads {x, y, w, h, slot}
    private final boolean[] held = new boolean[64];
    /**
     * The queue holds at most 16 commands; pressKey drops any more until tick drains it.
     */
    private final int[] commands = new int[16];
    private int commandCount;
    /**
     * onPointerPress searches from the newest pad, so a pad added later wins where pads overlap.
     */
    private final Vector pads = new Vector();
    /**
     * The slot pressed through a touch pad, released on pointer up; -1 means none. Only one pad is
     * held at a time.
     */
    private int padSlot = -1;
    /**
     * This keeps a fire press that is shorter than a tick visible to isFirePressed, and every tick
     * clears it. jumpLatch is cleared only by playStage after use and by clearInputState.
     */
    private boolean fireLatch;
    private boolean jumpLatch;
    /**
     * strokeRecording allows a stroke to begin, stroking marks one in progress, strokeReady marks
     * a finished stroke not yet polled, and strokeKind is 1 for a tap or 2 for a drag.
     */
    private boolean strokeRecording;
    private boolean stroking;
    private boolean strokeReady;
    private int strokeKind;
    private int strokeStartX;
    private int strokeStartY;
    private int strokeY;
    /**
     * A stroke begins only when the press falls inside this rectangle.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    public static boolean controlSwapped;
    /**
     * Text ids drawn by render in the bottom corners; -1 hides that label.
     */
    private int softLeft = -1;
    private int softRight = -1;

    /**
     * See startFade for the phase values; tick moves the clock and render draws the shutter from
     * these three fields.
     */
    private int fadePhase;
    private int fadeTime;
    private int fadeLength;
    /**
     * While set, tick reports a change on every menu tick, so the menu is repainted every pass.
     */
    private boolean busy;
    public boolean musicChosen;
    /**
     * Set by requestMenuState from any thread; the next tick rebuilds the menu under the lock.
     */
    private boolean menuRequested;
    public static boolean finished;
    public static boolean languageChosen;
    public static boolean demoMode;
    /**
     * With demoMode set, clearing the stage whose index plus one reaches this value leads to
     * screen 21 instead of the stage clear screen.
     */
    public int demoGameLimit;

    public SoundPlayer soundPlayer;
    /**
     * Saved as one byte in record 20 by toggleSound; endStage plays the clear jingle only when it
     * is set.
     */
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean playAllowed;
    /**
     * Starts true; onHide clears it and onShow sets it, and updatePlayAllowed reads it.
     */
    private boolean shown = true;
    private boolean resumeMusic;
    /**
     * An index into MUSIC, kept even while music is off so that onShow can restart track 0 or 1;
     * -1 means none.
     */
    private int musicTrack = -1;

    MainMenu menu;
    MainMenu stageMenu;
    int mode = MENU;
    MapRenderer map;
    Vector actors;
    private Cutscene cutscene;
    private Projector projector;
    private Particles particles;
    private TextPager hint;
    /**
     * Counts down in ms during play; the hint is drawn only while it is positive.
     */
    private int hintTime;
    final Hud hud = new Hud(this);
    int stageIndex;
    /**
     * Counts map.loadStage calls, one per tick; the 24th call starts the stage.
     */
    private int loadSteps;
    /**
     * Set by startCutscene; playStage acts on it at the end of the same tick.
     */
    private boolean ending;
    private boolean pauseRequested;
    /**
     * Counts play ticks and is handed to map.updateVehicles.
     */
    private int frameCount;
    private int renderCount;
    /**
     * These per-stage counts are what endStage merges into the stage record.
     */
    int markers;
    int markerTotal;
    int fruit;
    int pendulums;
    int chasersBeaten;
    private int stageTime;

    public static int cameraAngle;
    public int cameraX;
    public int cameraY;
    public static boolean chaseMode;
    /**
     * This is the vertical lead of the camera, velY >> 8 of the first vehicle while chaseMode is
     * on, and 0 otherwise.
     */
    public static int scrollOffset;
    public static boolean cutsceneMode;
    /**
     * While positive, pieces of the player are not merged; playStage counts it down once per tick.
     */
    public static int waitFrames;
    /**
     * playStage adds the elapsed ms of each tick, and endStage stores this value, at least 1, as
     * the stage time.
     */
    public static long timeInLevel;
    /**
     * When it is set at the end of loading, beginStage plays the opening cutscene first; it is
     * cleared when that scene finishes.
     */
    public static boolean disablePaint;

    public GameCanvas(LocoRocoMIDlet midlet) {
        instance = this;
        appController = midlet;
        // the softkey slots take the MIDlet's key codes, swapped when the descriptor says so
        keyCodeMap[27] = LocoRocoMIDlet.reverseSoftkeys ? LocoRocoMIDlet.rightKeyCode : LocoRocoMIDlet.leftKeyCode;
        keyCodeMap[29] = LocoRocoMIDlet.reverseSoftkeys ? LocoRocoMIDlet.leftKeyCode : LocoRocoMIDlet.rightKeyCode;
        new SoundPlayer(this);
    }

    /**
     * Returns the canvas built last, the same object as instance.
     */
    public static GameCanvas getInstance() {
        return instance;
    }

    @Override
    public void run() {
        // startUp holds the lock, so render and the input handlers wait until the sprites and the
        // menu exist.
        synchronized (this) {
            startUp();
        }
        long lastRepaint = 0;
        while (!stopRequested) {
            long now = System.currentTimeMillis();
            // Outside state 2 the loop only sleeps, so the game stays frozen while hidden.
            if (threadState == 2) {
                // For example, a 250 ms gap is clamped to 100, and two passes in the same
                // millisecond give 1, so elapsed is never zero.
                int elapsed = (int) Math.max(1, Math.min(100, now - lastTickTime));
                lastTickTime = now;
                boolean changed;
                synchronized (this) {
                    changed = tick(elapsed);
                }
                // The sound player runs after tick and outside the lock, once per pass.
                soundPlayer.run();
                // A repaint is asked for once the last one was drawn, or again after a while in case
                // it was dropped.
                if (changed && (frameDrawn || now - lastRepaint > 250)) {
                    frameDrawn = false;
                    lastRepaint = now;
                    repaint();
                }
            }
            try {
                // This pads each pass to about 33 ms but always sleeps at least 5 ms; if a pass
                // took 40 ms, the sleep is 5 ms.
                Thread.sleep(Math.max(5, 33 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    private void startUp() {
        // The table is built first because the layout and stage code call TrigMath for sines and
        // cosines.
        TrigMath.initTable();
        texts = loadTexts(0);
        // The second table is loaded only to learn whether it exists.
        multiLocale = loadTexts(1) != null;
        fontSprites = ResourceLoader.loadSprites(1030);
        overlaySprites = ResourceLoader.loadSprites(1031);
        hudSprites = ResourceLoader.loadSprites(1032);
        menuSprites = ResourceLoader.loadSprites(1033);
        iconSprites = ResourceLoader.loadSprites(1034);
        stageSprites = ResourceLoader.loadSprites(1035);
        tileSprites = ResourceLoader.loadSprites(1036);
        levelSprites = ResourceLoader.loadSprites(1037);
        titleSprites = ResourceLoader.loadSprites(1038);
        loadingSprites = ResourceLoader.loadSprites(1039);
        // Font metrics come from the widths and height of the first three font sprites.
        itemCapWidth = fontSprites[0].width;
        lineHeight = fontSprites[1].width;
        menuMargin = fontSprites[2].width;
        fontGapX = fontSprites[1].height;
        // The menu animation block is loaded under 7169; slot 91 plays animation 4 from it, and
        // tick later sets slot 92 to animation 5 of the same block.
        loadStageData(7169);
        setFrameData(91, 7169, 4);
        menu = new MainMenu(this);
        // Resource steps the menu loads now; rebuildMenu reloads step 8 after each stage.
        int[] steps = {0, 1, 2, 3, 6, 7, 8};
        for (int i = 0; i < steps.length; i++) {
            menu.loadResources(steps[i]);
        }
        // the language list is shown before screen 18 lays the menu out, so it is laid out here
        int top = menu.topBandSprites[0].offsetY + menu.topBandSprites[0].height;
        menu.setLayout(screenWidth / 2, top, 0, screenHeight - top - fontGapX);
        // the softkey labels can be touched
        addTouchPad(0, hudY, screenWidth / 3, softkeyHeight, (byte) 27);
        addTouchPad(screenWidth - screenWidth / 3, hudY, screenWidth / 3, softkeyHeight, (byte) 29);
        menu.showScreen(multiLocale ? 17 : 10);
    }

    /**
     * One step of the game; true when the screen should be painted again.
     */
    private boolean tick(int elapsed) {
        // The fade clock advances only in phases 1 and 3; once fadeLength is reached the phase
        // moves to 2 or 4, which render draws fully open or fully closed. For example, after
        // startFade(3, 300), phase 4 begins on the tick that takes fadeTime to 300.
        if (fadePhase == 1 || fadePhase == 3) {
            fadeTime += elapsed;
            if (fadeTime >= fadeLength) {
                fadePhase++;
            }
        }
        // Only menu and stage music are restarted; the clear jingle, track 2, is not.
        if (resumeMusic) {
            resumeMusic = false;
            if (musicTrack == 0 || musicTrack == 1) {
                setMusic(musicTrack);
            }
        }
        // onHide asks for the pause list this way, so that it is built on the game thread under
        // the lock.
        if (pauseRequested) {
            pauseRequested = false;
            if (mode == PLAY) {
                openStageMenu();
            }
        }
        if (menuRequested) {
            menuRequested = false;
            // the question closes onto the main list, built again from the records
            rebuildMenu();
            MainMenu.screenState = 2;
            setFrameData(92, 7169, 5);
            menu.showScreen(2);
        }
        // The queue is copied and emptied first, then each command is routed by the mode at that
        // moment. A 32 that opens the pause list sends the commands after it to stageMenu.
        int count = commandCount;
        int[] queued = new int[count];
        System.arraycopy(commands, 0, queued, 0, count);
        commandCount = 0;
        for (int i = 0; i < count; i++) {
            if (mode == MENU) {
                menu.handleCommand(queued[i]);
            } else if (mode == PAUSED) {
                stageMenu.handleCommand(queued[i]);
            } else if (mode == PLAY && queued[i] == 32) {
                openStageMenu();
            }
        }
        if (mode == MENU) {
            menu.update(elapsed);
            // Once the stage clear screen 7 is left, the jingle gives way to menu music.
            if (musicTrack == 2 && menu.getScreen() != 7) {
                setMusic(0);
            }
            // particles.update returns true when a burst is over, and a new burst then starts.
            if (menu.getScreen() == 7 && particles.update(elapsed)) {
                burst();
            }
            // A request waits while the menu's box opens or closes: the box is drawn with the
            // icons of the screen under it, which the loading screen does not have.
            int pending = MainMenu.screenState == 0 || MainMenu.screenState == 2 ? -1 : menu.pendingMenu;
            if (pending != -1) {
                menu.pendingMenu = -1;
            }
            // 1 starts the stage at MainMenu.savedIndex; 4 opens upsellUrl and then dispatches
            // state 3; 5 only opens the link.
            if (pending == 1) {
                startStage(MainMenu.savedIndex);
            } else if (pending == 3) {
                dispatchState(3);
            } else if (pending == 4) {
                appController.platformRequest(LocoRocoMIDlet.upsellUrl);
                dispatchState(3);
            } else if (pending == 5) {
                appController.platformRequest(LocoRocoMIDlet.upsellUrl);
            }
        } else if (mode == LOADING) {
            // Loading runs one step per tick, so frames keep being drawn in between.
            map.loadStage();
            if (++loadSteps == 24) {
                beginStage();
            }
        } else if (mode == PLAY) {
            playStage(elapsed);
        } else if (mode == PAUSED) {
            // In the pause list only a tap stroke selects the row under the pointer; drag strokes
            // are ignored.
            if (pollStroke() && lastStrokeKind() == 1) {
                stageMenu.selectAtPointer();
            }
        } else if (mode == CUTSCENE) {
            // A finished cutscene ends the stage if it was the closing scene; otherwise the
            // opening scene hands over to play.
            cutscene.advance(elapsed);
            if (cutscene.isFinished()) {
                cutscene.release();
                cutscene = null;
                if (ending) {
                    endStage();
                } else {
                    disablePaint = false;
                    mode = PLAY;
                    setSoftKeys(-1, 10);
                }
            }
        }
        // The fire latch lives for one tick, so isFirePressed sees a short press only during the
        // tick that follows it.
        fireLatch = false;
        // a menu screen that is not busy is painted again only when it changed
        return busy || mode != MENU || menu.needsRepaint || fadePhase == 1 || fadePhase == 3 || count > 0;
    }

    public void onShow() {
        // When the MIDlet sets ignoreNotify, show and hide events change nothing.
        if (LocoRocoMIDlet.ignoreNotify) {
            return;
        }
        shown = true;
        // the music is loaded again on the game thread, which owns the resource banks
        resumeMusic = true;
        dispatchState(2);
    }

    @Override
    public void onHide() {
        if (LocoRocoMIDlet.ignoreNotify) {
            return;
        }
        shown = false;
        // The sound stops at once, but the pause list waits for the next tick through
        // pauseRequested.
        soundPlayer.reset();
        pauseRequested = true;
        dispatchState(1);
    }

    @Override
    protected void showNotify() {
        onShow();
    }

    /**
     * Clears held slots, queued commands, the touch pad and both latches; strokes are left alone.
     */
    public synchronized void clearInputState() {
        for (int i = 0; i < held.length; i++) {
            held[i] = false;
        }
        commandCount = 0;
        padSlot = -1;
        fireLatch = false;
        jumpLatch = false;
    }

    /**
     * Keys held now stay held; commands not yet handled are dropped.
     */
    public synchronized void saveInputState() {
        commandCount = 0;
    }

    public static byte readByte() {
        // Each read advances the shared cursor; reading past the buffer end throws.
        return dataBuffer[dataPosition++];
    }

    public static short readShort() {
        // Big-endian; the low byte is masked so that its sign extension cannot overwrite the high
        // bits. Bytes 0x01 and 0xFF give 0x01FF, 511.
        return (short) (readByte() << 8 | readByte() & 255);
    }

    public static int readInt() {
        // The low half is masked with 65535 for the same reason, and the high half comes from the
        // first two bytes.
        return readShort() << 16 | readShort() & 65535;
    }

    public byte[] readRecord(int id) {
        // A missing record reads as null, which endStage checks before merging.
        return RecordStore.read(id);
    }

    /**
     * Deletes the record and says whether it was there.
     */
    public boolean recordExists(int id) {
        boolean existed = RecordStore.read(id) != null;
        RecordStore.delete(id);
        return existed;
    }

    private void saveSettings() {
        // The settings record is stageRecordIds[19] + 1, that is 50, and holds two bytes: the
        // speed, then 1 or 0 for invulnerable.
        RecordStore.write(stageRecordIds[19] + 1, new byte[] {(byte) playerSpeed, (byte) (invulnerable ? 1 : 0)});
    }

    /**
     * A table is an unsigned short count followed by that many UTF strings. A missing resource or
     * a short read gives null, and so does an empty table, which multiLocale relies on.
     */
    private static String[] loadTexts(int locale) {
        try {
            DataInputStream in = ResourceLoader.openStream(TEXT_TABLES + locale);
            String[] table = new String[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
            return table.length > 0 ? table : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The id indexes the current table directly, so an id past its end throws.
     */
    public String localize(int id) {
        return texts[id];
    }

    public void setLocale(String code) {
        for (int i = 0; i < LOCALES.length; i++) {
            // Only a matching code whose table loads replaces texts; an unknown code or a failed
            // load keeps the current table. hud.refresh is called so the HUD picks up the new
            // table.
            String[] table = LOCALES[i].equals(code) ? loadTexts(i) : null;
            if (table != null) {
                texts = table;
                hud.refresh();
            }
        }
    }

    public void setGlyphs(SpriteFrame[] set) {
        glyphs = set;
    }

    private SpriteFrame glyph(char c) {
        // Characters below space or beyond the table use the '?' glyph at index 31; 'A', 65, uses
        // index 33.
        int index = c - 32;
        return index >= 0 && index < glyphs.length ? glyphs[index] : glyphs['?' - 32];
    }

    public int measureChar(char c) {
        // Sprite glyphs advance by their width plus a one-pixel gap; without glyphs the platform
        // font's width is used.
        return glyphs == null ? Font.getInstance().stringWidth(String.valueOf(c)) : glyph(c).width + 1;
    }

    public int measureText(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += measureChar(s.charAt(i));
        }
        return width;
    }

    public int textHeight() {
        // The glyph at index 0, the space, sets the line height for the whole sprite font.
        return glyphs == null ? Font.getInstance().getHeight() : glyphs[0].height;
    }

    /**
     * Anchors as the screen layer has them: 1 centre, 8 right, else left; 32 bottom and 64 baseline
     * (the bottom of a glyph), else top.
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Anchor 17 is 1 plus 16 and centres the text at the top; a 20-pixel string at x 100
        // starts at 90. Anchors 36 and 40 put text bottom-left and bottom-right.
        if ((anchor & 1) != 0) {
            x -= measureText(s) / 2;
        } else if ((anchor & 8) != 0) {
            x -= measureText(s);
        }
        // Bottom and baseline both shift up by the full text height, so they place text the same
        // way.
        if ((anchor & 96) != 0) {
            y -= textHeight();
        }
        if (glyphs == null) {
            g.drawString(s, x, y);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            // Each step adds the glyph width plus the gap, the same advance measureText sums.
            glyph(s.charAt(i)).draw(g, x, y, 0);
            x += measureChar(s.charAt(i));
        }
    }

    /**
     * Hours are neither padded nor wrapped; 3,723,000 ms gives 3723 s, 1 hour, 62 % 60 = 2 minutes
     * and 3 seconds, shown as "1:02:03".
     */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        int minutes = seconds / 60 % 60;
        return seconds / 3600 + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    public static SpriteFrame[] loadIconSprites() {
        return ResourceLoader.loadSprites(1040);
    }

    /**
     * An animation block is a count, then per animation a flags byte (bit 0 loops), a frame count
     * and per frame the sprite, its duration in ms and the movement reported on entering it.
     */
    public void loadStageData(int resId) {
        try {
            DataInputStream in = ResourceLoader.openStream(resId);
            int[][] block = new int[in.readUnsignedByte()][];
            for (int a = 0; a < block.length; a++) {
                int flags = in.readUnsignedByte();
                int frames = in.readUnsignedByte();
                int[] animation = new int[2 + frames * 4];
                animation[0] = flags;
                animation[1] = frames;
                for (int f = 0; f < frames; f++) {
                    animation[2 + f * 4] = in.readUnsignedByte();
                    animation[3 + f * 4] = in.readUnsignedShort();
                    animation[4 + f * 4] = in.readByte();
                    animation[5 + f * 4] = in.readByte();
                }
                block[a] = animation;
            }
            animations.put(Integer.valueOf(resId), block);
        } catch (Exception e) {
        }
    }

    public void setFrameData(int slot, int resId, int anim) {
        // Points the slot at the shared animation and restarts it at frame 0 with no time spent;
        // other slots playing the same animation keep their own position.
        slotAnimation[slot] = ((int[][]) animations.get(Integer.valueOf(resId)))[anim];
        slotFrame[slot] = 0;
        slotTime[slot] = 0;
    }

    /**
     * Moves the slot's animation on by ms and reports in deltaX and deltaY the movement of the
     * frames entered. False once a non-looping animation has ended.
     */
    public boolean stepAnimation(int slot, int ms) {
        deltaX = 0;
        deltaY = 0;
        int[] animation = slotAnimation[slot];
        // A frame index equal to the frame count marks a non-looping animation that has ended; it
        // stays ended until setFrameData.
        if (animation == null || slotFrame[slot] == animation[1]) {
            return false;
        }
        slotTime[slot] += ms;
        // One call can pass several frames. With three 100 ms frames, slotTime 30 and ms 180, the
        // total of 210 enters frame 1 with 110 left and frame 2 with 10 left, and the moves of
        // both frames are summed.
        while (slotTime[slot] >= animation[3 + slotFrame[slot] * 4]) {
            slotTime[slot] -= animation[3 + slotFrame[slot] * 4];
            if (++slotFrame[slot] == animation[1]) {
                // A non-looping animation keeps its index at the frame count; drawSprite clamps it
                // to the last frame, which stays shown.
                if ((animation[0] & 1) == 0) {
                    return false;
                }
                // Looping wraps to frame 0, and frame 0's move is added as it is entered.
                slotFrame[slot] = 0;
            }
            deltaX += animation[4 + slotFrame[slot] * 4];
            deltaY += animation[5 + slotFrame[slot] * 4];
        }
        return true;
    }

    public void drawSprite(Graphics g, SpriteFrame[] frames, int slot, int x, int y) {
        int[] animation = slotAnimation[slot];
        if (animation != null) {
            // The min keeps an ended animation on its last frame's sprite.
            frames[animation[2 + Math.min(slotFrame[slot], animation[1] - 1) * 4]].draw(g, x, y, 0);
        }
    }

    public static void drawShadedQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Fills the one triangle through the three points in the current colour; no shading is
        // applied here.
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Whether the world rectangle, turned by angle about the camera point at the canvas centre, may
     * cover part of the canvas.
     */
    public static boolean isOnScreen(int minX, int minY, int maxX, int maxY, int camX, int camY, int angle) {
        int sin = TrigMath.sin(angle);
        int cos = TrigMath.cos(angle);
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            int dx = ((corner & 1) == 0 ? minX : maxX) - camX;
            int dy = ((corner & 2) == 0 ? minY : maxY) - camY;
            // Shift binds looser than subtraction, so the whole rotated product is shifted right
            // by 12 before the half width is added.
            int x = (dx * cos - dy * sin >> 12) + (canvasWidth >> 1);
            int y = (dx * sin + dy * cos >> 12) + (canvasHeight >> 1);
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        return right >= 0 && left <= canvasWidth && bottom >= 0 && top <= canvasHeight;
    }

    /**
     * The command MainMenu and OptionMenu take for a key slot: 1 up, 2 down, 4 left, 8 right, 16
     * fire, 64 left softkey, 32 right softkey.
     */
    private static int commandOf(int slot) {
        switch (slot) {
            case 1:
            case 18:
                return 1;
            case 6:
            case 24:
                return 2;
            case 2:
            case 20:
                return 4;
            case 5:
            case 22:
                return 8;
            case 8:
            case 21:
                return 16;
            case 27:
                return 64;
            case 29:
                return 32;
            default:
                return 0;
        }
    }

    /**
     * mapKey normalises the code first; a zero code never matches, so that key gives -1, and the
     * first slot holding the code wins.
     */
    private static int slotOf(int keyCode) {
        int code = mapKey(keyCode);
        for (int slot = 0; slot < keyCodeMap.length; slot++) {
            if (code != 0 && keyCodeMap[slot] == code) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Fire sets both latches; a command is queued only while there is room, and any extra is
     * dropped without notice.
     */
    public synchronized void pressKey(byte slot) {
        held[slot] = true;
        if (commandOf(slot) == 16) {
            fireLatch = true;
            jumpLatch = true;
        }
        if (commandOf(slot) != 0 && commandCount < commands.length) {
            commands[commandCount++] = commandOf(slot);
        }
    }

    public synchronized void releaseKey(byte slot) {
        held[slot] = false;
    }

    public boolean isFirePressed() {
        // The latch covers a press released before the tick that reads it.
        return fireLatch || held[21] || held[8];
    }

    @Override
    protected void onKeyPress(int keyCode) {
        int slot = slotOf(keyCode);
        if (slot >= 0) {
            pressKey((byte) slot);
        }
    }

    @Override
    protected void onKeyRelease(int keyCode) {
        int slot = slotOf(keyCode);
        if (slot >= 0) {
            releaseKey((byte) slot);
        }
    }

    /**
     * Coordinates are screen pixels; a touch inside the rectangle presses the given key slot.
     */
    public synchronized void addTouchPad(int x, int y, int w, int h, byte slot) {
        pads.addElement(new int[] {x, y, w, h, slot});
    }

    public synchronized void removeTouchPads(byte slot) {
        // Iterating from the end keeps removal from skipping neighbours; every pad with the slot
        // is removed.
        for (int i = pads.size() - 1; i >= 0; i--) {
            if (((int[]) pads.elementAt(i))[4] == slot) {
                pads.removeElementAt(i);
            }
        }
    }

    @Override
    protected synchronized void onPointerPress(int x, int y) {
        for (int i = pads.size() - 1; i >= 0; i--) {
            int[] pad = (int[]) pads.elementAt(i);
            if (x >= pad[0] && y >= pad[1] && x < pad[0] + pad[2] && y < pad[1] + pad[3]) {
                padSlot = pad[4];
                pressKey((byte) padSlot);
                return;
            }
        }
        if (strokeRecording && x >= viewX && y >= viewY && x < viewX + viewWidth && y < viewY + viewHeight) {
            stroking = true;
            strokeStartX = x;
            strokeStartY = y;
            strokeY = y;
            menu.resetDrag();
        }
    }

    @Override
    protected synchronized void onPointerDrag(int x, int y) {
        if (stroking) {
            strokeY = y;
            // Only vertical movement beyond 10 pixels on the menu is passed on as a drag.
            if (mode == MENU && Math.abs(y - strokeStartY) > 10) {
                menu.handleDrag();
            }
        }
    }

    @Override
    protected synchronized void onPointerUp(int x, int y) {
        if (padSlot >= 0) {
            releaseKey((byte) padSlot);
            padSlot = -1;
        }
        if (stroking) {
            stroking = false;
            strokeY = y;
            // Tap or drag is decided by Manhattan distance: a press at (50,50) released at (56,53)
            // moves 9 pixels and counts as a tap.
            strokeKind = Math.abs(x - strokeStartX) + Math.abs(y - strokeStartY) <= 10 ? 1 : 2;
            strokeReady = true;
        }
    }

    public synchronized void resetStrokeQueue() {
        // Drops the stroke in progress and any finished stroke not yet polled.
        stroking = false;
        strokeReady = false;
    }

    public synchronized void setStrokeRecording(boolean on) {
        strokeRecording = on;
    }

    public synchronized void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * True once for each finished stroke.
     */
    public synchronized boolean pollStroke() {
        boolean ready = strokeReady;
        strokeReady = false;
        return ready;
    }

    public int lastStrokeKind() {
        return strokeKind;
    }

    /**
     * The y of the stroke's last point.
     */
    public int lastStrokeY() {
        return strokeY;
    }

    /**
     * Both are text ids for localize; play uses text 10 on the right, the pause list text 11, and
     * -1 hides a label.
     */
    public void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    /**
     * Phases: 0 idle, 1 fading in (then 2 shown), 3 fading out (then 4 done).
     */
    public void startFade(int phase, int ms) {
        // The clock restarts at 0 whatever phase was running.
        fadePhase = phase;
        fadeLength = ms;
        fadeTime = 0;
    }

    public int getFadePhase() {
        return fadePhase;
    }

    public void setBusy(boolean b) {
        busy = b;
    }

    public void requestMenuState() {
        // Only a flag is set; tick rebuilds the menu under the lock.
        menuRequested = true;
    }

    private void rebuildMenu() {
        // Reloads menu step 8 and selects the first entry of group 1, so the list reflects the
        // records written by the last stage.
        menu.loadResources(8);
        menu.list.selectGroup(1, 0);
    }

    /**
     * Events of the in-stage menu: its group 4 holds resume (0) and quit (1).
     */
    public void paint(int events, int group, int id, int value) {
        // Bit 0 of events is the only event handled; rows of other groups are ignored here.
        if ((events & 1) != 0 && group == 4) {
            if (id == 0) {
                stageMenu = null;
                mode = PLAY;
                // addStagePads removes earlier copies before adding, so calling it again never
                // stacks duplicate pads.
                addStagePads();
                setSoftKeys(-1, 10);
            } else {
                // Quitting releases the stage and returns to the main list with menu music.
                releaseStage();
                menu.showScreen(2);
                setMusic(0);
            }
        }
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void toggleSound() {
        soundEnabled = !soundEnabled;
        // Record 20 holds a single byte, 1 or 0.
        RecordStore.write(20, new byte[] {(byte) (soundEnabled ? 1 : 0)});
    }

    public void enableMusic() {
        musicEnabled = true;
    }

    public void disableMusic() {
        musicEnabled = false;
    }

    public void toggleMusic() {
        // Only the flag changes; the current track is neither stopped nor saved.
        musicEnabled = !musicEnabled;
    }

    public void setMusic(int track) {
        // setMusic always passes -1 as the loop count, while the jingle in endStage passes 1.
        play(track, -1);
    }

    private void play(int track, int loops) {
        // The track is recorded even with music off, so onShow's resume knows what was meant to
        // play.
        musicTrack = track;
        if (musicEnabled) {
            soundPlayer.load(0, MUSIC[track], loops);
            soundPlayer.queue(0);
        }
    }

    /**
     * Playing is allowed while sound is on, the game is shown and not stopping.
     */
    public void updatePlayAllowed() {
        // Recomputed only when called; the flags feeding it do not update it themselves.
        playAllowed = musicEnabled && shown && !stopRequested;
    }

    /**
     * Shows the loading screen 5, silences sound and sets musicTrack to -1, so a resume during
     * loading restarts nothing. It saves speed 1, builds a new actor vector and hands it to the
     * stage classes before the map exists, then sets LOADING so the next 24 ticks load the map.
     */
    private void startStage(int index) {
        stageIndex = index;
        menu.selectedIndex = index;
        menu.showScreen(5);
        setSoftKeys(-1, -1);
        soundPlayer.reset();
        musicTrack = -1;
        playerSpeed = 1;
        saveSettings();
        actors = new Vector();
        Chaser.engine = this;
        Chaser.actors = actors;
        Mine.setTargets(actors);
        RadialWheel.setMarkers(actors);
        Rail.setItems(actors);
        VehicleController.setSprites(actors);
        VehicleController.setCanvas(this);
        Hovercraft.setUnits(actors);
        Hovercraft.setView(this);
        Vehicle.setActiveVehicles(actors);
        cameraAngle = 0;
        disablePaint = false;
        // The lightmap entry is at index * 2 and the last argument is index / 4, so stage 5 uses
        // entry 10 and 1.
        map = new MapRenderer(this, MapRenderer.lightmapTable[index << 1], actors, index / 4);
        loadSteps = 0;
        mode = LOADING;
    }

    private void beginStage() {
        // The stage animation block is 2048; slot 7 plays animation 0 and slots 8 to 10 play
        // animation 1.
        loadStageData(2048);
        setFrameData(7, 2048, 0);
        for (int slot = 8; slot <= 10; slot++) {
            setFrameData(slot, 2048, 1);
        }
        Particles.loadSprites();
        projector = new Projector();
        // The player's vehicle is added first, so it is element 0, the one the camera follows.
        // Positions are fixed point with 12 fraction bits, as the shifts into cameraX and cameraY
        // show.
        addEntity(map.scrollBaseX, map.scrollBaseY, 40960);
        cameraX = map.scrollBaseX >> 12;
        cameraY = map.scrollBaseY >> 12;
        // All counts and per-stage flags are reset so nothing carries over from the last stage.
        markers = 0;
        markerTotal = map.markerCount;
        fruit = 0;
        pendulums = 0;
        chasersBeaten = 0;
        ending = false;
        cutsceneMode = false;
        chaseMode = false;
        scrollOffset = 0;
        waitFrames = 0;
        hint = null;
        hud.refresh();
        addStagePads();
        setSoftKeys(-1, 10);
        setMusic(1);
        mode = PLAY;
        // When disablePaint is set, play waits for the opening cutscene and the softkeys stay
        // hidden.
        if (disablePaint) {
            cutscene = new Cutscene(this);
            cutscene.init(0);
            mode = CUTSCENE;
            setSoftKeys(-1, -1);
        }
    }

    private void addStagePads() {
        // The area above hudY is split into three columns: slot 2 on the left tilts left, slot 21
        // in the middle fires, and slot 5 on the right tilts right. The middle takes the
        // remainder, so a 176-pixel width gives 58, 60 and 58.
        int third = screenWidth / 3;
        removeTouchPads((byte) 2);
        removeTouchPads((byte) 5);
        removeTouchPads((byte) 21);
        addTouchPad(0, 0, third, hudY, (byte) 2);
        addTouchPad(third, 0, screenWidth - 2 * third, hudY, (byte) 21);
        addTouchPad(screenWidth - third, 0, third, hudY, (byte) 5);
    }

    private void playStage(int elapsed) {
        timeInLevel += elapsed;
        frameCount++;
        // No tilting or jumping while a vehicle splits or the stage is ending.
        boolean control = !cutsceneMode && !ending;
        int tilt = 0;
        // Holding both directions cancels the tilt to 0.
        if (control && (held[20] || held[2])) {
            tilt -= MAX_TILT;
        }
        if (control && (held[22] || held[5])) {
            tilt += MAX_TILT;
        }
        // the world turns a step at a time toward the tilt held
        if (cameraAngle < tilt) {
            cameraAngle++;
        } else if (cameraAngle > tilt) {
            cameraAngle--;
        }
        Vehicle.setCameraAngle(cameraAngle);
        // gravity points down the screen, so in the world it turns against the camera
        int gravityX = GRAVITY * TrigMath.sin(cameraAngle) >> 12;
        int gravityY = GRAVITY * TrigMath.cos(cameraAngle) >> 12;
        // Every actor takes the same gravity each tick, scaled by elapsed.
        for (int i = 0; i < actors.size(); i++) {
            ((Vehicle) actors.elementAt(i)).applyInput(gravityX, gravityY, elapsed);
        }
        map.setVisibleArea(cameraX, cameraY);
        map.updateVehicles(frameCount);
        // A latched fire press primes a jump on every actor, and the latch is spent even when no
        // jump is allowed.
        if (control && jumpLatch) {
            for (int i = 0; i < actors.size(); i++) {
                ((Vehicle) actors.elementAt(i)).prepareJump(JUMP);
            }
        }
        jumpLatch = false;
        // lifts let go of a vehicle that jumps, so they run before update spends the jump
        map.advance(elapsed);
        for (int i = 0; i < actors.size(); i++) {
            ((Vehicle) actors.elementAt(i)).update(cameraAngle);
        }
        // Links are made after all vehicles have moved for this tick.
        map.linkVehicles();
        // pieces of the player that touch on the ground join again, once a split has settled
        for (int i = 0; i < actors.size() && waitFrames == 0; i++) {
            Vehicle v = (Vehicle) actors.elementAt(i);
            for (int j = actors.size() - 1; j > i; j--) {
                Vehicle other = (Vehicle) actors.elementAt(j);
                // j runs downward, so removing element j never shifts one not yet visited; the
                // absorbed vehicle's steps and attachments go to v. The distance is in whole units
                // after >> 12 and is compared with the summed heights shifted by 12.
                if (v.color != Vehicle.colorSecondary && other.color != Vehicle.colorSecondary
                        && v.getState() == 0 && other.getState() == 0 && v.onGround && other.onGround
                        && TrigMath.approxDistance(v.posX - other.posX >> 12, v.posY - other.posY >> 12)
                        < v.height + other.height >> 12) {
                    v.elevate(other.stepCount);
                    v.addAttachments(other.getAttachments());
                    actors.removeElementAt(j);
                }
            }
        }
        // Vehicles knocked loose wander off and are gone after a while; the stage fails once no
        // vehicle of the player's colour is left.
        boolean alive = false;
        for (int i = actors.size() - 1; i >= 0; i--) {
            Vehicle v = (Vehicle) actors.elementAt(i);
            // A knocked-loose vehicle is removed once its distance passes 3000; any vehicle not of
            // the secondary colour keeps the stage alive.
            if (v.color == Vehicle.colorSecondary && v.distance > 3000) {
                actors.removeElementAt(i);
            } else if (v.color != Vehicle.colorSecondary) {
                alive = true;
            }
        }
        // With no vehicle of the player's colour left, the stage is released and screen 6 is
        // shown.
        if (!alive) {
            releaseStage();
            menu.showScreen(6);
            setMusic(0);
            return;
        }
        map.handleVehicles();
        Vehicle first = (Vehicle) actors.elementAt(0);
        // a launch upward is chased by the camera until the vehicle lands
        if (first.velY < -4096) {
            chaseMode = true;
        } else if (first.onGround) {
            chaseMode = false;
        }
        // With chaseMode on, a velY of -8192 gives an offset of -32, so the camera leads upward by
        // 32 pixels.
        scrollOffset = chaseMode ? first.velY >> 8 : 0;
        // The camera closes half of the remaining gap each tick; 100 pixels off becomes 50, then
        // 25.
        cameraX += ((first.posX >> 12) - cameraX) / 2;
        cameraY += ((first.posY >> 12) + scrollOffset - cameraY) / 2;
        if (waitFrames > 0) {
            waitFrames--;
        }
        if (hintTime > 0) {
            hintTime -= elapsed;
        }
        if (ending) {
            // The time is taken when the stage ends; stage 0 skips the closing cutscene and ends
            // at once.
            stageTime = (int) Math.max(1, timeInLevel);
            setSoftKeys(-1, -1);
            if (stageIndex != 0) {
                cutscene = new Cutscene(this);
                cutscene.init(stageIndex);
                mode = CUTSCENE;
            } else {
                endStage();
            }
        }
    }

    private void openStageMenu() {
        // Row ids 0 and 1 in group 4 match what paint handles as resume and quit.
        OptionMenu list = new OptionMenu();
        list.reset();
        list.add(localize(11), 4, 0);
        list.add(localize(16), 4, 1);
        list.build();
        list.selectGroup(4, 0);
        stageMenu = new MainMenu(this, list);
        // The list is laid out in the band above the HUD, the same band renderStageMenu centres
        // its rows in.
        stageMenu.setLayout(screenWidth / 2, 0, 0, hudY);
        stageMenu.setupTouchPads();
        setSoftKeys(-1, 11);
        mode = PAUSED;
    }

    /**
     * Writes the stage record, keeping the best of each value and the shortest time, and goes on to
     * the stage clear screen, the buy prompt at the demo limit, or the last text after the last
     * stage.
     */
    private void endStage() {
        // The record holds six big-endian ints in this order.
        int[] result = {stageTime, markers, markerTotal, chasersBeaten, fruit, pendulums};
        try {
            byte[] old = readRecord(stageRecordIds[stageIndex]);
            if (old != null) {
                dataBuffer = old;
                dataPosition = 0;
                int time = readInt();
                // A stored time of 0 counts as none. With an old time of 90000 and a new one of
                // 80000, 80000 is kept; with old markers 5 and new 3, 5 is kept.
                result[0] = time != 0 ? Math.min(time, result[0]) : result[0];
                for (int i = 1; i < result.length; i++) {
                    result[i] = Math.max(result[i], readInt());
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < result.length; i++) {
                out.writeInt(result[i]);
            }
            // Any read or write failure leaves the record unchanged, but the flow below still
            // runs.
            RecordStore.write(stageRecordIds[stageIndex], bytes.toByteArray());
        } catch (Exception e) {
        }
        releaseStage();
        // Index 19 is the last of the 20 stages.
        if (stageIndex == 19) {
            finished = true;
            menu.showScreen(15);
        } else if (demoMode && stageIndex + 1 >= demoGameLimit) {
            menu.showScreen(21);
            setMusic(0);
        } else {
            menu.showScreen(7);
            // tick relies on particles existing while screen 7 is shown.
            particles = new Particles(this);
            burst();
            if (soundEnabled) {
                // The jingle plays once when sound is on; otherwise menu music starts.
                play(2, 1);
            } else {
                setMusic(0);
            }
        }
    }

    /**
     * A burst of particles over the stage clear screen, again each time one is over.
     */
    private void burst() {
        // The burst lasts 1500 and is centred at half width and one third height, with spreads of
        // half the width and a quarter of the height.
        particles.start(1500, screenWidth / 2, screenHeight / 3, screenWidth / 2, screenHeight / 4);
    }

    private void releaseStage() {
        // The softkey pads stay, while the three stage pads go; mode returns to MENU and the list
        // is rebuilt from the records.
        setSoftKeys(-1, -1);
        map.release();
        map = null;
        actors.removeAllElements();
        stageMenu = null;
        hint = null;
        removeTouchPads((byte) 2);
        removeTouchPads((byte) 5);
        removeTouchPads((byte) 21);
        mode = MENU;
        soundPlayer.reset();
        rebuildMenu();
    }

    /**
     * Every vehicle goes into actors, the vector the stage classes were handed in startStage.
     */
    public Vehicle addEntity(int x, int y, int h) {
        Vehicle v = new Vehicle(x, y, h, this);
        actors.addElement(v);
        return v;
    }

    public Vehicle addEntityWithPath(int x, int y, int heading, int[] history, int dirX, int dirY) {
        Vehicle v = new Vehicle(x, y, heading, history, dirX, dirY, this);
        actors.addElement(v);
        return v;
    }

    /**
     * A vehicle of more than one step swells, then splits (Vehicle states 2 and 3); the player has no
     * control meanwhile.
     */
    public static void splitEntity(Vehicle v) {
        // Only a vehicle of more than one step in state 0 splits; setting cutsceneMode makes
        // playStage withhold control.
        if (v.stepCount > 1 && v.getState() == 0) {
            v.setState(2);
            cutsceneMode = true;
        }
    }

    public static void applyEntityEffect(Vehicle v, Mine mine) {
        v.addAttachment(mine);
    }

    public static void countChaserBeaten() {
        // Counts go through instance because the callers are static.
        instance.chasersBeaten++;
        instance.hud.refresh();
    }

    public void countMarker() {
        markers++;
        hud.refresh();
    }

    public void countPendulum() {
        pendulums++;
        hud.refresh();
    }

    public void countFruit() {
        fruit++;
        hud.refresh();
    }

    /**
     * The first vehicle reached the goal; the stage ends after this frame.
     */
    public void startCutscene(boolean goal) {
        // The first call wins; later calls are ignored until beginStage clears ending. The goal
        // flag becomes cutsceneMode, which also withholds control.
        if (!ending) {
            ending = true;
            cutsceneMode = goal;
        }
    }

    public void attachCart(Hotspot hotspot) {
        hotspot.activate();
        // The hint box sits at (10, 30), is screenWidth - 20 wide and three text lines tall, and
        // shows for 4000 ms.
        hint = new TextPager(this, hudSprites, hotspot.getDescription(), 10, 30, screenWidth - 20, textHeight() * 3);
        hintTime = 4000;
    }

    public boolean isTriggerable(int id) {
        return map.isTriggerable(id);
    }

    public boolean triggerObject(int id, int impact) {
        return map.triggerObject(id, impact);
    }

    @Override
    public void render(Graphics g) {
        // The same lock as tick, so a frame never sees state half-updated; frameDrawn is set only
        // after the lock is released.
        synchronized (this) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // A cutscene takes the whole screen whatever the mode.
            if (cutscene != null) {
                cutscene.render(g);
            } else if (mode == PLAY || mode == PAUSED) {
                renderStage(g);
                if (mode == PAUSED) {
                    renderStageMenu(g);
                }
            } else if (menu != null) {
                menu.paint(g);
                if (menu.getScreen() == 7) {
                    particles.draw(g);
                    setGlyphs(hudSprites);
                    // Anchor 17 centres the text at the top of the given point.
                    drawText(g, localize(17), screenWidth / 2, screenHeight / 2, 17);
                }
            }
            setGlyphs(hudSprites);
            if (softLeft >= 0) {
                // The labels sit 4 pixels in from the bottom corners, with anchor 36 for
                // bottom-left and 40 for bottom-right.
                drawText(g, localize(softLeft), 4, screenHeight - 4, 36);
            }
            if (softRight >= 0) {
                drawText(g, localize(softRight), screenWidth - 4, screenHeight - 4, 40);
            }
            // fading draws a shutter closing from the top and bottom edges, or opening
            int band = fadePhase == 4 ? screenHeight / 2 + 1 : 0;
            if (fadePhase == 1 || fadePhase == 3) {
                int closed = fadePhase == 1 ? fadeLength - fadeTime : fadeTime;
                band = (screenHeight / 2 + 1) * Math.max(0, Math.min(closed, fadeLength)) / Math.max(1, fadeLength);
            }
            if (band > 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, band);
                g.fillRect(0, screenHeight - band, screenWidth, band);
            }
        }
        frameDrawn = true;
    }

    private void renderStage(Graphics g) {
        int x = cameraX;
        int y = cameraY;
        int a = cameraAngle;
        // every render is a new frame id, so shapes listed in several cells are drawn once
        int id = ++renderCount;
        // The sky colour covers the black clear across the whole screen.
        g.setColor(0x9ed8f0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        projector.setTarget(g);
        projector.setOrigin(x, y);
        projector.setAngle(a);
        // The layers are drawn back to front, so each call paints over those before it.
        map.renderHalos(g, x, y, a, id);
        map.renderEffects(g, x, y, a, id);
        map.renderFlats(projector, id, x, y, a);
        map.renderObjects(projector, id, x, y, a);
        map.renderBackItems(g, x, y, a, id);
        map.renderCells(g, x, y, a);
        map.renderSprites(projector);
        map.renderSpriteParts(g, x, y, a, id);
        map.renderTopItems(g, x, y, a);
        for (int i = 0; i < actors.size(); i++) {
            Vehicle v = (Vehicle) actors.elementAt(i);
            // The vehicles take the camera in the same 12-bit fixed point as their positions.
            v.setAnchor(x << 12, y << 12);
            v.draw(g);
        }
        map.renderSecondary(g, x, y, a);
        map.renderOverlays(g, x, y, a);
        // The HUD and then the hint are drawn over the world.
        hud.draw(g);
        if (hint != null && hintTime > 0) {
            hint.paint(g);
        }
    }

    private void renderStageMenu(Graphics g) {
        Object[] items = stageMenu.list.getVisibleItems();
        // where MainMenu lays out and hit-tests the rows: centred in the band above the softkeys
        int pitch = fontGapX + rowStep;
        // With hudY 180, two rows and a pitch of 24, top is (180 - 28) / 2 = 76, so the rows sit
        // at 76 and 100.
        int top = (hudY - (items.length * pitch - 20)) / 2;
        for (int i = 0; i < items.length; i++) {
            // The cursor row is drawn with iconSprites and the other rows with menuSprites.
            setGlyphs(i == stageMenu.list.cursor ? iconSprites : menuSprites);
            drawText(g, (String) items[i], screenWidth / 2, top + i * pitch, 17);
        }
    }
}
