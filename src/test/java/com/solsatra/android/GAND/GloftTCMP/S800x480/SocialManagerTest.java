/*
 * Runs SocialManager and Social against GameServer inside a launched MIDletActivity, driving the
 * game only through its own ticks and simulated taps. start resets the online layer and logs in,
 * either with the stored login record or, after deleting it, with a new account, and tick advances
 * the engine so that queued requests are answered. tapAt paints a frame before pressing so the
 * menus know their buttons, and rows reads the social screen's texts back after painting. Engine's
 * static state outlives a test, so launch returns it to the world and saves the game before each
 * test.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.b.ag;
import a.a.e.a_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;

import com.solsatra.android.wrapper.MIDletActivity;
import com.solsatra.online.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** SocialManager's jobs as the game runs them: the online start, Engine's ticks, its screens and its router. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialManagerTest {
    private Activity activity;

    @Before
    public void launch() throws Exception {
        if (Engine.stateStack != null) { // the process's engine from an earlier test: back on the world
            Engine.stateIndex = 0;
            Engine.popupActive = false;
        }
        activity = Robolectric.buildActivity(MIDletActivity.class).setup().get();
        // Saving right after the launch stores the current game, so the later starts and restores
        // in each test read this state.
        Engine.markDirty(0);
        Engine.saveAll(Engine.deviceName);
        Engine.saveLevelInfo();
        Engine.saveLevelInfoExtend();
    }

    /** A start of the game on this device: logged out, then the online start with the stored login or a new one. */
    private static void start(boolean newPlayer) throws Exception {
        if (Engine.onlineService != null) {
            // The previous online service is freed, so initOnline builds a new one instead of
            // keeping the last login.
            SocialManager.free();
        }
        // Requests left over from an earlier start are dropped, so they cannot be answered inside
        // the new session.
        SocialManager.clearPending();
        // Deleting the stored login makes initOnline create a new account. If the record is kept,
        // the same account logs in again.
        if (newPlayer && GLLib.readRecord("TC_UserName") != null) {
            a_2.de("TC_UserName");
        }
        Engine.initOnline();
        tick(5);
    }

    private static void tick(int count) {
        for (int i = 0; i < count; i++) {
            GloftTCMP.engine.tick();
        }
    }

    /** Paints a frame (the menus learn their buttons), then taps the item's row. */
    private static void tap(int item) {
        // Aims 10 px into the row. For example, with item 2 the tap lands at MENU_TOP + 2 *
        // MENU_ROW + 10.
        tapAt(400, Engine.MENU_TOP + item * Engine.MENU_ROW + 10);
    }

    private static void tapAt(int x, int y) {
        GloftTCMP.engine.paint(new ag(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888))));
        // Press and release each get their own tick, so the engine sees them on separate frames,
        // as a real touch would give.
        GloftTCMP.engine.pointerPressed(x, y);
        tick(1);
        GloftTCMP.engine.pointerReleased(x, y);
        tick(1);
    }

    /** Taps button i of the social screen's bar line (0 the panels, 1 the actions) holding count buttons. */
    private static void tapBar(int line, int count, int i) {
        int width = 780 / Math.max(count, 5);
        tapAt(10 + i * width + width / 2, 440 - line * 70);
    }

    /** The social screen's rows as drawn. */
    private static List<String> rows() {
        GloftTCMP.engine.paint(new ag(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888))));
        List<String> rows = new ArrayList<>();
        // The list starts at text 2, since text 1 holds the panel's header line, and it stops at
        // the first null or after ten rows.
        for (int i = 2; i < 12 && Engine.menuTexts[Engine.SCREEN_SOCIAL][i] != null; i++) {
            rows.add(Engine.menuTexts[Engine.SCREEN_SOCIAL][i]);
        }
        return rows;
    }

    /** Types text in the dialog the game opened and presses OK. */
    private static void type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the OK button's listener, and the next tick lets the engine
        // pick up the typed text.
        shadowOf(Looper.getMainLooper()).idle();
        tick(1);
    }

    /** Opens the social screen from the home HUD, on panel i (0 leaderboard, 1 group, 2 chat, 3 friends). */
    private static void openPanel(int i) {
        // The HUD's social button is tapped only when the social screen is not already on top, so
        // repeated calls just switch panels.
        if (Engine.stateStack[Engine.stateIndex] != Engine.SCREEN_SOCIAL) {
            tapAt(330, 440);
        }
        tapBar(0, 5, i);
        tick(1);
    }

    private static String credential() {
        // The "type:name" string is what GameServer.offerRestore and getAccountInfo take to name
        // an account.
        return Social.getCredentialType() + ":" + Social.getCredentialName();
    }

    @Test
    public void loginUsesTheStoredNameOrMakesANewOne() throws Exception {
        start(true);
        assertTrue(Social.isLoggedIn());
        String name = SocialManager.loginName;
        // A new account gets a generated login name 21 characters long, which becomes its
        // credential name.
        assertEquals(21, name.length());
        assertEquals(name, Social.getCredentialName());
        String player = Engine.userName;
        assertTrue(player.startsWith("Caesar"));

        // With the login record kept, the second start logs the same account in again and keeps
        // the player's name.
        start(false);
        assertTrue(Social.isLoggedIn());
        assertEquals(name, Social.getCredentialName());
        assertEquals(player, Engine.userName);
    }

    @Test
    public void profileIsCreatedSavedAndLoadedBySync() throws Exception {
        Engine.coins = 1234;
        start(true);
        assertEquals(3, SocialManager.phase);
        // Coins set before the first start show up in the "_inventory" JSON of the profile that
        // was created and synced.
        assertEquals(1234, new JsonData(SocialManager.currentRms.getString("_inventory")).getInt("coins"));

        Engine.coins = 0;
        start(false);
        assertEquals(3, SocialManager.phase);
        assertFalse(SocialManager.isPending());
        // Loading the profile records this device's id under "_mld", which the next test uses to
        // detect another device.
        assertEquals(Social.getDeviceId(), SocialManager.currentRms.getString("_mld"));

        // an account the server has no profile for gets a new one
        SocialManager.loadLoginCredentials();
        SocialManager.saveUserName();
        start(false);
        assertEquals(3, SocialManager.phase);
        assertTrue(SocialManager.currentRms.has("_sh_e"));
    }

    @Test
    public void profileSavedOnAnotherDeviceAsksWhichToKeep() throws Exception {
        start(true);
        // The server copy is marked as saved elsewhere, with level 7, so the next start has two
        // profiles to choose between.
        SocialManager.currentRms.set("_mld", "another device");
        SocialManager.currentRms.set("level", "7");
        SocialManager.currentRms.save(RequestType.SAVE_PROFILE);
        tick(1);

        start(false);
        // Screen 47 asks which profile to keep. Row 13 takes the server's, which leads to screen
        // 35 with the profile loaded.
        assertEquals(47, Engine.stateStack[Engine.stateIndex]);
        assertTrue(Engine.updateScreens());
        tap(13);
        assertEquals(35, Engine.stateStack[Engine.stateIndex]);
        assertTrue(Engine.profileLoaded);
        tick(1);

        // the choice was saved from this device: no question at the next start
        start(false);
        assertEquals(35, Engine.stateStack[Engine.stateIndex]);
        // The level chosen from the server's profile is still in place after the next start.
        assertEquals("7", SocialManager.currentRms.getString("level"));
    }

    @Test
    public void bansBlockTheGameOrOnlyTheSocialPart() throws Exception {
        start(true);
        SocialManager.currentRms.set("_banned_from_social", "1");
        SocialManager.currentRms.save(RequestType.SAVE_PROFILE);
        tick(1);
        start(false);
        assertTrue(SocialManager.getSocialFlag());
        assertTrue(SocialManager.isBannedFromSocial());
        assertEquals(35, Engine.stateStack[Engine.stateIndex]);
        // A ban from the social part only leaves the game on screen 35, and the HUD's social
        // button does nothing.
        tapAt(330, 440); // social: refused
        assertEquals(35, Engine.stateStack[Engine.stateIndex]);

        SocialManager.currentRms.set("_banned_from_game", "1");
        SocialManager.currentRms.save(RequestType.SAVE_PROFILE);
        tick(1);
        start(false);
        assertTrue(SocialManager.isBannedFromGame());
        // A game ban shows screen 56, and its row 5 opens the game's store page.
        assertEquals(56, Engine.stateStack[Engine.stateIndex]);
        tap(5);
        assertEquals("market://details?id=com.solsatra.android.GAND.GloftTCMP.S800x480",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Going back from the ban screen logs out and finishes the activity.
        Engine.backPressed = true;
        tick(1);
        assertFalse(Social.isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSocialFlagIsSavedWithTheGame() throws Exception {
        start(true);
        // The TC record is written while the flag is on. The flag is then turned off and the old
        // record put back, so only a load from the record can turn the flag on again.
        SocialManager.setSocialFlag(true);
        byte[] banned = GLLib.readRecord("TC");
        SocialManager.setSocialFlag(false);
        GLLib.saveRecord("TC", banned);
        EngineWorldTest.start(false);
        assertTrue(SocialManager.getSocialFlag());
    }

    @Test
    public void goingOfflineSendsTheLastSaveFirst() throws Exception {
        start(true);
        SocialManager.goOffline();
        assertFalse(Social.isLoggedIn());
        start(false);
        // Going offline sends one last save with "_on_s" set to "no" before logging out, and the
        // next start reads it back.
        assertEquals("no", SocialManager.currentRms.getString("_on_s"));
    }

    @Test
    public void pvpFindsAnOpponentAndSavesTheBattle() throws Exception {
        Engine.coins = 1000;
        Engine.food = 500;
        Engine.rankPoints = 9137; // nearest to the attacker's rank: the server picks Bob
        start(true);
        // The first account saves under this name and keeps its credential, so its profile can be
        // read back after the attack.
        Engine.userName = "Bob+Ann";
        SocialManager.saveProfile();
        tick(1);
        String bob = credential();

        start(true);
        SocialManager.findPvpOpponent(false);
        tick(1);
        assertEquals("Bob+Ann", SocialManager.pvpName);
        // 300 of the opponent's 1000 coins can be looted.
        assertEquals(300, SocialManager.getPvpLootable(0));
        SocialManager.prepareFight(-300, -150, 1);
        SocialManager.sendPvpAttack();
        byte[] replay = {1, 2, 3};
        GLLib.saveRecord("TC_Replay", replay);
        GLLib.saveRecord("TC_ReplayLevelInfo", new byte[] {4, 5});
        SocialManager.saveBattleResult();
        tick(1);
        // Saving the battle result uploads the replay and deletes the local replay record.
        assertNull(GLLib.readRecord("TC_Replay"));
        SocialManager.getAccountInfo(bob, "GET_OTHER", null);
        tick(1);
        // The opponent's stored coins drop from 1000 to 700 after losing the 300 looted.
        assertEquals(700, new JsonData(SocialManager.getCache("GET_OTHER")[0].getString("_inventory")).getInt("coins"));
        openPanel(0); // the opponent's new score, under the name
        assertTrue(rows().stream().anyMatch(r -> r.contains(". Bob+Ann ")));
    }

    @Test
    public void anEmptyLeaderboardCredentialIsRefused() throws Exception {
        start(true);
        // An empty credential type is refused before any request is made, so nothing is cached
        // under the tag.
        SocialManager.retrieveLeaderboardEntry("", Social.getCredentialName(), null, "desc", "0", "100", "TAG_ALL");
        tick(1);
        assertNull(SocialManager.getCache("TAG_ALL"));
    }

    @Test
    public void theLeaderboardPanelPostsTheScoreAndShowsTheBoards() throws Exception {
        Engine.rankPoints = 42;
        start(true);
        openPanel(0);
        // An own leaderboard row ends with the player's name, three spaces and the posted score.
        String own = Engine.userName + "   42";
        assertTrue(rows().stream().anyMatch(r -> r.endsWith(own)));
        tapBar(1, 3, 1); // the player among friends
        tick(1);
        // The friends board holds only the player, because the new account has no friends.
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).endsWith(own));
    }

    @Test
    public void theGroupPanelMakesAGroupThatAnotherPlayerJoins() throws Exception {
        start(true);
        String name = "Legion" + SocialManager.loginName;
        openPanel(1);
        tapBar(1, 3, 1); // create
        type(name);
        tapBar(1, 5, 4); // motto
        type("ours");
        rows();
        // The header line shows the group name, the member count in brackets, and the motto.
        assertEquals(name + "  [1]  ours", Engine.menuTexts[Engine.SCREEN_SOCIAL][1]);
        String group = Engine.groupId;

        start(true);
        openPanel(1);
        int row = rows().indexOf(rows().stream().filter(r -> r.startsWith(name + " ")).findFirst().get());
        // List rows start at menu item 2, so the group's index in rows() is offset by 2 for the
        // tap.
        tap(2 + row);
        tapBar(1, 3, 0); // join
        tick(1);
        assertEquals(group, Engine.groupId);
        // After joining, the member list holds the founder and the new member.
        assertEquals(2, rows().size());
        // Inside a group the action bar has a single button, leave.
        tapBar(1, 1, 0); // leave
        tick(1);
        assertNull(Engine.groupId);
    }

    @Test
    public void theChatPanelWrapsLinesAndSendsATypedLineButNotOneWithABadWord() throws Exception {
        start(true);
        openPanel(2);
        tapBar(1, 3, 2); // write
        type("hello: all");
        tick(1);
        // The newest chat line sits in slot 29 of the log, with its text in field 6.
        assertEquals("hello: all", SocialManager.globalChatLog[29][6]);
        List<String> rows = rows(); // the welcome line, wrapped, then this one
        assertTrue(rows.size() > 2);
        // Rows are wrapped at spaces, so joining them with spaces gives back the welcome line and
        // the typed line.
        assertEquals("Diana: " + SocialManager.globalChatLog[28][6] + " " + Engine.userName + ": hello: all",
                String.join(" ", rows));
        tapBar(1, 3, 2);
        type("a classic");
        tick(1);
        // The second line contains a listed word, so it is not sent and the newest log entry stays
        // as it was.
        assertEquals("hello: all", SocialManager.globalChatLog[29][6]);
    }

    @Test
    public void theFriendsPanelAddsByNameMessagesAndInvitesToTheGroup() throws Exception {
        start(true);
        String bobName = "Bob" + SocialManager.loginName;
        Engine.userName = bobName;
        SocialManager.saveProfile();
        tick(1);
        String bob = credential();
        // The first account's login record is kept, so the test can switch back to that account
        // after the second one has acted.
        byte[] bobLogin = GLLib.readRecord("TC_UserName");
        start(true);
        // The second account makes a group, so it has something to invite the friend into.
        SocialManager.createGroup("Legion" + SocialManager.loginName, "", new String[] {"_group_icon", "1"}, null);
        openPanel(3);
        tapBar(1, 6, 0); // add
        type(bobName);
        tick(1);
        assertEquals(0, SocialManager.findFriendIndex(bob));
        assertEquals(1, rows().size());
        tap(2);
        tapBar(1, 6, 2); // message
        type("hi Bob");
        tapBar(1, 6, 4); // to the group
        String group = Engine.groupId;

        // Putting the saved login back and starting without a new player logs the first account in
        // to read its inbox.
        GLLib.saveRecord("TC_UserName", bobLogin);
        start(false);
        openPanel(3);
        tapBar(1, 5, 4); // inbox
        List<String> inbox = rows();
        assertTrue(inbox.get(1).endsWith(": hi Bob (new)"));
        // Row 4 of the inbox is the group invitation; accepting it puts the first account into the
        // same group.
        tap(4); // the group request
        tapBar(1, 4, 2); // accept
        tick(1);
        assertEquals(group, Engine.groupId);
        assertEquals(2, rows().size());
    }

    @Test
    public void cloudSaveUploadsAndRestores() throws Exception {
        start(true);
        Engine.coins = 4321;
        Engine.markDirty(0);
        Engine.saveAll(Engine.deviceName);
        // The cloud copy holds 4321 coins, while the local save afterwards holds 0. Restoring from
        // the offer has to bring back 4321.
        SocialManager.saveGlcloud("test");
        Engine.coins = 0;
        Engine.markDirty(0);
        Engine.saveAll(Engine.deviceName);
        assertTrue(GameServer.get().offerRestore(credential()));
        tick(1);
        assertTrue(Engine.isPopupActive());
        // Row 8 of the popup accepts the restore, which loads the cloud copy and clears the stored
        // message id.
        tap(8);
        assertFalse(Engine.isPopupActive());
        assertEquals(4321, Engine.coins);
        assertEquals("", SocialManager.glcloudMessageId);
    }

    @Test
    public void textHelpers() {
        String name = "Zoë & Co: 100%";
        assertEquals(name, SocialManager.decode(SocialManager.encode(name)));
        assertEquals("aAb\n", SocialManager.decode("a%5Cu0041b%5Cn"));
        assertEquals("ass", SocialManager.findBadWord("a classic"));
        assertNull(SocialManager.findBadWord("hello"));
        // The Thai tone helper changes a repeated tone mark when the language index is 15, and
        // leaves a single mark unchanged when the index is 0.
        Engine.languageIndex = 15;
        assertEquals("\u0e34\u2567\u0e48", SocialManager.fixThaiTone("\u0e34\u0e48\u0e48"));
        Engine.languageIndex = 0;
        assertEquals("\u0e34\u0e48", SocialManager.fixThaiTone("\u0e34\u0e48"));
    }
}
