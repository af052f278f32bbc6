/*
 * Drives the player's jobs end to end: each test starts a world through EngineWorldTest, brings a
 * building under the camera with select, taps HUD or list-screen points, then checks Engine's
 * stock, its busy builder count, and the unit's state and level. Job time is never waited out.
 * Instead finishJob moves the unit's start time back by its whole build time and ticks, so the
 * engine finds the job over. count walks unit list 1 to show that a bought building really joins
 * the world. Engine's fields are static and shared, so every test begins with
 * EngineWorldTest.start before reading or setting them.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import a.a.b.ag;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The player's jobs, started by taps on the HUD and the screens: upgrades, collecting, training, the shop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    /** The HUD's buttons: the selected building's right one (upgrade, cancel), its left one (collect, train), shop. */
    private static final int RIGHT_X = 730;
    private static final int LEFT_X = 600;
    private static final int SHOP_X = 200;
    private static final int BUTTON_Y = 440;
    /** The first row of a list screen, and its bar's first and third buttons. */
    private static final int ROW_Y = 70;
    private static final int BAR_1_X = 85;
    private static final int BAR_3_X = 395;

    /** Taps building b at its body's centre, with the camera brought over it first. */
    private static void select(Engine engine, GameUnit b) {
        // The camera is placed so the building lands 300 px right of and 200 px below the screen's
        // corner, well inside the 800x480 view, before the frame that the tap is hit-tested
        // against is painted.
        Engine.cameraX = GLLib.fromFixed(b.posX) - 300;
        Engine.cameraY = GLLib.fromFixed(b.posY) - 200;
        EngineWorldTest.ticks(1);
        // A frame is painted before the tap so that the engine's hit areas match the new camera.
        engine.paint(new ag(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888))));
        // (left + right) / 512 is the midpoint of the bounds divided by 256. For example, edges
        // 25600 and 30720 give 110, and subtracting the camera turns that world point into a
        // screen point.
        EngineWorldTest.tap(engine, (b.bounds[0] + b.bounds[2]) / 512 - Engine.cameraX,
                (b.bounds[1] + b.bounds[3]) / 512 - Engine.cameraY);
        // Later HUD taps act on GameUnit.activeObject, so the tap has to have picked exactly this
        // unit.
        assertSame(b, GameUnit.activeObject);
    }

    /** The time of b's job has passed. */
    private static void finishJob(GameUnit b) {
        // The 1000L keeps the product in long milliseconds. A 60-second build moves the start
        // 60000 ms earlier, so the job's time reads as already spent, and two ticks let the engine
        // finish it.
        b.startTime2 -= b.getBuildTotal() * 1000L;
        EngineWorldTest.ticks(2);
    }

    private static int count(int type) {
        int n = 0;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            // Only units of kind 3 count, matched on stats[0]. The shop test shows that 3 there is
            // the barracks.
            n += u.kind == 3 && u.stats[0] == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void anUpgradeLevelsABuildingUpOnceItsTimeIsOver() {
        Engine engine = EngineWorldTest.start(true);
        EngineWorldTest.ticks(2);
        GameUnit mine = EngineWorldTest.building(7);
        int level = mine.getLevel();
        // The expected stock is taken before the tap, so the check proves that exactly the upgrade
        // price was charged, at the moment the job started.
        int food = Engine.food - Engine.upgradePrice(mine);
        select(engine, mine);
        EngineWorldTest.tap(engine, RIGHT_X, BUTTON_Y);
        assertEquals(2, mine.state);
        assertEquals(food, Engine.food);
        // Twenty ticks of real running leave the level as it was; only finishJob makes the job
        // end.
        EngineWorldTest.ticks(20);
        assertEquals(level, mine.getLevel());
        finishJob(mine);
        assertEquals(level + 1, mine.getLevel());
        // A finished job puts the unit back in state 4, the state the refused taps also leave, and
        // frees its builder.
        assertEquals(4, mine.state);
        assertEquals(0, Engine.busyBuilders);
    }

    @Test
    public void aCancelledJobGivesTheBuilderBackAndTheBuildingKeepsItsLevel() {
        Engine engine = EngineWorldTest.start(true);
        EngineWorldTest.ticks(2);
        GameUnit mine = EngineWorldTest.building(7);
        GameUnit farm = EngineWorldTest.building(20);
        GameUnit tower = EngineWorldTest.building(2);
        int level = tower.getLevel();
        // Stock is raised so that the only thing able to refuse the third upgrade is the lack of a
        // free builder.
        Engine.coins = Engine.food = 100000;
        select(engine, mine);
        EngineWorldTest.tap(engine, RIGHT_X, BUTTON_Y);
        select(engine, farm);
        EngineWorldTest.tap(engine, RIGHT_X, BUTTON_Y);
        // Coins are read after two jobs have started, so a refused third job must leave them
        // untouched.
        int coins = Engine.coins;
        select(engine, tower);
        EngineWorldTest.tap(engine, RIGHT_X, BUTTON_Y);
        assertEquals("both builders are busy", 4, tower.state);
        assertEquals(coins, Engine.coins);

        select(engine, farm);
        EngineWorldTest.tap(engine, RIGHT_X, BUTTON_Y); // cancel
        // Cancelling the farm's job puts it back in state 4, which frees one of the two builders.
        assertEquals(4, farm.state);
        select(engine, tower);
        EngineWorldTest.tap(engine, RIGHT_X, BUTTON_Y);
        assertEquals("the builder came back", 2, tower.state);
        EngineWorldTest.tap(engine, RIGHT_X, BUTTON_Y); // cancel
        assertEquals(4, tower.state);
        assertEquals(level, tower.getLevel());
        // Both the farm's and the tower's jobs are cancelled, so only the mine's job still holds a
        // builder.
        assertEquals(1, Engine.busyBuilders);
    }

    @Test
    public void aProducerIsCollectedIntoTheStock() {
        Engine engine = EngineWorldTest.start(true);
        EngineWorldTest.ticks(2);
        GameUnit farm = EngineWorldTest.building(20);
        select(engine, farm);
        int stored = farm.getStorage();
        int food = Engine.food;
        assertTrue(stored > 0);
        EngineWorldTest.tap(engine, LEFT_X, BUTTON_Y);
        // The check allows the stock to grow by more than the stored amount, and the farm's
        // storage only has to drop, not reach zero.
        assertTrue(Engine.food >= food + stored);
        assertTrue(farm.getStorage() < stored);
    }

    @Test
    public void aTrainedUnitJoinsTheArmyAndIsDroppedInABattle() {
        Engine engine = EngineWorldTest.start(true);
        for (int t = 0; t < 10; t++) {
            // Every fourth entry of Engine.soldiers, ten in all, is cleared before the first tick,
            // so the later count of type 0 starts from nothing.
            Engine.soldiers[t * 4] = 0;
        }
        EngineWorldTest.ticks(2);
        GameUnit barracks = EngineWorldTest.building(3);
        // getTableValue(0, 6, 0) is used as type 0's training cost here, and (0, 5, 0) further
        // down as its training time in seconds.
        int food = Engine.food - Engine.getTableValue(0, 6, 0);
        select(engine, barracks);
        EngineWorldTest.tap(engine, LEFT_X, BUTTON_Y); // train
        EngineWorldTest.tap(engine, 400, ROW_Y); // unit type 0
        EngineWorldTest.tap(engine, BAR_1_X, BUTTON_Y); // close
        assertEquals(food, Engine.food);
        int slot = Engine.getProgress(barracks);
        // Entry 4 of the barracks' slot in armyTimes reads 1 after a single training tap.
        assertEquals(1, Engine.armyTimes[slot][4]);
        EngineWorldTest.ticks(5);
        assertEquals("not before its time", 0, Engine.getItemCount(0, 0));
        // Moves the slot's start time back by the whole training time, as finishJob does for
        // buildings, so the unit is ready at the next ticks.
        Engine.armyTimes[slot][1] -= Engine.getTableValue(0, 5, 0) * 1000L;
        EngineWorldTest.ticks(2);
        assertEquals(1, Engine.getItemCount(0, 0));
        assertTrue(Engine.isSlotFree(slot));

        EngineWorldTest.tap(engine, 60, BUTTON_Y); // attack
        // Waits at most 50 ticks for the battle to start, so a battle that never starts fails the
        // asserts below instead of looping.
        for (int i = 0; i < 50 && !Engine.isFighting(); i++) {
            EngineWorldTest.ticks(1);
        }
        assertEquals(0, Engine.troopType);
        assertNotNull(BattleTest.dropNextTo(engine, EngineWorldTest.building(9)));
        // Dropping the unit spends it, so the army count of type 0 returns to 0.
        assertEquals(0, Engine.getItemCount(0, 0));
    }

    @Test
    public void aBuildingBoughtInTheShopIsPlacedAndBuilt() {
        Engine engine = EngineWorldTest.start(true);
        EngineWorldTest.ticks(2);
        int barracks = count(3);
        int food = Engine.food - Engine.getValue(0, 3, 11, 0);
        EngineWorldTest.tap(engine, SHOP_X, BUTTON_Y);
        EngineWorldTest.tap(engine, BAR_3_X, BUTTON_Y); // army
        EngineWorldTest.tap(engine, 400, ROW_Y); // barracks
        GameUnit bought = GameUnit.activeObject;
        assertEquals(3, bought.stats[0]);
        assertTrue(bought.isMarked());
        assertEquals(food, Engine.food);
        // The place button sits 110 px from the right edge of the 800 px screen.
        EngineWorldTest.tap(engine, 800 - 110, BUTTON_Y); // place
        // A placed purchase is in state 1 and already holds a builder, like an upgrade.
        assertEquals(1, bought.state);
        assertEquals(1, Engine.busyBuilders);
        finishJob(bought);
        assertEquals(1, bought.getLevel());
        assertEquals(4, bought.state);
        assertEquals(barracks + 1, count(3));
    }

    @Test
    public void anUpgradeOrAPurchaseWithTooLittleStockIsRefusedAndTheStockStays() {
        Engine engine = EngineWorldTest.start(true);
        EngineWorldTest.ticks(2);
        GameUnit castle = GameUnit.focusActor;
        // The castle's upgrade price is asserted to be above the coins, so the refusal below comes
        // from the price alone.
        assertTrue(Engine.upgradePrice(castle) > Engine.coins);
        int coins = Engine.coins;
        select(engine, castle);
        EngineWorldTest.tap(engine, RIGHT_X, BUTTON_Y);
        assertEquals(4, castle.state);
        assertEquals(coins, Engine.coins);

        // Food is set one below the barracks' shop price, so the purchase is refused and the stock
        // must stay exactly as set.
        Engine.food = Engine.getValue(0, 3, 11, 0) - 1;
        int barracks = count(3);
        EngineWorldTest.tap(engine, SHOP_X, BUTTON_Y);
        EngineWorldTest.tap(engine, BAR_3_X, BUTTON_Y);
        EngineWorldTest.tap(engine, 400, ROW_Y);
        assertEquals(Engine.getValue(0, 3, 11, 0) - 1, Engine.food);
        assertEquals(barracks, count(3));
    }
}
