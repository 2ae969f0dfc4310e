/*
 * Checks the canvas's building blocks with no game thread running. One GameCanvas is made and
 * TrigMath's table is filled once. Each test then sets state by hand and calls a single method
 * directly: the static data buffer and cursor, glyphs, actor lists or touch pads. All tests share
 * the canvas and its static fields, so each one sets what it reads first. Some also undo their
 * changes, clearing the glyphs or removing their touch pad, so that later tests do not see them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import app.lib.media.Manager;
import app.ui.Graphics;

/**
 * The rules the jobs rest on: the data cursor, time, text, animation, culling, touch input, menu
 * lists and music, on a canvas whose thread is not started.
 */
public class RulesTest {
    static GameCanvas game;

    @BeforeClass
    public static void makeTheCanvas() {
        game = new GameCanvas(new LocoRocoMIDlet());
        TrigMath.initTable();
    }

    @Test
    public void theDataCursorReadsSignedBigEndianValues() {
        GameCanvas.dataBuffer = new byte[] {-1, -2, 3, 0x7f, -1, -1, -1, -2};
        GameCanvas.dataPosition = 0;
        // Bytes are signed: -1 reads as -1. The pair -2, 3 reads big-endian as (-2 << 8) | 3 =
        // -509. 0x7f reads as 127, and FF FF FF FE reads as the int -2. The cursor advances 1 + 2
        // + 1 + 4 = 8.
        assertEquals(-1, GameCanvas.readByte());
        assertEquals(-2 << 8 | 3, GameCanvas.readShort());
        assertEquals(0x7f, GameCanvas.readByte());
        assertEquals(-2, GameCanvas.readInt());
        assertEquals(8, GameCanvas.dataPosition);
    }

    @Test
    public void timeIsHoursMinutesAndSeconds() {
        // 61999 ms gives 0:01:01, so the seconds are cut rather than rounded. Hours are not
        // padded, while minutes and seconds always take two digits.
        assertEquals("0:00:00", GameCanvas.formatTime(0));
        assertEquals("0:01:01", GameCanvas.formatTime(61999));
        assertEquals("2:03:04", GameCanvas.formatTime((2 * 3600 + 3 * 60 + 4) * 1000));
    }

    @Test
    public void textIsDrawnFromItsAnchor() {
        game.setGlyphs(ResourceLoader.loadSprites(1032));
        int width = game.measureText("ABC");
        assertEquals(3 * game.measureChar('A'), width);
        // 20 puts the text's left edge at x, 17 centres it on x, and 24 ends it at x. With three
        // As of width w, anchor 17 starts at 150 - 3w / 2.
        for (int anchor : new int[] {20, 17, 24}) {
            BufferedImage image = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
            game.drawText(new Graphics(image.createGraphics()), "ABC", 150, 10, anchor);
            int left = 300;
            int right = -1;
            for (int x = 0; x < 300; x++) {
                // The image starts black, so any pixel on row 15, five below the y given, that is
                // not black is ink from the text.
                if ((image.getRGB(x, 15) & 0xffffff) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            int expected = anchor == 20 ? 150 : anchor == 17 ? 150 - width / 2 : 150 - width;
            assertEquals("anchor " + anchor, expected, left);
            // The ink also has to end within the measured width, not just start at the anchor.
            assertTrue(right < expected + width);
        }
        // Clears the glyphs for later tests. Even with no glyphs set, textHeight must stay above
        // zero.
        game.setGlyphs(null);
        assertTrue(game.textHeight() > 0);
    }

    @Test
    public void anAnimationReportsTheMovementOfTheFramesItEntersAndEndsOnce() {
        game.loadStageData(7168);
        game.setFrameData(15, 7168, 0);
        int y = 0;
        int highest = 0;
        // stepAnimation is true while frames remain. deltaY is the vertical move of each step, so
        // summing it traces the path, and the lowest sum is the top of the hop.
        while (game.stepAnimation(15, 10)) {
            y += game.deltaY;
            highest = Math.min(highest, y);
        }
        // The step that returns false still moves, so its deltaY counts toward the return to 0.
        y += game.deltaY;
        // a menu icon hops and comes back where it started
        assertTrue(highest < 0);
        assertEquals(0, y);
        // A finished animation keeps answering false with no movement. Setting its frame data
        // again restarts it.
        assertFalse(game.stepAnimation(15, 10));
        assertEquals(0, game.deltaY);
        game.setFrameData(15, 7168, 0);
        assertTrue(game.stepAnimation(15, 10));
    }

    @Test
    public void aRectangleIsOnScreenWhenItsTurnedCornersReachTheCanvas() {
        assertTrue(GameCanvas.isOnScreen(0, 0, 10, 10, 0, 0, 0));
        assertFalse(GameCanvas.isOnScreen(200, 0, 210, 10, 0, 0, 0));
        // Unturned, a box spanning x 170 to 180 is on screen and one spanning 200 to 210 is not,
        // so the horizontal reach ends between 180 and 200.
        assertTrue(GameCanvas.isOnScreen(170, 0, 180, 10, 0, 0, 0));
        // a quarter turn brings what lies 200 to the right 200 down, which is on the 480-high canvas
        assertTrue(GameCanvas.isOnScreen(200, 0, 210, 10, 0, 0, 64));
        // Turned a quarter, what lies 250 down swings sideways, past that horizontal reach.
        assertFalse(GameCanvas.isOnScreen(0, 250, 10, 260, 0, 0, 64));
    }

    @Test
    public void aTouchPressesItsPadElseATapOrADragInTheViewportIsAStroke() {
        game.menu = new MainMenu(game);
        game.setStrokeRecording(true);
        game.setViewport(0, 100, 360, 200);
        // Press and release 2 apart inside the viewport (y 100 to 300) count as a tap, kind 1. The
        // stroke keeps the release y, 152.
        game.onPointerPress(20, 150);
        game.onPointerUp(22, 152);
        assertTrue(game.pollStroke());
        // A stroke is reported once: polling again gives false.
        assertFalse(game.pollStroke());
        assertEquals(1, game.lastStrokeKind());
        assertEquals(152, game.lastStrokeY());
        game.onPointerPress(20, 150);
        // Moving 70 down between press and release makes it a drag, kind 2.
        game.onPointerDrag(20, 200);
        game.onPointerUp(20, 220);
        assertTrue(game.pollStroke());
        assertEquals(2, game.lastStrokeKind());
        // A press at y 50 is above the viewport and makes no stroke.
        game.onPointerPress(20, 50);
        game.onPointerUp(20, 50);
        assertFalse(game.pollStroke());
        game.addTouchPad(0, 120, 50, 50, (byte) 21);
        // (10, 130) lies inside both the viewport and the new pad, and the pad takes it as fire.
        game.onPointerPress(10, 130);
        assertTrue(game.isFirePressed());
        game.onPointerUp(10, 130);
        // After clearInputState, neither fire nor a stroke is pending.
        game.clearInputState();
        assertFalse(game.isFirePressed());
        assertFalse(game.pollStroke());
        game.removeTouchPads((byte) 21);
    }

    @Test
    public void anOptionMenuOpensGroupsGoesBackAndStepsValues() {
        List<int[]> events = new ArrayList<>();
        // Each event is recorded as {type, group, id, value}, so the tests can check the last one.
        OptionMenu menu = new OptionMenu((type, group, id, value) -> events.add(new int[] {type, group, id, value}));
        menu.reset();
        // a group added after a greater one still comes first
        menu.add(new Object[] {"on", "off"}, 3, 7, 3, 0, 2);
        menu.add("volume", 3, 9, 2, 1, 2);
        menu.add("options", 1, 1, 1, 3);
        menu.add("play", 1, 5);
        menu.build();
        menu.selectGroup(1, 0);
        assertEquals(2, menu.maxGroupSize);
        // Key 2 moves down to "play", and 16 selects it, giving the select event {1, 1, 5, 0}. Key
        // 1 then moves up to "options", and 16 opens group 3.
        menu.handleKey(2);
        menu.handleKey(16);
        assertArrayEquals(new int[] {1, 1, 5, 0}, events.get(events.size() - 1));
        menu.handleKey(1);
        menu.handleKey(16);
        assertEquals(3, menu.getGroupKey());
        // left wraps the two-valued row backwards
        menu.handleKey(4);
        assertArrayEquals(new int[] {4, 3, 7, 1}, events.get(events.size() - 1));
        // Right from value 1 of two values wraps forward to 0.
        menu.handleKey(8);
        assertEquals(0, menu.getValue(0));
        // the second row stops at its limit and at 0
        menu.handleKey(2);
        // On "volume", which starts at 1, two rights give 2 and then stay at 2. Three lefts give
        // 1, 0 and then stay at 0.
        menu.handleKey(8);
        menu.handleKey(8);
        assertEquals(2, menu.getValue(1));
        menu.handleKey(4);
        menu.handleKey(4);
        menu.handleKey(4);
        assertEquals(0, menu.getValue(1));
        // back returns to the first group at the row that opened this one
        menu.handleKey(32);
        assertEquals(1, menu.getGroupKey());
        assertEquals(1, menu.getCurrentId());
    }

    @Test
    public void aWordWiderThanItsBoxIsCutIntoLinesThatFit() {
        SpriteFrame[] glyphs = ResourceLoader.loadSprites(1032);
        game.setGlyphs(glyphs);
        // The box is four A widths wide. "AB ABCD" would need seven, so "AB" stands alone, and the
        // ten-letter word is cut at four letters a line: ABCD, EFGH, IJ.
        TextPager pager = new TextPager(game, glyphs, "AB ABCDEFGHIJ", 0, 0, game.measureChar('A') * 4, 100);
        assertArrayEquals(new String[] {"AB", "ABCD", "EFGH", "IJ"}, pager.lines);
        game.setGlyphs(null);
    }

    @Test
    public void aTrackWhosePointsLieCloseTogetherIsBuilt() {
        GameCanvas.dataBuffer = new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 8, 0, 1, 0, 12, 0, 1};
        GameCanvas.dataPosition = 0;
        // build has to consume exactly the 19 bytes given, leaving the shared cursor at their end.
        new PathTrack(null, game).build();
        assertEquals(19, GameCanvas.dataPosition);
    }

    @Test
    public void aChaserHoldsWhatItReachesEvenPastItsLeash() {
        // Positions are fixed point with 12 fraction bits, so 300 << 12 is x 300.
        Vehicle target = new Vehicle(300 << 12, 0, 40960, game);
        Vector<Vehicle> actors = new Vector<>();
        actors.add(target);
        // Chaser reads its engine and actor list from static fields, so both are set before it is
        // made.
        Chaser.engine = game;
        Chaser.actors = actors;
        Chaser chaser = new Chaser(0, 0, null);
        chaser.tick(2);
        // The chaser is moved onto the target by hand, 300 from where it started, and only then
        // collides.
        chaser.posX = 300 << 12;
        chaser.collide(10);
        assertEquals(3, chaser.getState());
        assertEquals(9, target.getState());
    }

    @Test
    public void aSplittingVehicleKeepsOneAttachmentAndHandsOnTheRest() {
        Vector<Vehicle> actors = new Vector<>();
        // A fresh actor list means the split pieces are the only actors added after the vehicle,
        // at indexes 1 and 2.
        game.actors = actors;
        Vehicle vehicle = game.addEntity(0, 0, 40960);
        vehicle.elevate(2);
        for (int i = 0; i < 4; i++) {
            vehicle.addAttachment(new Mine(0, 0, game, null));
        }
        vehicle.setState(3);
        vehicle.update(0);
        // The four attachments are conserved: one stays on the vehicle and the other three go to
        // the two new actors.
        assertEquals(3, actors.size());
        assertEquals(1, vehicle.getAttachments().size());
        assertEquals(3, actors.get(1).getAttachments().size() + actors.get(2).getAttachments().size());
    }

    @Test
    public void aHoverLiftHoldsWhatItCatchesBeforeEveryRise() {
        Vehicle vehicle = new Vehicle(1000 << 12, 0, 40960, game);
        Vector<Vehicle> units = new Vector<>();
        units.add(vehicle);
        // Hovercraft finds its units and view through static setters, so both are set before it is
        // made.
        Hovercraft.setUnits(units);
        Hovercraft.setView(game);
        game.cameraX = 1000;
        Hovercraft lift = new Hovercraft(1000, 600);
        for (int catches = 0; catches < 2; catches++) {
            // falls onto the platform, 50 above the base
            vehicle.velY = 4096;
            // Between the two updates, the vehicle's bottom moves from 540 to 560 while falling,
            // crossing the platform at 550.
            vehicle.posY = (540 << 12) - vehicle.height;
            lift.update(35, 0);
            vehicle.posY = (560 << 12) - vehicle.height;
            lift.update(35, 0);
            assertEquals(6, vehicle.getState());
            // 40 updates of 35 ms, 1400 ms in all, leave the bottom resting exactly on 550.
            for (int time = 0; time < 1400; time += 35) {
                lift.update(35, 0);
            }
            // The second pass checks that the lift came back to its base and catches again.
            assertEquals(550 << 12, vehicle.posY + vehicle.height);
            // rises, throws it up and comes back
            for (int time = 0; time < 20000; time += 35) {
                lift.update(35, 0);
            }
            assertEquals(0, vehicle.getState());
        }
    }

    @Test
    public void musicPlaysItsTrackByTheTypeByteOnlyWhileSoundIsOnAndShown() {
        game.disableMusic();
        // Running soundPlayer directly does its work on the test thread. With music disabled, no
        // player is made.
        game.setMusic(1);
        game.soundPlayer.run();
        assertTrue(Manager.players.isEmpty());
        game.enableMusic();
        game.setMusic(1);
        game.soundPlayer.run();
        // Manager.players is static and never cleared here, so index 0 counts on no earlier player
        // in this JVM.
        assertEquals("audio/x-wav", Manager.players.get(0).getContentType());
        assertEquals(-1, Manager.players.get(0).getLoopCount());
        // Hiding closes the playing player, and afterwards updatePlayAllowed reports that play is
        // not allowed.
        game.onHide();
        assertTrue(Manager.players.get(0).isClosed());
        game.updatePlayAllowed();
        assertFalse(game.playAllowed);
    }
}
