/*
 * Runs the demo end to end: setup turns demo mode on, sets the buy URL, limits play to one game
 * and walks to the main menu, and the tests run in name order because b starts from the menu
 * screen that a leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.midlet.SystemSettings;

/**
 * In demo mode the menu offers buying and the demo; the demo ends with the buy prompt after its
 * one stage, and buying leaves the game a demo: the device answers unpaid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    static GameCanvas game;

    @BeforeClass
    public static void startTheDemo() throws Exception {
        GameCanvas.demoMode = true;
        LocoRocoMIDlet.upsellUrl = "http://localhost/buy";
        game = Driver.start();
        // Set after start and before any stage is played, so the single demo game reaches the
        // limit.
        game.demoGameLimit = 1;
        Driver.toMenu(false);
    }

    @Test
    public void a_buyingFromTheMenuIsHandedToTheDevice() {
        // Rows 0 and 1 show texts 93 and 97.
        assertEquals(game.localize(93), game.menu.list.items[0]);
        assertEquals(game.localize(97), game.menu.list.items[1]);
        // Row id 15 asks for the buy URL; the request lands in SystemSettings.platformRequests.
        Driver.choose(15);
        Driver.await("the request", () -> !SystemSettings.platformRequests.isEmpty());
        assertEquals("http://localhost/buy", SystemSettings.platformRequests.get(0));
        assertTrue(GameCanvas.demoMode);
        // Demo mode stays on and the menu, screen 2, is back.
        assertEquals(2, Driver.screen());
    }

    @Test
    public void b_theDemoInfoLeadsToTheStageAndTheLimitToTheBuyPrompt() throws Exception {
        Driver.choose(16);
        Driver.await("the demo info", () -> Driver.screen() == 20);
        // The limit of 1 is filled into the text in place of %U.
        assertTrue(Driver.dialogText().contains("1") && !Driver.dialogText().contains("%U"));
        // The left soft key leads to screen 11, and fire then starts the opening cut scene.
        Driver.answer(Driver.SOFT_LEFT, 11);
        Driver.key(Driver.FIRE);
        Driver.await("the opening", () -> game.mode == GameCanvas.CUTSCENE);
        Driver.key(Driver.FIRE);
        Driver.await("the stage", () -> game.mode == GameCanvas.PLAY);
        Driver.rollRight();
        Driver.await("the buy prompt", () -> Driver.screen() == 21);
        Driver.answer(Driver.SOFT_LEFT, 2);
        // The count of 2 includes the request left by test a.
        Driver.await("the request", () -> SystemSettings.platformRequests.size() == 2);
        assertTrue(GameCanvas.demoMode);
    }
}
