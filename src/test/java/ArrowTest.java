/*
 * An end-to-end run that opens stage select from a saved record and plays stage 2 until the clear
 * screen, and a unit check that a HeadingArrow's point values surround its position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An earlier run cleared stage 1; stage 2 is played from stage select, and the vehicle jumps onto
 * its arrow.
 */
public class ArrowTest {
    @Test
    public void landingOnTheArrowBouncesAndTheStageGoesOn() throws Exception {
        // Record 30 is a stage record with time 90000 and all counts zero; record 50 holds two
        // bytes.
        GameCanvas game = Driver.start(30, Driver.stageRecord(90000, 0, 0, 0, 0, 0), 50, new byte[] {1, 0});
        Driver.toMenu(false);
        Driver.choose(5);
        Driver.await("stage select", () -> Driver.screen() == 11);
        Driver.key(Driver.RIGHT);
        // One step right from the first entry selects index 1, stage 2.
        assertEquals(1, game.menu.getSelected());
        Driver.key(Driver.FIRE);
        Driver.await("stage 2", () -> game.mode == GameCanvas.PLAY);
        Driver.listener().keyPressed(Driver.RIGHT);
        // Right is held down until the camera reaches 1830, then fire jumps.
        Driver.await("the arrow ahead", () -> game.cameraX >= 1830);
        Driver.key(Driver.FIRE);
        Driver.listener().keyReleased(Driver.RIGHT);
        Driver.rollRight();
        Driver.await("the stage clear screen", () -> Driver.screen() == 7);
    }

    @Test
    public void anArrowsBoxHoldsItsArcAndNotTheOrigin() {
        TrigMath.initTable();
        short[] points = new HeadingArrow(1800, 500, 0).getPoints();
        // Indices 1 and 2 must lie within 100 of x 1800, and 3 and 4 within 100 of y 500.
        assertTrue(points[1] > 1700 && points[2] < 1900);
        assertTrue(points[3] > 400 && points[4] < 600);
    }
}
