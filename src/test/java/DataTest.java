/*
 * Loads every resource id the program uses and checks each one: sprite sheets alone and with extra
 * bytes, images, raw byte blocks, every text in every locale, animations that must end or keep
 * looping after 60000 of stepping, and all 20 stages. One GameCanvas is built before the tests and
 * shared by all of them, with TrigMath's table filled once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every id the code loads, through ResourceLoader and GameCanvas, and every stage through all of
 * MapRenderer.loadStage's steps.
 */
public class DataTest {
    static GameCanvas game;

    @BeforeClass
    public static void makeTheCanvas() {
        game = new GameCanvas(new LocoRocoMIDlet());
        TrigMath.initTable();
    }

    @Test
    public void everySheetImageAnimationTextAndSoundLoads() {
        int[] sheets = {1030, 1031, 1032, 1033, 1034, 1035, 1036, 1037, 1038, 1039, 1040, 2055, 2064, 3074, 3075, 4106, 4107, 6144};
        for (int id : sheets) {
            assertNotNull("sheet " + id, ResourceLoader.loadSprites(id));
        }
        // Sheet 4105 must have exactly 18 entries, and 7170 at least 43.
        assertEquals(18, ResourceLoader.loadSprites(4105).length);
        assertTrue(ResourceLoader.loadSprites(7170).length >= 43);
        for (int patch = 2079; patch <= 2083; patch++) {
            // The bytes of ids 2079 to 2083 are each passed with sheet 2065.
            assertNotNull(ResourceLoader.loadSprites(2065, ResourceLoader.readBytes(patch)));
        }
        assertNotNull(ResourceLoader.loadSprites(6144, ResourceLoader.readBytes(6146)));
        for (int id : new int[] {2070, 4121, 8198}) {
            assertTrue(ResourceLoader.loadImage(id).getWidth() > 0);
        }
        // a quarter turn of the sine table is one in 12-bit fixed point
        assertEquals(4096, TrigMath.sin(64), 16);
        for (int id : new int[] {9216, 9217, 9218}) {
            assertTrue(ResourceLoader.readBytes(id).length > 0);
        }
        for (String locale : GameCanvas.LOCALES) {
            game.setLocale(locale);
            // Ids 0 to 101 must resolve in every locale, and text 91 must keep its %U placeholder.
            for (int id = 0; id <= 101; id++) {
                assertNotNull(locale + " " + id, game.localize(id));
            }
            assertTrue(game.localize(91).contains("%U"));
        }
    }

    @Test
    public void everyAnimationTheCodeWaitsForEnds() {
        int[][] played = {{2048, 1}, {2049, 0}, {7169, 3}, {7169, 5}, {7168, 0}, {7168, 10}};
        for (int[] animation : played) {
            // The animation's stage data is loaded before its frame is set.
            game.loadStageData(animation[0]);
            game.setFrameData(0, animation[0], animation[1]);
            // These must return false after 60000 of stepping, which counts as ended; the looping
            // set below must still return true.
            assertFalse(animation[0] + "/" + animation[1], game.stepAnimation(0, 60000));
        }
        int[][] looping = {{2048, 0}, {2053, 5}, {7169, 4}, {3072, 20}, {3073, 17}};
        for (int[] animation : looping) {
            game.loadStageData(animation[0]);
            game.setFrameData(0, animation[0], animation[1]);
            assertTrue(animation[0] + "/" + animation[1], game.stepAnimation(0, 60000));
        }
    }

    @Test
    public void everyStageLoadsThroughAllItsSteps() {
        for (int stage = 0; stage < 20; stage++) {
            // lightmapTable holds two entries per stage and the even one is used; stage / 4 groups
            // the stages by fours, e.g. stage 9 passes 2.
            MapRenderer map = new MapRenderer(game, MapRenderer.lightmapTable[stage * 2], new Vector(), stage / 4);
            // Each call advances loading by one step; 24 calls cover every stage's steps.
            for (int step = 0; step < 24; step++) {
                map.loadStage();
            }
            assertTrue("stage " + stage, map.markerCount > 0);
            // The map is released before the next stage's map is built.
            map.release();
        }
    }
}
