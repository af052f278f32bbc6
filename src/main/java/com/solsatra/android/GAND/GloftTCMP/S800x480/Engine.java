package com.solsatra.android.GAND.GloftTCMP.S800x480;

import com.solsatra.android2d.socialnetwork.GraphUser;

/**
 * The game's main class (skeleton: bodies marked TODO are placeholders to be written).
 */
public class Engine extends GLLib {
    public Engine(GloftTCMP midlet, a.a.b.p display) {
        super(midlet, display);
    }

    protected void drawFrame() { } // TODO(Part 6)

    // ===== Part 4 =====
    static GameUnit currentLevel;
    static GameUnit[] levelObjects;
    static JsonData groupData;
    static Object[] objectPool;
    static SpriteSheet font;
    static SpriteSheet[] slotViews;
    static String deviceName;
    static String formatScore(int p0) { return null; } // TODO(Part 4)
    static String getLocalizedText(int p0) { return null; } // TODO(Part 4)
    static String getText(int p0, boolean p1) { return null; } // TODO(Part 4)
    static boolean bigCity;
    static boolean canFitSlot(int p0) { return false; } // TODO(Part 4)
    static boolean canOpenPanel() { return false; } // TODO(Part 4)
    static boolean canPrompt() { return false; } // TODO(Part 4)
    static boolean canScroll() { return false; } // TODO(Part 4)
    static boolean checkProgress(int p0, int p1) { return false; } // TODO(Part 4)
    static boolean debugDraw;
    static boolean groupLoaded;
    static boolean hasChatRoom() { return false; } // TODO(Part 4)
    static boolean hasPendingGold;
    static boolean hideProgress;
    static boolean iconsHidden;
    static boolean inputBlocked;
    static boolean isAltMode() { return false; } // TODO(Part 4)
    static boolean isAnyScreenActive() { return false; } // TODO(Part 4)
    static boolean isBoostActive(int p0, int p1, long p2, boolean p3) { return false; } // TODO(Part 4)
    static boolean isChannelPlaying(int p0) { return false; } // TODO(Part 4)
    static boolean isCityInfoValid() { return false; } // TODO(Part 4)
    static boolean isDetailHidden() { return false; } // TODO(Part 4)
    static boolean isDeviceNameEmpty(String p0) { return false; } // TODO(Part 4)
    static boolean isEditMode() { return false; } // TODO(Part 4)
    static boolean isEmptyRect(int[] p0) { return false; } // TODO(Part 4)
    static boolean isFastMode() { return false; } // TODO(Part 4)
    static boolean isFinalState() { return false; } // TODO(Part 4)
    static boolean isFrozen() { return false; } // TODO(Part 4)
    static boolean isIdOn(int p0) { return false; } // TODO(Part 4)
    static boolean isIdleState() { return false; } // TODO(Part 4)
    static boolean isInGame() { return false; } // TODO(Part 4)
    static boolean isMenuShown() { return false; } // TODO(Part 4)
    static boolean isProgressionActive() { return false; } // TODO(Part 4)
    static boolean isScaledDisplay() { return false; } // TODO(Part 4)
    static boolean isSlotFree(int p0) { return false; } // TODO(Part 4)
    static boolean isSlotFull(int p0, int p1, int p2, int p3, int p4) { return false; } // TODO(Part 4)
    static boolean isSoundEnabled() { return false; } // TODO(Part 4)
    static boolean isStateOneActive() { return false; } // TODO(Part 4)
    static boolean isStateThreeActive() { return false; } // TODO(Part 4)
    static boolean isTimeoutFlagSet() { return false; } // TODO(Part 4)
    static boolean isTouchConsumed() { return false; } // TODO(Part 4)
    static boolean isTouchDragged() { return false; } // TODO(Part 4)
    static boolean isTouchHeld() { return false; } // TODO(Part 4)
    static boolean isTouchPressed() { return false; } // TODO(Part 4)
    static boolean isTouchReleased() { return false; } // TODO(Part 4)
    static boolean isTutorialMode() { return false; } // TODO(Part 4)
    static boolean isValidLayout(int[] p0) { return false; } // TODO(Part 4)
    static boolean isVisiting() { return false; } // TODO(Part 4)
    static boolean menuLocked;
    static boolean overlaps(int[] p0, int[] p1) { return false; } // TODO(Part 4)
    static boolean pendingPrompt;
    static boolean rollChance() { return false; } // TODO(Part 4)
    static boolean testHit(int p0, int p1, boolean p2) { return false; } // TODO(Part 4)
    static boolean tryPurchase(int p0, int p1, boolean p2) { return false; } // TODO(Part 4)
    static byte[] baseMap;
    static byte[] ensureCapacity(byte[] p0, int p1) { return null; } // TODO(Part 4)
    static byte[] levelTiles;
    static byte[] mapCells;
    static int adjustStat(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int bestScore;
    static int bonusA;
    static int bonusB;
    static int bonusValue(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int bonusX;
    static int calcBonus(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int calcTotalValue() { return 0; } // TODO(Part 4)
    static int cameraX;
    static int cameraY;
    static int clamp(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int coinCount;
    static int complementBits(int p0) { return 0; } // TODO(Part 4)
    static int computeBonus() { return 0; } // TODO(Part 4)
    static int computeLevelTime(int p0, int p1) { return 0; } // TODO(Part 4)
    static int computeTier(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int computeTotal() { return 0; } // TODO(Part 4)
    static int countItems(int p0) { return 0; } // TODO(Part 4)
    static int counter;
    static int counterId;
    static int difficulty;
    static int displayedLevel;
    static int distanceSq(int p0, int p1, int p2, int p3) { return 0; } // TODO(Part 4)
    static int dragStartX2;
    static int dragStartY2;
    static int encodeLevel(int p0) { return 0; } // TODO(Part 4)
    static int fillBytes(byte[] p0, byte p1) { return 0; } // TODO(Part 4)
    static int findSlotSecondValue(int p0) { return 0; } // TODO(Part 4)
    static int findSlotValue(int p0) { return 0; } // TODO(Part 4)
    static int getBonus(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int getBonusValue(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int getCardValue(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getCombatModifier(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int getCounter(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getCurrentLevel() { return 0; } // TODO(Part 4)
    static int getDelayFor(int p0) { return 0; } // TODO(Part 4)
    static int getFlag(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getFootprintHeight(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getFootprintWidth(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getHighScore() { return 0; } // TODO(Part 4)
    static int getItemCount(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getItemId(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getLastSpawnTime(int p0) { return 0; } // TODO(Part 4)
    static int getLevelObjectCount() { return 0; } // TODO(Part 4)
    static int getLevelScore(int p0) { return 0; } // TODO(Part 4)
    static int getLocalResource(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getLookupValue(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getMaxTier(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int getProgress(GameUnit p0) { return 0; } // TODO(Part 4)
    static int getRemoteResource(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getScrollPos() { return 0; } // TODO(Part 4)
    static int getSlotAmount(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int getSlotAt(int p0) { return 0; } // TODO(Part 4)
    static int getSlotStat(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getSpawnParam(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getStatIndex(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getStock(int p0) { return 0; } // TODO(Part 4)
    static int getStockAt(int p0, int p1) { return 0; } // TODO(Part 4)
    static int getTableValue(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int getTime() { return 0; } // TODO(Part 4)
    static int getUpgradeReward(GameUnit p0) { return 0; } // TODO(Part 4)
    static int getValue(int p0, int p1, int p2, int p3) { return 0; } // TODO(Part 4)
    static int getWorkerCount(int p0) { return 0; } // TODO(Part 4)
    static int goalCount;
    static int goalProgress;
    static int layoutMode;
    static int level;
    static int levelIndex;
    static int mapSlotToIndex(int p0) { return 0; } // TODO(Part 4)
    static int mixCounters(int p0, int p1, int p2) { return 0; } // TODO(Part 4)
    static int negateBits(int p0) { return 0; } // TODO(Part 4)
    static int randomOutside(int p0, int p1, int p2, int p3) { return 0; } // TODO(Part 4)
    static int randomRange(int p0, int p1) { return 0; } // TODO(Part 4)
    static int resetCounter(int p0) { return 0; } // TODO(Part 4)
    static int scale(int p0) { return 0; } // TODO(Part 4)
    static int scaleByFps(int p0) { return 0; } // TODO(Part 4)
    static int scaleSpeed(int p0) { return 0; } // TODO(Part 4)
    static int scaleStat(int p0) { return 0; } // TODO(Part 4)
    static int scaleToScreen(int p0) { return 0; } // TODO(Part 4)
    static int scrollLimit;
    static int scrollLimitY;
    static int sprites;
    static int sumUpgradeCost() { return 0; } // TODO(Part 4)
    static int toDistance(int p0) { return 0; } // TODO(Part 4)
    static int toScreen(int p0) { return 0; } // TODO(Part 4)
    static int touchX;
    static int touchY;
    static int upgradeLevel;
    static int viewCenterX;
    static int viewCenterY;
    static int viewHalfHeight;
    static int viewHalfWidth;
    static int worldHeight;
    static int worldToView(int p0) { return 0; } // TODO(Part 4)
    static int worldWidth;
    static int zoomScale;
    static int[] buildingSprites;
    static int[] defaultSprites;
    static int[] getTemplate(int p0) { return null; } // TODO(Part 4)
    static int[] propSprites;
    static int[] resizeArray(int[] p0, int p1) { return null; } // TODO(Part 4)
    static int[] resourceSprites;
    static int[] spawnTypes;
    static int[] unitSpriteTable;
    static int[] unitSprites;
    static int[] visitorCounts;
    static int[][] colData;
    static int[][] itemLevelTable;
    static int[][] laTable;
    static int[][] levelGoals;
    static long lastTimerMillis;
    static long[][] slotData;
    static void addPrimaryResource(int p0) {  } // TODO(Part 4)
    static void addReward(int p0) {  } // TODO(Part 4)
    static void addSecondaryResource(int p0) {  } // TODO(Part 4)
    static void addStat(int p0, int p1) {  } // TODO(Part 4)
    static void addValue(int p0, int p1) {  } // TODO(Part 4)
    static void applyArray(int[] p0) {  } // TODO(Part 4)
    static void applyViewOffset(int p0, int p1, boolean p2) {  } // TODO(Part 4)
    static void beginDraw() {  } // TODO(Part 4)
    static void beginLayer(int p0) {  } // TODO(Part 4)
    static void beginSection(int p0) {  } // TODO(Part 4)
    static void beginTileDraw() {  } // TODO(Part 4)
    static void clearArray(int[] p0) {  } // TODO(Part 4)
    static void drawLabel(a.a.b.ag p0, String p1, int p2, int p3, boolean p4, int p5, int p6) {  } // TODO(Part 4)
    static void drawSprite(int p0, int p1, int p2, int p3, int p4, int p5, boolean p6) {  } // TODO(Part 4)
    static void drawText(int p0, int p1, int p2, int p3) {  } // TODO(Part 4)
    static void endDraw() {  } // TODO(Part 4)
    static void endLayer(int p0) {  } // TODO(Part 4)
    static void endSection(int p0) {  } // TODO(Part 4)
    static void endTileDraw() {  } // TODO(Part 4)
    static void initObjectQueue(int p0) {  } // TODO(Part 4)
    static void markDirty(int p0) {  } // TODO(Part 4)
    static void markSpawned(int p0) {  } // TODO(Part 4)
    static void onIdle() {  } // TODO(Part 4)
    static void onProgressChanged() {  } // TODO(Part 4)
    static void onUpgradeStart() {  } // TODO(Part 4)
    static void openDialog(int p0) {  } // TODO(Part 4)
    static void openScreen10() {  } // TODO(Part 4)
    static void openScreen11() {  } // TODO(Part 4)
    static void openScreen15() {  } // TODO(Part 4)
    static void openScreen9() {  } // TODO(Part 4)
    static void playBuildingTrapSound() {  } // TODO(Part 4)
    static void playImpactSound() {  } // TODO(Part 4)
    static void playScreenSound(int p0) {  } // TODO(Part 4)
    static void playUnitTrapSound() {  } // TODO(Part 4)
    static void popDrawState() {  } // TODO(Part 4)
    static void pushDrawState() {  } // TODO(Part 4)
    static void pushObject(Integer p0) {  } // TODO(Part 4)
    static void queueEffect(int p0, int p1) {  } // TODO(Part 4)
    static void refreshCells() {  } // TODO(Part 4)
    static void refreshHud() {  } // TODO(Part 4)
    static void refreshMap() {  } // TODO(Part 4)
    static void releaseBuilders(int p0) {  } // TODO(Part 4)
    static void releaseSlot(int p0, int p1) {  } // TODO(Part 4)
    static void saveEvent(GameUnit p0) {  } // TODO(Part 4)
    static void saveGame() {  } // TODO(Part 4)
    static void saveLevelInfo() {  } // TODO(Part 4)
    static void saveLevelInfoExtend() {  } // TODO(Part 4)
    static void saveTurnState(int p0) {  } // TODO(Part 4)
    static void scrollTo(int p0, int p1) {  } // TODO(Part 4)
    static void selectPanel1() {  } // TODO(Part 4)
    static void setActive(boolean p0) {  } // TODO(Part 4)
    static void setCarryMode(boolean p0) {  } // TODO(Part 4)
    static void setCounter(int p0, int p1) {  } // TODO(Part 4)
    static void setEditMode(boolean p0) {  } // TODO(Part 4)
    static void setHasSelection(boolean p0) {  } // TODO(Part 4)
    static void setMapState(int p0) {  } // TODO(Part 4)
    static void setOverlayAlpha(int p0, int p1) {  } // TODO(Part 4)
    static void setVolume(int p0) {  } // TODO(Part 4)
    static void showMainMenu() {  } // TODO(Part 4)
    static void showMessage(int p0) {  } // TODO(Part 4)
    static void showOptionsMenu() {  } // TODO(Part 4)
    static void unlockItem(int p0, int p1) {  } // TODO(Part 4)
    static void updateHpBar(boolean p0) {  } // TODO(Part 4)
    // ===== end Part 4 =====

    // ===== Part 5 =====
    static OnlineService onlineService;
    static SpriteSheet menuFont;
    static String authProvider;
    static String buildChatText(String[][] p0) { return null; } // TODO(Part 5)
    static String chatText;
    static String getFacebookName(GraphUser p0) { return null; } // TODO(Part 5)
    static String groupId;
    static String userName;
    static String[] roomMessages;
    static boolean backPressed;
    static boolean cardsChanged;
    static boolean facebookShared;
    static boolean isBackPressed() { return false; } // TODO(Part 5)
    static boolean isChatOpen() { return false; } // TODO(Part 5)
    static boolean isFacebookConnected() { return false; } // TODO(Part 5)
    static boolean isFighting() { return false; } // TODO(Part 5)
    static boolean isNetworkAvailable() { return false; } // TODO(Part 5)
    static boolean isPopupActive() { return false; } // TODO(Part 5)
    static boolean isSelectPressed() { return false; } // TODO(Part 5)
    static boolean isServerReachable() { return false; } // TODO(Part 5)
    static boolean profileLoaded;
    static boolean tutorialDone;
    static byte arenaPrevType;
    static byte arenaType;
    static byte getWorld() { return 0; } // TODO(Part 5)
    static byte unlockLevel;
    static byte[] cardMaxStates;
    static byte[] cardStates;
    static byte[] friendRewards;
    static int cash;
    static int castleLevel;
    static int challengeLevel;
    static int coins;
    static int experience;
    static int food;
    static int getFaction() { return 0; } // TODO(Part 5)
    static int getSelection(int p0, int p1, int p2) { return 0; } // TODO(Part 5)
    static int lastLoginTime;
    static int loginCount;
    static int playerLevel;
    static int rankChange;
    static int rankPoints;
    static int screen;
    static int shieldDuration;
    static int stateIndex;
    static int tutorialStep;
    static int[] specialSlots;
    static int[] stateStack;
    static long arenaStart;
    static long nowSeconds() { return 0; } // TODO(Part 5)
    static long shieldStart;
    static long[] buildingTimes;
    static long[] resourceTimes;
    static long[][] armyTimes;
    static void addMenuButton(SpriteSheet p0, int p1, int p2, boolean p3, boolean p4) {  } // TODO(Part 5)
    static void addMenuLabel(String p0, int p1, int p2, int p3, int p4, int p5, int p6) {  } // TODO(Part 5)
    static void addMenuText(SpriteSheet p0, String p1, int p2, int p3, boolean p4, int p5, int p6) {  } // TODO(Part 5)
    static void addRankPoints(int p0) {  } // TODO(Part 5)
    static void drawMenu(SpriteSheet p0, int p1, int p2, int p3, int p4, boolean p5) {  } // TODO(Part 5)
    static void drawPopup() {  } // TODO(Part 5)
    static void handleAction(int p0) {  } // TODO(Part 5)
    static void refreshConnection() {  } // TODO(Part 5)
    static void saveAll(String p0) {  } // TODO(Part 5)
    static void setAchievement(int p0, int p1) {  } // TODO(Part 5)
    static void setCash(int p0) {  } // TODO(Part 5)
    static void setCoins(int p0) {  } // TODO(Part 5)
    static void setFood(int p0) {  } // TODO(Part 5)
    static void setFriendCount(int p0) {  } // TODO(Part 5)
    static void setLevel(int p0) {  } // TODO(Part 5)
    static void setMenuItem(int p0, int p1, int p2, int p3) {  } // TODO(Part 5)
    static void setPotion(int p0, byte p1) {  } // TODO(Part 5)
    static void setRankPoints(int p0) {  } // TODO(Part 5)
    static void setSavedWorld(byte p0) {  } // TODO(Part 5)
    static void setScheduleTime(int p0, int p1) {  } // TODO(Part 5)
    static void setSoldier(int p0, int p1) {  } // TODO(Part 5)
    static void setWaiting(boolean p0) {  } // TODO(Part 5)
    static void setWorld(byte p0) {  } // TODO(Part 5)
    static void showText(int p0, boolean p1) {  } // TODO(Part 5)
    static void updateCards() {  } // TODO(Part 5)
    static void updateMenu(int p0) {  } // TODO(Part 5)
    static void updatePopup() {  } // TODO(Part 5)
    // ===== end Part 5 =====

    // ===== Part 6 =====
    static boolean f2pBootstrap;
    static boolean isConnected() { return false; } // TODO(Part 6)
    static boolean isLevelActive() { return false; } // TODO(Part 6)
    static boolean isMultiPlayer() { return false; } // TODO(Part 6)
    static boolean isSinglePlayer() { return false; } // TODO(Part 6)
    static boolean isSynced() { return false; } // TODO(Part 6)
    static int gameState;
    static int getCoinsTotal() { return 0; } // TODO(Part 6)
    static int getConsumables() { return 0; } // TODO(Part 6)
    static int getGamesLost() { return 0; } // TODO(Part 6)
    static int getGamesWon() { return 0; } // TODO(Part 6)
    static int getGold() { return 0; } // TODO(Part 6)
    static int getItemType(int p0, int p1) { return 0; } // TODO(Part 6)
    static int getLevel() { return 0; } // TODO(Part 6)
    static int getMaxLevel() { return 0; } // TODO(Part 6)
    static int getMaxMoney() { return 0; } // TODO(Part 6)
    static int getMaxPower() { return 0; } // TODO(Part 6)
    static int getMomLevel() { return 0; } // TODO(Part 6)
    static int getOrgLevel() { return 0; } // TODO(Part 6)
    static int getProgress() { return 0; } // TODO(Part 6)
    static int getSlotBonusXp(int p0) { return 0; } // TODO(Part 6)
    static int getSlotExtraXp(int p0) { return 0; } // TODO(Part 6)
    static int getSlotXp(int p0) { return 0; } // TODO(Part 6)
    static int getTutorialId() { return 0; } // TODO(Part 6)
    static int lastLevel;
    static void initialize() {  } // TODO(Part 6)
    static void saveOnExit() {  } // TODO(Part 6)
    static void setEventValue(int p0, int p1, int p2) {  } // TODO(Part 6)
    static void suspendState() {  } // TODO(Part 6)
    void pause() {  } // TODO(Part 6)
    void resume() {  } // TODO(Part 6)
    // ===== end Part 6 =====
}
