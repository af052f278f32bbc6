/*
 * Runs the game through the launcher activity under Robolectric on an 800x480 landscape screen. It
 * checks the loop stopping on pause and going on after resume, tap selection, a second start after
 * the activity is finished, tracking lines in the log, an attack on a base while its player is
 * away, and the transform.cfg file. freshStart resets before each test the statics a new process
 * would start with. start builds the activity, end finishes it and logs out, and frames advances
 * the main looper by whole frames.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.e.a_2;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.wrapper.MIDletActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The start (GloftTCMP through the launcher): pause and resume, a tap, analytics, the transform config. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GloftTCMPTest {
    private ActivityController<MIDletActivity> launcher;

    @Before
    public void freshStart() {
        GloftTCMP.engine = null;
        if (Engine.onlineService != null) { // a new process is logged out
            SocialManager.free();
        }
        // An initState of -1 makes the next start run GLLib's one-time set-up again. The transform
        // statics and the config file are removed so no test sees another's transforms.
        GLLib.initState = -1;
        GLLib.globalTransform = null;
        GLLib.transformEntries = null;
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "transform.cfg").delete();
    }

    private View start() {
        // setup() takes the activity through create, start and resume. The content view it returns
        // is where the touches are sent.
        launcher = Robolectric.buildActivity(MIDletActivity.class).setup();
        return launcher.get().findViewById(android.R.id.content);
    }

    /** The game ends and its online part logs out, as a new process would find it. */
    private void end() {
        launcher.get().finish();
        launcher.pause().stop().destroy();
        SocialManager.free();
        SocialManager.clearPending();
    }

    /** The game runs a few frames, the player leaves it (the activity is finished), and it is started again. */
    private View relaunch() {
        start();
        frames(5);
        end();
        // The log is cleared so the checks after the relaunch see only the second start's lines.
        ShadowLog.clear();
        return start();
    }

    private static void frames(int n) {
        // A single looper idle covers all n frames, unlike EngineWorldTest.ticks, which idles one
        // frame at a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * Engine.FRAME_MS));
    }

    private static void hold(View view, int x, int y, int frames) {
        StartGameTest.touch(view, MotionEvent.ACTION_DOWN, x, y);
        frames(frames);
        StartGameTest.touch(view, MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    @Test
    public void pauseStopsTheLoopAndSavesAndResumeGoesOn() {
        start();
        frames(5);
        launcher.pause();
        // frameCount must stay still while paused, and the pause must already have written
        // TC_LevelInfo.
        int frame = GLLib.frameCount;
        frames(20);
        assertEquals(frame, GLLib.frameCount);
        assertNotNull(GLLib.readRecord("TC_LevelInfo"));
        launcher.resume();
        frames(5);
        assertTrue(GLLib.frameCount > frame);
    }

    @Test
    public void aTapSelectsTheBuildingUnderIt() {
        View view = start();
        frames(2);
        assertNull(GameUnit.activeObject);
        // A one-frame tap at (420, 200) must select the type-6 unit drawn there.
        hold(view, 420, 200, 1);
        assertEquals(6, GameUnit.activeObject.stats[0]);
    }

    @Test
    public void aFreshInstallsSecondStartReachesTheWorld() {
        relaunch();
        frames(5);
        assertEquals(Engine.SCREEN_WORLD, Engine.stateStack[Engine.stateIndex]);
    }

    @Test
    public void aRelaunchAfterTheActivityIsFinishedTracksAgainAndAMovedBuildingReportsItsRewardCode() {
        View view = relaunch();
        frames(2);
        // Event 168904 must be logged again on the second start.
        assertTrue(ShadowLog.getLogsForTag("TrackingManager").stream().anyMatch(l -> l.msg.startsWith("event 168904 ")));
        // A 20-frame hold on the castle, then a tap at (700, 440), so that the castle's event is
        // logged.
        hold(view, 420, 200, 20);
        hold(view, 700, 440, 1);
        GameUnit castle = GameUnit.findUnitOfKind(6);
        // rewardCodeTable: type 6 has id 106927 at level 1 and group code 50055
        String event = "event 51835 INT:" + (106927 + castle.getLevel() - 1) + ",INT:";
        assertTrue(ShadowLog.getLogsForTag("TrackingManager").stream()
                .anyMatch(l -> l.msg.startsWith(event) && l.msg.endsWith(",INT:" + castle.getLevel() + ",INT:50055")));
    }

    @Test
    public void aBaseBeatenWhileAwayHasLostWhatTheServerSaysAtTheNextStarts() throws Exception {
        start(); // player A
        frames(20);
        // A's base is given these rank points and saved both locally and online. A's record files
        // are then copied so they can be put back after B has played on this device.
        Engine.rankPoints = 7351; // nearest to the attacker's: the server picks A
        Engine.markDirty(0);
        Engine.saveAll(Engine.deviceName);
        SocialManager.saveProfile();
        frames(1);
        int[] before = {Engine.coins, Engine.food};
        String a = Social.getCredentialType() + ":" + Social.getCredentialName();
        String nameOfA = Engine.userName;
        File rms = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rms");
        Map<File, byte[]> recordsOfA = new HashMap<>();
        for (File f : rms.listFiles()) {
            recordsOfA.put(f, Files.readAllBytes(f.toPath()));
        }

        a_2.de("TC_UserName"); // player B, as if on another device, attacks A and wins 300 coins and 150 food
        SocialManager.free();
        Engine.initOnline();
        frames(5);
        SocialManager.findPvpOpponent(false);
        frames(1);
        assertEquals(nameOfA, SocialManager.pvpName);
        // The negative amounts are what A loses, 300 coins and 150 food. The two small replay
        // records are saved so saveBattleResult has something to send.
        SocialManager.prepareFight(-300, -150, 1);
        SocialManager.sendPvpAttack();
        GLLib.saveRecord("TC_Replay", new byte[] {1, 2, 3});
        GLLib.saveRecord("TC_ReplayLevelInfo", new byte[] {4, 5});
        SocialManager.saveBattleResult();
        frames(1);
        end();
        // A's files are restored, so A's next start has only its own old save and must take the
        // loss from the server.
        for (Map.Entry<File, byte[]> record : recordsOfA.entrySet()) {
            Files.write(record.getKey().toPath(), record.getValue());
        }

        // Two starts must show the same 7351 - 5 rank and the same coins and food, so the loss is
        // applied only once. The server's _in and inventory must agree with the engine each time.
        for (int run = 0; run < 2; run++) { // A's game, started again twice
            start();
            frames(20);
            SocialManager.getAccountInfo(a, "A", null);
            frames(1);
            JsonData server = SocialManager.getCache("A")[0];
            JsonData inventory = new JsonData(server.getString("_inventory"));
            assertEquals(7351 - 5, Engine.rankPoints);
            assertEquals(before[0] - 300, Engine.coins);
            assertEquals(before[1] - 150, Engine.food);
            assertEquals(server.getString("_in"), String.valueOf(Engine.rankPoints));
            assertEquals(inventory.getInt("coins"), Engine.coins);
            assertEquals(inventory.getInt("food"), Engine.food);
            end();
        }
    }

    @Test
    public void theTransformConfigBuildsTheGlobalAndTheNamedTransforms() throws Exception {
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "transform.cfg");
        // The start reads these numbers into globalTransform. cells[0][0] becomes 2 and
        // cells[1][3] becomes 20.
        Files.write(config.toPath(), "1 0 0  0 1 0  0 0 1  10 20 0  2".getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals(2f, GLLib.globalTransform.cells[0][0], 0f);
        assertEquals(20f, GLLib.globalTransform.cells[1][3], 0f);

        // Statics are reset between the two configs, and cz is called directly the second time,
        // without the activity.
        freshStart();
        // Here /all sets the global transform and /sprites/6 makes one named entry with id 3. /cut
        // makes no entry, so the list holds only one.
        Files.write(config.toPath(), ("/all 0 1 0 0 0 1 0 0 0 1 0 0 0 1\n"
                + "/sprites/6 3 0 1 0 -1 0 0 0 0 1 5 5 0 1\n" + "/cut").getBytes(StandardCharsets.UTF_8));
        new GloftTCMP().cz();
        assertEquals(1f, GLLib.globalTransform.cells[0][0], 0f);
        TransformEntry entry = (TransformEntry) GLLib.transformEntries.elementAt(0);
        assertEquals("/sprites/6", entry.name);
        assertEquals(3, entry.id);
        assertEquals(-1f, entry.transform.cells[0][1], 0f);
        assertEquals(1, GLLib.transformEntries.size());
    }
}
