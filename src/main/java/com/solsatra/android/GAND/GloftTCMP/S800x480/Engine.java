package com.solsatra.android.GAND.GloftTCMP.S800x480;

import a.a.b.ag;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.solsatra.android.wrapper.MIDletActivity;
import com.solsatra.android.wrapper.SoundPlayer;
import com.solsatra.android2d.socialnetwork.GraphUser;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The game's main class: the world's modes and screens, the game loop, input, camera and drawing, the records, the
 * tables and the economy, the menus and the online hooks, and what analytics reads. Almost everything is static; the
 * one instance is the canvas the game is shown on.
 */
public class Engine extends GLLib {
    /** Shows itself as the current canvas (GLLib); the loop starts with resume(). */
    public Engine(GloftTCMP midlet, a.a.b.p display) {
        super(midlet, display);
    }

    // ---- world runtime: modes, input, camera, drawing and saves

    /**
     * gameState: the player's own base, a battle (against a shipped base or, with pvpBattle, a player's), a visit
     * (no visit in this port: nothing sets STATE_VISIT).
     */
    static final int STATE_HOME = 10;
    static final int STATE_BATTLE = 14;
    static final int STATE_VISIT = 24;
    /** stateStack entries: the plain world, the choice of the profile to keep, the social screen, the ban notice. */
    static final int SCREEN_WORLD = 35;
    static final int SCREEN_PROFILE = 47;
    static final int SCREEN_SOCIAL = 49;
    static final int SCREEN_BANNED = 56;
    /** Ms between two ticks of the game loop. */
    static final int FRAME_MS = 40;
    /** Ms a touch must stay down, unmoved, on the selected building to count as a long press. */
    static final int LONG_PRESS_MS = 500;
    /** Text id of dialog d (openDialog): TEXT_DIALOGS + d. */
    static final int TEXT_DIALOGS = 1500;
    /** Size of the main save "TC"; SocialManager reads and writes parts of it at fixed offsets (19 .. 1359). */
    static final int SAVE_SIZE = 1620;
    /**
     * The unit kinds TC_LevelInfo keeps, in load order: the map first, then terrain, so stamps come before use. Props
     * (kind 6) load only in alt mode, which this port never is.
     */
    private static final int[] SAVED_KINDS = {0, 1, 2, 3, 4};
    /** Bytes of one building's job in TC_LevelInfoExtend: group, state, start ms, storage. */
    private static final int JOB_BYTES = 15;
    /** Ids of the fixed sounds; the other ids come from the callers. */
    private static final int SOUND_SHOT = 30;
    private static final int SOUND_FLAME = 31;
    private static final int SOUND_LOB = 33;
    private static final int SOUND_MELEE = 34;
    private static final int SOUND_HIT_BUILDING = 36;
    private static final int SOUND_HIT_UNIT = 37;
    private static final int SOUND_TRAP_BUILDING = 38;
    private static final int SOUND_TRAP_UNIT = 42;
    private static final int SOUND_IMPACT = 43;
    /** Colours of the terrain picture (ground, building plots, water) and of the HUD's coins, food and cash. */
    static final int GROUND = 0xFF4E8A3E;
    private static final int PLOT = 0xFF8C7853;
    private static final int WATER = 0xFF2E5E8E;
    private static final int[] HUD_COLORS = {0xE8C030, 0x60C040, 0xC050D0};
    /** GUI layout elements: layout, element, x and y from the point drawn at, width, height, colour. */
    private static final int[][] LAYOUT = {
        {3, 73, -40, -6, 80, 12, 0x000000},
        {3, 74, -39, -5, 78, 10, 0x40D050},
        {3, 75, 0, -18, 0, 0, 0},
        {5, 61, -40, -10, 80, 20, 0x303030},
        {5, 62, 0, 0, 0, 0, 0},
    };

    static GameUnit currentLevel;
    /** The shared cell list (boxed cell indexes): initObjectQueue empties it, pushObject adds, getObjectCount counts. */
    static Object[] objectPool;
    static SpriteSheet font;
    static SpriteSheet[] slotViews;
    static String deviceName;
    static boolean bigCity;
    /** GameUnit's debug drawing of the units; nothing switches it on. */
    static boolean debugDraw;
    static boolean facebookShared;
    static boolean hideProgress;
    static boolean iconsHidden;
    static boolean inputBlocked;
    static boolean menuLocked;
    /** A "storage full" prompt was queued (GameUnit); it closes when the message it came with is over (tick). */
    static boolean pendingPrompt;
    /** The tutorial is no part of this port: a new game starts with it done (step 58, SocialManager's "done"). */
    static boolean tutorialDone = true;
    static byte arenaPrevType;
    static byte arenaType;
    static byte[] friendRewards = new byte[40];
    /** The map's terrain bytes, one per cell. */
    static byte[] levelTiles;
    /** World pixel at the screen's top left (before the zoom): screen = (world - camera) * zoom / zoomScale. */
    static int cameraX;
    static int cameraY;
    static int challengeLevel;
    static int researchLevel;
    static int displayedLevel;
    static int dragStartX2;
    static int dragStartY2;
    static int gameState;
    static int goalCount;
    static int goalProgress;
    static int lastLoginTime;
    static int languageIndex;
    /** The armory's research: the unit type (-1: none), with researchLevel its target level, researchStart its start. */
    static int researchType = -1;
    static int levelIndex = 1;
    static int loginCount;
    /** Screen point where a new building is put (GameUnit.canAttack): the screen's centre. */
    static int scrollLimit;
    static int scrollLimitY;
    static int shieldDuration;
    static int stateIndex;
    static int touchX;
    static int touchY;
    static int tutorialStep = 58;
    static int upgradeLevel;
    /**
     * The view's centre in world pixels, relative to the camera (so also its half size in pixels), and its half size in
     * fixed point, as GameUnit hands it to distanceSq.
     */
    static int viewCenterX;
    static int viewCenterY;
    static int viewHalfHeight;
    static int viewHalfWidth;
    /** The world spans 0..worldWidth, 0..worldHeight pixels: the map with its margins. */
    static int worldHeight;
    static int worldWidth;
    static int zoomScale = 100;
    static int[] stateStack;
    static long arenaStart;
    static long researchStart;
    static long shieldStart;
    static long[] buildingTimes = new long[15];
    static long[] resourceTimes = new long[2];

    /** With gameState STATE_BATTLE: the base attacked is another player's (PvP), not a shipped one. */
    static boolean pvpBattle;
    /** getScrollPos(): screen pixels per zoomScale world pixels. */
    static int zoom = 100;
    static boolean editMode;
    /** The HUD and the world's input are on (setActive). */
    static boolean active = true;
    static int faction;
    static byte world;
    static byte savedWorld;
    /** Battle destruction in percent (updateDestruction) and whether the castle fell. */
    static int destruction;
    static boolean castleDestroyed;
    /** Rotation (256 steps) of the next sprite paints (setSpriteAngle), for Sprite.paint to apply. */
    static int spriteAngle;
    /** The troop type the player drops in battle. */
    static int troopType;
    /** An online opponent is being looked for (the attack button). */
    static boolean pvpSearch;
    /** The stock when the battle began: what it gained is the loot. */
    private static int battleCoins;
    private static int battleFood;

    private static int placedAtLoad;
    private static int dirtySections;
    /** Kinds 2 and 4 with a group below this came with the level; the others (workers, builders) are made again. */
    private static int firstSpawnedGroup;
    private static boolean loading;
    private static long startMillis;
    private static final int[] spawnTimes = new int[2];
    private static int objectCount;
    private static int overlayAlpha;
    private static int overlayStep;
    private static String message;
    private static int messagePalette;
    private static long messageEnd;
    private static String[] hudTexts = {"", "", ""};
    private static Bitmap terrain;
    private static ByteArrayOutputStream replay = new ByteArrayOutputStream();
    private static boolean touchWasDown;
    private static boolean touchMoved;
    private static boolean touchConsumed;
    private static boolean touchPressed;
    private static boolean touchReleased;
    private static boolean touchDragged;
    /** The press hit the building it selected (only then may a long press move it). */
    private static boolean pressOnSelection;
    private static long pressTime;
    private static int lastTouchX;
    private static int lastTouchY;
    /** How far the touch moved since the last tick. */
    private static int touchDX;
    private static int touchDY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    // ---- battles

    /**
     * HUD buttons along the bottom: 0-9 the troop types the player has (in battle), end the battle, then at home
     * attack, the shop and the social screen, and the selected building's upgrade, cancel, collect and train.
     */
    static final int BUTTON_END = 10;
    static final int BUTTON_ATTACK = 11;
    static final int BUTTON_SHOP = 12;
    static final int BUTTON_SOCIAL = 13;
    static final int BUTTON_UPGRADE = 14;
    static final int BUTTON_CANCEL = 15;
    static final int BUTTON_COLLECT = 16;
    static final int BUTTON_TRAIN = 17;
    /** The word on button b (from BUTTON_END) is text TEXT_BUTTONS + b; the colours by b - BUTTON_END. */
    private static final int TEXT_BUTTONS = 1400;
    private static final int[] BUTTON_COLORS = {0xC04030, 0xC04030, 0x8050B0, 0x3080A0, 0x30A050, 0xA03030, 0xB08020,
            0x305080};
    private static final int TEXT_SEARCHING = 1420;

    // ---- tables, data and texts

    /** Building template (record field 4, the same as the type) to sheet id; -1 drops the record. */
    static int[] buildingSprites;
    /** Sheet id by unit kind 0..8 for templates that name none; -1 for none. */
    static int[] defaultSprites;
    /** Prop index (record field 4) to sheet id. */
    static int[] propSprites;
    /** Kind-2 index (record field 5) to sheet id: 0 critter, 1 builder. */
    static int[] resourceSprites;
    /** Obstacle spawn type 0..1 to its building type (column 0 of the obstacle table). */
    static int[] spawnTypes;
    /** Unit type 0..9 to sheet id. */
    static int[] unitSprites;
    /** Shop items 0..18 (4 of category 1, 10 of 2, 5 of 3) by castle level index: how many may stand (0: locked). */
    static int[][] colData;
    /** The same items by castle level index: their top level. */
    static int[][] itemLevelTable;
    /** Unit type 0..9: rows of 40 columns, row 0 the base values, row n upgrade level n (see tables.txt). */
    static int[][] laTable;
    /** Tutorial levels: column 2 is the goal progress up to which the tutorial building shows its payout. */
    static int[][] levelGoals;
    /**
     * Training slots (armyTimes), one row per type-3 building: [0] its group id, [1] start of the current unit in ms,
     * [3] unit type in training, [4 + t] units of type t queued. A row is free when nothing is queued.
     * It is the army timer block of the save.
     */
    static long[][] armyTimes = new long[4][22];

    /** Per building type: per column 0..19 the values by level index; null where the type has no row. */
    private static int[][][] typeStats;
    /** Per building type: footprint width, height and the resource its price is paid in; null for no row. */
    private static int[][] typeInfo;
    /** getFlag tables 3..6 (castle): values by level index. */
    private static int[][] castleTables;
    /** Builder hut rows: type, top level, hit points. */
    private static int[][] lookupRows;
    /** Obstacle rows: type, seconds to clear, price, -, height, width, respawn seconds, reward %, cash reward. */
    private static int[][] obstacles;
    /** Building types of the shop items, by category 1..3 and index. */
    private static int[][] shopItems;
    /** Troops of the computer's base by challenge level and unit type. */
    private static int[][] battleArmies;
    /** Boosts [a 0..2][b 0..4][column]: 3 the arena level that unlocks it, 10..13 bonuses in percent. */
    private static int[][][] boosts;
    /** Experience needed to leave player level 1, 2, ... */
    private static int[] xpLevels;
    private static HashMap<Integer, String> texts;

    // ---- economy and army

    static GameUnit[] levelObjects;
    static boolean cardsChanged;
    static boolean hasPendingGold;
    /** Cards in a state up to this one count as owned (states 1..3 are levels, 4 and 5 not owned). */
    static byte unlockLevel = 3;
    static byte[] cardMaxStates = new byte[49];
    static byte[] cardStates = new byte[49];
    static int bestScore;
    static int bonusA;
    static int bonusB;
    static int bonusX;
    static int cash;
    /** Destruction percent of the last battle (SocialManager picks the shield length from it). */
    static int lastDestruction;
    /** Coins at stake in the battle. */
    static int coinCount;
    static int coins;
    /** Whose stock the storages show outside home and single-player: 0 own, 1 the PvP opponent's. */
    static int stockOwner;
    /** The counter reset each time the home world is set up. */
    static int counterId;
    static int experience;
    static int food;
    static int playerLevel = 1;
    static int rankChange;
    static int rankPoints;
    /** Per unit type t: [t*4] units owned, [t*4 + 1 + c] upgrade level c (0 attack, 1 hit points, 2 special). */
    static int[] soldiers = new int[40];
    /** Troops per unit type held by the type-11 tower. */
    static int[] specialSlots = new int[10];
    static byte[] potions = new byte[6];
    /** Achievement progress; addStat counts into it. */
    static int[] achievements = new int[38];
    static int[] scheduleTimes = new int[3];
    /** Progress counters and unlocked item levels (see getCounter). */
    static int[] counters = new int[16];

    static {
        for (int i = 0; i < cardStates.length; i++) {
            cardStates[i] = (byte) (i == 0 ? 4 : 5);
        }
    }

    // ---- menus and online

    static JsonData groupData;
    static OnlineService onlineService;
    static SpriteSheet menuFont;
    static String authProvider;
    static String chatText;
    static String groupId;
    static String userName;
    /** Rows of the chat room screen; SocialManager.resetChatRoom empties them. */
    static String[] roomMessages = new String[30];
    static boolean backPressed;
    static boolean groupLoaded;
    static boolean profileLoaded;
    /** The social screen's panel (30: the friend list). */
    static int screen;

    /** The chat room SocialManager posts to; the game joins it at each login. */
    static final String CHAT_ROOM = "_TC_ROOM_ALL_2013";
    /** Own action of the restore question: restore the offered cloud save. */
    static final int ACTION_RESTORE = 1349;
    /** The popup's items are a menu of their own. */
    static final int POPUP_MENU = 63;
    /** Menus are rows: item i of any menu lies at MENU_TOP + i * MENU_ROW, MENU_X from both sides. */
    static final int MENU_X = 40;
    static final int MENU_TOP = 2;
    static final int MENU_ROW = 28;

    static boolean waiting;
    /** The text shown while waiting (showText without a popup). */
    static String statusText;
    static boolean popupActive;
    /** The action of the popup's first button (0: the popup only has OK). */
    static int popupAction;
    /** The item of the menu being updated under the pointer, -1 for none. */
    static int menuPointerItem = -1;
    /** For each menu and item: its text (null for none) and whether it is a button (the row below is its caption). */
    static String[][] menuTexts = new String[64][20];
    static boolean[][] menuButtons = new boolean[64][20];

    // ---- analytics

    /** Read by AnalyticsTracker.reportDeviceInfo: the free-to-play start-up flow (this build has none). */
    static boolean f2pBootstrap;
    /** The player's level (getLevel) when the last battle ended, reported when no battle runs; 0 before the first. */
    static int lastLevel;

    // ---- lifecycle

    /**
     * One-time start-up after the first Engine is made: the device, fonts and data, the screen stack, the saved game,
     * the world (the saved one, else the shipped level), then the online part.
     */
    static void initialize() {
        deviceName = android.os.Build.MODEL;
        startMillis = getTimeMillis();
        try {
            font = SpriteSheet.load("font");
            menuFont = SpriteSheet.load("font");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        loadTables();
        loadSheets();
        stateStack = new int[8];
        stateStack[0] = SCREEN_WORLD;
        stateIndex = 0;
        gameState = STATE_HOME;
        scrollLimit = screenWidth / 2;
        scrollLimitY = screenHeight / 2;
        reloadGame();
        if (readRecord("TC_LevelInfo") == null) {
            saveOnExit(); // a new game's records stand before the new account's profile is first saved
        }
        initOnline();
        AnalyticsTracker.reportDeviceInfo();
    }

    /** Reads the game and the world from the records (the saved world, else the shipped level). */
    static void reloadGame() {
        loadGame();
        byte[] saved = readRecord("TC_LevelInfo");
        loadWorld(saved != null ? saved : loadShippedLevel(), saved != null ? readRecord("TC_LevelInfoExtend") : null);
    }

    /**
     * Builds the world from packed unit records (and the saved jobs, or null), in plain view (HUD on, no edit, no
     * fade): the units, the map's arrays and size, the jobs, then GameUnit.initWorld (path finder, obstacles, workers,
     * visitors, camera) and the terrain picture.
     */
    static void loadWorld(byte[] levelInfo, byte[] jobs) {
        GameUnit.initArrays();
        GameUnit.clearReserves();
        GameUnit.clearMediumPool();
        GameUnit.activeObject = null;
        selected = null;
        busyBuilders = 0;
        levelObjects = null;
        currentLevel = null;
        setActive(true);
        onIdle();
        setOverlayAlpha(0, 0);
        loading = true;
        GameUnit.loadLevel(levelInfo);
        loading = false;
        placedAtLoad = GameUnit.placedCount;
        int w = GameUnit.getMapWidth();
        int h = GameUnit.getMapHeight();
        worldWidth = 2 * fromFixed(currentLevel.posX) + (w + h) * 36;
        worldHeight = 2 * fromFixed(currentLevel.posY) + (h - w) * 24;
        firstSpawnedGroup = 1;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            firstSpawnedGroup = Math.max(firstSpawnedGroup, u.group + 1);
        }
        if (jobs != null) {
            loadJobs(jobs);
        }
        updateView();
        GameUnit.initWorld();
        refreshMap();
    }

    /** Starts the game loop: one tick per FRAME_MS on the main thread; the pause counts as one frame. */
    void resume() {
        handler.removeCallbacks(ticker);
        updateFrame();
        frameTime = FRAME_MS;
        handler.post(ticker);
        AnalyticsTracker.resumeTracking();
    }

    /** Stops the game loop and saves the game and the world. */
    void pause() {
        handler.removeCallbacks(ticker);
        saveOnExit();
        AnalyticsTracker.pauseTracking();
    }

    @Override
    public void hideNotify() {
        AnalyticsTracker.onStopTracking();
    }

    /** The app ends: the tracking session ends, and the next start sets the game up again (GloftTCMP.cz). */
    @Override
    public void destroyNotify() {
        AnalyticsTracker.onDestroyTracking();
        GloftTCMP.engine = null;
    }

    /** One frame: the touch, the screens, the world's input, the world's update and z-order, then a paint. */
    void tick() {
        updateTouch();
        boolean screenTookInput = updateScreens();
        if (screenTookInput) {
            touchConsumed = true;
        } else {
            updateWorldInput();
        }
        updateView();
        GameUnit.updateAll();
        updateBattle();
        updateTraining();
        GameUnit.sortZOrder(0);
        GameUnit.sortZOrder(1);
        refreshHud();
        if (overlayAlpha > 0) {
            overlayAlpha = clamp(overlayAlpha + overlayStep, 0, 255);
        }
        pendingPrompt &= SystemClock.uptimeMillis() < messageEnd;
        updateFrame();
        repaint();
    }

    // ---- input

    /**
     * This tick's touch, from GLLib's pointer 0 (a press and release within one tick count as both); UI times run on
     * the uptime clock.
     */
    private static void updateTouch() {
        boolean down = pointerDown[0];
        touchX = pointerX[0];
        touchY = pointerY[0];
        dragStartX2 = pointerStartX[0];
        dragStartY2 = pointerStartY[0];
        touchReleased = pointerReleased[0];
        touchPressed = (down || touchReleased) && !touchWasDown;
        touchDX = touchPressed ? 0 : touchX - lastTouchX;
        touchDY = touchPressed ? 0 : touchY - lastTouchY;
        touchDragged = down && (touchDX != 0 || touchDY != 0);
        if (touchPressed) {
            pressTime = SystemClock.uptimeMillis();
            touchMoved = false;
            touchConsumed = false;
        }
        touchMoved |= touchDragged;
        touchWasDown = down;
        lastTouchX = touchX;
        lastTouchY = touchY;
    }

    /**
     * The world's share of the touch: the moved building's two buttons (place, put back), selecting the building
     * under a press, GameUnit's selection handler, and dragging the camera over the ground.
     */
    private static void updateWorldInput() {
        if (!active) {
            return;
        }
        int hudButton = hudButtonAt(dragStartX2, dragStartY2);
        if (hudButton >= 0 && (isTouchHeld() || touchReleased)) {
            if (touchReleased && hudButtonAt(touchX, touchY) == hudButton) {
                pressHudButton(hudButton);
            }
            return;
        }
        if (isFighting()) {
            if (touchReleased && !touchMoved) {
                dropTroop(touchX, touchY);
            } else if (touchDragged) {
                dragCamera();
            }
            return;
        }
        GameUnit moving = GameUnit.activeObject;
        if (moving != null && moving.isMarked() && editButtonAt(dragStartX2, dragStartY2) >= 0) {
            int button = editButtonAt(dragStartX2, dragStartY2);
            if (touchReleased && editButtonAt(touchX, touchY) == button) {
                placeOrDrop(moving, button == 0);
            }
            return;
        }
        if (touchPressed) {
            pressOnSelection = (moving == null || !moving.isMarked()) && selectAt();
            GameUnit.centerCameraOnSelected();
        }
        if (!GameUnit.handleSelectionInput() && touchDragged
                && (GameUnit.activeObject == null || !GameUnit.activeObject.isMarked())) {
            dragCamera();
        }
    }

    /** Moves the camera with the touch. */
    private static void dragCamera() {
        cameraX -= touchDX * zoomScale / getScrollPos();
        cameraY -= touchDY * zoomScale / getScrollPos();
        clampCamera();
    }

    /** Selects the topmost selectable building under the touch (the last one drawn); false when there is none. */
    private static boolean selectAt() {
        GameUnit hit = null;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3 && u.hasStatusFlag(32) && u.isPointInside(3)) {
                hit = u;
            }
        }
        if (hit != null) {
            hit.setSelected(true);
            GameUnit.setNewSelection(true); // a new selection: its overlay starts (as the tutorial's does)
            setHasSelection(true);
        }
        return hit != null;
    }

    /** The moved building's buttons, bottom right: 0 places it (handleTap(true)), 1 puts it back; -1 for neither. */
    private static int editButtonAt(int x, int y) {
        if (y < screenHeight - 70 || y >= screenHeight - 10 || x < screenWidth - 140 || x >= screenWidth - 10) {
            return -1;
        }
        return x < screenWidth - 75 ? 0 : 1;
    }

    static boolean isTouchPressed() {
        return touchPressed;
    }

    static boolean isTouchReleased() {
        return touchReleased;
    }

    static boolean isTouchDragged() {
        return touchDragged;
    }

    static boolean isTouchHeld() {
        return pointerDown[0];
    }

    /** The touch was taken by a screen or popup before the world saw it. */
    static boolean isTouchConsumed() {
        return touchConsumed;
    }

    /** A long press on the selected building: held, unmoved, for LONG_PRESS_MS. */
    static boolean isLongPress() {
        return isTouchHeld() && pressOnSelection && !touchMoved
                && SystemClock.uptimeMillis() - pressTime >= LONG_PRESS_MS;
    }

    /**
     * The touch lies in the screen rect (x, y, w, h). The callers' zones 1, 3 and 5 (release, press, drag) all
     * test the point where that event is, the current touch.
     */
    static boolean isTouchInRect(int zone, int x, int y, int w, int h) {
        return touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
    }

    /** Carrying a building needs no flag: GameUnit.activeObject and its mark tell it. */
    static void setCarryMode(boolean on) {
    }

    // ---- camera, zoom and drawing

    static int getScrollPos() {
        return zoom;
    }

    /** World pixels to screen pixels (the zoom). */
    static int scaleToScreen(int v) {
        return v * getScrollPos() / zoomScale;
    }

    /** World and view share coordinates in this port (no parallax). */
    static int worldToView(int v) {
        return v;
    }

    /** The view's size and centre (world pixels, relative to the camera) for the current zoom. */
    private static void updateView() {
        viewCenterX = screenWidth * zoomScale / getScrollPos() / 2;
        viewCenterY = screenHeight * zoomScale / getScrollPos() / 2;
        viewHalfWidth = toFixed(viewCenterX);
        viewHalfHeight = toFixed(viewCenterY);
    }

    /** Keeps the view inside the world. */
    private static void clampCamera() {
        cameraX = clamp(cameraX, 0, Math.max(0, worldWidth - 2 * viewCenterX));
        cameraY = clamp(cameraY, 0, Math.max(0, worldHeight - 2 * viewCenterY));
    }

    /** The camera may follow the selected building while no screen is over the world. */
    static boolean canScroll() {
        return !isAnyScreenActive();
    }

    /** Scrolls just enough to bring screen point (x, y) two tiles inside the screen. */
    static void scrollTo(int x, int y) {
        int margin = scaleToScreen(72);
        int dx = x < margin ? x - margin : x > screenWidth - margin ? x - screenWidth + margin : 0;
        int dy = y < margin ? y - margin : y > screenHeight - margin ? y - screenHeight + margin : 0;
        cameraX += dx * zoomScale / getScrollPos();
        cameraY += dy * zoomScale / getScrollPos();
        clampCamera();
    }

    /** Brings world pixel point (px, py) into view. */
    static void applyViewOffset(int px, int py, boolean unused) {
        scrollTo(scaleToScreen(px - cameraX), scaleToScreen(py - cameraY));
    }

    /** The fixed-point world rect (left, top, right, bottom) shares an area with the view. */
    static boolean isValidLayout(int[] r) {
        int left = toFixed(cameraX);
        int top = toFixed(cameraY);
        return Math.max(r[0], left) < Math.min(r[2], left + 2 * viewHalfWidth)
                && Math.max(r[1], top) < Math.min(r[3], top + 2 * viewHalfHeight);
    }

    /** The screen is the fixed 800x480 one that the canvas stretches; the game never scales sizes itself. */
    static boolean isScaledDisplay() {
        return false;
    }

    /** Opens a world-space paint: coordinates relative to the camera, scaled by the zoom. */
    static void beginDraw() {
        graphics.getCanvas().save();
        graphics.getCanvas().scale(getScrollPos() / (float) zoomScale, getScrollPos() / (float) zoomScale);
    }

    static void endDraw() {
        graphics.getCanvas().restore();
    }

    /** A layer's pass keeps whatever state its paints leave to itself. */
    static void beginLayer(int layer) {
        graphics.getCanvas().save();
    }

    static void endLayer(int layer) {
        graphics.getCanvas().restore();
    }

    /** Terrain tiles are plain world-space paints: beginDraw's state covers them. */
    static void beginTileDraw() {
    }

    static void endTileDraw() {
    }

    /** The unit about to be drawn needs no clip of its own: paints outside the screen are dropped by the canvas. */
    static void applyArray(int[] rect) {
    }

    /** Floating texts use Engine.font, the one text panel there is. */
    static void selectPanel1() {
        font.setPalette(0);
    }

    /** Markers and level plates are left out when zoomed out below three quarters. */
    static boolean isDetailHidden() {
        return getScrollPos() * 4 < zoomScale * 3;
    }

    /** Sets the rotation of the next sprite paints, in 256 steps (0 for none). */
    static void setSpriteAngle(int angle) {
        spriteAngle = angle;
    }

    /** Starts a black overlay at alpha that changes by step each tick until 0 (or 255). */
    static void setOverlayAlpha(int alpha, int step) {
        overlayAlpha = alpha;
        overlayStep = step;
    }

    /** Draws GUI element (layout, elem) at (x, y): a bar's frame or a panel. */
    static void drawText(int layout, int elem, int x, int y) {
        int[] e = layoutElement(layout, elem);
        setColor(e[6]);
        fillRect(x + e[2], y + e[3], e[4], e[5]);
    }

    /** Draws the fill element of a bar, percent full (the frame element is drawText's). */
    static void drawSprite(int layout, int frameElem, int fillElem, int percent, int x, int y, boolean unused) {
        int[] e = layoutElement(layout, fillElem);
        setColor(e[6]);
        fillRect(x + e[2], y + e[3], e[4] * clamp(percent, 0, 100) / 100, e[5]);
    }

    /** Draws text centred on GUI element (layout, elem). */
    static void drawLabel(ag g, String text, int layout, int elem, boolean unused, int x, int y) {
        int[] e = layoutElement(layout, elem);
        font.setPalette(0);
        font.drawString(g, text, x + e[2], y + e[3], ag.HCENTER | ag.VCENTER);
    }

    private static int[] layoutElement(int layout, int elem) {
        int i = 0;
        while (LAYOUT[i][0] != layout || LAYOUT[i][1] != elem) {
            i++;
        }
        return LAYOUT[i];
    }

    /**
     * The world: the sea, the terrain picture, the units (GameUnit.updateEntities), the fade, the HUD, the screens, the
     * message.
     */
    @Override
    protected void drawFrame() {
        ag g = graphics;
        g.setColor(WATER & 0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (currentLevel != null) {
            Matrix m = new Matrix();
            m.setValues(new float[] {36, 36, fromFixed(currentLevel.posX) - cameraX,
                    -24, 24, fromFixed(currentLevel.posY) - cameraY, 0, 0, 1});
            beginDraw();
            g.getCanvas().drawBitmap(terrain, m, null);
            endDraw();
            GameUnit.updateEntities();
        }
        if (overlayAlpha > 0) {
            g.getCanvas().drawColor(overlayAlpha << 24);
        }
        if (active) {
            drawHud(g);
        }
        drawScreens();
        if (message != null && SystemClock.uptimeMillis() < messageEnd) {
            font.setPalette(messagePalette);
            font.drawString(g, message, screenWidth / 2, 60, ag.HCENTER | ag.VCENTER);
        }
    }

    /** The stock (coins, food, cash), the battle's destruction, the moved building's buttons and the HUD's buttons. */
    private static void drawHud(ag g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, 30);
        font.setPalette(0);
        for (int i = 0; i < 3; i++) {
            g.setColor(HUD_COLORS[i]);
            g.fillRect(10 + i * 160, 7, 16, 16);
            font.drawString(g, hudTexts[i], 32 + i * 160, 15, ag.LEFT | ag.VCENTER);
        }
        if (isFighting()) {
            font.drawString(g, destruction + "%", screenWidth - 10, 15, ag.RIGHT | ag.VCENTER);
        }
        if (GameUnit.activeObject != null && GameUnit.activeObject.isMarked()) {
            g.setColor(0x30C040);
            g.fillRect(screenWidth - 140, screenHeight - 70, 60, 60);
            g.setColor(0xD03030);
            g.fillRect(screenWidth - 70, screenHeight - 70, 60, 60);
        }
        for (int b = 0; b <= BUTTON_TRAIN; b++) {
            int x = buttonLeft(b);
            if (isHudButtonShown(b)) {
                g.setColor(b == troopType ? 0xE0B030 : b < BUTTON_END ? 0x305080 : BUTTON_COLORS[b - BUTTON_END]);
                g.fillRect(x, screenHeight - 70, b < BUTTON_END ? 60 : 120, 60);
                font.setPalette(0);
                if (b < BUTTON_END) {
                    slotViews[unitSprites[b]].paintFrame(g, 0, x + 16, screenHeight - 14, 0);
                    font.drawString(g, String.valueOf(getItemCount(b, 0)), x + 56, screenHeight - 40,
                            ag.RIGHT | ag.VCENTER);
                } else {
                    font.drawString(g, getLocalizedText(TEXT_BUTTONS + b) + (b == BUTTON_SOCIAL ? unread() : ""),
                            x + 60, screenHeight - (b == BUTTON_UPGRADE ? 50 : 40), ag.HCENTER | ag.VCENTER);
                    if (b == BUTTON_UPGRADE) {
                        font.drawString(g, formatScore(upgradePrice(selected)), x + 60, screenHeight - 28,
                                ag.HCENTER | ag.VCENTER);
                    }
                }
            }
        }
    }

    /** The HUD's numbers from the stock. */
    static void refreshHud() {
        hudTexts = new String[] {formatScore(coins), formatScore(food), formatScore(cash)};
    }

    /** Repaints the terrain picture from levelTiles: one pixel per cell, which drawFrame maps onto the iso grid. */
    static void refreshMap() {
        int w = GameUnit.getMapWidth();
        int[] colors = new int[w * GameUnit.getMapHeight()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (levelTiles[i] & 17) != 0 ? GROUND : (levelTiles[i] & 78) != 0 ? PLOT : WATER;
        }
        terrain = Bitmap.createBitmap(colors, w, colors.length / w, Bitmap.Config.ARGB_8888);
    }

    // ---- modes and states

    static boolean isIdleState() {
        return gameState == STATE_HOME;
    }

    static boolean isFighting() {
        return gameState == STATE_BATTLE;
    }

    /** A single-player battle. */
    static boolean isInGame() {
        return isFighting() && !pvpBattle;
    }

    /** A PvP battle (the opponent's data comes from SocialManager.pvp*). */
    static boolean isPvpBattle() {
        return isFighting() && pvpBattle;
    }

    static boolean isVisiting() {
        return gameState == STATE_VISIT;
    }

    /** A visited base stands still. */
    static boolean isFrozen() {
        return isVisiting();
    }

    /** The battle's shifted layout of a base (4 rows down, obstacles dropped): no mode of this port uses it. */
    static boolean isFinalState() {
        return false;
    }

    /** Two unit updates per frame: no mode of this port asks for them. */
    static boolean isFastMode() {
        return false;
    }

    /** A screen other than the plain world is on top. */
    static boolean isAnyScreenActive() {
        return stateStack[stateIndex] != SCREEN_WORLD;
    }

    static boolean isMenuShown() {
        return isAnyScreenActive() || isPopupActive();
    }

    static boolean isEditMode() {
        return editMode;
    }

    static void setEditMode(boolean on) {
        editMode = on;
    }

    /** Small props are hidden while a building is being placed. */
    static boolean canOpenPanel() {
        return editMode;
    }

    /** A "storage full" prompt may be queued when none is up (pendingPrompt) and no menu is. */
    static boolean canPrompt() {
        return !pendingPrompt && !isMenuShown();
    }

    static boolean isCityInfoValid() {
        return currentLevel != null;
    }

    /** Turns the HUD and the world's input on or off. */
    static void setActive(boolean on) {
        active = on;
    }

    /** Shows (on) the buttons of the selected building (GameUnit.activeObject), or hides them. */
    static void setHasSelection(boolean on) {
        selected = on ? GameUnit.activeObject : null;
    }

    /** A mode or edit ended: back to plain idle. */
    static void onIdle() {
        editMode = false;
    }

    /** Map state 0 (set when a world is ready): the camera on the map's centre. */
    static void setMapState(int state) {
        if (state == 0) {
            cameraX = worldWidth / 2 - viewCenterX;
            cameraY = worldHeight / 2 - viewCenterY;
            clampCamera();
        }
    }

    static boolean isTutorialMode() {
        return !tutorialDone;
    }

    static boolean isStateOneActive() {
        return isTutorialMode() && tutorialStep == 1;
    }

    static boolean isStateThreeActive() {
        return isTutorialMode() && tutorialStep == 3;
    }

    /**
     * Feature switches 10000-10003 (building, unit and auto-attack logic, unit pathing) are on. 10004 (line of sight)
     * is off: it only enables GameUnit's kind-4 state-5 stop (distanceToObject(target) <= 100 with isInLineOfSight),
     * which drops a troop's path 100 pixels from its target, where nothing moves the troop on, so a melee troop never
     * reaches its target (with the distances in fixed point, as before, that stop never came into play).
     */
    static boolean isIdOn(int id) {
        return id >= 10000 && id <= 10003;
    }

    static boolean isAltMode() {
        return false;
    }

    static int getFaction() {
        return faction;
    }

    static byte getWorld() {
        return world;
    }

    static void setWorld(byte w) {
        world = w;
    }

    static void setSavedWorld(byte w) {
        savedWorld = w;
    }

    /** The training slot (armyTimes row) of building b, -1 for none. */
    static int getProgress(GameUnit b) {
        for (int i = 0; i < armyTimes.length; i++) {
            if (armyTimes[i][0] == b.group) {
                return i;
            }
        }
        return -1;
    }

    // ---- world data

    static void initObjectQueue(int n) {
        objectCount = 0;
        if (objectPool == null || objectPool.length < n) {
            objectPool = new Object[n];
        }
    }

    static void pushObject(Integer cell) {
        objectPool[objectCount++] = cell;
    }

    /** Number of entries in the shared cell list. */
    static int getObjectCount() {
        return objectCount;
    }

    // ---- persistence

    static boolean isDeviceNameEmpty(String name) {
        return name == null || name.length() == 0;
    }

    /** Marks save section s changed; saveAll writes the main save when any is. */
    static void markDirty(int section) {
        dirtySections |= 1 << section;
    }

    /** Writes the main save "TC" when a section changed, unless the device has no name. */
    static void saveAll(String device) {
        if (dirtySections != 0 && !isDeviceNameEmpty(device)) {
            saveRecord("TC", writeSave());
            dirtySections = 0;
        }
    }

    /** Ints of the model kept from offset 1360 of "TC". */
    private static int[] modelInts() {
        return new int[] {coins, food, cash, playerLevel, experience, rankPoints, lastDestruction, tutorialStep,
                shieldDuration, challengeLevel, lastLoginTime, loginCount, faction, researchType, researchLevel,
                SocialManager.socialFlagValue};
    }

    private static byte[] writeSave() {
        byte[] b = new byte[SAVE_SIZE];
        b[0] = 1;
        for (int i = 0; i < 88; i++) {
            writeLong(b, 35 + i * 8, armyTimes[i / 22][i % 22]);
        }
        writeInts(b, 752, soldiers);
        writeInts(b, 912, specialSlots);
        System.arraycopy(potions, 0, b, 963, 6);
        for (int i = 0; i < 15; i++) {
            writeLong(b, 1030 + i * 8, buildingTimes[i]);
        }
        writeLong(b, 19, resourceTimes[0]);
        writeLong(b, 27, resourceTimes[1]);
        writeInts(b, 1151, achievements);
        writeInts(b, 1308, scheduleTimes);
        System.arraycopy(friendRewards, 0, b, 1320, 40);
        writeInts(b, 1360, modelInts());
        writeLong(b, 1424, shieldStart);
        writeLong(b, 1432, arenaStart);
        writeLong(b, 1440, researchStart);
        writeInts(b, 1448, counters);
        System.arraycopy(cardStates, 0, b, 1512, 49);
        System.arraycopy(cardMaxStates, 0, b, 1561, 49);
        byte[] small = {arenaType, arenaPrevType, world, savedWorld, unlockLevel};
        System.arraycopy(small, 0, b, 1610, small.length);
        return b;
    }

    private static void writeInts(byte[] b, int off, int[] values) {
        for (int i = 0; i < values.length; i++) {
            writeInt(b, off + i * 4, values[i]);
        }
    }

    private static void readInts(byte[] b, int off, int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt(b, off + i * 4);
        }
    }

    /** Reads the main save "TC", when there is one, into the model. */
    private static void loadGame() {
        byte[] b = readRecord("TC");
        if (b == null) {
            return;
        }
        for (int i = 0; i < 88; i++) {
            armyTimes[i / 22][i % 22] = readLong(b, 35 + i * 8);
        }
        readInts(b, 752, soldiers);
        readInts(b, 912, specialSlots);
        System.arraycopy(b, 963, potions, 0, 6);
        for (int i = 0; i < 15; i++) {
            buildingTimes[i] = readLong(b, 1030 + i * 8);
        }
        resourceTimes[0] = readLong(b, 19);
        resourceTimes[1] = readLong(b, 27);
        readInts(b, 1151, achievements);
        readInts(b, 1308, scheduleTimes);
        System.arraycopy(b, 1320, friendRewards, 0, 40);
        int[] v = new int[modelInts().length];
        readInts(b, 1360, v);
        coins = v[0];
        food = v[1];
        cash = v[2];
        playerLevel = v[3];
        experience = v[4];
        rankPoints = v[5];
        lastDestruction = v[6];
        tutorialStep = v[7];
        tutorialDone = tutorialStep >= 58;
        shieldDuration = v[8];
        challengeLevel = v[9];
        lastLoginTime = v[10];
        loginCount = v[11];
        faction = v[12];
        researchType = v[13];
        researchLevel = v[14];
        shieldStart = readLong(b, 1424);
        arenaStart = readLong(b, 1432);
        researchStart = readLong(b, 1440);
        readInts(b, 1448, counters);
        System.arraycopy(b, 1512, cardStates, 0, 49);
        System.arraycopy(b, 1561, cardMaxStates, 0, 49);
        arenaType = b[1610];
        arenaPrevType = b[1611];
        world = b[1612];
        savedWorld = b[1613];
        unlockLevel = b[1614];
        if ((v[15] == 1) != SocialManager.getSocialFlag()) {
            SocialManager.setSocialFlag(v[15] == 1); // offset 1420; sets socialFlag and socialFlagValue, and saves
        }
    }

    /**
     * Writes the world's units to "TC_LevelInfo" as the records GameUnit.loadLevelUnits reads (a count byte, then
     * 16-bit fields), then their jobs. Buildings not placed yet are left out, and so are the workers, visitors and
     * builders (kinds 2 and 4 made after loading), which initWorld and the jobs make again.
     */
    static void saveLevelInfo() {
        if (!isIdleState()) {
            return; // only the own base is saved, never one visited or attacked
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int kind : SAVED_KINDS) {
            for (int list = 0; list < 2; list++) {
                for (GameUnit u = GameUnit.unitLists[list]; u != null; u = u.next) {
                    if (u.kind == kind && (kind == 3 ? !u.isDone()
                            : kind != 2 && kind != 4 || u.group < firstSpawnedGroup)) {
                        int[] fields = unitRecord(u);
                        out.write(fields.length);
                        for (int f : fields) {
                            put(out, f, 2);
                        }
                    }
                }
            }
        }
        saveRecord("TC_LevelInfo", out.toByteArray());
        saveLevelInfoExtend();
    }

    /** The template fields that make unit u again (GameUnit.create); buildings by cell (bit 15). */
    private static int[] unitRecord(GameUnit u) {
        int x = fromFixed(u.posX);
        int y = fromFixed(u.posY);
        switch (u.kind) {
            case 0:
                return new int[] {0, u.group, x, y, u.stats[0], u.stats[1]};
            case 1:
                return new int[] {1, u.group, x, y, u.stats[0], u.stats[1], u.stats[2]};
            case 2:
                return new int[] {2, u.group, x, y, 0, u.stats[5]};
            case 3:
                return new int[] {3, u.group, 0x8000 | u.getScreenX(), 0x8000 | u.getScreenY(),
                        indexOf(buildingSprites, u.stats[0]), u.getProgress(), u.getLevel()};
            default:
                return new int[] {4, u.group, x, y, indexOf(unitSprites, u.stats[0]), u.stats[1], u.stats[2]};
        }
    }

    private static int indexOf(int[] table, int value) {
        int i = table.length - 1;
        while (i >= 0 && table[i] != value) {
            i--;
        }
        return i;
    }

    /** Big-endian. */
    private static void put(ByteArrayOutputStream out, long v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (v >> i * 8));
        }
    }

    /** Writes the buildings' jobs to "TC_LevelInfoExtend": a count, then per building group, state, start, storage. */
    static void saveLevelInfoExtend() {
        if (!isIdleState()) {
            return;
        }
        ByteArrayOutputStream jobs = new ByteArrayOutputStream();
        int n = 0;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3) {
                put(jobs, u.group, 2);
                put(jobs, u.state, 1);
                put(jobs, u.startTime2, 8);
                put(jobs, u.stats[16], 4);
                n++;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, n, 4);
        out.write(jobs.toByteArray(), 0, jobs.size());
        saveRecord("TC_LevelInfoExtend", out.toByteArray());
    }

    /** Puts the saved jobs back: a building's start and storage, and its busy state (1-3) with its job sprite. */
    private static void loadJobs(byte[] b) {
        for (int i = 0, off = 4; i < readInt(b, 0); i++, off += JOB_BYTES) {
            GameUnit u = GameUnit.findByKey(1, h(b, off));
            if (u != null && u.kind == 3) {
                u.startTime2 = readLong(b, off + 3);
                u.stats[16] = readInt(b, off + 11);
                if (b[off + 2] >= 1 && b[off + 2] <= 3) {
                    u.changeState(b[off + 2]);
                    busyBuilders += b[off + 2] < 3 && needsBuilder(u) ? 1 : 0;
                }
            }
        }
    }

    /** Records a unit dropped in battle for the replay ("TC_Replay"): time, type and pixel position. */
    static void saveEvent(GameUnit drop) {
        recordReplay(drop.stats[0], fromFixed(drop.posX), fromFixed(drop.posY));
    }

    /** Records a state change in the battle's replay. */
    static void saveTurnState(int state) {
        recordReplay(state, -1, -1);
    }

    private static void recordReplay(int a, int b, int c) {
        if (isFighting()) {
            put(replay, getTime(), 4);
            put(replay, a, 2);
            put(replay, b, 2);
            put(replay, c, 2);
            saveRecord("TC_Replay", replay.toByteArray());
        }
    }

    /** A level-up or move changed the player's progress: the main save is due. */
    static void onProgressChanged() {
        markDirty(3);
    }

    /** A building's job ends (completeAction): the main save is due. */
    static void onJobDone() {
        markDirty(3);
    }

    // ---- messages

    /** Shows text textId for two seconds in white. */
    static void showMessage(int textId) {
        showMessage(textId, 0);
    }

    /** Shows text textId for two seconds: style 0 (a refusal) in red, others in yellow. */
    static void queueEffect(int textId, int style) {
        showMessage(textId, style == 0 ? 1 : 2);
    }

    private static void showMessage(int textId, int palette) {
        message = getLocalizedText(textId);
        messagePalette = palette;
        messageEnd = SystemClock.uptimeMillis() + 2000;
    }

    /** Opens dialog id (14: the castle was upgraded) as a message; not while a world is being loaded. */
    static void openDialog(int id) {
        if (!loading) {
            showMessage(TEXT_DIALOGS + id, 2);
        }
    }

    /** A counted building fell in battle: the destruction percent, and whether it was the castle. */
    static void updateDestruction(boolean castle) {
        destruction = placedAtLoad > 0 ? 100 - GameUnit.placedCount * 100 / placedAtLoad : 0;
        castleDestroyed |= castle;
    }

    // ---- battles

    /**
     * The button under screen point (x, y), or -1: each is 60 high above the bottom edge; troop type t 60 wide at
     * 10 + 64t while the player has one, the others 120 wide: the end button at the right, attack and the shop from
     * the left, the selected building's buttons from the right.
     */
    static int hudButtonAt(int x, int y) {
        for (int b = 0; b <= BUTTON_TRAIN; b++) {
            int left = buttonLeft(b);
            if (isHudButtonShown(b) && x >= left && x < left + (b < BUTTON_END ? 60 : 120)
                    && y >= screenHeight - 70 && y < screenHeight - 10) {
                return b;
            }
        }
        return -1;
    }

    private static boolean isHudButtonShown(int b) {
        GameUnit s = selected != null && selected == GameUnit.activeObject && !selected.isMarked() && isIdleState()
                ? selected : null;
        switch (b) {
            case BUTTON_END:
                return isFighting();
            case BUTTON_ATTACK:
            case BUTTON_SHOP:
            case BUTTON_SOCIAL:
                return isIdleState();
            case BUTTON_UPGRADE:
                return s != null && !s.isBusy() && upgradePrice(s) >= 0;
            case BUTTON_CANCEL:
                return s != null && (s.hasState(1) || s.hasState(2));
            case BUTTON_COLLECT:
                return s != null && !s.isBusy() && (s.isType7() || s.isType20()) && s.getStorage() > 0;
            case BUTTON_TRAIN:
                return s != null && !s.isBusy() && s.isType3();
            default:
                return isFighting() && b < BUTTON_END && getItemCount(b, 0) > 0;
        }
    }

    private static int buttonLeft(int b) {
        return b < BUTTON_END ? 10 + b * 64 : b == BUTTON_END || b == BUTTON_UPGRADE || b == BUTTON_CANCEL
                ? screenWidth - 130 : b >= BUTTON_COLLECT ? screenWidth - 260 : 10 + (b - BUTTON_ATTACK) * 130;
    }

    /**
     * Attack: a search for an online opponent, whose base starts the battle once it came (see updateBattle); the shop
     * and training open their screens; the other buttons act on the selected building.
     */
    private static void pressHudButton(int b) {
        if (b == BUTTON_ATTACK) {
            SocialManager.resetPvpData();
            pvpSearch = true;
            setWaiting(true);
            showText(TEXT_SEARCHING, false);
            SocialManager.findPvpOpponent(false);
        } else if (b == BUTTON_END) {
            endBattle();
        } else if (b == BUTTON_SHOP || b == BUTTON_TRAIN) {
            showScreen(b == BUTTON_SHOP ? SCREEN_SHOP : SCREEN_TRAIN);
        } else if (b == BUTTON_SOCIAL && SocialManager.getSocialFlag()) {
            queueEffect(TEXT_SOCIAL_BANNED, 0);
        } else if (b == BUTTON_SOCIAL) {
            showScreen(SCREEN_SOCIAL);
            openPanel(PANEL_LEADERBOARD);
        } else if (b == BUTTON_UPGRADE) {
            startUpgrade(selected);
        } else if (b == BUTTON_CANCEL) {
            selected.cancelAction();
        } else if (b == BUTTON_COLLECT) {
            selected.collectResources(false, true);
        } else {
            troopType = b;
        }
    }

    /**
     * Leaves home for a battle on the base in levelInfo (packed unit records). The own game and base are saved first
     * (and then only at home); the storages hold the loot: their share of the stock of the base's owner (getStock in
     * single-player, the opponent's lootable share in PvP), which hits pay out by the damage (updateCombat).
     */
    static void startBattle(boolean pvp, byte[] levelInfo) {
        saveOnExit();
        gameState = STATE_BATTLE;
        pvpBattle = pvp;
        stockOwner = pvp ? 1 : 0;
        destruction = 0;
        castleDestroyed = false;
        hasPendingGold = false;
        battleCoins = coins;
        battleFood = food;
        troopType = 0;
        while (troopType < 9 && getItemCount(troopType, 0) == 0) {
            troopType++;
        }
        replay.reset();
        saveRecord("TC_Replay", replay.toByteArray());
        saveRecord("TC_ReplayLevelInfo", levelInfo);
        loadWorld(levelInfo, null);
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3) {
                u.stats[23] = u.stats[25] = u.getDistributedShare(0);
                u.stats[22] = u.stats[24] = u.getDistributedShare(1);
            }
        }
    }

    /** A tap on the battle's ground drops one troop of the picked type there (an attacker, with its marker). */
    private static void dropTroop(int x, int y) {
        int wx = GameUnit.screenToWorldX(x * zoomScale / getScrollPos());
        int wy = GameUnit.screenToWorldY(y * zoomScale / getScrollPos());
        // isWalkable is true on cells that are neither free ground (1) nor a unit's (16)
        if (getItemCount(troopType, 0) > 0 && GameUnit.isCellInBounds(wx, wy) && !GameUnit.isWalkablePixel(wx, wy)) {
            saveEvent(GameUnit.createUnit(wx, wy, troopType, 1));
            addUnits(troopType, -1);
        }
    }

    /** Troops the player can still drop plus the attackers alive. */
    private static int attackersLeft() {
        int n = 0;
        for (int t = 0; t < 10; t++) {
            n += getItemCount(t, 0);
        }
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            n += u.kind == 4 && !u.isIdle2() ? 1 : 0;
        }
        return n;
    }

    /**
     * Per tick: an opponent's base that came starts the PvP battle, and with no opponent the battle is against the
     * computer's base; a base destroyed or no attacker left ends a battle.
     */
    private static void updateBattle() {
        if (pvpSearch && (SocialManager.hasLevelInfo() || !waiting)) {
            pvpSearch = false;
            setWaiting(false);
            startBattle(SocialManager.hasLevelInfo(), SocialManager.hasLevelInfo() ? SocialManager.pvpLevelInfo
                    : loadShippedLevel());
        }
        if (isFighting() && (GameUnit.placedCount <= 0 || attackersLeft() == 0)) {
            endBattle();
        }
    }

    /**
     * Ends the battle: its destruction percent (lastDestruction) and coin loot (coinCount) are kept, a single-player win
     * (the castle or half the base destroyed) moves on to the next challenge level, the game is saved, a PvP result
     * goes to the opponent (what was looted, the shields) with the replay, and the home base is loaded again. The level
     * played is kept for the analytics reports sent outside battles (lastLevel).
     */
    static void endBattle() {
        lastDestruction = destruction;
        coinCount = coins - battleCoins;
        lastLevel = getLevel();
        int result = castleDestroyed || destruction >= 50 ? 1 : 0;
        challengeLevel += pvpBattle ? 0 : result;
        gameState = STATE_HOME;
        stockOwner = 0;
        if (pvpBattle) {
            SocialManager.prepareFight(-coinCount, battleFood - food, result);
        }
        markDirty(0);
        saveAll(deviceName); // after prepareFight's rank points, before saveBattleResult reads "TC"
        if (pvpBattle) {
            SocialManager.sendPvpAttack();
            SocialManager.saveBattleResult();
        }
        pvpBattle = false;
        reloadGame();
    }

    // ---- the player's jobs: upgrades, purchases, collecting and training

    /** Screens (stateStack entries, and their menus) of the shop and of a barracks' training. */
    static final int SCREEN_SHOP = 50;
    static final int SCREEN_TRAIN = 51;
    private static final int TEXT_NO_BUILDER = 1421;
    /** "Not enough" of resource res: TEXT_SHORT + res. */
    private static final int TEXT_SHORT = 1422;
    private static final int TEXT_CLOSE = 1425;
    /** Shop category cat (1..3): TEXT_SHOP + cat. */
    private static final int TEXT_SHOP = 1425;
    private static final int TEXT_CAMPS = 1429;
    private static final int TEXT_QUEUED = 1430;
    /** Names of unit type t and building type b: TEXT_UNITS + t, TEXT_BUILDINGS + b. */
    private static final int TEXT_UNITS = 1680;
    private static final int TEXT_BUILDINGS = 1700;
    /** Names of coins, food and cash. */
    private static final int[] TEXT_RESOURCES = {110, 109, 111};
    /** The building whose buttons show (setHasSelection). */
    static GameUnit selected;
    /** Builders on a job (an upgrade or a new building); releaseBuilders gives them back. */
    static int busyBuilders;
    /** The shop's category (1..3). */
    static int shopCategory = 1;

    /** Walls and their pieces (types 16, 17) are built and upgraded without a builder (see completeAction). */
    private static boolean needsBuilder(GameUnit b) {
        return b.stats[0] != 16 && b.stats[0] != 17;
    }

    static boolean hasFreeBuilder() {
        return busyBuilders < getLevelObjectCount();
    }

    /** The resource a building type's price is paid in (the castle's in coins). */
    static int priceResource(int type) {
        return type == 6 ? 0 : typeInfo[type][2];
    }

    /**
     * Price of building b's next level, -1 when the tables give it none: past its top level, or past the top level
     * that the castle's level allows a shop item. The castle's prices are castle table 2, the others' stat column 11.
     */
    static int upgradePrice(GameUnit b) {
        int type = b.stats[0];
        int castleIndex = getCurrentLevel() - 1;
        for (int cat = 1; cat <= 3; cat++) {
            for (int idx = 0; idx < shopItems[cat].length; idx++) {
                int[] top = itemLevelTable[itemIndex(cat, idx)];
                if (shopItems[cat][idx] == type && b.getLevel() >= top[Math.min(castleIndex, top.length - 1)]) {
                    return -1;
                }
            }
        }
        if (b.getLevel() >= b.getMaxLevel()) {
            return -1;
        }
        return type == 6 ? getFlag(2, b.getLevel()) : getValue(0, type, 11, b.getLevel());
    }

    /**
     * Starts the upgrade of building b as GameUnit runs it (state 2 from now, with its job sprite; the kind-3 update
     * completes it when its time is over), paid from the stock and with a builder sent to it. Without a free builder
     * or with too little stock it is refused, and the stock stays.
     */
    static void startUpgrade(GameUnit b) {
        int price = upgradePrice(b);
        int res = priceResource(b.stats[0]);
        if (needsBuilder(b) && !hasFreeBuilder()) {
            queueEffect(TEXT_NO_BUILDER, 0);
        } else if (getStock(res) < price) {
            queueEffect(TEXT_SHORT + res, 0);
        } else {
            addValue(res, -price);
            busyBuilders += needsBuilder(b) ? 1 : 0;
            if (b.isType7() || b.isType20()) {
                b.tickProduction(true);
            }
            b.startTime2 = getTimeMillis();
            b.changeState(2);
            GameUnit.scheduleUnit(b);
            saveOnExit();
        }
    }

    /**
     * The moved building's green (place) or red (put back) button. A new building's build job takes a free builder,
     * or it is refused; a new building dropped pays its price back.
     */
    private static void placeOrDrop(GameUnit b, boolean place) {
        boolean fresh = b.isDone();
        if (place && fresh && needsBuilder(b) && !hasFreeBuilder()) {
            queueEffect(TEXT_NO_BUILDER, 0);
            return;
        }
        if (!place && fresh) {
            addValue(priceResource(b.stats[0]), getValue(0, b.stats[0], 11, 0));
        }
        b.handleTap(place);
        if (place && fresh && b.hasState(1) && needsBuilder(b)) {
            busyBuilders++;
            GameUnit.scheduleUnit(b);
        }
    }

    /**
     * A pick in the shop: shop item (cat, idx), if the castle allows another one, is paid from the stock and made,
     * then put at the screen's centre, selected and moved (placeOrDrop places it); else it is refused.
     */
    private static void buy(int cat, int idx) {
        if (countBuilt(cat, idx) >= computeTier(cat, idx, getCurrentLevel() - 1)) {
            queueEffect(240, 0);
        } else if (!tryPurchase(cat, idx, false)) {
            queueEffect(TEXT_SHORT + priceResource(getItemType(cat, idx)), 0);
        } else {
            stateIndex--;
            GameUnit b = GameUnit.createBuilding(0, 0, getPlacedType(getItemType(cat, idx)));
            GameUnit.canAttack(b);
            b.setSelected(true);
            b.activate();
        }
    }

    /**
     * Queues a unit of type t in barracks b's training slot (a free one when it has none), paid in food from the
     * stock; refused when the food is short.
     */
    private static void train(GameUnit b, int t) {
        int slot = getProgress(b);
        for (int i = 0; slot < 0 && i < armyTimes.length; i++) {
            slot = isSlotFree(i) ? i : -1;
        }
        if (slot < 0) {
            return;
        } else if (food < getTableValue(t, 6, 0)) {
            queueEffect(TEXT_SHORT + 1, 0);
            return;
        }
        addValue(1, -getTableValue(t, 6, 0));
        if (isSlotFree(slot)) {
            armyTimes[slot][0] = b.group;
            armyTimes[slot][1] = getTimeMillis();
            armyTimes[slot][3] = t;
        }
        armyTimes[slot][4 + t]++;
        markDirty(0);
    }

    /**
     * Per tick at home: each training slot trains its queued units one by one, each in the unit table's time (column
     * 5), and adds it to the army; it waits while the camps are full, and is freed when its queue is empty.
     */
    private static void updateTraining() {
        long now = getTimeMillis();
        for (int i = 0; i < armyTimes.length && isIdleState(); i++) {
            long[] slot = armyTimes[i];
            int t = (int) slot[3];
            if (isSlotFree(i)) {
                continue;
            } else if (!fitsInCamps(t)) {
                slot[1] = now;
            } else if (now - slot[1] >= getTableValue(t, 5, 0) * 1000L) {
                addUnits(t, 1);
                slot[4 + t]--;
                slot[1] += getTableValue(t, 5, 0) * 1000L;
                for (t = 0; t < 10 && slot[4 + t] == 0; t++) {
                }
                slot[0] = t < 10 ? slot[0] : 0;
                slot[3] = t < 10 ? t : 0;
                markDirty(0);
            }
        }
    }

    /**
     * What the rows of list screen top stand for, from its second row on: the shop items of the category that the
     * castle allows, or the unit types that the barracks allows.
     */
    private static int[] listRows(int top) {
        int[] rows = new int[10];
        int n = 0;
        for (int i = 0; i < 10; i++) {
            if (top == SCREEN_SHOP ? i < shopItems[shopCategory].length
                    && computeTier(shopCategory, i, getCurrentLevel() - 1) > 0
                    : getTableValue(i, 1, 0) <= selected.getLevel()) {
                rows[n++] = i;
            }
        }
        return Arrays.copyOf(rows, n);
    }

    /** The text of row value v on list screen top. */
    private static String listText(int top, int v) {
        if (top == SCREEN_SHOP) {
            int type = getItemType(shopCategory, v);
            return getLocalizedText(TEXT_BUILDINGS + type) + "   " + countBuilt(shopCategory, v) + "/"
                    + computeTier(shopCategory, v, getCurrentLevel() - 1) + "   "
                    + formatScore(getValue(0, type, 11, 0)) + " "
                    + getLocalizedText(TEXT_RESOURCES[priceResource(type)]);
        }
        int slot = getProgress(selected);
        return getLocalizedText(TEXT_UNITS + v) + "   " + formatScore(getTableValue(v, 6, 0)) + " "
                + getLocalizedText(TEXT_RESOURCES[1]) + "   " + getText(getTableValue(v, 5, 0), true) + "   "
                + getLocalizedText(TEXT_QUEUED) + " " + (slot < 0 ? 0 : armyTimes[slot][4 + v]);
    }

    /** The shop's or the training's screen: a title, the rows (rows 2..), and its bar of buttons. */
    private static void drawListScreen(int top) {
        clearMenu(top);
        int[] rows = listRows(top);
        addMenuText(menuFont, top == SCREEN_SHOP ? getLocalizedText(TEXT_BUTTONS + BUTTON_SHOP) + ": "
                + getLocalizedText(TEXT_SHOP + shopCategory) : getLocalizedText(TEXT_CAMPS) + " " + getUsedCampRoom()
                + "/" + getCampRoom(), top, 1, true, 0, 0);
        for (int i = 0; i < rows.length; i++) {
            addMenuText(menuFont, listText(top, rows[i]), top, 2 + i, false, 0, 0);
        }
        drawBar(0, top == SCREEN_SHOP ? new String[] {getLocalizedText(TEXT_SHOP + 1), getLocalizedText(TEXT_SHOP + 2),
                getLocalizedText(TEXT_SHOP + 3), getLocalizedText(TEXT_CLOSE)} : new String[] {getLocalizedText(
                TEXT_CLOSE)});
    }

    /** A tap on a row buys the item or queues the unit; the bar picks the shop's category or closes the screen. */
    private static void updateListScreen(int top) {
        updateMenu(top);
        if (!isTouchReleased()) {
            return;
        }
        int[] rows = listRows(top);
        int bar = barButtonAt(0, top == SCREEN_SHOP ? 4 : 1, touchX, touchY);
        int row = menuPointerItem - 2;
        if (bar >= 0 && (top == SCREEN_TRAIN || bar == 3)) {
            stateIndex--;
        } else if (bar >= 0) {
            shopCategory = bar + 1;
        } else if (row >= 0 && row < rows.length && top == SCREEN_SHOP) {
            buy(shopCategory, rows[row]);
        } else if (row >= 0 && row < rows.length) {
            train(selected, rows[row]);
        }
    }

    /** Empties menu and covers the screen below the stock with the menus' ground. */
    private static void clearMenu(int menu) {
        for (int i = 0; i < menuTexts[menu].length; i++) {
            setMenuItem(menu, i, 0, 0);
        }
        graphics.setColor(0x101830);
        graphics.fillRect(0, 30, screenWidth, screenHeight - 30);
    }

    /**
     * A bar of count buttons along a screen's bottom from the left, line 0 the lowest, a fifth of the width each (a
     * sixth for six): the one at (x, y), or -1.
     */
    static int barButtonAt(int line, int count, int x, int y) {
        int top = screenHeight - 70 - line * 70;
        int width = (screenWidth - 20) / Math.max(count, 5);
        return y >= top && y < top + 60 && x >= 10 && (x - 10) % width < width - 5 && (x - 10) / width < count
                ? (x - 10) / width : -1;
    }

    /** Draws the buttons of bar line with their words. */
    static void drawBar(int line, String[] labels) {
        int width = (screenWidth - 20) / Math.max(labels.length, 5);
        for (int i = 0; i < labels.length; i++) {
            graphics.setColor(BUTTON_COLORS[2 + i % 6]);
            graphics.fillRect(10 + i * width, screenHeight - 70 - line * 70, width - 5, 60);
            menuFont.setPalette(0);
            menuFont.drawString(graphics, labels[i], 8 + i * width + width / 2, screenHeight - 40 - line * 70,
                    ag.HCENTER | ag.VCENTER);
        }
    }

    // ---- the social screen (SCREEN_SOCIAL): leaderboards, the group, the chat, friends and messages

    /** Its panels (Engine.screen), in the order of its bar's buttons. */
    static final int PANEL_LEADERBOARD = 27;
    static final int PANEL_GROUP = 28;
    static final int PANEL_CHAT = 29;
    static final int PANEL_FRIENDS = 30;
    private static final int[] PANELS = {PANEL_LEADERBOARD, PANEL_GROUP, PANEL_CHAT, PANEL_FRIENDS};
    /** The panels' words (TEXT_PANELS + i); the actions on a panel are known by their words' text ids. */
    private static final int TEXT_PANELS = 1440;
    private static final int ACT_TOP = 1444;
    private static final int ACT_JOIN = 1445;
    private static final int ACT_CREATE = 1446;
    private static final int ACT_REFRESH = 1447;
    private static final int ACT_LEAVE = 1448;
    private static final int ACT_KICK = 1449;
    private static final int ACT_LOOK = 1450;
    private static final int ACT_ICON = 1451;
    private static final int ACT_MOTTO = 1452;
    private static final int ACT_GLOBAL = 1453;
    private static final int ACT_WRITE = 1454;
    private static final int ACT_ADD = 1455;
    private static final int ACT_REMOVE = 1456;
    private static final int ACT_MESSAGE = 1457;
    private static final int ACT_INVITE = 1458;
    private static final int ACT_TO_GROUP = 1459;
    private static final int ACT_INBOX = 1460;
    private static final int ACT_DELETE = 1461;
    private static final int ACT_ACCEPT = 1462;
    private static final int ACT_REJECT = 1463;
    private static final int TEXT_PLAYERS = 1464;
    private static final int TEXT_NEW = 1465;
    private static final int TEXT_GROUP_REQUEST = 1466;
    private static final int TEXT_FRIEND_ADDED = 1467;
    private static final int TEXT_INVITES = 1468;
    private static final int TEXT_SOCIAL_BANNED = 1469;
    private static final int TEXT_BAD_WORD = 1470;
    private static final int TEXT_MEMBERS = 1471;
    private static final int TEXT_RANK = 1472;
    private static final int TEXT_REQUEST_CAME = 1473;
    private static final int TEXT_INBOX = 1474;
    /** The leaderboards (panel views 0 top, 1 friends, 2 the group's): the tags their answers are kept under. */
    private static final String[] BOARD_TAGS = {"TAG_GET_ME", "TAG_GET_ME_FRIEND", "TAG_GET_ALL"};
    private static final int[] BOARD_STATES = {2, 4, 10};
    /** The tag of a member's account (the group owner's Look). */
    private static final String MEMBER_TAG = "GET_MEMBER";
    /** The panel's view: the leaderboard shown, the chat room (0 global, 1 group), the inbox (1) for the friends. */
    static int panelView;
    /** The row picked on the panel, -1 for none. */
    static int pickedRow = -1;
    /** The messages that came this session, oldest first (OnlineRouter.onMessage). */
    static ArrayList<JsonData> inbox = new ArrayList<>();
    static int friendCount;
    /** The friend a typed message or invitation goes to (a credential). */
    private static String typedTo;

    /** Unread chat lines, " (n)", or "" for none. */
    private static String unread() {
        int n = SocialManager.groupChatUnread + SocialManager.globalChatUnread;
        return n > 0 ? " (" + n + ")" : "";
    }

    /** The player's credential, "type:name". */
    private static String me() {
        return Social.getCredentialType() + ":" + Social.getCredentialName();
    }

    private static boolean isGroupOwner() throws JSONException {
        return groupId != null && groupData.has("owner") && groupData.getString("owner").equals(me());
    }

    /**
     * Opens a panel with its first view and asks the server for what it shows: the leaderboard after the player's
     * score is posted, the player's group and the groups, the room's players (the chat's lines count as read), the
     * friends.
     */
    private static void openPanel(int panel) {
        screen = panel;
        panelView = 0;
        pickedRow = -1;
        if (panel == PANEL_LEADERBOARD) {
            SocialManager.setState(8);
            SocialManager.setState(BOARD_STATES[0]);
        } else if (panel == PANEL_GROUP) {
            SocialManager.showMyGroup(Social.getCredentialType(), Social.getCredentialName(), null);
            SocialManager.listGroups();
        } else if (panel == PANEL_CHAT) {
            SocialManager.openRoomList();
            for (int i = 0; i < 30; i++) {
                for (String[] line : new String[][] {SocialManager.globalChatLog[i], SocialManager.groupChatLog[i]}) {
                    if (SocialManager.isUnopened(line)) {
                        line[8] = "open";
                    }
                }
            }
            SocialManager.adjustGroupChatUnread(-SocialManager.groupChatUnread);
            SocialManager.adjustGlobalChatUnread(-SocialManager.globalChatUnread);
        } else {
            SocialManager.openFriendList();
        }
    }

    /** The entries the panel's rows show: leaderboard entries, groups, members, friends, messages; none for chat. */
    private static JsonData[] panelEntries() throws JSONException {
        if (screen == PANEL_LEADERBOARD) {
            return SocialManager.getCache(BOARD_TAGS[panelView]);
        } else if (screen == PANEL_GROUP) {
            return groupId == null ? SocialManager.getCache("grouplist") : groupData.getArray("members");
        } else if (screen == PANEL_FRIENDS) {
            return panelView == 0 ? SocialManager.getCache("friendlist") : inbox.toArray(new JsonData[0]);
        }
        return null;
    }

    /** A friend's or a message sender's name: the leaderboard's, else the user id. */
    private static String nameOf(JsonData e) throws JSONException {
        return e.has("display_name") ? SocialManager.decode(e.getString("display_name")) : e.getString("user_id");
    }

    /**
     * The panel's rows, at most ten: one per entry (the first ones), then a member's account that was looked at; the
     * chat's last rows, each line wrapped to the rows' width.
     */
    private static String[] panelRows() throws JSONException {
        ArrayList<String> rows = new ArrayList<>();
        JsonData[] entries = panelEntries();
        JsonData[] looked = screen == PANEL_GROUP ? SocialManager.getCache(MEMBER_TAG) : null;
        for (int i = 0; entries != null && i < Math.min(entries.length, looked != null ? 9 : 10); i++) {
            JsonData e = entries[i];
            if (screen == PANEL_LEADERBOARD) {
                rows.add(e.get("rank") + ". " + nameOf(e) + "   " + e.get("score"));
            } else if (screen == PANEL_GROUP && groupId == null) {
                rows.add(e.getString("name") + "   " + e.get("member_count") + " " + getLocalizedText(TEXT_MEMBERS)
                        + "   " + e.get("score"));
            } else if (screen == PANEL_GROUP) {
                rows.add(nameOf(e) + "   " + e.get("score") + (e.get("credential").equals(groupData.get("owner"))
                        ? " *" : ""));
            } else if (panelView == 0) {
                rows.add(nameOf(e) + (e.has("score") ? "   " + e.get("score") : ""));
            } else {
                int friend = SocialManager.findFriendIndex(e.getString("from"));
                String type = e.getString("type");
                rows.add((friend >= 0 ? nameOf(SocialManager.getCache("friendlist")[friend]) : e.getString("user_id"))
                        + ": " + (type.equals("group_request") ? getLocalizedText(TEXT_GROUP_REQUEST) + " "
                        + e.getString("group_name") : type.equals("friend") ? getLocalizedText(TEXT_FRIEND_ADDED)
                        : (type.equals("invite") ? getLocalizedText(TEXT_INVITES) + " " : "")
                        + new JsonData(e.getString("body")).get("text"))
                        + (SocialManager.indexOfMessage(e.getString("id")) == 1 ? " " + getLocalizedText(TEXT_NEW)
                        : ""));
            }
        }
        if (looked != null) {
            rows.add(SocialManager.decode(looked[0].getString("_name")) + "   " + getLocalizedText(321) + " "
                    + looked[0].get("level") + "   " + getLocalizedText(TEXT_RANK) + " " + looked[0].get("_in"));
        }
        if (screen == PANEL_CHAT) {
            ArrayList<String> lines = new ArrayList<>();
            for (String line : buildChatText(panelView == 0 ? SocialManager.globalChatLog
                    : SocialManager.groupChatLog).split("\n")) {
                wrap(line, lines);
            }
            rows.addAll(lines.subList(Math.max(lines.size() - 10, 0), lines.size()));
        }
        return rows.toArray(new String[0]);
    }

    /** Adds text to rows in pieces as wide as a row at most, broken at a space where the piece has one. */
    private static void wrap(String text, ArrayList<String> rows) {
        for (int end; (end = menuFont.fitLength(text, screenWidth - 2 * MENU_X)) < text.length(); ) {
            end = Math.max(end, 1);
            int space = text.lastIndexOf(' ', end);
            rows.add(text.substring(0, space > 0 ? space : end));
            text = text.substring(space > 0 ? space + 1 : end);
        }
        rows.add(text);
    }

    /** The panel's title: what it shows. */
    private static String panelTitle() throws JSONException {
        String title = getLocalizedText(TEXT_PANELS + (screen - PANEL_LEADERBOARD));
        if (screen == PANEL_LEADERBOARD) {
            return title + ": " + getLocalizedText(new int[] {ACT_TOP, TEXT_PANELS + 3, TEXT_PANELS + 1}[panelView]);
        } else if (screen == PANEL_GROUP && groupId != null) {
            return groupData.getString("name") + "  [" + groupData.get("_group_icon") + "]  "
                    + (groupData.has("_group_motto") ? groupData.getString("_group_motto") : "");
        } else if (screen == PANEL_CHAT) {
            return title + ": " + getLocalizedText(panelView == 0 ? ACT_GLOBAL : TEXT_PANELS + 1) + "   "
                    + SocialManager.chatRoomCount + " " + getLocalizedText(TEXT_PLAYERS);
        } else if (screen == PANEL_FRIENDS) {
            return panelView == 0 ? title + " (" + friendCount + ")" : getLocalizedText(TEXT_INBOX);
        }
        return title;
    }

    /** The actions of the panel's view (the words' text ids). */
    private static int[] panelActions() throws JSONException {
        if (screen == PANEL_LEADERBOARD) {
            return new int[] {ACT_TOP, TEXT_PANELS + 3, TEXT_PANELS + 1};
        } else if (screen == PANEL_GROUP) {
            return groupId == null ? new int[] {ACT_JOIN, ACT_CREATE, ACT_REFRESH} : isGroupOwner()
                    ? new int[] {ACT_LEAVE, ACT_KICK, ACT_LOOK, ACT_ICON, ACT_MOTTO} : new int[] {ACT_LEAVE};
        } else if (screen == PANEL_CHAT) {
            return new int[] {ACT_GLOBAL, TEXT_PANELS + 1, ACT_WRITE};
        } else if (panelView == 1) {
            return new int[] {TEXT_PANELS + 3, ACT_DELETE, ACT_ACCEPT, ACT_REJECT};
        }
        return isGroupOwner() ? new int[] {ACT_ADD, ACT_REMOVE, ACT_MESSAGE, ACT_INVITE, ACT_TO_GROUP, ACT_INBOX}
                : new int[] {ACT_ADD, ACT_REMOVE, ACT_MESSAGE, ACT_INVITE, ACT_INBOX};
    }

    private static String[] words(int[] ids) {
        String[] words = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            words[i] = getLocalizedText(ids[i]);
        }
        return words;
    }

    /** The social screen: the panel's title and rows (the picked one marked), its actions, then the panels' bar. */
    private static void drawSocial() {
        clearMenu(SCREEN_SOCIAL);
        try {
            addMenuText(menuFont, panelTitle(), SCREEN_SOCIAL, 1, true, 0, 0);
            String[] rows = panelRows();
            for (int i = 0; i < rows.length; i++) {
                if (i == pickedRow) {
                    graphics.setColor(0x304878);
                    graphics.fillRect(MENU_X, MENU_TOP + (2 + i) * MENU_ROW, screenWidth - 2 * MENU_X, MENU_ROW);
                }
                addMenuText(menuFont, rows[i], SCREEN_SOCIAL, 2 + i, false, 0, 0);
            }
            drawBar(1, words(panelActions()));
        } catch (JSONException e) {
            debugLog("social screen: " + e);
        }
        String[] panels = words(new int[] {TEXT_PANELS, TEXT_PANELS + 1, TEXT_PANELS + 2, TEXT_PANELS + 3, TEXT_CLOSE});
        panels[2] += unread();
        drawBar(0, panels);
    }

    /** A tap on the panels' bar opens a panel (or closes the screen), on the actions' bar acts, on a row picks it. */
    private static void updateSocial() {
        updateMenu(SCREEN_SOCIAL);
        if (!isTouchReleased()) {
            return;
        }
        try {
            int[] actions = panelActions();
            int panel = barButtonAt(0, 5, touchX, touchY);
            int action = barButtonAt(1, actions.length, touchX, touchY);
            int row = menuPointerItem - 2;
            if (panel == 4) {
                stateIndex--;
            } else if (panel >= 0) {
                openPanel(PANELS[panel]);
            } else if (action >= 0) {
                act(actions[action]);
            } else if (row >= 0 && row < panelRows().length) {
                pickedRow = row;
                SocialManager.removeCache(MEMBER_TAG);
                if (screen == PANEL_FRIENDS && panelView == 1) {
                    SocialManager.clearMessage(inbox.get(row).getString("id"), 0);
                }
            }
        } catch (JSONException e) {
            debugLog("social screen: " + e);
        }
    }

    /** Runs action of the panel on the picked entry (those that need one do nothing without it). */
    private static void act(int action) throws JSONException {
        JsonData[] entries = panelEntries();
        JsonData e = entries != null && pickedRow >= 0 && pickedRow < entries.length ? entries[pickedRow] : null;
        String who = e != null && e.has("credential") ? e.getString("credential") : null;
        if (screen == PANEL_LEADERBOARD) {
            panelView = action == ACT_TOP ? 0 : action == TEXT_PANELS + 3 ? 1 : 2;
            pickedRow = -1;
            SocialManager.setState(BOARD_STATES[panelView]);
        } else if (screen == PANEL_CHAT && action != ACT_WRITE) {
            panelView = action == ACT_GLOBAL ? 0 : 1;
            if (panelView == 1 && groupId == null) {
                SocialManager.addGroupWelcome();
            }
        } else if (action == ACT_INBOX || action == TEXT_PANELS + 3) {
            panelView = action == ACT_INBOX ? 1 : 0;
            pickedRow = -1;
        } else if (action == ACT_CREATE || action == ACT_MOTTO || action == ACT_WRITE || action == ACT_ADD
                || (action == ACT_MESSAGE || action == ACT_INVITE) && who != null) {
            typedTo = who;
            MIDletActivity.askText(getLocalizedText(action), text -> onTyped(action, text));
        } else if (action == ACT_REFRESH) {
            SocialManager.listGroups();
        } else if (action == ACT_LEAVE) {
            SocialManager.leaveGroup();
        } else if (action == ACT_ICON) {
            SocialManager.updateGroupCustomAttrs(Social.getCredentialType(), Social.getCredentialName(),
                    new String[] {"_group_icon", String.valueOf(groupData.getInt("_group_icon") % 9 + 1)}, null);
        } else if (e == null) {
            return;
        } else if (action == ACT_JOIN) {
            SocialManager.joinGroup(e.getString("id"), playerLevel);
        } else if (action == ACT_KICK) {
            SocialManager.kickMember(SocialManager.getCredentialType(who), SocialManager.getCredentialName(who));
        } else if (action == ACT_LOOK) {
            SocialManager.getAccountInfo(who, MEMBER_TAG, "_name,level,_in");
        } else if (action == ACT_REMOVE) {
            SocialManager.removeFriend(who);
            SocialManager.removeFriendAt(pickedRow);
            pickedRow = -1;
        } else if (action == ACT_TO_GROUP) {
            SocialManager.addMember(Social.getCredentialType(), Social.getCredentialName(),
                    SocialManager.getCredentialType(who), SocialManager.getCredentialName(who), null);
        } else if (action == ACT_DELETE || e.get("type").equals("group_request")) {
            if (action == ACT_ACCEPT) {
                SocialManager.acceptRequest(Social.getCredentialType(), Social.getCredentialName(),
                        e.getString("request_id"), String.valueOf(rankPoints), SocialManager.encode(userName),
                        String.valueOf(playerLevel), null);
            } else if (action == ACT_REJECT) {
                SocialManager.rejectRequest(Social.getCredentialType(), Social.getCredentialName(),
                        e.getString("request_id"), null);
            }
            SocialManager.removeMessage(e.getString("id"));
            inbox.remove(e);
            pickedRow = -1;
        }
    }

    /**
     * The player typed text for action (from the dialog MIDletActivity.askText shows): a group's name or motto, a chat
     * line, a friend's name, a message or invitation to the picked friend. A text holding a bad word is refused, and
     * not sent.
     */
    static void onTyped(int action, String text) {
        if (text.isEmpty()) {
            return;
        } else if (SocialManager.findBadWord(text) != null) {
            queueEffect(TEXT_BAD_WORD, 0);
        } else if (action == ACT_CREATE) {
            SocialManager.createGroup(text, "", new String[] {"_group_icon", "1"}, null);
        } else if (action == ACT_MOTTO) {
            SocialManager.updateGroupCustomAttrs(Social.getCredentialType(), Social.getCredentialName(),
                    new String[] {"_group_motto", text}, null);
        } else if (action == ACT_WRITE) {
            SocialManager.sendRoomMessage(text, panelView == 0);
        } else if (action == ACT_ADD) {
            SocialManager.sendToUser(text);
            SocialManager.openFriendList();
        } else if (action == ACT_MESSAGE) {
            SocialManager.sendMessage(typedTo, text, null);
        } else {
            SocialManager.sendInvitation(typedTo, text, null);
        }
    }

    // ---- sounds (through the host's player)

    static void playScreenSound(int id) {
        SoundPlayer.play(id);
    }

    static boolean isChannelPlaying(int id) {
        return SoundPlayer.isPlaying(id);
    }

    /** Launch of a shot of phases 0-4. */
    static void playShotSound() {
        playScreenSound(SOUND_SHOT);
    }

    /** Launch of a flame (phase 5). */
    static void playFlameSound() {
        playScreenSound(SOUND_FLAME);
    }

    /** Launch of a lobbed shot (phases 6-7). */
    static void playLobSound() {
        playScreenSound(SOUND_LOB);
    }

    /** A melee hit (subtype 4). */
    static void playMeleeSound() {
        playScreenSound(SOUND_MELEE);
    }

    /** A melee hit on a building. */
    static void playBuildingHitSound() {
        playScreenSound(SOUND_HIT_BUILDING);
    }

    /** A melee hit on a unit. */
    static void playUnitHitSound() {
        playScreenSound(SOUND_HIT_UNIT);
    }

    static void playBuildingTrapSound() {
        playScreenSound(SOUND_TRAP_BUILDING);
    }

    static void playUnitTrapSound() {
        playScreenSound(SOUND_TRAP_UNIT);
    }

    static void playImpactSound() {
        playScreenSound(SOUND_IMPACT);
    }

    // ---- maths

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Random int in [lo, hi]. */
    static int randomRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** Random int in [lo, hi] outside [exLo, exHi]. */
    static int randomOutside(int lo, int hi, int exLo, int exHi) {
        int n = randomRange(0, exLo - lo + hi - exHi - 1);
        return n < exLo - lo ? lo + n : exHi + 1 + n - (exLo - lo);
    }

    static boolean rollChance() {
        return random.nextBoolean();
    }

    /** The Euclidean distance, despite the name, in world pixels, of two points in fixed point. */
    static int distanceSq(int x1, int y1, int x2, int y2) {
        return (int) Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1)) >> 8;
    }

    /** Stored levels and rates are kept complemented; the same call encodes and decodes. */
    static int complementBits(int v) {
        return ~v;
    }

    /** Two rects (left, top, right, bottom) share an area. */
    static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean isEmptyRect(int[] r) {
        return r[2] <= r[0] || r[3] <= r[1];
    }

    static void clearArray(int[] a) {
        Arrays.fill(a, 0);
    }

    /** a, or a new array when a holds fewer than n; cleared either way. */
    static int[] resizeArray(int[] a, int n) {
        int[] r = a != null && a.length >= n ? a : new int[n];
        Arrays.fill(r, 0);
        return r;
    }

    static byte[] ensureCapacity(byte[] a, int n) {
        return a != null && a.length >= n ? a : new byte[n];
    }

    static void fillBytes(byte[] a, byte v) {
        Arrays.fill(a, v);
    }

    /** A table stat in world units (fixed point). */
    static int scaleStat(int v) {
        return toFixed(v);
    }

    /** A per-frame amount in fixed point (a speed), for this frame's time, in world pixels as distanceSq gives. */
    static int toDistance(int perFrame) {
        return fromFixed(scaleByFps(perFrame));
    }

    /** A per-frame amount, for this frame's time. */
    static int scaleByFps(int perFrame) {
        return perFrame * frameTime / FRAME_MS;
    }

    // ---- timing

    /** Ms since the game started. */
    static int getTime() {
        return (int) (getTimeMillis() - startMillis);
    }

    static long nowSeconds() {
        return getTimeMillis() / 1000;
    }

    static int getLastSpawnTime(int spawnType) {
        return spawnTimes[spawnType];
    }

    static void markSpawned(int spawnType) {
        spawnTimes[spawnType] = getTime();
    }

    /** The world update is not timed in this port: nothing to start. */
    static void beginSection(int id) {
    }

    /** The world update is not timed in this port: nothing to stop. */
    static void endSection(int id) {
    }

    // ---- tables, data and texts

    private static ArrayList<String> readLines(String resource) {
        ArrayList<String> lines = new ArrayList<>();
        try (InputStream in = Engine.class.getResourceAsStream(resource)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + resource, e);
        }
        return lines;
    }

    /** The rows of one table, in file order. */
    private static int[][] rows(HashMap<String, ArrayList<int[]>> tables, String name) {
        return tables.get(name).toArray(new int[0][]);
    }

    /**
     * Reads /data/tables.txt (a table name and whole numbers per line) into the tables and sets the starting stock
     * and army; call it before any unit is created, and before a save is loaded.
     */
    static void loadTables() {
        HashMap<String, ArrayList<int[]>> tables = new HashMap<>();
        for (String line : readLines("/data/tables.txt")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            int[] values = new int[words.length - 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(words[i + 1]);
            }
            tables.computeIfAbsent(words[0], k -> new ArrayList<>()).add(values);
        }
        int[] start = rows(tables, "start")[0];
        coins = start[0];
        food = start[1];
        cash = start[2];
        int[] army = rows(tables, "army")[0];
        for (int t = 0; t < army.length; t++) {
            soldiers[t * 4] = army[t];
        }
        System.arraycopy(rows(tables, "tower")[0], 0, specialSlots, 0, specialSlots.length);
        buildingSprites = rows(tables, "buildingSprites")[0];
        unitSprites = rows(tables, "unitSprites")[0];
        resourceSprites = rows(tables, "resourceSprites")[0];
        propSprites = rows(tables, "propSprites")[0];
        defaultSprites = rows(tables, "defaultSprites")[0];
        typeStats = new int[buildingSprites.length][][];
        typeInfo = new int[buildingSprites.length][];
        for (int[] row : rows(tables, "building")) {
            typeInfo[row[0]] = new int[] {row[1], row[2], row[3]};
            typeStats[row[0]] = new int[20][];
        }
        for (int[] row : rows(tables, "stat")) {
            typeStats[row[0]][row[1]] = Arrays.copyOfRange(row, 2, row.length);
        }
        castleTables = new int[7][];
        for (int[] row : rows(tables, "castle")) {
            castleTables[row[0]] = Arrays.copyOfRange(row, 1, row.length);
        }
        lookupRows = rows(tables, "lookup");
        obstacles = rows(tables, "obstacle");
        spawnTypes = new int[obstacles.length];
        for (int i = 0; i < obstacles.length; i++) {
            spawnTypes[i] = obstacles[i][0];
        }
        shopItems = new int[4][];
        for (int[] row : rows(tables, "item")) {
            shopItems[row[0]] = Arrays.copyOfRange(row, 1, row.length);
        }
        colData = rows(tables, "available");
        itemLevelTable = rows(tables, "itemlevel");
        laTable = new int[10][];
        for (int[] row : rows(tables, "unit")) {
            int needed = (row.length - 2) * 40;
            if (laTable[row[0]] == null || laTable[row[0]].length < needed) {
                laTable[row[0]] = laTable[row[0]] == null ? new int[needed]
                        : Arrays.copyOf(laTable[row[0]], needed);
            }
            for (int r = 2; r < row.length; r++) {
                laTable[row[0]][(r - 2) * 40 + row[1]] = row[r];
            }
        }
        boosts = new int[3][5][14];
        for (int[] row : rows(tables, "boost")) {
            boosts[row[0]][row[1]][3] = row[2];
            System.arraycopy(row, 3, boosts[row[0]][row[1]], 10, 4);
        }
        battleArmies = rows(tables, "battle");
        levelGoals = rows(tables, "goal");
        xpLevels = rows(tables, "xp")[0];
    }

    /** Fills slotViews with the sheets /sprites/0 .. /sprites/62 (one per type, unit, effect and view id). */
    static void loadSheets() {
        slotViews = new SpriteSheet[63];
        for (int i = 0; i < slotViews.length; i++) {
            try {
                slotViews[i] = SpriteSheet.load(String.valueOf(i));
            } catch (IOException e) {
                throw new IllegalStateException("can't read sheet " + i, e);
            }
        }
    }

    /** The shipped start base, /data/level.bin, in the record format GameUnit.loadLevel reads. */
    static byte[] loadShippedLevel() {
        try (InputStream in = Engine.class.getResourceAsStream("/data/level.bin")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("can't read /data/level.bin", e);
        }
    }

    /** Groups the digits by thousands: 1234567 gives "1,234,567". */
    static String formatScore(int n) {
        String digits = String.valueOf(Math.abs((long) n));
        StringBuilder out = new StringBuilder(n < 0 ? "-" : "");
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /** Text id in English, from /texts/en.txt (id TAB text per line); "#id" for an id the file lacks. */
    static String getLocalizedText(int id) {
        if (texts == null) {
            texts = new HashMap<>();
            for (String line : readLines("/texts/en.txt")) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    texts.put(Integer.valueOf(line.substring(0, tab).trim()), line.substring(tab + 1));
                }
            }
        }
        String text = texts.get(id);
        return text != null ? text : "#" + id;
    }

    /**
     * A remaining time as a short label of its two largest units: "1d 4h", "2h 15m", "3m 20s", "45s".
     * The flag (true at both callers) is not read.
     */
    static String getText(int seconds, boolean shortForm) {
        int[] sizes = {86400, 3600, 60, 1};
        String[] units = {"d", "h", "m", "s"};
        seconds = Math.max(seconds, 0);
        for (int i = 0; i < 3; i++) {
            if (seconds >= sizes[i]) {
                int rest = seconds % sizes[i] / sizes[i + 1];
                return seconds / sizes[i] + units[i] + (rest > 0 ? " " + rest + units[i + 1] : "");
            }
        }
        return seconds + "s";
    }

    /** Boost (a, b) runs at time (ms): own boosts end at buildingTimes[a * 5 + b], the opponent's at pvpBuildings. */
    static boolean isBoostActive(int a, int b, long time, boolean own) {
        return time < (own ? buildingTimes : SocialManager.pvpBuildings)[a * 5 + b];
    }

    /**
     * Whether boost (a, b) applies in the current battle to the attacking side (the player's own boosts) or
     * to the defending side (the opponent's, in a PvP battle only).
     */
    static boolean testHit(int a, int b, boolean attacker) {
        long now = getTimeMillis();
        return attacker ? isBoostActive(a, b, now, true) : isPvpBattle() && isBoostActive(a, b, now, false);
    }

    /** Column col of boost (a, b): 3 the arena level that unlocks it, 10..13 bonuses in percent. */
    static int getCombatModifier(int a, int b, int col) {
        return boosts[a][b][col];
    }

    /** Whether the own boost (a, b) runs now; (2, 2) and (2, 3) make full producers empty themselves. */
    static boolean isOwnBoostActive(int a, int b) {
        return isBoostActive(a, b, getTimeMillis(), true);
    }

    /** Stat column stat of a unit type at an upgrade level (clamped to the table's rows). */
    static int adjustStat(int unitType, int stat, int level) {
        return getTableValue(unitType, stat, Math.min(Math.max(level, 0), laTable[unitType].length / 40 - 1));
    }

    /** Column col, row row of unit table t (laTable). */
    static int getTableValue(int t, int col, int row) {
        return laTable[t][row * 40 + col];
    }

    /** Seconds the armory research of unit type t to upgrade level takes. */
    static int computeLevelTime(int t, int level) {
        return getTableValue(t, 7, Math.min(Math.max(level, 1), laTable[t].length / 40 - 1));
    }

    /** Shop item (category, index) as an index 0..18 of colData/itemLevelTable. */
    private static int itemIndex(int cat, int idx) {
        return cat == 1 ? idx : cat == 2 ? 4 + idx : 14 + idx;
    }

    /** How many of shop item (cat, idx) may stand at castle level index lvlIdx. */
    static int computeTier(int cat, int idx, int lvlIdx) {
        int[] counts = colData[itemIndex(cat, idx)];
        return counts[Math.min(Math.max(lvlIdx, 0), counts.length - 1)];
    }

    /** How many buildings of shop item (cat, idx) stand in the world. */
    static int countBuilt(int cat, int idx) {
        int type = getItemType(cat, idx);
        int count = 0;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3 && u.stats[0] == type) {
                count++;
            }
        }
        return count;
    }

    /** Building type of shop item (cat 1..3, idx). */
    static int getItemType(int cat, int idx) {
        return shopItems[cat][idx];
    }

    /** The building type a purchase of this type places: the type itself. */
    static int getPlacedType(int type) {
        return type;
    }

    /** Stat table holding a building type: 0, or -1 when the type has no row. */
    static int findSlotValue(int type) {
        return type >= 0 && type < typeInfo.length && typeInfo[type] != null ? 0 : -1;
    }

    /** Row of a building type in stat table 0 (the type itself), or -1 when it has none. */
    static int findSlotSecondValue(int type) {
        return findSlotValue(type) == 0 ? type : -1;
    }

    /** The column of a logical column in a stat table (the same number), or -1 for no table. */
    static int getStatIndex(int table, int col) {
        return table == 0 && col >= 0 && col < 20 ? col : -1;
    }

    /** Stat table lookup: column col of table row row at level index level; -1 where there is none. */
    static int getValue(int table, int row, int col, int level) {
        if (table != 0 || row < 0 || col < 0 || typeStats[row] == null) {
            return -1;
        }
        int[] values = typeStats[row][col];
        return values != null && level >= 0 && level < values.length ? values[level] : -1;
    }

    /** Top level of a type: how many levels column col lists. */
    static int getMaxTier(int table, int row, int col) {
        return table == 0 && typeStats[row][col] != null ? typeStats[row][col].length : 1;
    }

    /** Footprint width in cells; 1 for anything without a row. */
    static int getFootprintWidth(int table, int row) {
        return table == 0 ? typeInfo[row][0] : 1;
    }

    static int getFootprintHeight(int table, int row) {
        return table == 0 ? typeInfo[row][1] : 1;
    }

    /** Castle tables 3..6 by level index: seconds to the next level, hit points, food room, coin room. */
    static int getFlag(int table, int level) {
        int[] values = castleTables[table];
        return level >= 0 && level < values.length ? values[level] : -1;
    }

    /** Row of a builder-hut type in the lookup table, -1 when none. */
    static int mapSlotToIndex(int type) {
        for (int i = 0; i < lookupRows.length; i++) {
            if (lookupRows[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Column of a lookup row: 1 top level, 2 hit points. */
    static int getLookupValue(int idx, int col) {
        return lookupRows[idx][col];
    }

    /** Row of an obstacle type (38, 41) in the obstacle table, -1 when none. */
    static int getSlotAt(int type) {
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Obstacle column: 1 seconds to clear, 4 height, 5 width, 6 respawn seconds, 7 reward chance %, 8 cash. The rows
     * are in spawn-type order, so a spawn type is its row.
     */
    static int getSlotStat(int row, int col) {
        return obstacles[row][col];
    }

    /** Template of a level-1 building of this type, for GameUnit.createUnit(x, y, template). */
    static int[] getTemplate(int type) {
        return new int[] {3, 0, 0, 0, type, 0, 1};
    }

    /** Experience for finishing a job: ten per level reached. */
    static int getUpgradeReward(GameUnit u) {
        return u.getLevel() * 10;
    }

    // ---- economy and army

    /** Room taken in the camps by one unit of type t. */
    private static int housing(int t) {
        return getTableValue(t, 0, 0);
    }

    /** Sum of stat column col over the buildings of a type, each at its level. */
    private static int sumOverBuildings(int type, int col) {
        int total = 0;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3 && u.stats[0] == type) {
                total += Math.max(getValue(0, type, col, u.getLevel() - 1), 0);
            }
        }
        return total;
    }

    /** Training slot free: nothing queued in it. */
    static boolean isSlotFree(int slot) {
        for (int t = 0; t < 10; t++) {
            if (armyTimes[slot][4 + t] > 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether a unit of type t fits in the camps now. */
    static boolean fitsInCamps(int t) {
        return getUsedCampRoom() + housing(t) <= getCampRoom();
    }

    /** Pays the price of shop item (cat, idx) from the stock; false, stock unchanged, when short. The flag is not read. */
    static boolean tryPurchase(int cat, int idx, boolean flag) {
        int type = getItemType(cat, idx);
        int price = getValue(0, type, 11, 0);
        int res = priceResource(type);
        if (getStock(res) < price) {
            return false;
        }
        addValue(res, -price);
        return true;
    }

    /** Room the owned units take in the camps. */
    static int getUsedCampRoom() {
        int total = 0;
        for (int t = 0; t < 10; t++) {
            total += soldiers[t * 4] * housing(t);
        }
        return total;
    }

    /** Room of all camps (type 18). */
    static int getCampRoom() {
        return sumOverBuildings(18, 14);
    }

    /** Room the troops held by the type-11 tower take. */
    static int getUsedTowerRoom() {
        int total = 0;
        for (int t = 0; t < 10; t++) {
            total += specialSlots[t] * housing(t);
        }
        return total;
    }

    /** Room of the type-11 towers. */
    static int getTowerRoom() {
        return sumOverBuildings(11, 14);
    }

    /** Storage room for resource res: the castle's plus the storages of that resource (no limit for cash). */
    static int getStorageRoom(int res) {
        if (res == 2) {
            return Integer.MAX_VALUE;
        }
        int total = 0;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3 && (u.isType6() || res == 0 && u.isType9() || res == 1 && u.isType10())) {
                total += u.getCapacity(res);
            }
        }
        return total;
    }

    /** Progress counter id, at least min: 6 is the highest barracks level that unlocked units. */
    static int getCounter(int id, int min) {
        return Math.max(counters[id], min);
    }

    static void setCounter(int id, int value) {
        counters[id] = value;
    }

    /** Sets counter id back to 0. */
    static void resetCounter(int id) {
        counters[id] = 0;
    }

    /** Records that item (a counter id) is unlocked up to level. */
    static void unlockItem(int item, int level) {
        counters[item] = level;
    }

    /** Adds n to statistic id (0/1 resources collected, 5 drops, 8 pieces removed, 9 defences destroyed). */
    static void addStat(int id, int n) {
        achievements[id] += n;
    }

    static void setAchievement(int i, int v) {
        achievements[i] = v;
    }

    static void setPotion(int i, byte v) {
        potions[i] = v;
    }

    static void setScheduleTime(int i, int v) {
        scheduleTimes[i] = v;
    }

    /** The castle's level (1 without a castle). */
    static int getCurrentLevel() {
        GameUnit castle = GameUnit.findUnitOfKind(6);
        return castle != null ? castle.getLevel() : 1;
    }

    /** Column col of the owned units of type t: 0 the count, 1..3 the upgrade levels. */
    static int getItemCount(int t, int col) {
        return soldiers[t * 4 + col];
    }

    /** Upgrade level col (0 attack, 1 hit points, 2 special) of the player's units of type t. */
    static int getLocalResource(int t, int col) {
        return soldiers[t * 4 + 1 + col];
    }

    /** The same for the other base's units (the record SocialManager loaded). */
    static int getRemoteResource(int t, int col) {
        return SocialManager.getPvpSlot(t, col);
    }

    /** Troops of type t in the computer's base of the current challenge level. */
    static int getComputerTroops(int t) {
        return battleArmies[Math.min(Math.max(challengeLevel, 0), battleArmies.length - 1)][t];
    }

    /** Builders: one per builder hut (type 1), at most five. */
    static int getLevelObjectCount() {
        int count = 0;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3 && u.isType1()) {
                count++;
            }
        }
        return Math.min(count, 5);
    }

    /** n builders are back from their jobs (completeAction, cancelAction). */
    static void releaseBuilders(int n) {
        busyBuilders = Math.max(busyBuilders - n, 0);
    }

    /** Changes the count of owned units of type t by delta (a unit leaves the camp with -1). */
    static void addUnits(int t, int delta) {
        soldiers[t * 4] = Math.max(soldiers[t * 4] + delta, 0);
    }

    static void setSoldier(int i, int v) {
        soldiers[i] = v;
    }

    /** Stock of resource res: 0 coins, 1 food, 2 cash. */
    static int getStock(int res) {
        return res == 0 ? coins : res == 1 ? food : cash;
    }

    /** Stock of res by whose base: 0 own, 1 the PvP opponent's lootable share. */
    static int getStockAt(int res, int base) {
        return base == 0 ? getStock(res) : SocialManager.getPvpLootable(res);
    }

    /** Storage after production: stored plus produced, at most the capacity. */
    static int mixCounters(int stored, int produced, int capacity) {
        return Math.min(stored + produced, capacity);
    }

    static void addValue(int res, int n) {
        if (res == 0) {
            coins += n;
        } else if (res == 1) {
            food += n;
        } else {
            cash += n;
        }
    }

    static void addPrimaryResource(int n) {
        addValue(0, n);
    }

    static void addSecondaryResource(int n) {
        addValue(1, n);
    }

    static void setCash(int v) {
        cash = v;
    }

    static void setCoins(int v) {
        coins = v;
    }

    static void setFood(int v) {
        food = v;
    }

    /** Adds experience; each time it reaches the next level's need, the player level rises. */
    static void addReward(int xp) {
        experience += xp;
        for (int need; experience >= (need = xpLevels[Math.min(Math.max(playerLevel - 1, 0), xpLevels.length - 1)]); ) {
            experience -= need;
            playerLevel++;
        }
    }

    static void setLevel(int v) {
        playerLevel = v;
    }

    static void setRankPoints(int v) {
        rankPoints = v;
    }

    /** Adds to the rank points, which stop at 0 (as the opponent's do in SocialManager.prepareFight). */
    static void addRankPoints(int d) {
        rankPoints = Math.max(rankPoints + d, 0);
    }

    /** Raises each card's highest state to its state where the state is a level (1..3). */
    static void updateCards() {
        for (int i = 0; i < cardStates.length; i++) {
            if (cardStates[i] > 0 && cardStates[i] <= 3 && cardMaxStates[i] < cardStates[i]) {
                cardMaxStates[i] = cardStates[i];
            }
        }
    }

    // ---- menus and online

    /**
     * Starts the online part: the service with the response router (one for the process), the online profile and
     * its sync, the stored login (a new one on the first start, saved at once) and the first login.
     */
    static void initOnline() {
        if (onlineService == null) {
            onlineService = new OnlineService(new OnlineRouter());
        }
        SocialManager.onlineRms = new OnlineProfile(onlineService);
        SocialManager.currentRms = SocialManager.onlineRms;
        SocialManager.phase = 0;
        if (readRecord("TC_UserName") == null) {
            SocialManager.loadLoginCredentials();
            SocialManager.newAccount = true;
            SocialManager.setUserNameFromEncoded("");
            SocialManager.saveUserName();
        } else {
            SocialManager.loadUserName();
        }
        SocialManager.loadMessageList();
        SocialManager.login(false);
    }

    /**
     * Once per tick, before the world: the online answers, the profile sync (done once the profile was saved, or a
     * ban was handled), then the input of the top screen (SCREEN_PROFILE, SCREEN_BANNED) or of the popup. True while
     * they take the touches.
     */
    static boolean updateScreens() {
        onlineService.poll();
        int top = stateStack[stateIndex];
        SocialManager.updateProfileSync();
        boolean synced = SocialManager.phase == 1 && (top == SCREEN_WORLD || top == SCREEN_SOCIAL)
                && SocialManager.currentRms.isLoaded();
        if (synced && !SocialManager.checkPending && !SocialManager.newAccount) {
            SocialManager.phase = 3;
        } else if (synced && SocialManager.checkPending && SocialManager.getSocialFlag()) {
            boolean fromGame = false;
            try {
                fromGame = SocialManager.currentRms.has("_banned_from_game")
                        && SocialManager.currentRms.getInt("_banned_from_game") == 1;
            } catch (Exception e) {
                debugLog("_banned_from_game: " + e);
            }
            SocialManager.setBannedState(fromGame ? 0 : 1);
            SocialManager.phase = 3;
            if (fromGame) {
                showScreen(SCREEN_BANNED);
            }
        }
        if (SocialManager.isPending() && top != SCREEN_PROFILE) {
            showScreen(SCREEN_PROFILE);
        }
        top = stateStack[stateIndex];
        if (top == SCREEN_PROFILE) {
            SocialManager.handleProfileChoice();
        } else if (popupActive) {
            updatePopup();
        } else if (top == SCREEN_BANNED) {
            SocialManager.handleMenuSelection();
        } else if (top == SCREEN_SHOP || top == SCREEN_TRAIN) {
            updateListScreen(top);
        } else if (top == SCREEN_SOCIAL) {
            updateSocial();
        }
        return top != SCREEN_WORLD || popupActive;
    }

    /** Draws the top screen (SCREEN_PROFILE, SCREEN_BANNED), the popup and the waiting text over the world. */
    static void drawScreens() {
        int top = stateStack[stateIndex];
        if (top == SCREEN_PROFILE || top == SCREEN_BANNED) {
            graphics.setColor(0x101830);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (top == SCREEN_PROFILE) {
            SocialManager.refreshOnlineInfo();
        } else if (top == SCREEN_BANNED) {
            SocialManager.showMenu();
        } else if (top == SCREEN_SHOP || top == SCREEN_TRAIN) {
            drawListScreen(top);
        } else if (top == SCREEN_SOCIAL) {
            drawSocial();
        }
        if (popupActive && top != SCREEN_PROFILE) {
            drawPopup();
        }
        if (waiting && statusText != null) {
            menuFont.setPalette(2);
            menuFont.drawString(graphics, statusText, screenWidth / 2, screenHeight - 8, ag.HCENTER | ag.BOTTOM);
        }
    }

    /**
     * Puts screen id on top; SCREEN_BANNED gets its items: a notice, then the buttons Quit (3) and Open the store
     * (5).
     */
    static void showScreen(int id) {
        if (id == SCREEN_BANNED) {
            String[] texts = {getLocalizedText(1400), getLocalizedText(1401), null, null, getLocalizedText(1402), null,
                    getLocalizedText(1403)};
            for (int i = 0; i < texts.length; i++) {
                menuTexts[SCREEN_BANNED][i] = texts[i];
                menuButtons[SCREEN_BANNED][i] = i == 3 || i == 5;
            }
        }
        stateStack[++stateIndex] = id;
    }

    /**
     * The actions of screen SCREEN_PROFILE: 1347 takes the online profile (the world reloaded from the records it
     * wrote), 1348 keeps this device's, 467 keeps it after switching to the online profile, each saved online so this
     * device is the last one; 471 (back) leaves the choice for the next start. ACTION_RESTORE replaces the local
     * records with the offered cloud save and reloads the game from them.
     */
    static void handleAction(int action) {
        if (action == ACTION_RESTORE) {
            SocialManager.restoreCloudSave();
            SocialManager.loadUserName();
            reloadGame();
            return;
        }
        if (action == 1347) {
            SocialManager.loadProfile();
            reloadGame();
        } else if (action == 467) {
            SocialManager.switchToOnlineRms();
        }
        if (action != 471) {
            SocialManager.saveProfile();
            SocialManager.phase = 3;
        }
        SocialManager.clearPending();
        stateIndex--;
    }

    /** The game's server runs in the process: there is no connection to refresh. */
    static void refreshConnection() {
    }

    /** The game's server runs in the process: no network is needed. */
    static boolean isNetworkAvailable() {
        return true;
    }

    /** The game's server runs in the process: reachable once the service exists. */
    static boolean isServerReachable() {
        return onlineService != null;
    }

    /** Sign-in services are not rebuilt: nobody is signed in. */
    static boolean isFacebookConnected() {
        return false;
    }

    /** No sign-in service gives a name: the player's name stays. */
    static String getFacebookName(GraphUser user) {
        return userName;
    }

    static boolean hasChatRoom() {
        return SocialManager.chatRoomId != -1;
    }

    /** The chat is read on the social screen. */
    static boolean isChatOpen() {
        return stateStack[stateIndex] == SCREEN_SOCIAL;
    }

    /** The chat as shown: one "name: text" line for each message of the log, oldest first. */
    static String buildChatText(String[][] log) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < log.length; i++) {
            if (log[i] != null && log[i][0] != null) {
                text.append(SocialManager.decode(log[i][2])).append(": ").append(log[i][6]).append('\n');
            }
        }
        return text.toString();
    }

    /** The friend count that the friends' panel shows. */
    static void setFriendCount(int count) {
        friendCount = count;
    }

    static void setWaiting(boolean on) {
        waiting = on;
    }

    /** Text id as a popup with OK, or (popup false) as the text shown while waiting. */
    static void showText(int id, boolean popup) {
        if (popup) {
            openPopup(getLocalizedText(id), 0);
        } else {
            statusText = getLocalizedText(id);
        }
    }

    /** A popup with text and OK, or (action not 0) Yes, which runs handleAction(action), and No. */
    static void openPopup(String text, int action) {
        popupAction = action;
        popupActive = true;
        menuTexts[POPUP_MENU][6] = text;
        menuButtons[POPUP_MENU][8] = true;
        menuTexts[POPUP_MENU][9] = getLocalizedText(action != 0 ? 1407 : 1406);
        menuButtons[POPUP_MENU][10] = action != 0;
        menuTexts[POPUP_MENU][11] = action != 0 ? getLocalizedText(1408) : null;
    }

    static boolean isPopupActive() {
        return popupActive;
    }

    static void drawPopup() {
        graphics.setColor(0x403020);
        graphics.fillRect(MENU_X, MENU_TOP + 5 * MENU_ROW, screenWidth - 2 * MENU_X, 8 * MENU_ROW);
        drawMenu(menuFont, POPUP_MENU, 6, 11, menuPointerItem, true);
    }

    /** A tap on a button of the popup, or back (No), closes it; Yes runs its action. */
    static void updatePopup() {
        updateMenu(POPUP_MENU);
        int item = getSelection(POPUP_MENU, 8, 10);
        if ((item != -1 && isTouchReleased()) || isBackPressed()) {
            popupActive = false;
            if (item == 8 && !backPressed && popupAction != 0) {
                handleAction(popupAction);
            }
            backPressed = false;
        }
    }

    static boolean isBackPressed() {
        return backPressed;
    }

    /** Finds the item of menu under the pointer while it is down or just released (a button owns the row below). */
    static void updateMenu(int menu) {
        menuPointerItem = -1;
        int x = pointerX[0];
        int row = (pointerY[0] - MENU_TOP) / MENU_ROW;
        if ((pointerDown[0] || pointerReleased[0]) && x >= MENU_X && x < screenWidth - MENU_X && row >= 0 && row < 20) {
            menuPointerItem = row > 0 && menuButtons[menu][row - 1] ? row - 1 : row;
        }
    }

    /** The button of menu between first and last under the pointer (updateMenu), or -1. */
    static int getSelection(int menu, int first, int last) {
        int item = menuPointerItem;
        return item >= first && item <= last && menuButtons[menu][item] ? item : -1;
    }

    /** Makes item of menu an empty row (the callers pass 0, 0). */
    static void setMenuItem(int menu, int item, int unused1, int unused2) {
        menuTexts[menu][item] = null;
        menuButtons[menu][item] = false;
    }

    /** A line of text at the item's row, centred, drawn now (palette 2 when highlighted, else 0). */
    static void addMenuText(SpriteSheet font, String text, int menu, int item, boolean highlighted, int dx, int dy) {
        menuTexts[menu][item] = text;
        menuButtons[menu][item] = false;
        font.setPalette(highlighted ? 2 : 0);
        font.drawString(graphics, text, screenWidth / 2 + dx, MENU_TOP + item * MENU_ROW + MENU_ROW / 2 + dy,
                ag.HCENTER | ag.VCENTER);
    }

    /** A label in the menu font at the item's row, drawn now: palette (-1: 2, the labels' colour), anchor as in ag. */
    static void addMenuLabel(String text, int menu, int item, int palette, int anchor, int dx, int dy) {
        menuTexts[menu][item] = text;
        menuButtons[menu][item] = false;
        menuFont.setPalette(palette < 0 ? 2 : palette);
        menuFont.drawString(graphics, text, screenWidth / 2 + dx, MENU_TOP + item * MENU_ROW + 4 + dy,
                anchor | ag.HCENTER);
    }

    /** A button at the item's row and the row below (its caption), drawn now; lighter when selected. */
    static void addMenuButton(SpriteSheet font, int menu, int item, boolean selected, boolean unused) {
        menuTexts[menu][item] = null;
        menuButtons[menu][item] = true;
        graphics.setColor(selected ? 0x4070C0 : 0x305080);
        graphics.fillRect(MENU_X, MENU_TOP + item * MENU_ROW + 2, screenWidth - 2 * MENU_X, 2 * MENU_ROW - 4);
    }

    /** Draws the items first..last of menu as stored (always centred), the selected button lighter. */
    static void drawMenu(SpriteSheet font, int menu, int first, int last, int selection, boolean centred) {
        for (int i = first; i <= last; i++) {
            if (menuButtons[menu][i]) {
                addMenuButton(font, menu, i, i == selection, false);
            } else if (menuTexts[menu][i] != null) {
                addMenuText(font, menuTexts[menu][i], menu, i, false, 0, 0);
            }
        }
    }

    /** Routes what the online service hands back to SocialManager and the online fields. */
    static final class OnlineRouter implements OnlineListener {
        public void onResponse(int type, String tag, JsonData data, String error) {
            try {
                if (error != null) {
                    onError(type, tag, error);
                } else {
                    onAnswer(type, tag, data);
                }
            } catch (JSONException e) {
                debugLog("online answer " + type + " " + tag + ": " + e);
            }
        }

        public void onChatMessage(String text) {
            SocialManager.parseChatMessage(text);
        }

        /**
         * A cloud-save restore offer goes to SocialManager and asks the player; other messages are kept as new (in the
         * inbox), a friend's adding reloads the friends, a group request is told, and a PvP replay notice (this base
         * was attacked) takes the loss it carries and fetches the fight.
         */
        public void onMessage(String message) {
            try {
                if (message.indexOf("seshatSaveKey") >= 0) {
                    SocialManager.handleGlcloudMessages(message);
                    if (SocialManager.glcloudMessageId.length() > 0) {
                        openPopup(getLocalizedText(1405), ACTION_RESTORE);
                    }
                    return;
                }
                JsonData data = new JsonData(message);
                SocialManager.appendMessage(data.getString("id"), 0);
                inbox.add(data);
                if (data.get("type").equals("friend")) {
                    SocialManager.openFriendList();
                } else if (data.get("type").equals("group_request")) {
                    showMessage(TEXT_REQUEST_CAME);
                } else if (data.get("type").equals("message")) {
                    String[] fields = String.valueOf(new JsonData(data.getString("body")).get("text")).split(":");
                    if (fields.length == 11 && fields[0].equals("0")) {
                        inbox.remove(data);
                        // the base was attacked: its loss, as the attacker sent it to the server, is taken here too
                        addRankPoints(Integer.parseInt(fields[5]));
                        coins += Integer.parseInt(fields[6]);
                        food += Integer.parseInt(fields[7]);
                        markDirty(0);
                        saveAll(deviceName);
                        SocialManager.getPvpReplay(me(), fields[9] + ":" + fields[10]);
                    }
                }
            } catch (JSONException e) {
                debugLog("online message: " + e);
            }
        }

        private static void onAnswer(int type, String tag, JsonData data) throws JSONException {
            switch (type) {
                case RequestType.LOGIN:
                    SocialManager.joinRoom(CHAT_ROOM, null);
                    SocialManager.showMyGroup(Social.getCredentialType(), Social.getCredentialName(), null);
                    break;
                case RequestType.CREATE_PROFILE:
                    // a new account's first save: the shield first, as saveProfile reads _sh_e
                    SocialManager.saveShield();
                    SocialManager.saveProfile();
                    break;
                case RequestType.GET_DATA:
                    if (tag != null) {
                        // sendOfflineMessage: the other player's profile came; the tag is the message
                        SocialManager.sendMessage(data.getString("credential"), tag, null);
                    }
                    break;
                case RequestType.FIND_PVP:
                    SocialManager.loadPvpInfo(data);
                    break;
                case RequestType.GET_LEADERBOARD:
                case RequestType.RETRIEVE_ENTRY:
                case RequestType.LIST_GROUP:
                    SocialManager.putCache(tag != null ? tag : "grouplist", data.getArray("entries"));
                    setWaiting(false);
                    break;
                case RequestType.POST_ENTRY:
                    if ("UPDATE_LEADERBOARD".equals(tag)) {
                        setWaiting(false);
                    }
                    break;
                case RequestType.GET_FRIENDS:
                case RequestType.REMOVE_FRIEND:
                    SocialManager.putCache("friendlist", data.getArray("entries"));
                    setFriendCount(data.getArray("entries").length);
                    break;
                case RequestType.CREATE_GROUP:
                case RequestType.SHOW_MY_GROUP:
                case RequestType.JOIN_GROUP:
                case RequestType.ACCEPT_REQUEST:
                case RequestType.KICK_MEMBER:
                case RequestType.UPDATE_GROUP_ATTR:
                    groupData = data;
                    groupLoaded = true;
                    groupId = data.has("name") ? data.getString("id") : null;
                    break;
                case RequestType.LEAVE_GROUP:
                    groupData = new JsonData();
                    SocialManager.resetChatRoom();
                    break;
                case RequestType.GET_ACCOUNT_INFO:
                    if (tag != null) {
                        // getAccountInfo's answer, kept under its tag
                        SocialManager.putCache(tag, new JsonData[] {data});
                    }
                    break;
                case RequestType.JOIN_ROOM:
                    SocialManager.addGlobalWelcome();
                    SocialManager.chatRoomCount = data.getInt("count");
                    break;
                case RequestType.GET_ROOM:
                    SocialManager.chatRoomCount = data.getInt("count");
                    break;
                default:
                    break;
            }
        }

        /** Errors end the waiting; a lost profile is made again; with no opponent the search ends. */
        private static void onError(int type, String tag, String error) {
            debugLog("online error " + type + " " + tag + ": " + error);
            setWaiting(false);
            if (type == RequestType.GET_DATA && tag == null && error.startsWith("profile not found")) {
                SocialManager.newAccount = true;
                SocialManager.phase = 0;
            } else if (type == RequestType.FIND_PVP) {
                SocialManager.resetPvpData();
            }
        }
    }

    // ---- analytics

    /** The online session is logged in. */
    static boolean isConnected() {
        return Social.isLoggedIn();
    }

    /** The online profile has been loaded into the game. */
    static boolean isSynced() {
        return profileLoaded;
    }

    static int getGold() {
        return cash;
    }

    static int getLevel() {
        return playerLevel;
    }

    static int getTutorialId() {
        return tutorialStep;
    }

    static int getCoinsTotal() {
        return coins;
    }

    /** The highest level of any building. */
    static int getMaxLevel() {
        int max = 0;
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.kind == 3) {
                max = Math.max(max, u.getLevel());
            }
        }
        return max;
    }

    /** The potions the player holds. */
    static int getConsumables() {
        int count = 0;
        for (int i = 0; i < potions.length; i++) {
            count += potions[i];
        }
        return count;
    }

    static int getGamesWon() {
        return SocialManager.pvpWinCount;
    }

    static int getGamesLost() {
        return SocialManager.getBattleCount() - SocialManager.pvpWinCount;
    }

    /** The camp's level. */
    static int getOrgLevel() {
        return GameUnit.maxLevelOfKind(18);
    }

    /** The tutorial's progress toward its goal. */
    static int getProgress() {
        return goalProgress;
    }

    /** No report reads values by event key: nothing to keep. */
    static void setEventValue(int key, int a, int b) {
    }

    /**
     * The app stops while visiting another base: the visit ends and the own base comes back (no visit in this port).
     */
    static void suspendState() {
        gameState = STATE_HOME;
        reloadGame();
    }

    /** Saves the game and the world (on pause, and when the app ends). */
    static void saveOnExit() {
        markDirty(0);
        saveAll(deviceName);
        if (!isDeviceNameEmpty(deviceName)) {
            saveLevelInfo();
        }
    }
}
