/*
 * Walks the main menu's screens in one shared session, using keys and the records seeded once
 * before all tests. The methods run in name order, a_ to e_, because each starts where the last
 * one left the menu. For example, e_ picks the reset row from the options group that d_ opened and
 * never left. The reset in e_ also deletes the records that the earlier tests read, so it has to
 * come last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import platform.io.RecordStore;

/**
 * The menu's screens, reached with keys from the start, over the records an earlier run left:
 * stage 1 played, the second toggle on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void startWhereAnEarlierRunLeftOff() throws Exception {
        // Record 30 holds a stage 1 time of 61000 ms, which c_ expects to see as 0:01:01. Record
        // 20 holds {1}, which d_ reads as the toggle's starting state.
        game = Driver.start(30, Driver.stageRecord(61000, 7, 11, 1, 2, 3), 50, new byte[] {1, 0}, 20, new byte[] {1});
        Driver.toMenu(false);
    }

    @Test
    public void a_helpShowsItsThreePages() throws Exception {
        Driver.choose(2);
        assertEquals(2, game.menu.list.getGroupKey());
        // The help rows have ids 8, 9 and 10. Each opens dialog screen 4 with the text of the id
        // at the same index here.
        int[] pages = {19, 21, 22};
        for (int row = 0; row < 3; row++) {
            Driver.choose(8 + row);
            Driver.await("the help page", () -> Driver.screen() == 4);
            assertEquals(game.localize(pages[row]), Driver.dialogText());
            Driver.answer(Driver.SOFT_RIGHT, 2);
        }
        // SOFT_RIGHT on the help list itself goes back to the main group, key 1.
        Driver.key(Driver.SOFT_RIGHT);
        assertEquals(1, game.menu.list.getGroupKey());
    }

    @Test
    public void b_aboutShowsTheVersionFromTheDescriptorAndTheEndOnce() throws Exception {
        Driver.choose(3);
        Driver.await("about", () -> Driver.screen() == 3);
        assertTrue(Driver.dialogText().contains("1.0.0"));
        Driver.answer(Driver.SOFT_RIGHT, 2);
        // With the flag set, about shows text 101 in place of the version. The third visit shows
        // the version again, so text 101 appears for one visit only.
        GameCanvas.finished = true;
        Driver.choose(3);
        Driver.await("about", () -> Driver.screen() == 3);
        assertEquals(game.localize(101), Driver.dialogText());
        Driver.answer(Driver.SOFT_RIGHT, 2);
        Driver.choose(3);
        Driver.await("about", () -> Driver.screen() == 3);
        assertTrue(Driver.dialogText().contains("1.0.0"));
        Driver.answer(Driver.SOFT_RIGHT, 2);
    }

    @Test
    public void c_stageSelectShowsEachUnlockedStagesRecord() {
        // progress was saved, so the first row continues
        assertEquals(game.localize(40), game.menu.list.items[0]);
        Driver.choose(5);
        Driver.await("stage select", () -> Driver.screen() == 11);
        // 61000 ms formats as 0:01:01, and the second stage, which has no record, shows 0:00:00.
        assertEquals("0:01:01", game.timeText);
        Driver.key(Driver.RIGHT);
        assertEquals(1, game.menu.getSelected());
        assertEquals("0:00:00", game.timeText);
        // stage 3 is locked: the cursor wraps back to stage 1
        Driver.key(Driver.RIGHT);
        assertEquals(0, game.menu.getSelected());
        assertEquals("0:01:01", game.timeText);
        Driver.toScreen(Driver.SOFT_RIGHT, 2);
    }

    @Test
    public void d_theSecondToggleIsReadFromAndKeptInRecord20() {
        // The toggle starts on because record 20 was seeded with {1}.
        assertTrue(game.isSoundEnabled());
        Driver.choose(1);
        assertEquals(3, game.menu.list.getGroupKey());
        // Item 12 in the options group flips the toggle and rewrites record 20 as a single byte at
        // once. FIRE on the same row flips it back and writes {1}.
        Driver.choose(12);
        assertFalse(game.isSoundEnabled());
        assertArrayEquals(new byte[] {0}, RecordStore.read(20));
        Driver.key(Driver.FIRE);
        assertTrue(game.isSoundEnabled());
        assertArrayEquals(new byte[] {1}, RecordStore.read(20));
    }

    @Test
    public void e_resettingProgressDeletesTheStageAndSettingsRecords() {
        // Item 11 is in the options group that d_ left open, and SOFT_LEFT confirms the question.
        Driver.choose(11);
        Driver.await("the reset question", () -> Driver.screen() == 13);
        Driver.answer(Driver.SOFT_LEFT, 2);
        Driver.await("the main list rebuilt", () -> game.menu.list.getGroupKey() == 1);
        // The reset removes the stage and settings records but keeps record 20. The first main row
        // changes from text 40 to 41, which is what StageTest shows when record 50 is absent.
        assertNull(RecordStore.read(30));
        assertNull(RecordStore.read(50));
        assertArrayEquals(new byte[] {1}, RecordStore.read(20));
        assertEquals(game.localize(41), game.menu.list.items[0]);
    }
}
