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
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.solsatra.android.wrapper.MIDletActivity;
import com.solsatra.online.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SocialManager's jobs as the game runs them: the online start, Engine's ticks, its screens and its router. */
@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {
    private Activity activity;

    @Before
    public void launch() throws Exception {
        if (Engine.stateStack != null) { // the process's engine from an earlier test: back on the world
            Engine.stateIndex = 0;
            Engine.popupActive = false;
        }
        activity = Robolectric.buildActivity(MIDletActivity.class).setup().get();
        Engine.markDirty(0);
        Engine.saveAll(Engine.deviceName);
        Engine.saveLevelInfo();
        Engine.saveLevelInfoExtend();
    }

    /** A start of the game on this device: logged out, then the online start with the stored login or a new one. */
    private static void start(boolean newPlayer) throws Exception {
        if (Engine.onlineService != null) {
            SocialManager.free();
        }
        SocialManager.clearPending();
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
        GloftTCMP.engine.paint(new ag(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888))));
        int y = Engine.MENU_TOP + item * Engine.MENU_ROW + 10;
        GloftTCMP.engine.pointerPressed(400, y);
        tick(1);
        GloftTCMP.engine.pointerReleased(400, y);
        tick(1);
    }

    private static String credential() {
        return Social.getCredentialType() + ":" + Social.getCredentialName();
    }

    @Test
    public void loginUsesTheStoredNameOrMakesANewOne() throws Exception {
        start(true);
        assertTrue(Social.isLoggedIn());
        String name = SocialManager.loginName;
        assertEquals(21, name.length());
        assertEquals(name, Social.getCredentialName());
        String player = Engine.userName;
        assertTrue(player.startsWith("Caesar"));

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
        assertEquals(1234, new JsonData(SocialManager.currentRms.getString("_inventory")).getInt("coins"));

        Engine.coins = 0;
        start(false);
        assertEquals(3, SocialManager.phase);
        assertFalse(SocialManager.isPending());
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
        SocialManager.currentRms.set("_mld", "another device");
        SocialManager.currentRms.set("level", "7");
        SocialManager.currentRms.save(RequestType.SAVE_PROFILE);
        tick(1);

        start(false);
        assertEquals(47, Engine.stateStack[Engine.stateIndex]);
        assertTrue(Engine.updateScreens());
        tap(13);
        assertEquals(35, Engine.stateStack[Engine.stateIndex]);
        assertTrue(Engine.profileLoaded);
        tick(1);

        // the choice was saved from this device: no question at the next start
        start(false);
        assertEquals(35, Engine.stateStack[Engine.stateIndex]);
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

        SocialManager.currentRms.set("_banned_from_game", "1");
        SocialManager.currentRms.save(RequestType.SAVE_PROFILE);
        tick(1);
        start(false);
        assertTrue(SocialManager.isBannedFromGame());
        assertEquals(56, Engine.stateStack[Engine.stateIndex]);
        tap(5);
        assertEquals("market://details?id=com.solsatra.android.GAND.GloftTCMP.S800x480",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        Engine.backPressed = true;
        tick(1);
        assertFalse(Social.isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pvpFindsAnOpponentAndSavesTheBattle() throws Exception {
        Engine.coins = 1000;
        Engine.food = 500;
        Engine.rankPoints = 9137; // nearest to the attacker's rank: the server picks Bob
        start(true);
        Engine.userName = "Bob";
        SocialManager.saveProfile();
        tick(1);
        String bob = credential();

        start(true);
        SocialManager.findPvpOpponent(false);
        tick(1);
        assertEquals("Bob", SocialManager.pvpName);
        assertEquals(300, SocialManager.getLimitPercent(0));
        SocialManager.prepareFight(-300, -150, 1);
        SocialManager.sendPvpAttack();
        byte[] replay = {1, 2, 3};
        GLLib.saveRecord("TC_Replay", replay);
        GLLib.saveRecord("TC_ReplayLevelInfo", new byte[] {4, 5});
        SocialManager.saveBattleResult();
        tick(1);
        assertNull(GLLib.readRecord("TC_Replay"));
        SocialManager.getAccountInfo(bob, "GET_OTHER", null);
        tick(1);
        assertEquals(700, new JsonData(SocialManager.getCache("GET_OTHER")[0].getString("_inventory")).getInt("coins"));
    }

    @Test
    public void leaderboardsAnswerAndAnEmptyCredentialIsRefused() throws Exception {
        start(true);
        Engine.rankPoints = 42;
        SocialManager.setState(8);
        assertTrue(Engine.waiting);
        tick(1);
        assertFalse(Engine.waiting);
        SocialManager.setState(2);
        tick(1);
        JsonData[] around = SocialManager.getCache("TAG_GET_ME");
        boolean found = false;
        for (JsonData entry : around) {
            found |= entry.getString("credential").equals(credential()) && entry.getInt("score") == 42;
        }
        assertTrue(found);

        SocialManager.retrieveLeaderboardEntry("", Social.getCredentialName(), null, "desc", "0", "100", "TAG_ALL");
        tick(1);
        assertNull(SocialManager.getCache("TAG_ALL"));
    }

    @Test
    public void groupIsCreatedListedAndLeft() throws Exception {
        start(true);
        SocialManager.postScore("Legion" + SocialManager.loginName, "ours", new String[] {"_group_icon", "3"}, null);
        tick(1);
        assertNotNull(Engine.groupId);
        assertEquals(3, Engine.groupData.getInt("_group_icon"));
        SocialManager.listGroups();
        tick(1);
        boolean listed = false;
        for (JsonData group : SocialManager.getCache("grouplist")) {
            listed |= group.getString("id").equals(Engine.groupId);
        }
        assertTrue(listed);
        SocialManager.leaveGroup();
        tick(1);
        assertNull(Engine.groupId);
        assertFalse(Engine.groupData.has("name"));
    }

    @Test
    public void chatLinesReachTheLog() throws Exception {
        SocialManager.resetCoinFoodLimits();
        start(true);
        assertEquals("Diana", SocialManager.globalChatLog[29][2]);
        SocialManager.sendRoomMessage("hello", true);
        tick(2);
        assertEquals("hello", SocialManager.globalChatLog[29][6]);
        assertTrue(Engine.chatText.endsWith(Engine.userName + ": hello\n"));
        SocialManager.openRoomList();
        tick(1);
        assertTrue(SocialManager.chatRoomCount >= 1);
    }

    @Test
    public void friendsAndMessagesReachTheOtherPlayer() throws Exception {
        start(true);
        String bob = credential();
        byte[] bobLogin = GLLib.readRecord("TC_UserName");
        start(true);
        String ann = credential();
        SocialManager.sendToUser(bob);
        SocialManager.sendMessage(bob, "hi", null);
        tick(1);
        SocialManager.openFriendList();
        tick(1);
        assertEquals(0, SocialManager.findFriendIndex(bob));

        GLLib.saveRecord("TC_UserName", bobLogin);
        start(false);
        assertTrue("both kept as new", new String(GLLib.readRecord("TC_MessageList")).matches(".*m\\d+1m\\d+1"));
        assertEquals(0, SocialManager.findFriendIndex(ann));
    }

    @Test
    public void cloudSaveUploadsAndRestores() throws Exception {
        start(true);
        Engine.coins = 4321;
        Engine.markDirty(0);
        Engine.saveAll(Engine.deviceName);
        SocialManager.saveGlcloud("test");
        Engine.coins = 0;
        Engine.markDirty(0);
        Engine.saveAll(Engine.deviceName);
        assertTrue(GameServer.get().offerRestore(credential()));
        tick(1);
        assertTrue(Engine.isPopupActive());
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
        Engine.layoutMode = 15;
        assertEquals("\u0e34\u2567\u0e48", SocialManager.fixThaiTone("\u0e34\u0e48\u0e48"));
        Engine.layoutMode = 0;
        assertEquals("\u0e34\u0e48", SocialManager.fixThaiTone("\u0e34\u0e48"));
    }
}
