/*
 * Maps game-side ids (events, item types, levels, achievements, errors, slots, modes, regions) to
 * analytics codes through flat lookup tables, and sends analytics events through a static
 * TrackingManager. Every event send passes through dispatchEvent, which drops the event while the
 * manager is null, so nothing is delivered until reportDeviceInfo has created it. Numeric payload
 * entries are strings with an "INT:" prefix, and most are filled from Engine state at send time.
 * setPendingParams stores a mode and submode that the next sendTrackEvent reads and then resets to
 * zero. The class also keeps timestamps and daily counters that it persists through GLLib records
 * "TC_GLOT" and "TC_GLOT_LEADERBOARD".
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class AnalyticsTracker
{
    /**
     * Assigned only by reportDeviceInfo; while it is null, event sends and the pause, resume, stop
     * and destroy calls do nothing.
     */
    private static com.solsatra.analytics.tracking.TrackingManager trackingManager = null;
    static boolean debugMode = false;
    
    /**
     * Pairs of (game event id, analytics code); registerEventIds steps by two and reads only the
     * first value of each pair.
     */
    private static int eventIdTable[] = {
        0, 106804,
        1, 106807,
        16, 106810,
        15, 106840,
        3, 106813,
        2, 106816,
        4, 106819,
        5, 106825,
        6, 106828,
        7, 106831,
        17, 106834,
        18, 106837,
        8, 113013,
        9, 113016,
        10, 113028,
        11, 131082,
        12, 131083,
        13, 131084,
        14, 131085
    };
    
    /**
     * Pairs of (status name, code held as a string) read by lookupStatusName.
     */
    private static String statusNameTable[] = {
        "open", "107334",
        "member_approved", "107335",
        "owner_approved", "107333"
    };
    
    /**
     * Pairs read by lookupStatusCode; the (-1, -1) pairs fill unused slots, so looking up -1
     * matches the first of them and returns -1.
     */
    private static int statusCodeTable[] = {
        -1, -1, 38, 112624,
        -1, -1, -1, -1,
        -1, -1, -1, -1, 41, 112618,
        -1, -1
    };
        
    static boolean eventsRegistered = false;
        
    /**
     * Pairs of (difficulty, code) read by lookupDifficultyCode.
     */
    private static int difficultyCodeTable[] = {
        0, 42604,
        1, 42606,
        2, 42605
    };
    
    /**
     * Pairs of (mode, code); lookupModeIcon's category 4 returns the same code for j 0 to 5 as
     * this table does.
     */
    private static int modeCodeTable[] = {
        0, 56055,
        1, 56050,
        2, 56054,
        3, 56053,
        4, 56051,
        5, 56052
    };
    
    /**
     * Triples of (item type, base reward id, group code): lookupRewardId adds level minus one to
     * the base, and lookupRewardCode returns the group code, e.g. type 3 at level 4 gives 55947 +
     * 3 = 55950 with group 50057.
     */
    private static int rewardCodeTable[] = {
        6, 106927, 50055,
        1, 109196, 50055,
        22, 106957, 50055,
        3, 55947, 50057,
        18, 55957, 50057,
        4, 55967, 50057,
        21, 106956, 50057,
        20, 55907, 50055,
        7, 106937, 50056,
        10, 55927, 109399,
        9, 55937, 109399,
        2, 55990, 50058,
        13, 109159, 50058,
        5, 56020, 50058,
        12, 109434, 50058,
        8, 56030, 50058,
        11, 109433, 50058,
        16, 55970, 50058,
        17, 106972, 50058,
        62, 106982, 50058,
        61, 106983, 50058
    };

    /**
     * Pairs of (error number, code); sendTrackEvent looks up error 29 on every call, which this
     * table maps to 131154.
     */
    private static int errorCodeTable[] = {
        10, 131146,
        11, 131148,
        12, 131147,
        14, 131143,
        22, 131149,
        23, 131150,
        24, 131151,
        25, 131156,
        26, 131152,
        28, 131153,
        29, 131154,
        30, 131159,
        31, 131155,
        33, 131157,
        34, 131158,
        35, 131160,
        37, 131161,
        38, 131162,
        39, 131163,
        40, 131164,
        41, 131166,
        42, 131165,
        43, 131167,
        44, 131168,
        45, 131169,
        46, 131170,
        47, 131174,
        48, 131171,
        49, 131172,
        50, 131173
    };
    
    /**
     * Triples of (level, code, subcode); only the listed levels match, so level 11 gives 116437
     * and 42665 while level 5 gives -1 from both lookups.
     */
    private static int levelCodeTable[] = {
        0, 116437, 42662,
        11, 116437, 42665,
        12, 116438, 42662,
        17, 116438, 42665,
        18, 116439, 42662,
        27, 116439, 42665,
        28, 116440, 42662,
        55, 116440, 42665
    };

    /**
     * Quadruples of (achievement, code, subcode, extra code), scanned with a stride of four by the
     * three lookupAchievement methods.
     */
    private static int achievementCodeTable[] = {
        0, 56040, 109445, 109545,
        1, 56041, 109455, 109546,
        2, 56045, 109495, 109550,
        3, 56042, 109465, 109547,
        4, 56046, 109525, 109553,
        5, 56044, 109485, 109549,
        6, 56043, 109475, 109548,
        7, 56047, 109505, 109551,
        8, 56049, 109535, 109554,
        9, 56048, 109515, 109552
    };
    
    /**
     * Pairs of (region, code); 111512, the code for region 2, is the value sendTrackEvent tests
     * its first argument against.
     */
    private static int regionCodeTable[] = {
        0, 111510,
        1, 111511,
        2, 111512
    };
    
    private static boolean initialized = false;
    static int appState;
    
    /**
     * Set by setPendingParams and cleared by sendTrackEvent after use, so a pending mode affects
     * only one event.
     */
    private static int pendingMode;
    private static int pendingSubMode;

    /**
     * Triples of (row, column, code) for rows 0 to 2 and columns 0 to 4.
     */
    private static int slotCodeTable[] = {
        0, 0, 106985,
        0, 1, 106986,
        0, 2, 106987,
        0, 3, 106988,
        0, 4, 106989,
        1, 0, 106990,
        1, 1, 106991,
        1, 2, 106992,
        1, 3, 106993,
        1, 4, 106994,
        2, 0, 106995,
        2, 1, 106996,
        2, 2, 106997,
        2, 3, 106998,
        2, 4, 106999
    };

    /**
     * Matches both keys in one scan with stride three, e.g. (1, 2) gives 106992 and (3, 0) finds
     * no row and gives -1.
     */
    static int lookupSlotCode(int i, int j)
    {
        for(int k = 0; k < slotCodeTable.length; k += 3)
            if(i == slotCodeTable[k] && j == slotCodeTable[k + 1])
                return slotCodeTable[k + 2];

        return -1;
    }

    static int lookupStatusIcon(int i, int j)
    {
        // Categories 0 and 5 share one fixed code and 4 has its own; 1 to 3 go through the item
        // type that Engine.getItemType finds for (i, j), and only those categories use j.
        switch(i)
        {
        case 0:
        case 5:
            return 50059;

        default:
            return -1;

        case 4:
            return 110011;

        case 1:
        case 2:
        case 3:
            // Gives -1 when the item type is not in rewardCodeTable.
            return lookupRewardCode(Engine.getItemType(i, j));
        }
    }

    static int lookupModeIcon(int i, int j)
    {
        // i picks a category and j an entry in it; categories 1 to 3, and category 0 beyond j = 5,
        // use the item's reward id at level 1.
        switch(i)
        {
        case 0:
            switch(j)
            {
            case 0:
                return 112279;

            case 1:
                return 112280;

            case 2:
                return 112281;

            case 3:
                return 109412;

            case 4:
                return 109410;

            case 5:
                return 109411;

            default:
                return lookupRewardId(Engine.getItemType(i, j), 1);
            }

        case 1:
        case 2:
        case 3:
            return lookupRewardId(Engine.getItemType(i, j), 1);

        // Category 5 knows only j 0 to 2; any other j gives -1.
        case 5:
            switch(j)
            {
            case 0:
                return 104648;

            case 1:
                return 104649;

            case 2:
                return 104650;

            default:
                return -1;
            }

        // Same mapping as modeCodeTable.
        case 4:
            switch(j)
            {
            case 0:
                return 56055;

            case 1:
                return 56050;

            case 2:
                return 56054;

            case 3:
                return 56053;

            case 4:
                return 56051;

            case 5:
                return 56052;

            default:
                return -1;
            }
        }

        // Reached only when i is outside 0 to 5, since every inner case returns.
        return -1;
    }

    static void registerEventIds()
    {
        // Calls Engine.setEventValue(id, 2, 0) once for each game event id in the table.
        for(int i = 0; i < eventIdTable.length; i += 2)
            Engine.setEventValue(eventIdTable[i], 2, 0);

    }

    // Item types 4 and 11 use their own id ranges from level 2 upward.
    static int lookupRewardId(int i, int j)
    {
        // Levels below 1 become 1 and above 10 become 10, so each type spans at most ten
        // consecutive ids.
        j = Engine.clamp(j, 1, 10);
        for(int k = 0; k < rewardCodeTable.length; k += 3)
        {
            // These checks run on the first pass and do not depend on the table, e.g. type 4 at
            // level 3 gives 106947 + 1 = 106948; at level 1 type 4 falls through to its table row
            // and gives 55967.
            if(i == 4 && j >= 2)
                return 106947 + j - 2;
            if(i == 11 && j >= 2)
                return 112062 + j - 2;
            // For other types, e.g. type 6 at level 3 gives 106927 + 2 = 106929; an unknown type
            // scans the whole table and ends at -1.
            if(i == rewardCodeTable[k])
                return rewardCodeTable[k + 1] + j - 1;
        }

        return -1;
    }

    static int lookupRewardCode(int i)
    {
        // Returns the third column of the matching row, -1 for an unknown type.
        for(int j = 0; j < rewardCodeTable.length; j += 3)
            if(i == rewardCodeTable[j])
                return rewardCodeTable[j + 2];

        return -1;
    }

    private static int lookupErrorCode(int i)
    {
        // Unknown error numbers give -1, which sendTrackEvent sends unchanged.
        for(int j = 0; j < errorCodeTable.length; j += 2)
            if(i == errorCodeTable[j])
                return errorCodeTable[j + 1];

        return -1;
    }

    static int lookupLevelCode(int i)
    {
        // Exact match only, as levelCodeTable lists single levels, not ranges.
        for(int j = 0; j < levelCodeTable.length; j += 3)
            if(i == levelCodeTable[j])
                return levelCodeTable[j + 1];

        return -1;
    }

    static int lookupLevelSubCode(int i)
    {
        for(int j = 0; j < levelCodeTable.length; j += 3)
            if(i == levelCodeTable[j])
                return levelCodeTable[j + 2];

        return -1;
    }

    static int lookupAchievementCode(int i)
    {
        // The three achievement lookups share one scan pattern and differ only in the column they
        // return (+1, +2 or +3).
        for(int j = 0; j < achievementCodeTable.length; j += 4)
            if(i == achievementCodeTable[j])
                return achievementCodeTable[j + 1];

        return -1;
    }

    static int lookupAchievementSubCode(int i)
    {
        for(int j = 0; j < achievementCodeTable.length; j += 4)
            if(i == achievementCodeTable[j])
                return achievementCodeTable[j + 2];

        return -1;
    }

    static int lookupAchievementExtraCode(int i)
    {
        for(int j = 0; j < achievementCodeTable.length; j += 4)
            if(i == achievementCodeTable[j])
                return achievementCodeTable[j + 3];

        return -1;
    }

    static int lookupRegionCode(int i)
    {
        for(int j = 0; j < regionCodeTable.length; j += 2)
            if(i == regionCodeTable[j])
                return regionCodeTable[j + 1];

        return -1;
    }

    static int lookupDifficultyCode(int i)
    {
        for(int j = 0; j < difficultyCodeTable.length; j += 2)
            if(i == difficultyCodeTable[j])
                return difficultyCodeTable[j + 1];

        return -1;
    }

    static int lookupModeCode(int i)
    {
        for(int j = 0; j < modeCodeTable.length; j += 2)
            if(i == modeCodeTable[j])
                return modeCodeTable[j + 1];

        return -1;
    }

    static String lookupStatusName(String s)
    {
        // s must not be null, because s.equals is called on it; an unknown name gives the empty
        // string.
        for(int i = 0; i < statusNameTable.length; i += 2)
            if(s.equals(statusNameTable[i]))
                return statusNameTable[i + 1];

        return "";
    }

    static int lookupStatusCode(int i)
    {
        // Steps by two over the pair table; -1 for no match.
        for(int j = 0; j < statusCodeTable.length; j += 2)
            if(i == statusCodeTable[j])
                return statusCodeTable[j + 1];

        return -1;
    }

    /**
     * Values last until the next sendTrackEvent, which sends and then clears them.
     */
    static void setPendingParams(int i, int j)
    {
        pendingMode = i;
        pendingSubMode = j;
    }
        
    public static void pauseTracking() {
    	if (trackingManager != null) {
    		// pause, resume and stop are static calls; the null check only makes sure
    		// reportDeviceInfo has run first.
    		com.solsatra.analytics.tracking.TrackingManager.pause();
		}
    }
    
    public static void resumeTracking() {
    	if (trackingManager != null) {
    		com.solsatra.analytics.tracking.TrackingManager.resume();
		}
    }
    
    public static void onStopTracking() {
    	if (trackingManager != null) {
    		com.solsatra.analytics.tracking.TrackingManager.stop();
			// After stopping, state 24 is suspended, and being in a game or a PvP battle in state
			// 14 marks playerReady.
			if (Engine.gameState == 24)
				Engine.suspendState();
			if ((Engine.isInGame() || Engine.isPvpBattle()) && Engine.gameState == 14) {
				playerReady = true;
			} 
			else if (Engine.isConnected() && !Engine.isSynced()) {
				int state = Engine.gameState;
			}
		}
    }
    
    public static void onDestroyTracking() {
    	if (trackingManager != null) {
			// An exception from destroy is printed and swallowed so that saveOnExit still runs in
			// states 14 and 10.
			try {
				com.solsatra.analytics.tracking.TrackingManager.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (Engine.gameState == 14 || Engine.gameState == 10)
				Engine.saveOnExit();
		}
    }

    static void sendTrackEvent(int i, int j, int k, int l, int i1,
            int j1, int k1, int l1, int i2, int j2) {
        int j4 = SocialManager.getBattleId();
        // Gold is reported when a pending mode is set, or when i is 111512 and j1 is not 0; e.g. i
        // = 111512, j1 = 0 and no pending mode gives 0, while pendingMode = 2 gives
        // Engine.getGold().
        int k2 = 0;
        if (i == 111512 || pendingMode != 0) {
            if (j1 == 0 && pendingMode == 0) {
                k2 = 0;
            } else {
                k2 = Engine.getGold();
            }
        }

        int gameId = 111502;
        // The current level is used while fighting, Engine.lastLevel otherwise, and anything below
        // 1 is sent as 1.
        int k3 = Engine.getLevel();
        if (!Engine.isFighting())
            k3 = Engine.lastLevel;
        if (k3 <= 0) {
            k3 = 1;
        }
        int tutorialId = Engine.getTutorialId();
        // Error l1 maps through errorCodeTable, giving -1 if it is not listed.
        int errorCode = lookupErrorCode(l1);
        int baseErrorCode = lookupErrorCode(29);
        int mode = pendingMode;
        int subMode = pendingSubMode;
        // Sixteen fields in a fixed order: battle id, gold, level, i, two fixed codes, 1, 1, mode,
        // submode, j1, 0, error code, base error code, j2, tutorial id.
        dispatchEvent(gameId, new String[] { new StringBuilder("INT:").append(j4).toString(),
                new StringBuilder("INT:").append(k2).toString(), new StringBuilder("INT:").append(k3).toString(),
                new StringBuilder("INT:").append(i).toString(), new StringBuilder("INT:").append(119213).toString(),
                new StringBuilder("INT:").append(119214).toString(), new StringBuilder("INT:").append(1).toString(),
                new StringBuilder("INT:").append(1).toString(), new StringBuilder("INT:").append(mode).toString(),
                new StringBuilder("INT:").append(subMode).toString(), new StringBuilder("INT:").append(j1).toString(),
                new StringBuilder("INT:").append(0).toString(), new StringBuilder("INT:").append(errorCode).toString(),
                new StringBuilder("INT:").append(baseErrorCode).toString(), new StringBuilder("INT:").append(j2).toString(),
                new StringBuilder("INT:").append(tutorialId).toString() });
        // Clearing here keeps a mode set for one event out of the next.
        pendingMode = 0;
        pendingSubMode = 0;
    }
    
    private static void dispatchEvent(int eventId, String[] args) {
    	// Silently drops the event until reportDeviceInfo has created the manager.
    	if (trackingManager!=null)
    		com.solsatra.analytics.tracking.TrackingManager.addEvent(eventId, args);
    }

    static void sendStringEvent(int i, String s, String s1, String s2, String s3,
            int j, int k, int l, int i1, int j1, int k1) {
        // Null, "", "_null" and a single space are all sent as "0"; s2 is the only caller string
        // sent without the "INT:" prefix.
        if (s2 == null || s2.equals("") || s2.equals("_null") || s2.equals(" "))
            s2 = "0";
        int goldValue;
        // j = 0 sends 0 gold without reading Engine; any other j sends the current gold, and j
        // itself is sent as well.
        if (j == 0)
            goldValue = 0;
        else
            goldValue = Engine.getGold();
        // The caller's k, l and i1 are replaced before sending: k by the level, floored at 1, l by
        // the online flag and i1 by the tutorial id.
        k = Engine.getLevel();
        if (!Engine.isFighting())
            k = Engine.lastLevel;
        if (k <= 0)
            k = 1;
        android.support.v4.a.g.j();
        // 55093 is sent when SocialManager reports online, 0 otherwise.
        if (SocialManager.isOnline())
            l = 55093;
        else
            l = 0;
        i1 = Engine.getTutorialId();
        // s, s1 and s3 get the "INT:" prefix even though they are strings.
        dispatchEvent(107166, new String[] { new StringBuilder("INT:").append(123980).toString(),
                new StringBuilder("INT:").append(s).toString(), new StringBuilder("INT:").append(s1).toString(), s2,
                new StringBuilder("INT:").append(s3).toString(), "0",
                new StringBuilder("INT:").append(goldValue).toString(), new StringBuilder("INT:").append(j).toString(), new StringBuilder("INT:").append(k).toString(),
                new StringBuilder("INT:").append(0).toString(), new StringBuilder("INT:").append(0).toString(), new StringBuilder("INT:").append(0).toString(),
                new StringBuilder("INT:").append(0).toString(), new StringBuilder("INT:").append(l).toString(), new StringBuilder("INT:").append(0).toString(),
                new StringBuilder("INT:").append(i1).toString() });
    }

    public static void reportDeviceInfo() {
    	// Must run before any event can be delivered, as it creates trackingManager, and
    	// buildAnonId's result is set on GLLib before the manager is created.
    	String device_params = android.support.v4.a.g.i();
    	String clientID = ClientInfo.getClientId();
    	String IGPCode = GLLib.config.getValue("GAME-IGP-CODE");
    	// If buildAnonId fails and returns null, string concatenation gives "anonymous:null".
    	String anonID = "anonymous:" + buildAnonId(true);
    	GLLib.setAnonymousId(anonID);
    	new StringBuilder("TRACKING ================== clientID : ").append(clientID);
    	new StringBuilder("TRACKING ================== IGPCode : ").append(IGPCode);
    	new StringBuilder("TRACKING ================== anonID : ").append(anonID);
    	new StringBuilder("TRACKING ================== eventParams : ").append(device_params);
    	
    	trackingManager = com.solsatra.analytics.tracking.TrackingManager.create(clientID, "TCRG", anonID, device_params, "mdc");
    	new StringBuilder("--------------trackingManager = ").append(trackingManager);
    	
    	boolean f2pbootstrap = Engine.f2pBootstrap;
    	long floff = 0;
		
    	com.solsatra.android.wrapper.DeviceInfo deviceInfo = com.solsatra.android.wrapper.DeviceInfo.getInstance();
    	long flsize = deviceInfo.getFileSize("classes.dex");
		
		long amem = deviceInfo.getAvailableMemory();
    	
		long bmips = com.solsatra.android.wrapper.WrapperUtils.getCpuSpeed();
    	
    	// Fields are joined with "|" and start with "0|0", e.g. a 4000000-byte classes.dex, 512
    	// available memory and CPU speed 1200 give "0|0|4000000|512|1200".
    	String Dim_info = floff + "|0" + "|" + flsize + "|" + amem + "|" + bmips;
    	dispatchEvent(168904, new String[] {Dim_info});
    	new StringBuilder("---------D-->Dim_info: ").append(Dim_info);
    }
    
    static void sendSessionReport(int reason) {
        // Any exception while gathering values ends the method without sending anything.
        try {
            int maxPower = Engine.getUsedCampRoom();
            Engine.getMaxLevel();
            Engine.getStorageRoom(0);

            int coinsTotal = Engine.getCoinsTotal();

            int maxGarageEquip = GameUnit.maxLevelOfKind(3);
            int maxWeaponry = GameUnit.maxLevelOfKind(4);

            int consumables = Engine.getConsumables();
            int goldTotal = Engine.getGold();
            int level = Engine.getLevel();
            int gamesWon = Engine.getGamesWon();
            int gamesLost = Engine.getGamesLost();

            Engine.getOrgLevel();
            int momLevel = Engine.getCurrentLevel();
            Engine.getProgress();

            android.support.v4.a.g.j();
            SocialManager.isOnline();
            int totalXp = 0;
            // Sums three values for each of indices 0 to 9, 30 Engine.getLocalResource reads in
            // all.
            for (int i = 0; i < 10; i++) {
                int n1 = Engine.getLocalResource(i, 0);
                int n2 = Engine.getLocalResource(i, 1);
                int n3 = Engine.getLocalResource(i, 2);
                totalXp += n1 + n2 + n3;
            }
            android.support.v4.a.g.j();
            int tutorialId = Engine.getTutorialId();

            // Thirteen fields; reason is the ninth, between games lost and the current level.
            dispatchEvent(51904, new String[] { new StringBuilder("INT:").append(maxPower).toString(),
                    new StringBuilder("INT:").append(coinsTotal).toString(), new StringBuilder("INT:").append(maxGarageEquip).toString(),
                    new StringBuilder("INT:").append(maxWeaponry).toString(), new StringBuilder("INT:").append(consumables).toString(),
                    new StringBuilder("INT:").append(goldTotal).toString(), new StringBuilder("INT:").append(gamesWon).toString(),
                    new StringBuilder("INT:").append(gamesLost).toString(), new StringBuilder("INT:").append(reason).toString(),
                    new StringBuilder("INT:").append(momLevel).toString(), new StringBuilder("INT:").append(tutorialId).toString(),
                    new StringBuilder("INT:").append(level).toString(), new StringBuilder("INT:").append(totalXp).toString() });
        } catch (Exception ex) {
            return;
        }
    }
    
    static void sendProgressEvent(int eventId, int level, int mode) {
        int tutId = Engine.getTutorialId();
      
        // Four fields in this order: event id, tutorial id, level, mode.
        dispatchEvent(51835, new String[] { new StringBuilder("INT:").append(eventId).toString(),
                new StringBuilder("INT:").append(tutId).toString(),
                new StringBuilder("INT:").append(level).toString(),
                new StringBuilder("INT:").append(mode).toString() });
    }

    static void loadLeaderboardTimes() {
        // The record holds four longs at offsets 0, 8, 16 and 24.
        byte[] data = GLLib.readRecord("TC_GLOT_LEADERBOARD");
        if (data != null) {
            lastLevelUpTime = GLLib.readLong(data, 0);
            lastPvpTime = GLLib.readLong(data, 8);
            lastMissionTime = GLLib.readLong(data, 16);
            lastAchievementTime = GLLib.readLong(data, 24);
        } else {
            // With no record, every time is set one day (86,400,000 ms) in the past, and the
            // record is then written so later loads find it.
            lastLevelUpTime = GLLib.getTimeMillis() - 24 * 60 * 60 * 1000L;
            lastPvpTime = GLLib.getTimeMillis() - 24 * 60 * 60 * 1000L;
            lastMissionTime = GLLib.getTimeMillis() - 24 * 60 * 60 * 1000L;
            lastAchievementTime = GLLib.getTimeMillis() - 24 * 60 * 60 * 1000L;

            byte[] bs = new byte[32];
            GLLib.writeLong(bs, 0, lastLevelUpTime);
            GLLib.writeLong(bs, 8, lastPvpTime);
            GLLib.writeLong(bs, 16, lastMissionTime);
            GLLib.writeLong(bs, 24, lastAchievementTime);
            Engine.saveRecord("TC_GLOT_LEADERBOARD", bs);
        }
    }

    static int getElapsedSeconds() {
        // The field holds a duration only after markElapsedEnd or stopElapsedTimer; e.g. 90,500 ms
        // gives 90.
        int result = (int) elapsedStartTime / 1000;
        return result;
    }

    static void markElapsedStart() {
        elapsedStartTime = GLLib.getTimeMillis();
    }

    static void markElapsedEnd() {
        // Must follow markElapsedStart, since it turns the stored start time into the milliseconds
        // elapsed since then.
        elapsedStartTime = GLLib.getTimeMillis() - elapsedStartTime;
    }

    static void startElapsedTimer() {
        // Like markElapsedStart, but also clears elapsedPausedFlag, which stopElapsedTimer sets.
        elapsedStartTime = GLLib.getTimeMillis();
        elapsedPausedFlag = false;
    }

    static void stopElapsedTimer() {
        elapsedStartTime = GLLib.getTimeMillis() - elapsedStartTime;
        elapsedPausedFlag = true;
    }

    static boolean isNewDay() {
        // A new day means 86,400,000 ms since dayStartTime, not a change of calendar date.
        long l = GLLib.getTimeMillis() - dayStartTime;
        if (l >= 86400000L)
            return true;
        else
            return false;
    }

    static void resetDailyCounters() {
        // Only resets memory; callers persist with saveDailyCounters, as loadDailyCounters does.
        dayStartTime = GLLib.getTimeMillis();
        dailyScore = 0;
        dailyBonus = 0;
    }

    static void saveDailyCounters() {
        // Layout is a long at offset 0 and ints at 8 and 12, the same offsets loadDailyCounters
        // reads.
        byte[] byteArray = new byte[16];
        GLLib.writeLong(byteArray, 0, dayStartTime);
        GLLib.writeInt(byteArray, 8, dailyScore);
        GLLib.writeInt(byteArray, 12, dailyBonus);
        Engine.saveRecord("TC_GLOT", byteArray);
    }

    static void loadDailyCounters() {
        byte[] data = GLLib.readRecord("TC_GLOT");
        if (data != null) {
            dayStartTime = GLLib.readLong(data, 0);
            dailyScore = GLLib.readInt(data, 8);
            dailyBonus = GLLib.readInt(data, 12);
        } else {
            resetDailyCounters();
            saveDailyCounters();
        }
    }

    static void addDailyScore(int i) {
        // Zero or negative amounts are ignored, and the counters are saved only when
        // Engine.deviceName is not empty by Engine.isDeviceNameEmpty; otherwise they stay in
        // memory only.
        if (i > 0) {
            dailyScore += i;
            if (!Engine.isDeviceNameEmpty(Engine.deviceName))
                saveDailyCounters();
        }
    }

    static void addDailyBonus(int i) {
        // Same rules as addDailyScore, applied to dailyBonus.
        if (i > 0) {
            dailyBonus += i;
            if (!Engine.isDeviceNameEmpty(Engine.deviceName))
                saveDailyCounters();
        }
    }

    static void sendSimpleEvent(int i) {
    	// The payload is the same fixed code on every call.
    	dispatchEvent(106282, new String[] { new StringBuilder("INT:").append(52014).toString() });
    }

    static void sendStringPair(String s, String s1) {
        // Both strings are sent as given, without an "INT:" prefix.
        dispatchEvent(51809, new String[] { s, s1 });
    }

    public static String buildAnonId(boolean allowAnonymous) {
        int platform = com.solsatra.android.wrapper.WrapperUtils.getPlatformType();
        String anonId = "";
        String packageName = com.solsatra.android.wrapper.WrapperUtils.getPackageName();
        // Drops the first 21 characters of the package name; a name shorter than 21 characters
        // throws StringIndexOutOfBoundsException before the try block.
        String split = packageName.substring(21, packageName.length());
        String uuidKey = split + "_fed_anon_name";

        // Platform 2 returns a previously stored id when there is one; otherwise it builds a new
        // id and stores it, so later calls return the same value.
        if (platform == 2) {
            if (com.solsatra.android.wrapper.SharedStore.getContext() == null)
                com.solsatra.android.wrapper.SharedStore.setContext(com.solsatra.android.wrapper.WrapperUtils.getContext());
            String _anonId = com.solsatra.android.wrapper.SharedStore.getString(uuidKey);
            if (_anonId != null && !_anonId.equals("")) {
                return _anonId;
            }

            anonId = com.solsatra.android.wrapper.WrapperUtils.getPlatformUserId();
        } else if (platform == 1) {
            anonId = com.solsatra.android.wrapper.WrapperUtils.getPlatformUserId();
        } else {
            // Tries each device id source in order until one gives a non-empty string.
            String androidId = "";
            if (androidId.equals(""))
                androidId = com.solsatra.android.wrapper.WrapperUtils.getPrimaryDeviceId();
            if (androidId.equals(""))
                androidId = com.solsatra.android.wrapper.WrapperUtils.getSerial();
            if (androidId.equals(""))
                androidId = com.solsatra.android.wrapper.WrapperUtils.getSecondaryDeviceId();
            if (androidId.equals(""))
                androidId = com.solsatra.android.wrapper.WrapperUtils.getFallbackDeviceId();
            anonId = androidId;
        }

        // The package suffix is appended before hashing, so the same device id yields different
        // digests under different package names.
        anonId = anonId + split;
        GLLib.resetDigest();
        String digest = null;
        String result = null;
        try {
        	GLLib.updateDigest(anonId, null);
        	digest = GLLib.getDigestHex();
            // Keeps the first 16 hex characters; any exception here, such as a digest shorter than
            // 16 characters, makes the method return null.
            digest = digest.substring(0, 16);
            if (platform == 2) {
                // The seconds timestamp makes each newly built platform 2 id differ, which is why
                // it is stored.
                String timestamp = String.valueOf(
                        System.currentTimeMillis() / 1000L);
                anonId = "android_v2_" + split + "_" + timestamp + "_" + digest;
            } else {
                anonId = "android_" + digest;
            }
            result = GLLib.encodeData(anonId.getBytes());
            if (platform == 2) {
                com.solsatra.android.wrapper.SharedStore.putString(uuidKey, result);
            }
        } catch (Exception ex) {
            return null;
        }
        return result;
    }

    static boolean sessionOpen;
    static boolean leaderboardLoaded = false;
    static boolean reportSent = false;
    /**
     * These four times are set only by loadLeaderboardTimes, from its record or one day in the
     * past.
     */
    private static long lastLevelUpTime;
    private static long lastPvpTime;
    private static long lastMissionTime;
    private static long lastAchievementTime;
    private static String questNameTable[] = {
        "level", "116482",
        "quest", "116483",
        "achievement", "116140",
        "pvp", "116483",
        "level_up", "116482",
        "win_pvp", "116483",
        "win_mission", "116483"
    };
    /**
     * Set by onStopTracking when stopping inside a game or battle in state 14.
     */
    static boolean playerReady = false;
    /**
     * Holds a start timestamp or an elapsed duration, depending on which timer method ran last.
     */
    private static long elapsedStartTime;
    static boolean elapsedPausedFlag;
    private static int dailyScore;
    private static int dailyBonus;
    private static long dayStartTime;
    static boolean purchaseSent;
    static boolean loginSent;
    static boolean rewardSent = false;
    static boolean questSent = false;
    static int messageCodeTable[] = {
        109347, 109348, 109349, 109350, 109351, 109352, 109353, 109354, 109355, 109356,
        109339,
        109357, 109358, 109359, 109360, 109361, 109362, 109363, 109364, 109365, 109366,
        109340,
        109367, 109368, 109369, 109370, 109371, 109372, 109373, 109374, 109375, 109376,
        109341,
        109377, 109378, 109379, 109380, 109381, 109382, 109383, 109384, 109385, 109386,
        109342, 109343, 109344, 109345, 109346,
        113409
    };

    /**
     * Reports that an item type reached a level: its reward id at that level, the level and the
     * type's group code.
     */
    static void mapLevelCode(int type, int level) {
        // E.g. type 3 at level 2 sends reward id 55948, level 2 and group code 50057.
        sendProgressEvent(lookupRewardId(type, level), level, lookupRewardCode(type));
    }

    /**
     * Reports that an obstacle was cleared away.
     */
    static void reportRemoval(int type) {
        // The type does not change the payload, as sendSimpleEvent sends a fixed code.
        sendSimpleEvent(type);
    }
}
