/*
 * Starts the game as the launcher does, through GloftTCMP.cz, and checks the world it builds: the
 * shipped level's units, frames that move units and finish jobs, drawing, touch placement, and
 * saving and reloading. start, ticks, tap and building are also used by the other test classes.
 * start resets the random seed and, when asked, deletes the saved records. ticks advances the main
 * looper one Engine.FRAME_MS frame at a time, and tap presses and releases with a frame after
 * each. The checks read the engine's static state directly, walking GameUnit.unitLists and
 * decoding the TC_LevelInfo record with records.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.b.ag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.solsatra.android.wrapper.WrapperUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The world's jobs through GameUnit, with the engine started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineWorldTest {
    /**
     * Starts the game (GloftTCMP.cz); with fresh set, over empty records. Every start draws the same random numbers, so
     * the obstacles, workers and visitors initWorld places stand in the same cells each run.
     */
    static Engine start(boolean fresh) {
        WrapperUtils.setContext(RuntimeEnvironment.getApplication());
        // An initState below 0 means GLLib has not been set up in this process yet.
        if (GLLib.initState < 0) {
            // GLLib's one-time set-up, which seeds the random numbers from the clock
            new GloftTCMP().cz();
            // This first engine is paused before it is replaced below.
            GloftTCMP.engine.pause();
        }
        // The seed is set after any one-time set-up and before the start that is used, so both the
        // first test and later tests get the same draws.
        GLLib.random.setSeed(1);
        // Records are files in the app's rms folder. listFiles gives null when that folder does
        // not exist, and the loop allows for that.
        File[] records = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rms").listFiles();
        for (int i = 0; fresh && records != null && i < records.length; i++) {
            records[i].delete();
        }
        // Cleared before cz, as GloftTCMPTest.freshStart does too, so the engine returned is the
        // one this cz makes.
        GloftTCMP.engine = null;
        new GloftTCMP().cz();
        return GloftTCMP.engine;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // Each pass idles the Robolectric main looper for one frame time, running whatever the
            // game posted for that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Engine.FRAME_MS));
        }
    }

    private static Bitmap paint(Engine engine) {
        Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        engine.paint(new ag(new Canvas(screen)));
        return screen;
    }

    /** The records of packed level data: each a count byte, then that many 16-bit fields. */
    private static List<int[]> records(byte[] b) {
        List<int[]> list = new ArrayList<>();
        for (int i = 0; i < b.length; i += 1 + 2 * (b[i] & 255)) {
            int[] fields = new int[b[i] & 255];
            for (int k = 0; k < fields.length; k++) {
                fields[k] = GLLib.h(b, i + 1 + 2 * k);
            }
            list.add(fields);
        }
        return list;
    }

    /**
     * Field 1 is matched as the record's group. The first match wins, and null means the group has
     * no saved record.
     */
    private static int[] savedRecord(int group) {
        for (int[] fields : records(GLLib.readRecord("TC_LevelInfo"))) {
            if (fields[1] == group) {
                return fields;
            }
        }
        return null;
    }

    static GameUnit building(int type) {
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3 && u.stats[0] == type) {
                return u;
            }
        }
        return null;
    }

    /**
     * Counts over both lists, 0 and 1, and not just list 1 as the other helpers do.
     */
    private static int count(int kind) {
        int n = 0;
        for (int list = 0; list < 2; list++) {
            for (GameUnit u = GameUnit.unitLists[list]; u != null; u = u.next) {
                n += u.kind == kind ? 1 : 0;
            }
        }
        return n;
    }

    static void tap(Engine engine, int x, int y) {
        engine.pointerPressed(x, y);
        ticks(1);
        engine.pointerReleased(x, y);
        ticks(1);
    }

    /**
     * Counts fully opaque pure-red pixels from row 30 down, the same band the other screen checks
     * in this file sample.
     */
    private static int redPixels(Engine engine) {
        Bitmap screen = paint(engine);
        int n = 0;
        for (int y = 30; y < 480; y++) {
            for (int x = 0; x < 800; x++) {
                n += screen.getPixel(x, y) == 0xFFFF0000 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * True only when every cell under the unit's footprint has tile bit 1 set. One cell without it
     * gives false.
     */
    private static boolean footprintFree(GameUnit u) {
        int w = GameUnit.getMapWidth();
        for (int y = u.getScreenY(); y < u.getScreenY() + u.getTileHeight(); y++) {
            for (int x = u.getScreenX(); x < u.getScreenX() + u.getTileWidth(); x++) {
                if ((Engine.levelTiles[y * w + x] & 1) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void startBuildsTheShippedLevelWithWorkersAndVisitors() {
        start(true);
        int levelUnits = 0;
        // Each shipped record must exist in list 1 under its group with the record's kind.
        // Buildings must also match the type through buildingSprites[f[4]], the cell from f[2] and
        // f[3] with bit 15 masked off, and the level from f[6].
        for (int[] f : records(Engine.loadShippedLevel())) {
            GameUnit u = GameUnit.findByKey(1, f[1]);
            assertNotNull("record of group " + f[1], u);
            assertEquals(f[0], u.kind);
            if (f[0] == 3) {
                assertEquals(Engine.buildingSprites[f[4]], u.stats[0]);
                assertEquals(f[2] & 0x7FFF, u.getScreenX());
                assertEquals(f[3] & 0x7FFF, u.getScreenY());
                assertEquals(f[6], u.getLevel());
            }
            levelUnits += f[0] == 4 ? 1 : 0;
        }
        assertEquals(40, GameUnit.getMapWidth());
        assertFalse("the castle's cells are taken", footprintFree(GameUnit.focusActor));
        // Kind-4 units must be the level's own plus one per troop in stock and one per
        // specialSlots entry, over the 10 types.
        int followers = 0;
        for (int t = 0; t < 10; t++) {
            followers += Engine.getItemCount(t, 0) + Engine.specialSlots[t];
        }
        assertNotNull(GameUnit.findUnitOfKind(11));
        assertEquals(levelUnits + followers, count(4));
    }

    @Test
    public void ticksMoveUnitsProduceAndFinishJobs() {
        start(true);
        ticks(2);
        GameUnit producer = building(7);
        GameUnit defence = building(5);
        int level = defence.getLevel();
        // Producer time is set an hour back and the defence's job start to 1, both far in the
        // past, so 50 frames are enough to produce and to finish the upgrade.
        producer.startTime2 = Engine.getTimeMillis() - 3600000L;
        defence.changeState(2);
        defence.startTime2 = 1;
        List<int[]> before = new ArrayList<>();
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            before.add(new int[] {u.group, u.posX, u.posY});
        }
        ticks(50);
        assertTrue(producer.getStorage() > 0);
        assertEquals(level + 1, defence.getLevel());
        assertEquals(4, defence.state);
        int moved = 0;
        for (int[] b : before) {
            GameUnit u = GameUnit.findByKey(1, b[0]);
            // Only kinds 2 and 4 are counted as moved, and a unit no longer in the list is
            // skipped.
            moved += u != null && (u.kind == 2 || u.kind == 4) && (u.posX != b[1] || u.posY != b[2]) ? 1 : 0;
        }
        assertTrue(moved > 0);
    }

    @Test
    public void paintDrawsTerrainBodiesBarsAndTerrainConnections() {
        Engine engine = start(true);
        GameUnit busy = building(5);
        busy.changeState(2);
        busy.setSelected(true);
        GameUnit.setNewSelection(true); // as a tap's selection does
        // The camera puts the busy building's position at about screen (300, 200), so it and its
        // bar are in view.
        Engine.cameraX = GLLib.fromFixed(busy.posX) - 300;
        Engine.cameraY = GLLib.fromFixed(busy.posY) - 200;
        ticks(1);
        Bitmap screen = paint(engine);
        int ground = 0;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            // The middle of each building's bounds, divided down by 512 and shifted by the camera.
            // Where it falls on screen it must not show the GROUND colour.
            int x = (u.bounds[0] + u.bounds[2]) / 512 - Engine.cameraX;
            int y = (u.bounds[1] + u.bounds[3]) / 512 - Engine.cameraY;
            if (u.kind == 3 && x >= 0 && x < 800 && y >= 30 && y < 480) {
                assertNotEquals("body of group " + u.group, Engine.GROUND, screen.getPixel(x, y));
            }
        }
        // Samples all 40x40 cells 36 pixels right of each cell's pixel point. At least one visible
        // sample must be plain ground.
        for (int c = 0; c < 40; c++) {
            for (int r = 0; r < 40; r++) {
                int x = GLLib.fromFixed(GameUnit.toPixelX(c, r)) + 36 - Engine.cameraX;
                int y = GLLib.fromFixed(GameUnit.toPixelY(c, r)) - Engine.cameraY;
                ground += x >= 0 && x < 800 && y >= 30 && y < 480 && screen.getPixel(x, y) == Engine.GROUND ? 1 : 0;
            }
        }
        assertTrue(ground > 0);
        // the job's bar: its frame is black where the fill has not reached
        busy.updateScreenPos();
        // updateScreenPos refreshes anchorX first. The bar starts 36 pixels per footprint cell
        // right of it and 24 pixels above the top of bounds, and 38 pixels in, its frame must
        // still be black.
        int barX = busy.anchorX + busy.getTileWidth() * 36;
        int barY = GameUnit.worldToScreenY(busy.bounds[1]) - 24;
        assertEquals(0xFF000000, screen.getPixel(barX + 38, barY));
        // After setRunning(true), a second drawing must differ from the first in at least one
        // pixel below row 30.
        GameUnit.setRunning(true);
        Bitmap locked = paint(engine);
        int changed = 0;
        for (int y = 30; y < 480; y++) {
            for (int x = 0; x < 800; x++) {
                changed += locked.getPixel(x, y) != screen.getPixel(x, y) ? 1 : 0;
            }
        }
        assertTrue("terrain connections drawn", changed > 0);
    }

    @Test
    public void touchMovesABuildingAndPlacesANewOneOnlyOnFreeCells() {
        Engine engine = start(true);
        GameUnit castle = GameUnit.focusActor;
        castle.updateScreenPos();
        // The press is 160 pixels right of and 20 above the castle's anchor. Holding it 15 frames
        // has to mark the castle for moving.
        int x = castle.anchorX + 160;
        int y = castle.anchorY - 20;
        int cell = castle.getScreenX();
        engine.pointerPressed(x, y);
        ticks(15);
        assertTrue("a long press starts the move", castle.isMarked());
        // Ten drag steps of (-18, +12) move it by (-180, +120) in total, which must land the
        // castle 5 cells lower in screen x.
        for (int i = 1; i <= 10; i++) {
            engine.pointerDragged(x - i * 18, y + i * 12);
            ticks(1);
        }
        engine.pointerReleased(x - 180, y + 120);
        ticks(1);
        assertTrue(castle.canPlaceAt(castle.posX, castle.posY));
        // The tap at (690, 440) confirms the placement. Further down, the tap at (760, 440)
        // discards a building that was refused.
        tap(engine, 800 - 110, 480 - 40);
        assertFalse(castle.isMarked());
        assertEquals(cell - 5, castle.getScreenX());
        assertFalse(footprintFree(castle));
        // Reads as 0x8000 | (cell - 5), since - binds tighter than |. For a new cell of 20 the
        // saved field is 0x8014.
        assertEquals(0x8000 | cell - 5, savedRecord(castle.group)[2]);

        // A type-2 building on the castle's own spot cannot be placed: red pixels show, the
        // confirm tap leaves it marked, and the other button removes it from the list.
        GameUnit blocked = GameUnit.createBuilding(castle.posX, castle.posY, 2);
        blocked.setSelected(true);
        blocked.activate();
        ticks(12);
        assertTrue("invalid-placement palette", redPixels(engine) > 0);
        tap(engine, 800 - 110, 480 - 40);
        assertTrue("refused", blocked.isMarked());
        tap(engine, 800 - 40, 480 - 40);
        assertNull(GameUnit.findByKey(1, blocked.group));

        GameUnit placed = GameUnit.createBuilding(0, 0, 2);
        int c = 0;
        // Scans cells in order, with c % 40 as the first coordinate and c / 40 as the second,
        // until the new building fits.
        while (!placed.canPlaceAt(GameUnit.toPixelX(c % 40, c / 40), GameUnit.toPixelY(c % 40, c / 40))) {
            c++;
        }
        placed.posX = GameUnit.toPixelX(c % 40, c / 40);
        placed.posY = GameUnit.toPixelY(c % 40, c / 40);
        placed.setSelected(true);
        placed.activate();
        ticks(12);
        assertEquals(0, redPixels(engine));
        tap(engine, 800 - 110, 480 - 40);
        // Once confirmed on a free cell, the new building is in state 1, its cells are taken and
        // it has a saved record.
        assertEquals(1, placed.state);
        assertFalse(footprintFree(placed));
        assertNotNull(savedRecord(placed.group));
    }

    @Test
    public void completeAndCancelEndAnUpgradeAndSave() {
        start(true);
        ticks(2);
        GameUnit done = building(5);
        GameUnit cancelled = building(7);
        int level = done.getLevel();
        int otherLevel = cancelled.getLevel();
        done.changeState(2);
        cancelled.changeState(2);
        // Both jobs end in state 4, but only completeAction saves the raised level. After
        // cancelAction, field 6 keeps the old level.
        done.completeAction();
        assertEquals(4, done.state);
        assertEquals(level + 1, savedRecord(done.group)[6]);
        cancelled.cancelAction();
        assertEquals(4, cancelled.state);
        assertEquals(otherLevel, savedRecord(cancelled.group)[6]);
        assertTrue(Engine.isChannelPlaying(29));
    }

    @Test
    public void aSavedWorldAndGameReloadTheSame() {
        Engine engine = start(true);
        ticks(2);
        GameUnit busy = building(5);
        busy.changeState(2);
        long jobStart = busy.startTime2;
        building(7).completeAction();
        List<int[]> units = new ArrayList<>();
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            // Units of kind 3 or lower, other than kind 2, are compared field by field after the
            // reload. Kind-4 units are only counted.
            if (u.kind <= 3 && u.kind != 2) {
                units.add(new int[] {u.group, u.kind, u.stats[0], u.posX, u.posY, u.kind == 3 ? u.getLevel() : 0});
            }
        }
        int workers = count(4);
        Engine.coins = 1234;
        Engine.soldiers[5] = 7;
        engine.pause();
        // pause must already have written soldiers[5] into the TC record, as an int at offset 772.
        assertEquals(7, GLLib.readInt(GLLib.readRecord("TC"), 752 + 20));
        // Coins are cleared so that 1234 after start(false) can only come from the saved record.
        Engine.coins = 0;
        start(false);
        assertEquals(1234, Engine.coins);
        assertEquals(7, Engine.soldiers[5]);
        for (int[] s : units) {
            GameUnit u = GameUnit.findByKey(1, s[0]);
            assertNotNull("group " + s[0], u);
            assertEquals(s[1], u.kind);
            assertEquals(s[2], u.stats[0]);
            assertEquals(s[3], u.posX);
            assertEquals(s[4], u.posY);
            assertEquals(s[5], u.kind == 3 ? u.getLevel() : 0);
        }
        assertEquals(workers, count(4));
        GameUnit reloaded = GameUnit.findByKey(1, busy.group);
        // The job started before the save must still be running after the reload, with its
        // original start time.
        assertEquals(2, reloaded.state);
        assertEquals(jobStart, reloaded.startTime2);
    }

    @Test
    public void unitsDoNotJumpAfterALongPause() {
        Engine engine = start(true);
        ticks(5);
        engine.pause();
        // The looper idles 10 minutes while paused. Two frames after resume, a unit whose squared
        // distance moved is at least GLLib.toFixed(64) counts as a jump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        List<int[]> before = new ArrayList<>();
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            before.add(new int[] {u.group, u.posX, u.posY});
        }
        engine.resume();
        ticks(2);
        int jumped = 0;
        for (int[] b : before) {
            GameUnit u = GameUnit.findByKey(1, b[0]);
            jumped += u != null && Engine.distanceSq(b[1], b[2], u.posX, u.posY) >= GLLib.toFixed(64) ? 1 : 0;
        }
        // one unit every 2 s may be sent back to its camp (refreshStats); no others move that far in a frame
        assertTrue(jumped <= 1);
    }
}
