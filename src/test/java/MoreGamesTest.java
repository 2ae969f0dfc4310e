/*
 * Checks the upsell path. The MIDlet's static upsell fields are set before the start, so the main
 * list's second row becomes text 7. Confirming item 13 then puts the URL into the platform request
 * list, destroys the MIDlet and asks the canvas to stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.midlet.SystemSettings;

/**
 * With upsell on and a URL, the menu offers more games; yes hands the URL to the device and exits.
 */
public class MoreGamesTest {
    @Test
    public void theMoreGamesEntryOpensItsUrlAndExits() throws Exception {
        LocoRocoMIDlet.upsellEnabled = true;
        LocoRocoMIDlet.upsellUrl = "http://localhost/more";
        GameCanvas game = Driver.start();
        Driver.toMenu(false);
        assertEquals(game.localize(7), game.menu.list.items[1]);
        Driver.choose(13);
        Driver.await("the question", () -> Driver.screen() == 16);
        Driver.answer(Driver.SOFT_LEFT, 2);
        Driver.await("the exit", () -> Driver.midlet.isDestroyed());
        assertEquals("http://localhost/more", SystemSettings.platformRequests.get(0));
        assertTrue(game.stopRequested);
    }
}
