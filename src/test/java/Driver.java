/*
 * Test harness that starts the program with a fresh record directory, drives it only through the
 * primary display's key listener, and polls its state with await until a condition holds or 30
 * seconds pass. The navigation helpers build on key, which presses, releases and pauses 150 ms,
 * and on screen, which reads the menu's screen number; rollRight plays a stage by holding right
 * and jumping when the camera stalls.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import platform.display.DisplayListener;
import platform.display.Displays;
import platform.io.RecordStore;

/**
 * Starts the program as the launcher does and works it with keys through the display listener, as
 * a user would. Each test class runs in a JVM of its own.
 */
final class Driver {
    /**
     * Negative key codes for the arrows, fire and the soft keys, as passed to keyPressed.
     */
    static final int UP = -1;
    static final int LEFT = -3;
    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static LocoRocoMIDlet midlet;
    static GameCanvas game;

    /**
     * Starts with an empty record store, or with the records given as id, bytes pairs (what an
     * earlier run left), and waits for the first screen.
     */
    static GameCanvas start(Object... records) throws Exception {
        // Each start gets a new temporary directory through records.dir, set before the records
        // below are written.
        System.setProperty("records.dir", Files.createTempDirectory("records").toString());
        // Even positions must hold an Integer id and odd ones a byte[], or the casts throw; e.g.
        // (30, a, 50, b) writes two records.
        for (int i = 0; i < records.length; i += 2) {
            RecordStore.write((Integer) records[i], (byte[]) records[i + 1]);
        }
        midlet = new LocoRocoMIDlet();
        midlet.startGame();
        game = GameCanvas.instance;
        // Screen 17, the language list, is the first one shown.
        await("the language list", () -> screen() == 17);
        return game;
    }

    static int screen() {
        MainMenu menu = game.menu;
        // -1 while no menu exists yet.
        return menu == null ? -1 : menu.getScreen();
    }

    static DisplayListener listener() {
        return Displays.primary().getListener();
    }

    static void key(int code) {
        listener().keyPressed(code);
        listener().keyReleased(code);
        // The pause gives the program time to handle the key before the next one arrives.
        sleep(150);
    }

    static void toScreen(int code, int screen) {
        key(code);
        await("screen " + screen, () -> screen() == screen);
    }

    /**
     * English, the sound question answered, the three splashes passed with fire.
     */
    static void toMenu(boolean sound) {
        // Fire picks the language row (10), the soft key answers the sound question, right for no
        // (8), and three fires pass screens 9 and 18 to the menu (2).
        toScreen(FIRE, 10);
        toScreen(sound ? SOFT_LEFT : SOFT_RIGHT, 8);
        toScreen(FIRE, 9);
        toScreen(FIRE, 18);
        toScreen(FIRE, 2);
    }

    /**
     * Moves the cursor of the open list to the row with this id and activates it with fire.
     */
    static void choose(int id) {
        // At most 12 steps up to row 0, then at most 12 down until the id matches, so a row more
        // than 12 below the top is never reached.
        for (int i = 0; i < 12 && game.menu.list.cursor > 0; i++) {
            key(UP);
        }
        for (int i = 0; i < 12 && game.menu.list.getCurrentId() != id; i++) {
            key(DOWN);
        }
        if (game.menu.list.getCurrentId() != id) {
            fail("no row " + id);
        }
        key(FIRE);
    }

    /**
     * Waits until a dialog screen's box is open and answers it.
     */
    static void answer(int code, int screen) {
        // screenState 1 marks the box as open.
        await("the dialog to open", () -> MainMenu.screenState == 1);
        toScreen(code, screen);
    }

    /**
     * The text of the dialog MainMenu shows.
     */
    static String dialogText() throws Exception {
        // Reads the menu's dialog field by reflection and joins its lines with spaces.
        Field field = MainMenu.class.getDeclaredField("dialog");
        field.setAccessible(true);
        return String.join(" ", ((TextPager) field.get(game.menu)).lines);
    }

    /**
     * Holds right and jumps whenever the vehicle stops moving, until the stage is over.
     */
    static void rollRight() {
        listener().keyPressed(RIGHT);
        // Gives up after 90 seconds even if the stage is still running.
        long end = System.currentTimeMillis() + 90000;
        int lastX = Integer.MIN_VALUE;
        while (game.mode == GameCanvas.PLAY && System.currentTimeMillis() < end) {
            sleep(500);
            int x = game.cameraX;
            // Less than 5 units of camera movement over half a second is taken as stuck and
            // answered with a jump.
            if (Math.abs(x - lastX) < 5) {
                key(FIRE);
            }
            lastX = x;
        }
        // Right is released whether the stage ended or the time ran out.
        listener().keyReleased(RIGHT);
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure names the awaited step together with the current screen and mode.
                fail("waited in vain for " + what + " (screen " + screen() + ", mode " + game.mode + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static byte[] stageRecord(int time, int markers, int total, int chasers, int fruit, int pendulums) {
        // Six big-endian ints in argument order, 24 bytes; e.g. time 90000 fills the first four
        // bytes with 00 01 5F 90.
        java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(24);
        record.putInt(time).putInt(markers).putInt(total).putInt(chasers).putInt(fruit).putInt(pendulums);
        return record.array();
    }
}
