/*
 * Follows the music through one session, in name order: the start with sound on, the options
 * toggle, and the exit. Players are read from the stub Manager's list, newest last. Changes after
 * a key are checked with await, because the player is started or closed away from the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.lib.media.Manager;
import app.lib.media.Player;

/**
 * Music through SoundPlayer and the device's players: turned on at the start, off and on in the
 * options, stopped by exiting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static GameCanvas game;
    static List<Player> players = Manager.players;

    @BeforeClass
    public static void startProgram() throws Exception {
        game = Driver.start();
    }

    static Player last() {
        return players.get(players.size() - 1);
    }

    @Test
    public void a_soundTurnedOnAtTheStartPlaysTheMenuMusicOverAndOver() {
        assertTrue(players.isEmpty());
        // The argument is true here, where menu music is then expected. The other tests pass
        // false.
        Driver.toMenu(true);
        Driver.await("the menu music", () -> !players.isEmpty() && last().isStarted());
        assertEquals("audio/midi", last().getContentType());
        assertEquals(-1, last().getLoopCount());
        assertFalse(last().isClosed());
    }

    @Test
    public void b_theOptionsMusicRowStopsAndStartsIt() {
        Player playing = last();
        Driver.choose(1);
        // Item 7 in the options group turns music off and closes the playing player.
        Driver.choose(7);
        assertFalse(game.musicEnabled);
        Driver.await("the music to stop", playing::isClosed);
        // FIRE on the same row turns music back on with a new player, not the closed one.
        Driver.key(Driver.FIRE);
        assertTrue(game.musicEnabled);
        Driver.await("the music again", () -> last() != playing && last().isStarted());
        assertEquals("audio/midi", last().getContentType());
    }

    @Test
    public void c_exitingStopsTheMusicAndEndsTheProgram() throws Exception {
        // SOFT_RIGHT leaves options for the main list, where item 4 leads to the exit question
        // that SOFT_LEFT confirms.
        Driver.key(Driver.SOFT_RIGHT);
        Driver.choose(4);
        Driver.answer(Driver.SOFT_LEFT, 14);
        Driver.await("the exit", () -> Driver.midlet.isDestroyed());
        assertTrue(game.stopRequested);
        assertTrue(last().isClosed());
        // The game thread has to end by itself within 2 s of the exit.
        GameCanvas.gameThread.join(2000);
        assertFalse(GameCanvas.gameThread.isAlive());
    }
}
