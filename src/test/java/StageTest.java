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
 * Stages started from the menu and played with keys: to the goal, left through the in-stage menu,
 * failed. An earlier run played stages 1 to 3 (slowly, eating 5 fruit on stage 1) but saved no
 * settings, so the menu offers a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    static GameCanvas game;

    @BeforeClass
    public static void startAfterAnEarlierRun() throws Exception {
        game = Driver.start(30, Driver.stageRecord(600000, 0, 0, 0, 5, 0), 31, Driver.stageRecord(90000, 0, 0, 0, 0, 0),
                32, Driver.stageRecord(90000, 0, 0, 0, 0, 0));
        Driver.toMenu(false);
    }

    @Test
    public void a_aNewGameIsPlayedToTheGoalAndItsBestResultSaved() {
        assertEquals(game.localize(41), game.menu.list.items[0]);
        Driver.choose(5);
        Driver.await("the opening", () -> game.mode == GameCanvas.CUTSCENE);
        Driver.key(Driver.FIRE);
        Driver.await("the stage", () -> game.mode == GameCanvas.PLAY);
        Driver.rollRight();
        Driver.await("the stage clear screen", () -> Driver.screen() == 7);
        ByteBuffer record = ByteBuffer.wrap(RecordStore.read(30));
        int time = record.getInt();
        assertTrue(time > 0 && time < 600000);
        assertTrue(record.getInt() > 0);
        assertTrue(record.getInt() > 0);
        record.getInt();
        assertEquals(5, record.getInt());
        // having played, the menu continues
        assertArrayEquals(new byte[] {1, 0}, RecordStore.read(50));
        Driver.toScreen(Driver.FIRE, 11);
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
        Driver.key(Driver.DOWN);
        Driver.key(Driver.FIRE);
        Driver.await("the menu", () -> Driver.screen() == 2 && game.mode == GameCanvas.MENU);
        assertEquals(null, game.map);
    }

    @Test
    public void c_losingEveryVehicleFailsTheStage() {
        Driver.choose(5);
        Driver.await("stage select", () -> Driver.screen() == 11);
        // the cursor is still on stage 2, and the stage after 3 wraps to 1
        for (int i = 0; i < 4 && game.menu.getSelected() != 3; i++) {
            Driver.key(Driver.RIGHT);
        }
        assertEquals(3, game.menu.getSelected());
        Driver.key(Driver.FIRE);
        Driver.await("stage 4", () -> game.mode == GameCanvas.PLAY);
        // rolling on without jumping runs into the star
        Driver.listener().keyPressed(Driver.RIGHT);
        Driver.await("the failed screen", () -> Driver.screen() == 6);
        Driver.listener().keyReleased(Driver.RIGHT);
        Driver.toScreen(Driver.FIRE, 2);
        assertEquals(null, RecordStore.read(33));
    }
}
