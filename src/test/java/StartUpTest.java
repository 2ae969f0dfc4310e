/*
 * Follows a first start in name order. a_ checks that the canvas is shown with its thread alive on
 * a language list of six visible rows. b_ picks the second language, so text 27 changes and the
 * sound question follows. c_ declines sound and passes through the splashes to the main list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.ScreenManager;

/**
 * The start as a new user sees it: the language list, the sound question, the splashes, the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Driver.start();
    }

    @Test
    public void a_startingShowsTheGameRunningOnTheLanguageList() {
        assertSame(Driver.game, ScreenManager.getInstance().getCurrent());
        assertTrue(GameCanvas.gameThread.isAlive());
        assertTrue(Driver.game.multiLocale);
        assertEquals(6, Driver.game.menu.list.visibleCount);
    }

    @Test
    public void b_choosingALanguageSwitchesTheTextAndAsksAboutSound() {
        String english = Driver.game.localize(27);
        Driver.key(Driver.DOWN);
        // FIRE picks the row below the first and leads to screen 10, the sound question that c_
        // answers.
        Driver.toScreen(Driver.FIRE, 10);
        assertNotEquals(english, Driver.game.localize(27));
        assertTrue(GameCanvas.languageChosen);
    }

    @Test
    public void c_answeringNoKeepsSoundOffAndTheSplashesLeadToTheMenu() {
        // SOFT_RIGHT answers no, which leaves music off and moves to screen 8.
        Driver.toScreen(Driver.SOFT_RIGHT, 8);
        assertFalse(Driver.game.musicEnabled);
        Driver.toScreen(Driver.FIRE, 9);
        Driver.toScreen(Driver.FIRE, 18);
        // the last splash moves on by itself after 5 s
        long shown = System.currentTimeMillis();
        Driver.await("the menu", () -> Driver.screen() == 2);
        // More than 4 s must pass on screen 18 before the menu appears, allowing 1 s of slack
        // under the 5 s.
        assertTrue(System.currentTimeMillis() - shown > 4000);
        assertEquals(1, Driver.game.menu.list.getGroupKey());
        // the rows are in the language chosen
        assertEquals(Driver.game.localize(9), Driver.game.menu.list.items[1]);
    }
}
