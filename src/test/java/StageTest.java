/*
 * Plays two stages in one session, in name order. a_ starts a new game, clears stage 1 by rolling
 * right and reads record 30 as five big-endian ints: the first three must be positive, the fourth
 * is skipped, and the fifth keeps the seeded 5. b_ starts stage 2 from the row a_ left selected in
 * stage select, pauses it two ways and quits to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import platform.io.RecordStore;

/**
 * Stages started from the menu and played with keys: to the goal, then left through the in-stage
 * menu. An earlier run left stage 1 unfinished after eating 5 fruit, and saved no settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    static GameCanvas game;

    @BeforeClass
    public static void startAfterAnEarlierRun() throws Exception {
        game = Driver.start(30, Driver.stageRecord(0, 0, 0, 0, 5, 0));
        Driver.toMenu(false);
    }

    @Test
    public void a_aNewGameIsPlayedToTheGoalSavedAndTheNextStageUnlocked() {
        // Record 30 exists, but record 50 does not, so the first row is text 41 and not the
        // continuing text 40.
        assertEquals(game.localize(41), game.menu.list.items[0]);
        Driver.choose(5);
        // A new game opens on a cutscene, and FIRE moves on from it to play.
        Driver.await("the opening", () -> game.mode == GameCanvas.CUTSCENE);
        Driver.key(Driver.FIRE);
        Driver.await("the stage", () -> game.mode == GameCanvas.PLAY);
        Driver.rollRight();
        Driver.await("the stage clear screen", () -> Driver.screen() == 7);
        ByteBuffer record = ByteBuffer.wrap(RecordStore.read(30));
        assertTrue(record.getInt() > 0);
        assertTrue(record.getInt() > 0);
        assertTrue(record.getInt() > 0);
        record.getInt();
        assertEquals(5, record.getInt());
        // having played, the menu continues
        assertArrayEquals(new byte[] {1, 0}, RecordStore.read(50));
        // FIRE on the clear screen leads to stage select with stage 2, index 1, already chosen.
        Driver.toScreen(Driver.FIRE, 11);
        assertEquals(1, game.menu.getSelected());
        // two stages are open now: right wraps to the first
        Driver.key(Driver.RIGHT);
        assertEquals(0, game.menu.getSelected());
        Driver.key(Driver.RIGHT);
        assertEquals(1, game.menu.getSelected());
    }

    @Test
    public void b_aStageIsPausedAndLeftThroughItsMenu() {
        Driver.key(Driver.FIRE);
        Driver.await("stage 2", () -> game.mode == GameCanvas.PLAY);
        Driver.key(Driver.SOFT_RIGHT);
        Driver.await("the stage menu", () -> game.mode == GameCanvas.PAUSED);
        assertEquals(12, game.stageMenu.getScreen());
        // back resumes
        Driver.key(Driver.SOFT_RIGHT);
        Driver.await("the stage again", () -> game.mode == GameCanvas.PLAY);
        // being hidden pauses it too
        Driver.midlet.pauseGame();
        Driver.midlet.startGame();
        Driver.await("the stage menu", () -> game.mode == GameCanvas.PAUSED);
        // The second row of the stage menu quits to the main menu and drops the stage's map.
        Driver.key(Driver.DOWN);
        Driver.key(Driver.FIRE);
        Driver.await("the menu", () -> Driver.screen() == 2 && game.mode == GameCanvas.MENU);
        assertEquals(null, game.map);
    }
}
