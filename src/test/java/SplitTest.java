/*
 * Seeds cleared records 30 to 37 and drives stage 9 by holding and releasing RIGHT at camera
 * positions: a jump near 930, a split into three actors, and a release past 1900 so the pieces
 * roll together into one. A jump near 2130 then meets the lift. The keys are timed by where the
 * camera is rather than by elapsed time, because the game thread moves it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An earlier run cleared stages 1 to 8. Stage 9 is played from stage select: over its star, into
 * its split area; the pieces roll together to one vehicle, and the lift after them takes it.
 */
public class SplitTest {
    @Test
    public void thePiecesOfASplitJoinAgainAndALiftTakesThem() throws Exception {
        byte[] cleared = Driver.stageRecord(90000, 0, 0, 0, 0, 0);
        GameCanvas game = Driver.start(30, cleared, 31, cleared, 32, cleared, 33, cleared, 34, cleared,
                35, cleared, 36, cleared, 37, cleared, 50, new byte[] {1, 0});
        Driver.toMenu(false);
        Driver.choose(5);
        Driver.await("stage select", () -> Driver.screen() == 11);
        // From stage 1, LEFT wraps to the last open row. With eight stages cleared, that is stage
        // 9, index 8.
        Driver.key(Driver.LEFT);
        assertEquals(8, game.menu.getSelected());
        Driver.key(Driver.FIRE);
        Driver.await("stage 9", () -> game.mode == GameCanvas.PLAY);
        Driver.listener().keyPressed(Driver.RIGHT);
        Driver.await("the star ahead", () -> game.cameraX >= 930);
        Driver.key(Driver.FIRE);
        Driver.await("the split", () -> game.actors.size() == 3);
        Driver.await("the arrow ahead", () -> game.cameraX >= 1900);
        Driver.listener().keyReleased(Driver.RIGHT);
        Driver.await("the pieces to join", () -> game.actors.size() == 1);
        Vehicle vehicle = (Vehicle) game.actors.elementAt(0);
        // the first step and two fruit
        assertEquals(3, vehicle.stepCount);
        Driver.listener().keyPressed(Driver.RIGHT);
        Driver.await("the lift ahead", () -> game.cameraX >= 2130);
        // State 6 is the state that RulesTest's lift reaches when it catches a vehicle.
        Driver.key(Driver.FIRE);
        Driver.listener().keyReleased(Driver.RIGHT);
        Driver.await("the lift to take it", () -> vehicle.getState() == 6);
    }
}
