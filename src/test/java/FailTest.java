/*
 * Plays a loss from the menu. Records 30 to 32 are seeded, and stage select opens the fourth
 * stage. RIGHT is held until the failed screen, and FIRE leads back to the menu with record 33
 * still absent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import platform.io.RecordStore;

/**
 * An earlier run cleared stages 1 to 3; stage 4 is played from stage select without jumping, runs
 * into a star and is lost.
 */
public class FailTest {
    @Test
    public void losingEveryVehicleFailsTheStage() throws Exception {
        byte[] cleared = Driver.stageRecord(90000, 0, 0, 0, 0, 0);
        GameCanvas game = Driver.start(30, cleared, 31, cleared, 32, cleared, 50, new byte[] {1, 0});
        Driver.toMenu(false);
        Driver.choose(5);
        Driver.await("stage select", () -> Driver.screen() == 11);
        Driver.key(Driver.RIGHT);
        Driver.key(Driver.RIGHT);
        Driver.key(Driver.RIGHT);
        // Rows count from zero, so three presses from stage 1 select stage 4.
        assertEquals(3, game.menu.getSelected());
        Driver.key(Driver.FIRE);
        Driver.await("stage 4", () -> game.mode == GameCanvas.PLAY);
        Driver.listener().keyPressed(Driver.RIGHT);
        Driver.await("the failed screen", () -> Driver.screen() == 6);
        Driver.listener().keyReleased(Driver.RIGHT);
        Driver.toScreen(Driver.FIRE, 2);
        assertNull(RecordStore.read(33));
    }
}
