/*
 * Drives battles through the engine's own input. attackWith starts a game, sets the army and taps
 * the attack button. dropNextTo and dropLeftOf move the camera so a chosen map cell sits at the
 * screen centre, then tap there to drop a troop. The tests then advance frames with
 * EngineWorldTest.ticks and read unit fields (target, stats, position) and the engine's static
 * game state until the game is back home. All of this state is static, so every test here begins
 * with EngineWorldTest.start(true) and finds units by walking GameUnit.unitLists[1].
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import a.a.b.ag;
import a.a.e.a_2;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Battles as the player starts, plays and ends them: the attack button, troops dropped by taps, the end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
    /** The building of that type furthest left on the map. */
    private static GameUnit leftmost(int type) {
        // Walks list 1 and keeps the kind-3 unit with this stats[0] that has the smallest
        // getScreenX. The comparison is strict, so on a tie the first one found stays, and null
        // comes back when nothing matches.
        GameUnit found = null;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3 && u.stats[0] == type && (found == null || u.getScreenX() < found.getScreenX())) {
                found = u;
            }
        }
        return found;
    }

    /** Brings the free ground cell left of building b to the screen's centre and taps it: a troop is dropped. */
    static GameUnit dropNextTo(Engine engine, GameUnit b) {
        // The search starts two cells left of b, on b's row, and steps left until the tile has a
        // bit of mask 17 set. c has no lower bound here, so the row must hold such a cell left of
        // b.
        int c = b.getScreenX() - 2;
        int r = b.getScreenY();
        while ((Engine.levelTiles[r * GameUnit.getMapWidth() + c] & 17) == 0) {
            c--;
        }
        // The cell's pixel point minus half the 800x480 screen puts that point near screen (400,
        // 240). The tap at (436, 240) is 36 pixels right of it, the same offset the ground check
        // in EngineWorldTest uses to sample a cell.
        Engine.cameraX = GLLib.fromFixed(GameUnit.toPixelX(c, r)) - 400;
        Engine.cameraY = GLLib.fromFixed(GameUnit.toPixelY(c, r)) - 240;
        EngineWorldTest.tap(engine, 436, 240);
        // The dropped troop is taken to be the first non-idle kind-4 unit in list 1. Null means
        // the tap dropped nothing.
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 4 && !u.isIdle2()) {
                return u;
            }
        }
        return null;
    }

    /**
     * Gives one string per kind-3 unit in list 1, in list order, holding group, type, cell, level
     * and state. Two base layouts can then be compared with one equals, and the order counts as
     * well as the content.
     */
    private static List<String> ownBuildings() {
        List<String> list = new ArrayList<>();
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3) {
                list.add(u.group + ":" + u.stats[0] + "@" + u.getScreenX() + "," + u.getScreenY() + " L" + u.getLevel()
                        + " s" + u.state);
            }
        }
        return list;
    }

    @Test
    public void droppedTroopsWalkToAndDamageBuildingsAndDefencesShootThem() {
        // Only type 6 gets a troop, and just one, so the picked troop type must be 6 and the drop
        // must leave a count of 0.
        Engine engine = attackWith(0, 0, 0, 0, 0, 0, 1);
        engine.paint(new ag(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888))));
        assertEquals(6, Engine.troopType);
        GameUnit defence = leftmost(2); // the shipped level's trap lies by the other one
        GameUnit troop = dropNextTo(engine, defence);
        assertNotNull("dropped on the ground", troop);
        assertEquals(0, Engine.getItemCount(6, 0));
        // Takes a snapshot of each building's stats[6] before the fight. A building counts as
        // damaged in a frame when its value is below this snapshot.
        List<GameUnit> buildings = new ArrayList<>();
        List<Integer> hp = new ArrayList<>();
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3) {
                buildings.add(u);
                hp.add(u.stats[6]);
            }
        }
        int x = troop.posX;
        boolean shot = false;
        int damaged = 0;
        // Runs at most 400 frames and stops once both hold: the defence has targeted the troop
        // while its stats[3] was below stats[4], and some building was below its snapshot. damaged
        // counts building-frames, not buildings, so only whether it is above 0 matters.
        for (int i = 0; i < 400 && (!shot || damaged == 0); i++) {
            EngineWorldTest.ticks(1);
            shot |= defence.target == troop && troop.stats[3] < troop.stats[4];
            for (int b = 0; b < buildings.size(); b++) {
                damaged += buildings.get(b).stats[6] < hp.get(b) ? 1 : 0;
            }
        }
        assertTrue("a defence targets and hits the troop", shot);
        assertNotEquals("the troop walked", x, troop.posX);
        assertTrue("a building took hits", damaged > 0);
        // Up to 2000 more frames run until isFighting turns false. With its single troop spent,
        // the game must be back at STATE_HOME.
        for (int i = 0; i < 2000 && Engine.isFighting(); i++) {
            EngineWorldTest.ticks(1);
        }
        assertEquals("no troop left: the battle ended", Engine.STATE_HOME, Engine.gameState);
    }

    @Test
    public void aBattleEndsByItselfWhenTheTroopsAreSpent() {
        // With no arguments, attackWith leaves soldiers as they are, which is the starting army.
        Engine engine = attackWith();
        // the whole army, dropped by the storages and the castle in turn
        GameUnit[] targets = {leftmost(9), leftmost(10), GameUnit.focusActor};
        // For each of the 10 types with troops left, the test taps that type's slot at x = 40 +
        // 64*t on the bottom bar (type 0 at 40, type 1 at 104), then drops until none remain. n
        // carries on across types, so the three targets keep rotating.
        for (int t = 0, n = 0; t < 10; t++) {
            if (Engine.getItemCount(t, 0) > 0) {
                EngineWorldTest.tap(engine, 40 + 64 * t, 440);
            }
            while (Engine.getItemCount(t, 0) > 0) {
                assertNotNull(dropNextTo(engine, targets[n++ % targets.length]));
            }
        }
        // There is no tap on the end button. Up to 20000 frames wait for the battle to end by
        // itself.
        for (int i = 0; i < 20000 && Engine.isFighting(); i++) {
            EngineWorldTest.ticks(1);
        }
        assertEquals(Engine.STATE_HOME, Engine.gameState);
    }

    @Test
    public void endingAPvpBattleRecordsTheResultAndBringsBackTheOwnBase() throws Exception {
        Engine engine = EngineWorldTest.start(true);
        EngineWorldTest.ticks(5);
        // saveOnExit then saveProfile uploads this base, and the frame after lets that request be
        // handled before the logout below.
        Engine.saveOnExit();
        SocialManager.saveProfile(); // this player's base is online now
        EngineWorldTest.ticks(1);
        SocialManager.free();
        SocialManager.clearPending();
        a_2.de("TC_UserName");
        Engine.initOnline(); // another player on this device: the same base, but the castle a level up
        // changeState(2) followed by completeAction gives this castle one more level, as
        // completeAndCancelEndAnUpgradeAndSave shows. home and troops are taken after this, as the
        // state the battle must return to.
        GameUnit.focusActor.changeState(2);
        GameUnit.focusActor.completeAction();
        List<String> home = ownBuildings();
        int troops = Engine.getItemCount(0, 0);

        // Online this time, so the attack button at (60, 440) must start a PvP battle.
        EngineWorldTest.tap(engine, 60, 440);
        EngineWorldTest.ticks(1);
        assertTrue(Engine.isPvpBattle());
        assertTrue(dropNextTo(engine, GameUnit.focusActor) != null);
        EngineWorldTest.ticks(100);
        engine.pause(); // saves the game, but not the base attacked
        engine.resume();
        // The destruction when the end button at (730, 440) is tapped sets the rank change. Under
        // 50 gives -5 and anything else gives +4, so 30 gives -5.
        int destruction = Engine.destruction;
        EngineWorldTest.tap(engine, 800 - 70, 440);

        assertEquals(Engine.STATE_HOME, Engine.gameState);
        assertEquals(destruction, Engine.lastDestruction);
        assertEquals(destruction < 50 ? -5 : 4, Engine.rankChange);
        // Fetches the own account's _in field into cache "ME". One frame later it must match the
        // engine's rankPoints.
        SocialManager.getAccountInfo(Social.getCredentialType() + ":" + Social.getCredentialName(), "ME", "_in");
        EngineWorldTest.ticks(1);
        assertEquals("the server's rank points", String.valueOf(Engine.rankPoints),
                SocialManager.getCache("ME")[0].getString("_in"));
        assertNull("the replay was sent", GLLib.readRecord("TC_Replay"));
        // Exactly one type-0 troop was used in the drop, and the own base comes back building for
        // building.
        assertEquals(troops - 1, Engine.getItemCount(0, 0));
        assertEquals(home, ownBuildings());
    }

    /** Offline, so on the computer's base, with these troops to drop (counts by unit type; none: the starting army). */
    private static Engine attackWith(int... army) {
        // When army is given, type t's count goes to soldiers[t * 4], and types past army's end
        // get 0. With no arguments the loop does not run at all.
        Engine engine = EngineWorldTest.start(true);
        for (int t = 0; t < 10 && army.length > 0; t++) {
            Engine.soldiers[t * 4] = t < army.length ? army[t] : 0;
        }
        EngineWorldTest.ticks(2);
        // Logging out is what makes the attack button start an offline battle.
        Social.logout(null);
        EngineWorldTest.tap(engine, 60, 440);
        // Waits up to 50 frames for the fight to start, and the assertion after it still checks
        // isInGame.
        for (int i = 0; i < 50 && !Engine.isFighting(); i++) {
            EngineWorldTest.ticks(1);
        }
        assertTrue(Engine.isInGame());
        return engine;
    }

    /** Drops one troop of the picked type on the free ground cell at least that many cells left of building b. */
    private static void dropLeftOf(Engine engine, GameUnit b, int cells) {
        // Unlike dropNextTo, this search stops at column 0 and does not look up the dropped unit,
        // so callers find it themselves.
        int c = b.getScreenX() - cells;
        int r = b.getScreenY();
        while (c > 0 && (Engine.levelTiles[r * GameUnit.getMapWidth() + c] & 17) == 0) {
            c--;
        }
        Engine.cameraX = GLLib.fromFixed(GameUnit.toPixelX(c, r)) - 400;
        Engine.cameraY = GLLib.fromFixed(GameUnit.toPixelY(c, r)) - 240;
        EngineWorldTest.tap(engine, 436, 240);
    }

    @Test
    public void aMeleeTroopDroppedCellsAwayWalksToABuildingAndDamagesIt() {
        // Gives one type-0 troop, dropped at least 8 cells left of the leftmost type-2 building.
        Engine engine = attackWith(1);
        dropLeftOf(engine, leftmost(2), 8);
        GameUnit troop = null;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            // Keeps the last non-idle kind-4 unit in list 1, whereas dropNextTo returns the first.
            troop = u.kind == 4 && !u.isIdle2() ? u : troop;
        }
        assertNotNull("dropped on the ground", troop);
        int x = troop.posX;
        int y = troop.posY;
        boolean hit = false;
        // Before each frame the troop's target and that target's stats[6] are noted. A hit needs
        // the same kind-3 target afterwards with a lower stats[6], so a switch of target never
        // counts.
        for (int i = 0; i < 400 && !hit; i++) {
            GameUnit target = troop.target;
            int hp = target != null ? target.stats[6] : 0;
            EngineWorldTest.ticks(1);
            hit = target != null && target.kind == 3 && troop.target == target && target.stats[6] < hp;
        }
        // distanceSq over the fixed-point posX/posY. A value above 48 means the troop moved away
        // from where it was dropped.
        assertTrue("the troop walked", Engine.distanceSq(x, y, troop.posX, troop.posY) > 48);
        assertTrue("the building it walked to took its hits", hit);
    }
}
