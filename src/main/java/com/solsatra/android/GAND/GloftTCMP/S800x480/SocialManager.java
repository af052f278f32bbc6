/*
 * Static hub for the game's online features: login and account setup, syncing the save with a
 * server profile, cloud backup and restore, leaderboard and group requests, chat logs, stored
 * messages and player-versus-player battles. Most request builders follow one pattern: a query
 * naming module, controller and action, a body with the caller's credential and access token, a
 * check for empty required values, then a send; a failure is only logged. setState triggers
 * login(false) for any state except 1, 0 and -1, and many request methods call setState first.
 * Profile sync runs as a phase machine in updateProfileSync, driven by repeated calls. Nearly all
 * state lives in shared static fields.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public final class SocialManager
{
  public static String loginName = "";
  public static String loginPassword = "";
  public static boolean newAccount = false;
  /**
   * Maps a cache key (such as "friendlist") to an array of JSON entries; putCache, getCache and
   * removeCache are its only readers and writers here.
   */
  private static Hashtable responseCache = new Hashtable();

  /**
   * Indexed by Engine.languageIndex when saveProfile writes the "language" field; an index past
   * the end falls back to "en". Index 2 ("fr") and 15 ("th") are also special-cased in
   * refreshOnlineInfo and fixThaiTone.
   */
  private static String[] languageCodes = { "en", "de", "fr", "it", "es", "br", "pt", "jp", "cn", "kr", "ru", "tr", "pl", "cz", "nl", "th", "vi", "ar", "us" };

  private static SocialManager instance = new SocialManager();
  /**
   * Created on first use by getOsirisApi and then shared by every group request.
   */
  private static OsirisApi osirisApi = null;

  /**
   * Profile read when pendingStateValue equals stateOnline or stateOffline; switchToOnlineRms
   * makes it the current profile.
   */
  public static OnlineProfile onlineRms = null;
  /**
   * Profile that fetchProfile, createOnlineProfile, saveProfile and saveShield work on, and that
   * the ban checks read.
   */
  public static OnlineProfile currentRms = null;

  static int pvpInValue;
  public static boolean pvpStarted = false;
  public static boolean pvpEnded = false;
  public static int attemptCount = 0;
  public static boolean checkPending = false;
  /**
   * Set with pendingStateValue by setPendingState and cleared by clearPending; isPending exposes
   * it.
   */
  private static boolean pendingState = false;
  /**
   * Step of the updateProfileSync state machine: 0 waits for login, 1 waits for the profile, 2
   * marks a profile last saved from another device, 3 ends the check.
   */
  public static int phase = -1;
  public static boolean enabled = true;
  /**
   * Compared with stateOnline and stateOffline to pick which profile refreshOnlineInfo and
   * loadProfile read, and which action handleProfileChoice fires; -1 means nothing is pending.
   */
  private static int pendingStateValue = -1;
  private static int reserved = 0;
  public static int stateOnline = 1;
  public static int stateOffline = 2;
  /**
   * Menu row picked on the profile or banned screen; only rows 13 and 15 (profile) or 3 and 5
   * (banned) trigger anything.
   */
  private static int menuSelection = -1;
  /**
   * Opponent shield times from loadPvpInfo, compared against Engine.nowSeconds() in
   * isBeforeShieldEnd and used by prepareFight.
   */
  private static long pvpShieldBegin = 0L;
  private static long pvpShieldEnd = 0L;
  private static int pvpCoins = 0;
  private static int pvpFood = 0;
  /**
   * Opponent soldier data, 40 ints read 4 bytes apart from the "_so" blob; getPvpSlot reads it in
   * groups of four.
   */
  private static int[] pvpSlots = new int[40];
  static int[] pvpMonsterSlots = new int[40];
  static int pvpLevel = 0;
  static String pvpName;
  /**
   * Opponent building values, one long per 8 bytes of the "_bu" blob; its 15 entries match the 120
   * bytes saveProfile writes for "_bu".
   */
  static long[] pvpBuildings = new long[15];
  static byte[] pvpLevelInfo = null;
  /**
   * Encoded into pvpBattleHash by prepareFight and sent in the replay message; resetPvpData swaps
   * in a fresh zeroed array.
   */
  static byte[] pvpHash = new byte[36];
  private static String pvpCredential;
  public static String pvpCredentialType;
  public static String pvpCredentialName;
  public static int battleCount = 0;
  /**
   * Index 2 is checked by isRoomClosed; "0" there counts as closed.
   */
  public static String[] roomStates = { "0", "0", "0" };
  public static String[] roomStatesAlt = { "0", "0", "0" };
  public static int roomSlot = -1;
  public static int roomSlotCount = 0;
  public static int maxRoomBudget = 20000;
  public static String[] roomInfo;
  public static boolean battleFlag = false;
  public static boolean battleDone = false;
  public static String glcloudMessageId = "";
  private static byte[] glcloudTc;
  private static byte[] glcloudLevelInfo;
  private static byte[] glcloudLevelInfoExtend;
  private static byte[] glcloudUserName;
  public static int glcloudCoins = 0;
  public static int glcloudFood = 0;
  public static int glcloudIn = 0;
  public static int glcloudVersion = 1;
  private static boolean optionalRestore = false;
  private static int bannedState = -1;
  public static int pvpWinCount = 0;
  private static int pvpCoinsWon;
  private static int pvpFoodWon;
  private static int pvpResult;
  public static int chatRoomId = -1;
  public static String chatRoomName = null;
  public static int chatRoomLevel = 0;
  public static int chatRoomCount = 0;
  public static String chatRoomText = "";
  private static String pvpBattleHash;
  private static String pvpOpponent;
  private static int pvpInChange;
  private static int pvpOpponentNewRank;
  private static String pvpLevelText;
  private static long pvpShieldStartSaved;
  private static long pvpShieldEndSaved;
  private static String messageList = "";
  public static int messageCount = 0;
  public static int groupChatUnread = 0;
  public static int globalChatUnread = 0;
  /**
   * Each row is one chat message of 9 strings: fields 0-6 from the message text, 7 the arrival
   * time in seconds, 8 "unopen" or "open". Row 29 is the newest, row 0 the oldest.
   */
  public static String[][] groupChatLog = new String[30][9];
  public static String[][] globalChatLog = new String[30][9];
  private static boolean globalChatWelcomeSent = false;

  private static boolean groupChatWelcomeSent = false;
  public static String shieldSaved;
  public static String shieldDate;
  /**
   * Searched by findBadWord with plain case-sensitive substring matching, which is why upper- and
   * lower-case forms appear as separate entries.
   */
  private static String[] badWords = { "wop", "whiteswallow", "whipitout", "whackoff", "wetback", "vagina", "twat", "testicles", "teabagging", "spooge", "spic", "spearchucker", "spankthemonkey", "sodomize", "slant", "slag", "sixtynine", "sitonmyface", "shit", "scrotum", "rubyredbag", "rimjob", "raghead", "queer", "queef", "pussy", "pubic", "poontang", "panface", "paki", "nutsack", "nigger", "muffdiver", "masturbate", "manloaf", "limey", "lesbo", "kike", "jizz", "jewboy", "jerkoff", "honkey", "homo", "hardon", "hairpie", "gook", "goldenshower", "gobtheknob", "getlaid", "genital", "gangbang", "fudgepacking", "fuck", "fornicate", "fleshpopsicle", "fleshflute", "fisting", "fellatio", "faggot", "fag", "eatme", "dyke", "dildo", "dickwad", "dickhead", "deepthroating", "dago", "cunt", "cum", "cornhole", "coon", "coolie", "cock", "clit", "circlejerk", "chink", "cameljockey", "BJ", "bitch", "beatoff", "bastard", "ass", "anal", "ZOOPHILE", "WUSS", "WIGLET", "WIGGLET", "WIGGER", "WIFEBEATER", "WHORE", "WHIGGIE", "WHIGGER", "WETBACK", "WANKER", "VULVA", "VIETCOON", "VANILLABEAN", "VAGINA", "VAGINA", "UNCLETOM", "TWEEK", "TOWELHEAD", "TONTO", "TITS", "TESTICLES", "TERRORIST", "TALIBAN", "SPIC", "SPERM", "SODOMITE", "SLUT", "SKINHEAD", "SKANK", "SHYSTER", "SHIT", "SHEMALE", "SEXUAL", "SEMITE", "SEMEN", "SALADTOSSER", "REDINDIAN", "REDINDIAN", "RECTUM", "RECTAL", "RAGHEAD", "PUSSY", "PUFFER", "PRICK", "PORCHMONKEY", "POO", "PENIS", "PEDOPHILE", "PEDIGREED", "PECKERWOOD", "PAPASAN", "PANFACE", "PALEFACE", "PAKI", "NUTSACK", "NIGLET", "NIGGLET", "NIGGETTE", "NIGGER", "NEGRO", "NECRO", "NASIAN", "MULATTO", "MUFFDIVER", "MUDSLUM", "MUDSLIME", "MUDSLIM", "MOTISA", "MOOLIE", "MONGREL", "MOLESTER", "MOJADO", "MIMBO", "MILF", "MEXIJEW", "MARIJUANA", "MANDINGO", "MAMASAN", "LUMBEE", "LUGAN", "LUBRA", "LOOGAN", "LITVOK", "LEZZER", "LEZ", "LESBO", "KUKLUXKLAN", "KIPPERLIPS", "KIKE", "JUNDIE", "JUDEOPHILE", "JOOKSING", "JIZZ", "JIGGER", "JEWBACCA", "JAPO", "JAP", "JAILBAIT", "ISLUMIC", "ISLUM", "INJUN", "INCOGNEGRO", "INCEST", "HYMIE", "HYACINTH", "HOOKNOSE", "HOOKER", "HONKY", "HONKIE", "HONKEY", "HEROIN", "HERMAPHRODITE", "HEEBO", "HEEB", "HEBE", "HARLOT", "GUZZLER", "GRIMACE", "GOOK", "GOATROPER", "GINZO", "GERMANCANDLE", "GAY", "GATORBAIT", "GAANDU", "FUDGEPACKER", "FUCK", "FROGGYSTYLE", "FROGGY", "FROGGIE", "FRENCHIXAN", "FOB", "FLIGGER", "FENDERHEAD", "FEMINAZI", "FAG", "EUROTRASH", "EUROSEXUAL", "EURONAZI", "EUROFAG", "EUNUCH", "DOUCHE", "DOTHEAD", "DOGMUNCHER", "DOGGYSTYLE", "DOGEATER", "DICK", "DIAPERHEAD", "DARKY", "DARKIE", "DAMN", "CUNT", "CUNNILINGUS", "CUM", "CUCARACHA", "CRACKER", "COSSACK", "COSMOPOLITE", "COONASS", "COCHISE", "COCAINE", "CHUPAPENE", "CHULO", "CHINK", "CHINGCHONG", "CHILANGO", "CHIGGER", "CHICANO", "CARPETBAGGER", "BURKHA", "BUKAKE", "BLAXICAN", "BITCH", "BINTLADEN", "BINT", "BINLADEN", "BIMBO", "BALKI", "BAKRA", "BAGUETTE", "AVALEUSE", "AVALEUR", "AUNTJEMIMA", "ARSE", "ANUS", "ANGELDUST", "ANAL", "ALQAEDA", "ADOLF", "Acmegames", "Admin", "Administrator", "System", "Game Master", "ACMEGAMES", "ADMIN", "ADMINISTRATOR", "SYSTEM", "GAME MASTER", "dink", "brownie", "christ killer", "crow", "curry slurper", "jigaboo", "jigga", "jigger", "jungle bunny", "nip", "polack", "redskin", "slope", "slopehead", "spade", "squaw", "tar baby", "whitey", "yid", "cockcheese", "loli", "lolilover", "sirfucksalot", "fuckaroo", "crotch", "crotchrot", "fuckface", "motherfucker", "fatherfucker", "unclefucker", "auntfucker", "jesustittyfuckingchrist", "oneeyedsnake", "pipelayer", "assspelunker", "cherrypopper", "cockgobbler", "faghag", "fuckwit", "retard", "midget", "midgetfucker", "albamablacksnake", "corpsefuck", "fucksworth", "asspirate", "jizzguzzler", "cherrypoppindaddy", "custardcannon", "babybaster", "meatsauce", "guido", "mrtoadswildride", "oldoneeye", "trousersnake", "rumpleforeskin", "mayonnaiserevolver", "hate", "Killthejews", "tuezlesnoir", "tuezlesjuif", "tuezlesarabe", "tuezlesnegre", "tuezlesfeuj", "tuezlesblanc", "kill", "tuerlesjuifs", "Fuckshit", "Wops", "Fuckbullshit", "Skill", "bannedname01", "bannedname02", "bannedname03", "bannedname04", "bannedname05", "bannedname06", "bannedname07", "kkk", "Ejaculate", "ejaculate", "bannedname08", "bannedname09", "bannedname10", "bannedname11", "acmegames_12n", "bannedname12", "bannedname13", "bannedname14", "bannedname15", "bannedname16", "bannedname17", "bannedname18", "bannedname19", "bannedname20", "bannedname21", "bannedname22", "acmegamesqa01", "acmegamesqaw", "AcmegamesStar", "AcmegamesKing", "acmegamessa2", "bannedname23", "bannedname24", "isshit", "bannedname25", "bannedname26", "bannedname27", "bannedname28", "bannedname29", "bannedname30", "97cacae4c5", "60c41caca1", "82d90ff869", "691411ff5b", "25e2699fc3", "212f46959d", "acmegamesqa1", "69a077c2c5", "b1d69152bb5", "bac5ed69c1b", "bannedname31", "AcmegamesLegal", "8acf6926c2", "b08e41c0969", "8695d2a043", "c6909a2224", "7a8647691b", "952b499b69", "170c6968df", "1d694c36bb", "2cc0906916", "bd4c33269a2", "b69dbb17b53", "f40699884c", "691fb3cdbc", "bannedname32", "F.U.C.K.I.N.G", "S.H.I.T", "Su.ck", "fuk", "suck", "stupid", "suk", "hoe", "dum", "dam", "fukin", "GTFO", "WTF", "fuker", "sack", "fucked", "dumb", "fool", "( . )( . )", "(.)(.)", "8=D", "8==D~~", "frikis", "fucking", "shiting", "shitting", "quaeda", "al quaeda", "al_quaeda", "qaeda", "al_qaeda", "sodomy", "Tit", "Turd", "jerk", "JERK", "boob", "BOOB", "porn", "PORN", "porno", "PORNO", "raping", "Asshole", "Fucker", "Pornography", "Shithead", "assclown", "Turd", "Crap", "Testicle" };

  private static boolean socialFlag = false;
  /**
   * Integer copy of socialFlag (1 or 0), kept in step by setSocialFlag before the save is written.
   */
  public static int socialFlagValue = 0;

  /**
   * Only does work when online and not yet logged in. It sets the product fields and device id,
   * picks either the connected social credential or the stored anonymous name and password, then
   * starts the login. The final setState(1) never re-enters login, because setState skips login
   * for state 1.
   */
  public static void login(boolean anonymousOnly)
  {
    Engine.refreshConnection();
    getInstance();
    if ((isOnline()) && (!Social.isLoggedIn()))
    {
      Social.setProductId("<PRODUCT_ID>");
      Social.setGameCode("<GAME_ID>");
      Social.setVersion("1.1.0");
      Social.setDistribution("shop");
      Social.setPlatform("android");
      try
      {
        // If reading the MAC address throws, a fixed fallback id is used so the login can still go
        // ahead.
        Social.setDeviceId(GLLib.getMacAddress(), true);
      }
      catch (Exception e)
      {
        Social.setDeviceId("00-00-5E-00-53-01", true);
      }
      // anonymousOnly forces the anonymous credential even when a social account is connected.
      if ((!anonymousOnly) && (Engine.isFacebookConnected()))
      {
        // The user name comes from getId() on k()'s result and the password from getPassword(),
        // both under the "facebook" credential type.
        Social.setUserName(android.support.v4.a.g.k().getId());
        Social.setPassword(android.support.v4.a.g.getPassword());
        Social.setCredentialType("facebook");
      }
      else
      {
        Social.setUserName(loginName);
        Social.setPassword(loginPassword);
        Social.setCredentialType("anonymous");
      }
      Social.setAuthProvider("mdc");
      Engine.authProvider = "mdc";
      Social.setSilent(false);
      Social.login();
      if (newAccount)
        GLLib.debugLog("isNewAccount");
      GLLib.debugLog("userName: " + loginName);
      GLLib.debugLog("passWord: ****");
    }
    setState(1);
  }

  /**
   * Asks for an opponent near the player's challenge level and rank points. The field list names
   * exactly the profile keys that loadPvpInfo later reads, so a key added to one must be added to
   * the other. The refresh argument is not used.
   */
  public static void findPvpOpponent(boolean refresh)
  {
    PvpApi pvpApi = Engine.onlineService.getPvpApi();
    try
    {
      pvpApi.findOpponent(Engine.challengeLevel + "", Engine.rankPoints + "", "", "", "PVP_FIND", "_inventory,_so,_so_m,level,_name,_bu,_li,credential,_in,_sh_b,_sh_e", RequestType.FIND_PVP);
    }
    catch (Exception e)
    {
      GLLib.debugLog("error: " + e.toString());
    }
  }

  /**
   * Persists the flag right away through dirty slot 19 and a full save, so it is stored before the
   * next frame.
   */
  public static void setSocialFlag(boolean flag)
  {
    socialFlag = flag;
    if (flag)
      socialFlagValue = 1;
    else
      socialFlagValue = 0;
    Engine.markDirty(19);
    Engine.saveAll(Engine.deviceName);
  }

  /**
   * Fills the opponent fields from a profile JSON whose keys match those asked for by
   * findPvpOpponent. Blobs are decoded from text into bytes and read as 4-byte ints (offset i <<
   * 2) or 8-byte longs (offset i << 3). Fields set before a failure keep their new values.
   */
  public static void loadPvpInfo(JsonData data)
  {
    try
    {
      pvpCredential = data.getString("credential");
      JsonData inventory = new JsonData(String.valueOf(data.get("_inventory")));
      pvpCoins = inventory.getInt("coins");
      pvpFood = inventory.getInt("food");
      byte[] slotData = GLLib.decodeData(data.getString("_so"));
      for (int i = 0; i < 40; i++)
        pvpSlots[i] = Engine.readInt(slotData, i << 2);
      byte[] monsterData = GLLib.decodeData(data.getString("_so_m"));
      // Bounded by Engine.specialSlots.length rather than by pvpMonsterSlots, so the two lengths
      // must agree; a longer Engine array throws and ends up in the catch below.
      for (int i = 0; i < Engine.specialSlots.length; i++)
        pvpMonsterSlots[i] = Engine.readInt(monsterData, i << 2);
      pvpLevel = data.getInt("level");
      pvpName = decode(data.getString("_name"));
      byte[] buildingData = GLLib.decodeData(data.getString("_bu"));
      for (int i = 0; i < Engine.buildingTimes.length; i++)
        pvpBuildings[i] = Engine.readLong(buildingData, i << 3);
      pvpLevelInfo = GLLib.decodeData(data.getString("_li"));
      pvpInValue = data.getInt("_in");
      pvpShieldBegin = Long.parseLong(data.getString("_sh_b"));
      pvpShieldEnd = Long.parseLong(data.getString("_sh_e"));
    }
    catch (Exception e)
    {
      GLLib.debugLog("error set pvp info " + e.toString());
      // While a fight is in progress only pvpLevelInfo is cleared, so hasLevelInfo turns false but
      // the other opponent data stays for the battle; otherwise every opponent field is reset.
      if (Engine.isFighting())
        pvpLevelInfo = null;
      else
        resetPvpData();
    }
  }

  /**
   * Sends a retrieveEntry request. name is not part of the empty check and is put into the body as
   * given. setState(10) calls it with the current group id as name, offset 0 and limit 100.
   */
  public static void retrieveLeaderboardEntry(String credentialType, String credentialName, String name, String sort, String offset, String limit, String tag)
  {
    try
    {
      LeaderboardApi leaderboardApi = Engine.onlineService.getLeaderboardApi();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "leaderboard");
      query.put("__action", "retrieveEntry");
      // When any required value is empty the exception is thrown before a request exists, so
      // nothing is sent and the catch only logs.
      if (LeaderboardApi.hasEmpty(new String[] { credentialType, credentialName, sort, offset, limit }))
        throw new Exception("credential_type, credential_name, leaderboardSort, offset, limit mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("name", name);
      body.put("sort", sort);
      body.put("offset", offset);
      body.put("limit", limit);
      String accessToken = leaderboardApi.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", tag, RequestType.RETRIEVE_ENTRY, query, body);
      leaderboardApi.client.sendRequest(request);
    }
    catch (Exception e)
    {
      GLLib.debugLog("error: " + e.toString());
    }
  }

  /**
   * Posts a score entry. extraFields holds key/value pairs in turn, so {"level", "12"} adds
   * level=12 to the body. An odd-length array throws on the last key, which is caught and logged,
   * so nothing is sent.
   */
  private static void postLeaderboardEntry(String credentialType, String credentialName, String sort, String score, String displayName, String[] extraFields, String tag)
  {
    try
    {
      LeaderboardApi leaderboardApi = Engine.onlineService.getLeaderboardApi();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "leaderboard");
      query.put("__action", "postEntry");
      if (LeaderboardApi.hasEmpty(new String[] { credentialType, credentialName, sort, score }))
        throw new Exception("credential_type, credential_name, leaderboardName, leaderboardSort, entryScore mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("sort", sort);
      body.put("score", score);
      if (extraFields != null)
        for (int i = 0; i < extraFields.length; i += 2)
          body.put(extraFields[i], extraFields[i + 1]);
      if (displayName != null)
        body.put("display_name", displayName);
      String accessToken = leaderboardApi.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", tag, RequestType.POST_ENTRY, query, body);
      leaderboardApi.client.sendRequest(request);
    }
    catch (Exception e)
    {
      GLLib.debugLog("error: " + e.toString());
    }
  }

  /**
   * customAttrs uses the same pairs as postLeaderboardEntry; a null array is rejected before
   * anything is built, and the sort is always "desc".
   */
  public static void updateGroupCustomAttrs(String credentialType, String credentialName, String[] customAttrs, String tag)
  {
    try
    {
      OsirisApi api = getOsirisApi();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "memberUpdateGroupCustomAttr");
      if ((OsirisApi.hasEmpty(new String[] { credentialType, credentialName })) || (customAttrs == null))
        throw new Exception("credentialType, credentialName, customAttrs mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("sort", "desc");
      if (customAttrs != null)
        for (int i = 0; i < customAttrs.length; i += 2)
          body.put(customAttrs[i], customAttrs[i + 1]);
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", null, RequestType.UPDATE_GROUP_ATTR, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Creates a group in the fixed "TCType_Test30" category, the same category listGroups asks for.
   * The rank points are sent as the score and the user name is URL-encoded as the display name.
   */
  public static void createGroup(String groupName, String groupDescription, String[] customAttrs, String[] extraAttrs)
  {
    try
    {
      getOsirisApi().createGroup(Social.getCredentialType(), Social.getCredentialName(), groupName, "TCType_Test30", "desc", Engine.rankPoints + "", encode(Engine.userName), extraAttrs, null, groupDescription, "10", customAttrs, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Removing first and then putting means a null entries argument deletes the key, since a
   * Hashtable cannot hold null values.
   */
  public static void putCache(String key, JsonData[] entries)
  {
    if (responseCache.containsKey(key))
      responseCache.remove(key);
    if (entries != null)
      responseCache.put(key, entries);
  }

  /**
   * Each group takes four ints and the first int of a group is skipped. For example, group 2,
   * index 0 reads pvpSlots[9], because (2 << 2) + 1 + 0 = 9.
   */
  static int getPvpSlot(int group, int index)
  {
    return pvpSlots[(group << 2) + 1 + index];
  }

  /**
   * score and displayName are added only when non-null. levelText is built with string
   * concatenation, so it is never null and a level field is always sent.
   */
  public static void acceptRequest(String credentialType, String credentialName, String requestId, String score, String displayName, String level, String tag)
  {
    try
    {
      OsirisApi api = getOsirisApi();
      String levelText = level + "";
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "acceptRequest");
      if (OsirisApi.hasEmpty(new String[] { credentialType, credentialName, requestId }))
        throw new Exception("credentialType, credentialName, requestId mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("request_id", requestId);
      if (score != null)
        body.put("score", score);
      if (displayName != null)
        body.put("display_name", displayName);
      if (levelText != null)
        body.put("level", levelText);
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", tag, RequestType.ACCEPT_REQUEST, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Routes a 9-field message: field 0 equal to "0" goes to the global log, and field 0 equal to
   * the current group id or "1" goes to the group log. Any other message is dropped. The log works
   * as a fixed window of 30: the oldest row falls off and the new one is added at row 29.
   */
  private static void addChatMessage(String[] message)
  {
    if ((isGlobalChat(message)) || (message[0].equals(Engine.groupId)) || (message[0].equals("1")))
    {
      if (isGlobalChat(message))
      {
        // If the row about to be dropped was still unopened, it no longer counts. With a full log,
        // a closed chat and an unopened oldest row, the count goes down one and back up one, so it
        // stays the same.
        if (isUnopened(globalChatLog[0]))
          adjustGlobalChatUnread(-1);
        globalChatLog[0] = null;
        for (int i = 0; i < globalChatLog.length - 1; i++)
          globalChatLog[i] = globalChatLog[i + 1];
        globalChatLog[globalChatLog.length - 1] = message;
        if (!Engine.isChatOpen())
          adjustGlobalChatUnread(1);
        else
          globalChatLog[globalChatLog.length - 1][8] = "open";
        // Engine.chatText is rebuilt only from the log that just changed.
        Engine.chatText = Engine.buildChatText(globalChatLog);
      }
      else
      {
        if (isUnopened(groupChatLog[0]))
          adjustGroupChatUnread(-1);
        groupChatLog[0] = null;
        for (int i = 0; i < groupChatLog.length - 1; i++)
          groupChatLog[i] = groupChatLog[i + 1];
        groupChatLog[groupChatLog.length - 1] = message;
        if (!Engine.isChatOpen())
          adjustGroupChatUnread(1);
        else
          groupChatLog[groupChatLog.length - 1][8] = "open";
        Engine.chatText = Engine.buildChatText(groupChatLog);
      }
    }
  }

  public static JsonData[] getCache(String key)
  {
    // Returns null both for an unknown key and for an empty cache.
    return (!responseCache.isEmpty()) && (responseCache.containsKey(key)) ? (JsonData[])responseCache.get(key) : null;
  }

  public static void removeCache(String key)
  {
    if (responseCache.containsKey(key))
      responseCache.remove(key);
  }

  public static boolean isCurrentUser(String credentialType)
  {
    // True only when logged in with the given credential type; a logged-out state never matches.
    return (Social.isLoggedIn()) && (Social.getCredentialType().equals(credentialType));
  }

  public static void sendToUser(String target)
  {
    setState(18);
    Social.sendTo(Social.getUserId(), target);
  }

  /**
   * Splits a "type:name" credential at its first colon, so "facebook:123" gives "facebook". A
   * string with no colon makes substring throw StringIndexOutOfBoundsException.
   */
  public static String getCredentialType(String credential)
  {
    return credential.substring(0, credential.indexOf(':'));
  }

  public static String getCredentialName(String credential)
  {
    // Returns the text after the first colon; with no colon, indexOf gives -1 and the whole string
    // is returned.
    return credential.substring(credential.indexOf(':') + 1, credential.length());
  }

  /**
   * Linear search of the cached "friendlist" for an entry whose "credential" string equals the
   * argument. Returns -1 for a null credential, for a missing or empty cache, or when nothing
   * matches.
   */
  public static int findFriendIndex(String credential)
  {
    getInstance();
    JsonData[] friends = getCache("friendlist");
    if ((friends != null) && (friends.length != 0) && (credential != null))
    {
      for (int i = 0; i < friends.length; i++)
      {
        try
        {
          if (credential.equals(friends[i].getString("credential")))
            return i;
        }
        catch (Exception e)
        {
          // entries without a credential are skipped
        }
      }
    }
    return -1;
  }

  /**
   * Backs up the local save only when online, logged in and all four records exist. The records
   * are joined in a fixed order (game data, level info, level info extend, user name), which is
   * the order restoreCloudSave takes from the download. The upload name holds the client id, the
   * caller's suffix and the total byte count. The local save is marked dirty and written whatever
   * the upload result.
   */
  public static void saveGlcloud(String suffix)
  {
    if ((isOnline()) && (Social.isLoggedIn()))
    {
      byte[] gameData = GLLib.readRecord("TC");
      byte[] levelInfo = GLLib.readRecord("TC_LevelInfo");
      byte[] levelInfoExtend = GLLib.readRecord("TC_LevelInfoExtend");
      byte[] userNameData = GLLib.readRecord("TC_UserName");
      if ((gameData != null) && (levelInfo != null) && (levelInfoExtend != null) && (userNameData != null))
      {
        int size = gameData.length + levelInfo.length + levelInfoExtend.length + userNameData.length;
        CloudSave.begin("TOC_GLCLOUD_RMS");
        CloudSave.append(gameData, gameData.length);
        CloudSave.append(levelInfo, levelInfo.length);
        CloudSave.append(levelInfoExtend, levelInfoExtend.length);
        CloudSave.append(userNameData, userNameData.length);
        CloudSave.setOwner("me");
        int result = CloudSave.upload("Client_" + Social.getClientId() + "_" + suffix + "_size_" + size, true);
        Engine.markDirty(22);
        Engine.saveAll(Engine.deviceName);
        GLLib.debugLog("GLCloud save result = " + result);
      }
    }
  }

  /**
   * Acts only on text containing "seshatSaveKey". It scans the "json" array and stops at the first
   * entry typed as an optional or mandatory restore. That whole message is stored in the
   * "TOC_CC_RMS" record, where restoreCloudSave later finds the key. optionalRestore records which
   * of the two kinds it was.
   */
  public static void handleGlcloudMessages(String message)
  {
    if ((message != null) && (message.indexOf("seshatSaveKey") >= 0))
    {
      JsonData data = new JsonData(message);
      JsonData[] entries = null;
      try
      {
        entries = data.getArray("json");
      }
      catch (Exception e)
      {
        GLLib.debugLog("Get glcloud msg error " + e.toString());
      }
      if (entries != null)
      {
        for (int i = 0; i < entries.length; i++)
        {
          if (entries[i].get("type").equals("OptionalRestoreSave"))
          {
            // The full message is stored, not just the entry, because restoreCloudSave reads
            // "seshatSaveKey" from the top level.
            CloudSave.store(message, "TOC_CC_RMS");
            optionalRestore = true;
            try
            {
              glcloudMessageId = entries[i].getString("id");
            }
            catch (Exception e)
            {
              GLLib.debugLog("Error when get glcloud msg id " + e.toString());
            }
            return;
          }
          if (entries[i].get("type").equals("MandatoryRestoreSave"))
          {
            CloudSave.store(message, "TOC_CC_RMS");
            optionalRestore = false;
            try
            {
              glcloudMessageId = entries[i].getString("id");
            }
            catch (Exception e)
            {
              GLLib.debugLog("Error when get glcloud msg id " + e.toString());
            }
            return;
          }
        }
      }
    }
  }

  public static void saveSecured(String data)
  {
    Social.storeData("secured", data, null);
  }

  public static void removeFriend(String friend)
  {
    Social.removeFriend(friend, "100", "0");
  }

  /**
   * Entries in messageList are a key followed by one flag character, so "abc1def0" with key "abc"
   * becomes "def0". Only the first occurrence is removed, and the list is saved even when the key
   * was absent.
   */
  public static void removeMessage(String key)
  {
    int index = messageList.indexOf(key);
    if (index != -1)
    {
      String before = messageList.substring(0, index);
      String after = messageList.substring(index + key.length() + 1, messageList.length());
      messageList = before + after;
    }
    saveMessageList();
  }

  /**
   * Returns the flag digit right after the first occurrence of key: with "abc1def0", key "def"
   * gives 0. Returns -1 when the key is missing or the next character is not a digit.
   */
  public static int indexOfMessage(String key)
  {
    int result = -1;
    int index = messageList.indexOf(key);
    if (index != -1)
    {
      try
      {
        result = Integer.parseInt(messageList.charAt(index + key.length()) + "");
      }
      catch (NumberFormatException e)
      {
      }
    }
    else
    {
      result = index;
    }
    return result;
  }

  public static void sendInbox(String data)
  {
    setState(12);
    Social.storeData("inbox", data, data);
  }

  /**
   * Returns the first listed entry found as a case-sensitive substring of text, or null when text
   * is null or nothing matches. Only the first 471 entries are checked.
   */
  public static String findBadWord(String text)
  {
    if (text != null)
    {
      for (int i = 0; i < 471; i++)
      {
        if (text.indexOf(badWords[i]) != -1)
          return badWords[i];
      }
    }
    return null;
  }

  /**
   * Takes the text between <body> and </body> and splits it on colons into fields 0-6, in the
   * layout sendRoomMessage builds. The seventh field takes everything that is left, colons
   * included. For example, "0:12:name:room:3:514:hi: there" gives field 6 = "hi: there". It then
   * adds the arrival time and "unopen" and passes the message to addChatMessage.
   */
  public static void parseChatMessage(String message)
  {
    if (message != null)
    {
      int start = message.indexOf("<body>");
      int end = message.indexOf("</body>");
      if ((start != -1) && (end != -1))
      {
        // 6 is the length of "<body>", so start moves to the first character of the content.
        start += 6;
        String body = message.substring(start, end);
        GLLib.debugLog("chat message " + body);
        String[] fields = new String[9];
        int from = 0;
        for (int i = 0; i < 7; i++)
        {
          int colon = body.indexOf(":", from + 1);
          // Past the last colon, or for the seventh field, the field runs to the end of the body.
          if ((colon == -1) || (i == 6))
            colon = body.length();
          fields[i] = body.substring(from, colon);
          from = colon + 1;
        }
        fields[7] = Engine.nowSeconds() + "";
        fields[8] = "unopen";
        addChatMessage(fields);
      }
    }
  }

  /**
   * An empty decode result, including the "" that decode returns on error, is replaced with
   * "Caesar" followed by a random number.
   */
  public static void setUserNameFromEncoded(String encoded)
  {
    String name = decode(encoded);
    Engine.userName = (name == null) || (name.length() <= 0) ? "Caesar" + Engine.randomRange(0, 100) : name;
  }

  /**
   * Only when languageIndex is 15 ("th" in languageCodes): each U+0E48 that follows U+0E34-U+0E37
   * or U+0E31 becomes U+2567. The preceding character is read from the original text, which gives
   * the same result because only U+0E48 is ever replaced. Null returns null and other languages
   * return the text unchanged.
   */
  public static final String fixThaiTone(String text)
  {
    if (text == null)
    {
      text = null;
    }
    else if (Engine.languageIndex == 15)
    {
      StringBuffer buffer = new StringBuffer(text);
      for (int i = 0; i < buffer.length(); i++)
        if ((buffer.charAt(i) == '\u0e48') && (i > 0) && ((text.charAt(i - 1) == '\u0e34') || (text.charAt(i - 1) == '\u0e35') || (text.charAt(i - 1) == '\u0e36') || (text.charAt(i - 1) == '\u0e37') || (text.charAt(i - 1) == '\u0e31')))
          buffer.setCharAt(i, '\u2567');
      text = buffer.toString();
    }
    return text;
  }

  /**
   * setState(20) runs first and, because 20 is not 1, 0 or -1, it logs in if needed before the
   * request is built.
   */
  public static void addMember(String credentialType, String credentialName, String memberCredentialType, String memberCredentialName, String tag)
  {
    setState(20);
    try
    {
      OsirisApi api = getOsirisApi();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "addMember");
      if (OsirisApi.hasEmpty(new String[] { credentialType, credentialName, memberCredentialType, memberCredentialName }))
        throw new Exception("credentialType, credentialName, memberCredentialType, memberCredentialName mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("member_credential_type", memberCredentialType);
      body.put("member_credential_name", memberCredentialName);
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", tag, RequestType.ADD_MEMBER, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Field 0 equal to "0" marks a global message; sendRoomMessage writes "0" there when toGlobal is
   * set.
   */
  private static boolean isGlobalChat(String[] message)
  {
    return message[0].equals("0");
  }

  public static boolean isUnopened(String[] message)
  {
    // Null-safe, so the empty rows of a partly filled log count as read.
    return (message != null) && (message[8] != null) && (message[8].equals("unopen"));
  }

  public static void setPendingState(int value)
  {
    pendingState = true;
    pendingStateValue = value;
  }

  /**
   * Returns 30% of the opponent's coins (type 0) or food (type 1), using integer division: 1000
   * coins gives 300, and 7 gives 2 (21 / 10). Any other type gives 0.
   */
  static int getPvpLootable(int type)
  {
    int amount = 0;
    if (type == 0)
      amount = pvpCoins;
    else if (type == 1)
      amount = pvpFood;
    return amount * 3 / 10;
  }

  /**
   * Shifts the entries after index down by one inside the cached array itself, then keeps the
   * first length-1 entries as the new cache. For example, [A, B, C] at index 1 becomes [A, C]. The
   * friends panel count is refreshed only while that panel is showing.
   */
  public static void removeFriendAt(int index)
  {
    getInstance();
    JsonData[] friends = getCache("friendlist");
    if ((friends != null) && (friends.length >= index))
    {
      JsonData[] remaining = new JsonData[friends.length - 1];
      for (int i = index; i < friends.length - 1; i++)
        friends[i] = friends[i + 1];
      System.arraycopy(friends, 0, remaining, 0, remaining.length);
      getInstance();
      putCache("friendlist", remaining);
      if (Engine.screen == Engine.PANEL_FRIENDS)
        Engine.setFriendCount(remaining.length);
    }
  }

  public static void setBannedState(int state)
  {
    bannedState = state;
  }

  public static String decode(String text)
  {
    String result;
    try
    {
      char[] input = URLDecoder.decode(text, "UTF-8").toCharArray();
      int length = input.length;
      int capacity = length << 1;
      // The output is never longer than the input, so twice the length is plenty; if the doubled
      // size goes negative, the largest int is used instead.
      char[] output = new char[capacity < 0 ? Integer.MAX_VALUE : capacity];
      int outLength = 0;
      int pos = 0;
      while (pos < length)
      {
        char c = input[pos++];
        if (c == '\\')
        {
          char escaped = input[pos++];
          if (escaped == 'u')
          {
            // four hex digits of a \\uxxxx escape
            int value = 0;
            for (int i = 0; i < 4; i++)
            {
              char digit = input[pos++];
              switch (digit)
              {
              case '0':
              case '1':
              case '2':
              case '3':
              case '4':
              case '5':
              case '6':
              case '7':
              case '8':
              case '9':
                // Shifts in one hex digit: value*16 + digit value. For "00e9", the steps are 0, 0,
                // 14, then 14*16 + 9 = 233.
                value = digit + (value << 4) - 48;
                break;
              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F':
                value = digit + ((value << 4) + 10) - 65;
                break;
              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f':
                value = digit + ((value << 4) + 10) - 97;
                break;
              default:
                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
              }
            }
            output[outLength++] = (char)value;
            continue;
          }
          if (escaped == 't')
            escaped = '\t';
          else if (escaped == 'r')
            escaped = '\r';
          else if (escaped == 'n')
            escaped = '\n';
          else if (escaped == 'f')
            escaped = '\f';
          output[outLength++] = escaped;
          continue;
        }
        output[outLength++] = c;
      }
      result = new String(output, 0, outLength);
    }
    catch (Exception e)
    {
      GLLib.debugLog("Error when decode " + e.toString());
      result = "";
    }
    return result;
  }

  /**
   * Clamped to 0-30, the size of the chat log, so the count can never show more unread rows than
   * the log holds.
   */
  public static void adjustGlobalChatUnread(int delta)
  {
    globalChatUnread = delta + globalChatUnread;
    if (globalChatUnread > 30)
      globalChatUnread = 30;
    if (globalChatUnread < 0)
      globalChatUnread = 0;
  }

  public static void adjustGroupChatUnread(int delta)
  {
    groupChatUnread = delta + groupChatUnread;
    if (groupChatUnread > 30)
      groupChatUnread = 30;
    if (groupChatUnread < 0)
      groupChatUnread = 0;
  }

  /**
   * Type 0 checks "_banned_from_game" and any other type checks "_banned_from_social" on
   * currentRms. Only a value of exactly 1 counts as banned; a missing key or a read error counts
   * as not banned.
   */
  private static boolean isBanned(int type)
  {
    String key;
    if (type == 0)
      key = "_banned_from_game";
    else
      key = "_banned_from_social";
    boolean banned;
    if (currentRms.has(key))
    {
      int value;
      try
      {
        value = currentRms.getInt(key);
      }
      catch (Exception e)
      {
        GLLib.debugLog("error when get " + key + e.toString());
        value = 0;
      }
      banned = value == 1;
    }
    else
    {
      banned = false;
    }
    return banned;
  }

  public static void rejectRequest(String credentialType, String credentialName, String requestId, String tag)
  {
    try
    {
      OsirisApi api = getOsirisApi();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "rejectRequest");
      if (OsirisApi.hasEmpty(new String[] { credentialType, credentialName, requestId }))
        throw new Exception("credentialType, credentialName, requestId mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("request_id", requestId);
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", tag, RequestType.REJECT_REQUEST, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns "" instead of throwing when encoding fails, including for a null argument.
   */
  public static String encode(String text)
  {
    String result = "";
    try
    {
      result = URLEncoder.encode(text, "UTF-8");
    }
    catch (Exception e)
    {
      GLLib.debugLog("Error when encode " + e.toString());
    }
    return result;
  }

  /**
   * Sends a seven-field colon-joined text: room id ("0" for global, else the group id), level,
   * URL-encoded name, room name, room id, faction code and text, which parseChatMessage splits
   * back apart. URL encoding turns any colon in the name into %3A, so the name cannot shift the
   * fields. A group message without a group id is not sent.
   */
  public static void sendRoomMessage(String text, boolean toGlobal)
  {
    if ((toGlobal) || (Engine.groupId != null))
    {
      setState(15);
      String faction = "-1";
      if (Engine.getFaction() == 1)
        faction = "515";
      else if (Engine.getFaction() == 0)
        faction = "514";
      Social.sendRoomMessage((toGlobal ? "0" : Engine.groupId) + ":" + Engine.playerLevel + ":" + encode(Engine.userName) + ":" + chatRoomName + ":" + chatRoomId + ":" + faction + ":" + text, "_TC_ROOM_ALL_2013", null);
    }
  }

  /**
   * Clearing the welcome flags lets addGlobalWelcome and addGroupWelcome post again after the next
   * login.
   */
  public static void free()
  {
    responseCache.clear();
    globalChatWelcomeSent = false;
    groupChatWelcomeSent = false;
    Social.free();
  }

  public static String getUserName()
  {
    return Engine.userName;
  }

  public static boolean isPvpActive()
  {
    // True only between a start and an end: pvpStarted set while pvpEnded is still false.
    return (pvpStarted) && (pvpStarted != pvpEnded);
  }

  public static boolean isOnline()
  {
    // The connection is refreshed first, so each call tests the current network and server state.
    Engine.refreshConnection();
    return (Engine.isNetworkAvailable()) && (Engine.isServerReachable());
  }

  public static SocialManager getInstance()
  {
    if (instance == null)
      instance = new SocialManager();
    return instance;
  }

  private static OsirisApi getOsirisApi()
  {
    if (osirisApi == null)
      osirisApi = new OsirisApi(Engine.onlineService);
    return osirisApi;
  }

  public static void switchToOnlineRms()
  {
    currentRms = onlineRms;
  }

  /**
   * The password is derived from the generated name, so the two must be generated in this order.
   */
  public static void loadLoginCredentials()
  {
    loginName = Social.generateUserName();
    loginPassword = Social.generatePassword(loginName);
  }

  /**
   * The record holds name length, password length, name, password, then the encoded display name,
   * as in "1216" + name + password + encoded name. loadUserName reads each length as exactly two
   * digits, so both must be between 10 and 99.
   */
  public static void saveUserName()
  {
    Engine.saveRecord("TC_UserName", ("" + loginName.length() + loginPassword.length() + loginName + loginPassword + encode(Engine.userName)).getBytes());
  }

  /**
   * Reverses saveUserName using fixed two-digit length fields at offsets 0 and 2; everything after
   * the password is the encoded display name.
   */
  public static void loadUserName()
  {
    byte[] data = Engine.readRecord("TC_UserName");
    String text = new String(data);
    int nameLength = Integer.parseInt(text.substring(0, 2));
    int passwordLength = Integer.parseInt(text.substring(2, 4));
    loginName = text.substring(4, nameLength + 4);
    loginPassword = text.substring(nameLength + 4, nameLength + 4 + passwordLength);
    setUserNameFromEncoded(text.substring(nameLength + 4 + passwordLength, text.length()));
  }

  public static boolean isPending()
  {
    return pendingState;
  }

  public static void clearPending()
  {
    pendingState = false;
    pendingStateValue = -1;
  }

  /**
   * Builds the profile comparison screen: online values in rows 4-7 and local values in rows 9-12,
   * with buttons in rows 13 and 15. Cards count when their low-nibble state is at or below
   * Engine.unlockLevel, out of 49. A read error returns before any row is set, and an unloaded
   * profile does nothing.
   */
  public static void refreshOnlineInfo()
  {
    OnlineProfile profile;
    // Same choice as in loadProfile: the online profile when a state is pending, otherwise
    // currentRms.
    if ((pendingStateValue != stateOnline) && (pendingStateValue != stateOffline))
      profile = currentRms;
    else
      profile = onlineRms;
    if (profile.isLoaded())
    {
      int ownCards;
      int onlineCards;
      String onlineName;
      int onlineLevel;
      int onlineChallenge;
      try
      {
        ownCards = 0;
        onlineCards = 0;
        onlineName = decode(profile.getString("_name"));
        onlineLevel = Integer.parseInt(profile.getString("level"));
        onlineChallenge = Integer.parseInt(profile.getString("_ch_l"));
        byte[] cardData = GLLib.decodeData(profile.getString("_ca"));
        for (int i = 0; i < 49; i++)
        {
          try
          {
            // A missing card byte in the online data is skipped without counting, and the loop
            // goes on with the next card.
            onlineCards = (Engine.readByte(cardData, i) & 0xF) <= Engine.unlockLevel ? onlineCards + 1 : onlineCards;
          }
          catch (Exception e)
          {
          }
          ownCards = Engine.cardStates[i] <= Engine.unlockLevel ? ownCards + 1 : ownCards;
        }
      }
      catch (Exception e)
      {
        GLLib.debugLog("error get online rms value " + e.toString());
        return;
      }
      Engine.setMenuItem(Engine.SCREEN_PROFILE, 0, 0, 0);
      Engine.setMenuItem(Engine.SCREEN_PROFILE, 1, 0, 0);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(319), Engine.SCREEN_PROFILE, 2, false, 0, 0);
      Engine.setMenuItem(Engine.SCREEN_PROFILE, 3, 0, 0);
      String separator;
      // languageIndex 2 ("fr" in languageCodes) puts a space before the colon.
      if (Engine.languageIndex == 2)
        separator = " : ";
      else
        separator = ": ";
      Engine.addMenuLabel(Engine.getLocalizedText(323) + separator + onlineName, Engine.SCREEN_PROFILE, 4, -1, 16, 0, 0);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(321) + separator + onlineLevel, Engine.SCREEN_PROFILE, 5, false, 0, 0);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(322) + separator + onlineChallenge, Engine.SCREEN_PROFILE, 6, false, 0, 0);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(324) + separator + onlineCards + "/49", Engine.SCREEN_PROFILE, 7, false, 0, 0);
      Engine.setMenuItem(Engine.SCREEN_PROFILE, 8, 0, 0);
      Engine.addMenuLabel(Engine.getLocalizedText(323) + separator + Engine.userName, Engine.SCREEN_PROFILE, 9, -1, 16, 0, 0);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(321) + separator + Engine.playerLevel, Engine.SCREEN_PROFILE, 10, false, 0, 0);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(322) + separator + Engine.challengeLevel, Engine.SCREEN_PROFILE, 11, false, 0, 0);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(324) + separator + ownCards + "/49", Engine.SCREEN_PROFILE, 12, false, 0, 0);
      Engine.addMenuButton(Engine.menuFont, Engine.SCREEN_PROFILE, 13, menuSelection == 13, false);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(325), Engine.SCREEN_PROFILE, 14, false, 0, 0);
      Engine.addMenuButton(Engine.menuFont, Engine.SCREEN_PROFILE, 15, menuSelection == 15, false);
      Engine.addMenuText(Engine.menuFont, Engine.getLocalizedText(326), Engine.SCREEN_PROFILE, 16, false, 0, 0);
      if (Engine.isPopupActive())
        Engine.drawPopup();
    }
  }

  /**
   * While a popup is showing, only the popup gets input. Otherwise back fires action 471, and a
   * touch release on row 13 fires 1347. Row 15 fires 467 when the online state is pending and 1348
   * otherwise.
   */
  public static void handleProfileChoice()
  {
    boolean selected = false;
    if (Engine.isPopupActive())
    {
      Engine.updatePopup();
    }
    else
    {
      Engine.updateMenu(Engine.SCREEN_PROFILE);
      menuSelection = Engine.getSelection(Engine.SCREEN_PROFILE, 13, 15);
      boolean pressed = Engine.isTouchReleased();
      if (Engine.isBackPressed())
      {
        Engine.handleAction(471);
        Engine.backPressed = false;
      }
      else
      {
        selected = pressed;
      }
      if ((selected) && ((menuSelection == 13) || (menuSelection == 15)))
      {
        if (menuSelection == 13)
          Engine.handleAction(1347);
        else if (pendingStateValue == stateOnline)
          Engine.handleAction(467);
        else
          Engine.handleAction(1348);
      }
    }
  }

  /**
   * Copies the chosen profile into the game: inventory, timers, soldiers, cards, level, buildings
   * and the level-info records. Returns 0 on success and -1 when the profile is not loaded or a
   * field fails. After a load attempt, dirty slots 3-24 are saved and profileLoaded is set even on
   * failure, so fields applied before the error are kept.
   */
  public static int loadProfile()
  {
    OnlineProfile profile;
    if ((pendingStateValue != stateOnline) && (pendingStateValue != stateOffline))
      profile = currentRms;
    else
      profile = onlineRms;
    int result;
    if (!profile.isLoaded())
    {
      result = -1;
    }
    else
    {
      try
      {
        JsonData inventory = new JsonData(profile.getString("_inventory"));
        Engine.setCash(inventory.getInt("cash"));
        Engine.setCoins(inventory.getInt("coins"));
        Engine.setFood(inventory.getInt("food"));
        byte[] resourceData = GLLib.decodeData(profile.getString("_ru"));
        for (int i = 0; i < 2; i++)
          Engine.resourceTimes[i] = Engine.readLong(resourceData, i << 3);
        byte[] armyData = GLLib.decodeData(profile.getString("_ba"));
        // 88 longs fill a 4x22 table in row order; for example, i = 23 lands in armyTimes[1][1].
        for (int i = 0; i < 88; i++)
          Engine.armyTimes[i / 22][i % 22] = Engine.readLong(armyData, i << 3);
        long shieldEnd = Long.parseLong(profile.getString("_sh_e"));
        // The server shield is taken only when it ends later than the local one, so a longer local
        // shield is never cut short.
        if (shieldEnd > Engine.shieldStart + Engine.shieldDuration)
        {
          Engine.shieldStart = Long.parseLong(profile.getString("_sh_b"));
          Engine.shieldDuration = (int)(shieldEnd - Engine.shieldStart);
        }
        // Stores the tutorial step and marks the tutorial done when the step is 58 or more.
        Engine.tutorialDone = (Engine.tutorialStep = profile.getInt("_ts")) >= 58;
        byte[] soldierData = GLLib.decodeData(profile.getString("_so"));
        for (int i = 0; i < 40; i++)
          Engine.setSoldier(i, Engine.readInt(soldierData, i << 2));
        byte[] specialData = GLLib.decodeData(profile.getString("_so_m"));
        for (int i = 0; i < Engine.specialSlots.length; i++)
          Engine.specialSlots[i] = Engine.readInt(specialData, i << 2);
        Engine.arenaStart = Long.parseLong(profile.getString("_ar_s"));
        Engine.arenaType = (byte)profile.getInt("_ar_t");
        Engine.arenaPrevType = (byte)profile.getInt("_ar_pt");
        byte world = (byte)profile.getInt("_wo");
        Engine.setWorld(world);
        Engine.setSavedWorld(world);
        byte[] potionData = GLLib.decodeData(profile.getString("_po"));
        for (int i = 0; i < 6; i++)
          Engine.setPotion(i, Engine.readByte(potionData, i));
        byte[] cardData = GLLib.decodeData(profile.getString("_ca"));
        for (int i = 0; i < 49; i++)
        {
          byte packed;
          try
          {
            packed = Engine.readByte(cardData, i);
          }
          catch (Exception e)
          {
            // A missing card byte defaults to state 4 for card 0 and to state 5 for the others.
            packed = i == 0 ? (byte)4 : (byte)5;
          }
          // low nibble is the card state, high nibble the highest state reached
          byte state = (byte)(packed & 0xF);
          byte maxState = (byte)(packed >> 4 & 0xF);
          // A max state below the current state (1-3) is raised to it. For example, 0x03 gives
          // state 3 and max 0, which becomes max 3, while 0x21 gives state 1 and max 2 unchanged.
          if ((maxState < state) && (state > 0) && (state <= 3))
            maxState = state;
          Engine.cardStates[i] = state;
          Engine.cardMaxStates[i] = maxState;
        }
        Engine.updateCards();
        if ((Engine.cardStates[2] != 5) && (Engine.cardStates[2] != 4))
          Engine.cardsChanged = true;
        Engine.setLevel(profile.getInt("level"));
        Engine.experience = profile.getInt("xp");
        setUserNameFromEncoded(profile.getString("_name"));
        byte[] buildingData = GLLib.decodeData(profile.getString("_bu"));
        for (int i = 0; i < Engine.buildingTimes.length; i++)
          Engine.buildingTimes[i] = Engine.readLong(buildingData, i << 3);
        Engine.facebookShared = profile.getString("_fb_s").equals("1");
        Engine.saveRecord("TC_LevelInfo", GLLib.decodeData(profile.getString("_li")));
        byte[] levelInfoExtend = GLLib.decodeData(profile.getString("_lit"));
        // Level info extend is written only when it holds more than 4 bytes, so a near-empty
        // server copy does not overwrite the local record.
        if (levelInfoExtend.length > 4)
          Engine.saveRecord("TC_LevelInfoExtend", levelInfoExtend);
        Engine.setRankPoints(profile.getInt("_in"));
        byte[] achievementData = GLLib.decodeData(profile.getString("_ac"));
        for (int i = 0; i < 38; i++)
          Engine.setAchievement(i, Engine.readInt(achievementData, i << 2));
        byte[] scheduleData = GLLib.decodeData(profile.getString("_scdt"));
        for (int i = 0; i < 3; i++)
          Engine.setScheduleTime(i, Engine.readInt(scheduleData, i << 2));
        byte[] rewardData = GLLib.decodeData(profile.getString("_frad"));
        for (int i = 0; i < Engine.friendRewards.length; i++)
          Engine.friendRewards[i] = Engine.readByte(rewardData, i);
        Engine.lastLoginTime = profile.getInt("_lst");
        Engine.loginCount = profile.getInt("_lc");
        result = 0;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        GLLib.debugLog("override error " + e.toString());
        result = -1;
      }
      for (int i = 3; i < 25; i++)
        Engine.markDirty(i);
      Engine.saveAll(Engine.deviceName);
      Engine.profileLoaded = true;
    }
    return result;
  }

  /**
   * Called repeatedly; each call runs at most one phase. Checks start only while the world or
   * social screen is on top of the state stack. Phase 0 waits for login and a ready service, then
   * creates or fetches the profile. Phase 1 waits for it to load, then checks for bans and
   * compares device ids. A different device moves to phase 2 and marks a pending state.
   */
  public static void updateProfileSync()
  {
    if (isOnline())
    {
      if (Engine.stateStack[Engine.stateIndex] == Engine.SCREEN_WORLD)
        checkPending = true;
      else if (Engine.stateStack[Engine.stateIndex] == Engine.SCREEN_SOCIAL)
        checkPending = true;
      if (checkPending)
      {
        switch (phase)
        {
        case 0:
          if ((Social.isLoggedIn()) && (Engine.onlineService.ready))
          {
            if (newAccount)
            {
              createOnlineProfile();
              addGroupWelcome();
            }
            else
            {
              fetchProfile();
            }
            phase = 1;
            checkPending = false;
          }
          break;
        case 1:
          if (currentRms.isLoaded())
          {
            // A freshly created profile needs no comparison; newAccount is cleared and phase stays
            // 1.
            if (newAccount)
            {
              checkPending = false;
              newAccount = false;
              break;
            }
            if (isAnyBanned())
            {
              // Leaves checkPending set and returns before the enabled check, so the ban check
              // repeats on every call.
              checkPending = true;
              setSocialFlag(true);
              return;
            }
            setSocialFlag(false);
            String deviceId = "";
            try
            {
              deviceId = currentRms.getString("_mld");
            }
            catch (Exception e)
            {
              GLLib.debugLog("error when get _mld" + e.toString());
            }
            // The same device as the last save: the local state is pushed up, and a later,
            // still-running server shield is adopted. phase stays 1, so later passes that set
            // checkPending save again.
            if (Social.getDeviceId().equals(deviceId))
            {
              saveProfile();
              try
              {
                long shieldEnd = Long.parseLong(currentRms.getString("_sh_e"));
                if ((shieldEnd > Engine.nowSeconds()) && (shieldEnd > Engine.shieldDuration + Engine.shieldStart))
                {
                  Engine.shieldStart = Long.parseLong(currentRms.getString("_sh_b"));
                  Engine.shieldDuration = (int)(shieldEnd - Engine.shieldStart);
                }
              }
              catch (Exception e)
              {
                GLLib.debugLog("Error get shield end time " + e.toString());
              }
              checkPending = false;
              break;
            }
            // profile was last saved from another device
            phase = 2;
            setPendingState(0);
          }
          break;
        case 3:
          checkPending = false;
          break;
        default:
          break;
        }
      }
      if (!enabled)
        checkPending = false;
    }
  }

  /**
   * setState(17) logs in if needed; the current profile is emptied before the create request.
   */
  public static void createOnlineProfile()
  {
    setState(17);
    try
    {
      OnlineProfile profile = currentRms;
      profile.clear();
      profile.create(RequestType.CREATE_PROFILE);
    }
    catch (Exception e)
    {
      GLLib.debugLog("error: " + e.getMessage());
    }
  }

  /**
   * Writes the shield start and start plus duration to currentRms and saves it. Returns false when
   * there is no profile or a step throws.
   */
  public static boolean saveShield()
  {
    boolean saved = false;
    if (currentRms != null)
    {
      try
      {
        currentRms.set("_sh_b", String.valueOf(Engine.shieldStart));
        currentRms.set("_sh_e", String.valueOf(Engine.shieldStart + Engine.shieldDuration));
        currentRms.save(RequestType.SAVE_PROFILE);
        saved = true;
      }
      catch (Exception e)
      {
        GLLib.debugLog("error save shield: " + e.toString());
      }
    }
    return saved;
  }

  /**
   * Fills currentRms from the game fields and from fixed byte ranges of the "TC" record, then
   * saves it. Needs level info over 200 bytes and non-empty extend and game records. Returns true
   * only when the save request was made. Any exception, such as an unreadable "_sh_e", stops the
   * method before the save.
   */
  public static boolean saveProfile()
  {
    boolean saved = false;
    try
    {
      setState(14);
      byte[] levelInfo = GLLib.readRecord("TC_LevelInfo");
      byte[] levelInfoExtend = GLLib.readRecord("TC_LevelInfoExtend");
      byte[] gameData = GLLib.readRecord("TC");
      if ((levelInfo != null) && (levelInfo.length > 200) && (levelInfoExtend != null) && (levelInfoExtend.length > 0) && (gameData != null) && (gameData.length > 0))
      {
        if (currentRms != null)
        {
          JsonData inventory = new JsonData();
          inventory.put("cash", Engine.cash);
          inventory.put("coins", Engine.coins);
          inventory.put("food", Engine.food);
          currentRms.set("_inventory", inventory.toString());
          // Slice sizes match what loadProfile decodes: 16 bytes are 2 longs for "_ru", and 704
          // bytes are 88 longs for "_ba".
          currentRms.set("_ru", sliceEncoded(gameData, 19, 16));
          currentRms.set("_ba", sliceEncoded(gameData, 35, 704));
          long shieldEnd = Long.parseLong(currentRms.getString("_sh_e"));
          // The local shield replaces the server's only while the server shield is still running
          // and ends earlier than the local one.
          if ((shieldEnd > Engine.nowSeconds()) && (shieldEnd < Engine.shieldDuration + Engine.shieldStart))
          {
            currentRms.set("_sh_b", String.valueOf(Engine.shieldStart));
            currentRms.set("_sh_e", String.valueOf(Engine.shieldStart + Engine.shieldDuration));
          }
          currentRms.set("_ts", String.valueOf(Engine.tutorialStep));
          // 160 bytes are the 40 ints of "_so". The other slices follow the same rule: 6 potion
          // bytes, 120 bytes (15 longs) for buildings, 152 bytes (38 ints) for achievements and 12
          // bytes (3 ints) for schedule times.
          currentRms.set("_so", sliceEncoded(gameData, 752, 160));
          currentRms.set("_so_m", sliceEncoded(gameData, 912, 40));
          currentRms.set("_ar_s", String.valueOf(Engine.arenaStart));
          currentRms.set("_ar_t", String.valueOf(Engine.arenaType));
          currentRms.set("_ar_pt", String.valueOf(Engine.arenaPrevType));
          currentRms.set("_wo", String.valueOf(Engine.getWorld()));
          currentRms.set("_po", sliceEncoded(gameData, 963, 6));
          byte[] cardData = new byte[49];
          for (int i = 0; i < 49; i++)
          {
            cardData[i] = Engine.cardStates[i];
            // Packs the max state into the high nibble, the inverse of the unpacking in
            // loadProfile; both values must fit in 4 bits.
            cardData[i] |= Engine.cardMaxStates[i] << 4;
          }
          currentRms.set("_ca", sliceEncoded(cardData, 0, 49));
          currentRms.set("level", String.valueOf(Engine.playerLevel));
          currentRms.set("xp", String.valueOf(Engine.experience));
          currentRms.set("_name", encode(Engine.userName));
          currentRms.set("_bu", sliceEncoded(gameData, 1030, 120));
          currentRms.set("_fb_s", String.valueOf(Engine.facebookShared ? 1 : 0));
          currentRms.set("_li", GLLib.encodeData(levelInfo));
          currentRms.set("_lit", GLLib.encodeData(levelInfoExtend));
          currentRms.set("_ac", sliceEncoded(gameData, 1151, 152));
          // Records this device so that updateProfileSync can spot a profile last saved elsewhere.
          currentRms.set("_mld", Social.getDeviceId());
          String language = Engine.languageIndex < languageCodes.length ? languageCodes[Engine.languageIndex] : "en";
          currentRms.set("language", language);
          currentRms.set("_ch_l", String.valueOf(Engine.challengeLevel));
          currentRms.set("_scdt", sliceEncoded(gameData, 1308, 12));
          currentRms.set("_frad", sliceEncoded(gameData, 1320, 40));
          currentRms.set("_lc", String.valueOf(Engine.loginCount));
          currentRms.set("_lst", String.valueOf(Engine.lastLoginTime));
          currentRms.set("_in", String.valueOf(Engine.rankPoints));
          currentRms.set("_ibc", String.valueOf(battleCount));
          currentRms.save(RequestType.SAVE_PROFILE);
          saved = true;
        }
      }
      else if (levelInfo != null)
      {
        GLLib.debugLog("RMS_LEVEL length = " + levelInfo.length);
      }
    }
    catch (Exception e)
    {
      GLLib.debugLog("error save profile: " + e.toString());
    }
    return saved;
  }

  /**
   * Copies length bytes from offset and text-encodes them; a range past the end of data throws,
   * which saveProfile catches.
   */
  private static String sliceEncoded(byte[] data, int offset, int length)
  {
    byte[] slice = new byte[length];
    System.arraycopy(data, offset, slice, 0, length);
    return GLLib.encodeData(slice);
  }

  public static void openFriendList()
  {
    // State 15 has no case in setState, so the call only makes sure the player is logged in.
    setState(15);
    Social.getFriends(Social.getCredentialName(), null);
  }

  public static void openRoomList()
  {
    setState(15);
    Social.getRoom("_TC_ROOM_ALL_2013", null);
  }

  /**
   * Adds the welcome only when row 29 is still empty, which means no message has arrived yet. The
   * flag is set either way, so the check runs once until free resets it.
   */
  public static void addGlobalWelcome()
  {
    if (!globalChatWelcomeSent)
    {
      if (globalChatLog[29][0] == null)
      {
        String[] message = new String[9];
        message[0] = "0";
        message[1] = "0";
        message[2] = "Diana";
        message[3] = "null";
        message[4] = "-1";
        message[6] = "Welcome to the global chat. Please be polite to your fellow players and don't use any offensive language.";
        message[7] = Engine.nowSeconds() + "";
        message[8] = "unopen";
        addChatMessage(message);
      }
      globalChatWelcomeSent = true;
    }
  }

  public static void addGroupWelcome()
  {
    if (!groupChatWelcomeSent)
    {
      // Uses "1" as the room id, which addChatMessage always routes to the group log.
      if (groupChatLog[29][0] == null)
      {
        String[] message = new String[9];
        message[0] = "1";
        message[1] = "0";
        message[2] = "Diana";
        message[3] = "null";
        message[4] = "-1";
        message[6] = "You are not currently in any Legion.";
        message[7] = Engine.nowSeconds() + "";
        message[8] = "unopen";
        addChatMessage(message);
      }
      groupChatWelcomeSent = true;
    }
  }

  public static boolean getSocialFlag()
  {
    return socialFlag;
  }

  /**
   * Checks the game ban first, then the social ban, both from currentRms.
   */
  public static boolean isAnyBanned()
  {
    return (isBanned(0)) || (isBanned(1));
  }

  /**
   * Handles the banned screen. Back acts as row 3, which goes offline and quits the app. Row 5
   * opens the URL built from j().
   */
  public static void handleMenuSelection()
  {
    Engine.updateMenu(Engine.SCREEN_BANNED);
    menuSelection = Engine.getSelection(Engine.SCREEN_BANNED, 3, 5);
    boolean selected = Engine.isTouchReleased();
    if (Engine.isBackPressed())
    {
      menuSelection = 3;
      Engine.backPressed = false;
      selected = true;
    }
    if ((menuSelection != -1) && (selected))
    {
      if (menuSelection == 3)
      {
        Engine.refreshConnection();
        goOffline();
        GLLib.quit();
      }
      else if (menuSelection == 5)
      {
        GLLib.openUrl(GLLib.buildUrl(android.support.v4.a.g.j(), true, 0, 1));
      }
    }
  }

  public static void showMenu()
  {
    Engine.drawMenu(Engine.menuFont, Engine.SCREEN_BANNED, 0, 6, menuSelection, true);
  }

  public static String getEncodedUserName()
  {
    return encode(Engine.userName);
  }

  /**
   * Runs only when online. Marking "_on_s" as "no" may fail without stopping the method, and
   * saveProfile sends that mark with the rest of the profile before logout.
   */
  public static void goOffline()
  {
    if (isOnline())
    {
      try
      {
        currentRms.set("_on_s", "no");
      }
      catch (Exception e)
      {
      }
      saveProfile();
      setState(15);
      Social.logout(null);
    }
  }

  /**
   * Loading is asynchronous; updateProfileSync phase 1 polls isLoaded to see the result.
   */
  public static void fetchProfile()
  {
    try
    {
      currentRms.load(RequestType.GET_DATA);
    }
    catch (Exception e)
    {
      GLLib.debugLog("error: " + e.toString());
    }
  }

  /**
   * Parses shieldDate as "yyyy-MM-dd HH:mm:ss" in GMT, by fixed character positions. Returns true
   * only when shieldSaved is "yes" and the current time, moved back 1800000 ms, is after that
   * moment. It returns false when either string is null.
   */
  public static boolean isShieldActive()
  {
    boolean active = true;
    if ((shieldDate != null) && (shieldSaved != null))
    {
      int year = Integer.parseInt(shieldDate.substring(0, 4));
      int month = Integer.parseInt(shieldDate.substring(5, 7));
      int day = Integer.parseInt(shieldDate.substring(8, 10));
      int hour = Integer.parseInt(shieldDate.substring(11, 13));
      int minute = Integer.parseInt(shieldDate.substring(14, 16));
      int second = Integer.parseInt(shieldDate.substring(17, 19));
      Calendar endTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      endTime.set(1, year);
      // Calendar months count from zero, so month 1 from the text is stored as 0.
      endTime.set(2, month - 1);
      endTime.set(5, day);
      endTime.set(11, hour);
      endTime.set(12, minute);
      endTime.set(13, second);
      Calendar now = Calendar.getInstance();
      Date date = new Date();
      date.setTime(now.getTime().getTime() - 1800000L);
      now.setTime(date);
      if ((!shieldSaved.equals("yes")) || (!now.after(endTime)))
        active = false;
    }
    else
    {
      active = false;
    }
    return active;
  }

  public static boolean isBeforeShieldEnd()
  {
    // Compares against the opponent shield end from loadPvpInfo; after resetPvpData the end is 0,
    // so this is false.
    return Engine.nowSeconds() < pvpShieldEnd;
  }

  /**
   * New arrays are allocated rather than cleared, so any reference to the old arrays kept
   * elsewhere still sees the old data.
   */
  public static void resetPvpData()
  {
    pvpCredential = null;
    pvpCoins = 0;
    pvpFood = 0;
    pvpSlots = new int[40];
    pvpMonsterSlots = new int[40];
    pvpLevel = 0;
    pvpName = null;
    pvpBuildings = new long[15];
    pvpLevelInfo = null;
    pvpInValue = 0;
    pvpShieldBegin = 0L;
    pvpShieldEnd = 0L;
    shieldSaved = null;
    shieldDate = null;
    pvpHash = new byte[36];
  }

  /**
   * Returns 0 when "_b_id" is missing or unreadable.
   */
  public static int getBattleId()
  {
    int id = 0;
    try
    {
      id = currentRms.getInt("_b_id");
    }
    catch (Exception e)
    {
      GLLib.debugLog("Error get battle id " + e.toString());
    }
    return id;
  }

  /**
   * Changes only the local copy; the new id reaches the server on the next profile save.
   */
  public static void incrementBattleId()
  {
    int id = getBattleId();
    try
    {
      currentRms.set("_b_id", String.valueOf(id + 1));
    }
    catch (Exception e)
    {
      GLLib.debugLog("Error set battle id " + e.toString());
    }
  }

  public static boolean hasLevelInfo()
  {
    // Level info of 2 bytes or fewer is treated as missing.
    return (pvpLevelInfo != null) && (pvpLevelInfo.length > 2);
  }

  public static void resetPvpBattle()
  {
    pvpFoodWon = 0;
    pvpCoinsWon = 0;
    pvpInChange = 0;
    pvpOpponentNewRank = 0;
    pvpOpponent = null;
  }

  /**
   * Uses the opponent credential split by prepareFight, so prepareFight must run first.
   */
  public static void sendPvpAttack()
  {
    PvpApi pvpApi = Engine.onlineService.getPvpApi();
    try
    {
      pvpApi.endFight(pvpCredentialType, pvpCredentialName, "TAG_SAVE_PVP_END_FIGHT", RequestType.END_FIGHT);
    }
    catch (Exception e)
    {
      GLLib.debugLog("error save pvp attack by " + e.toString());
    }
  }

  /**
   * Sends the battle outcome prepared by prepareFight. The opponent's profile gets coins, food,
   * rank change and shield values, then leaderboard entries are posted for both players. If replay
   * records exist, the replay is uploaded, a message is sent to the opponent, and the records are
   * deleted. The profile is saved at the end whatever failed before.
   */
  public static void saveBattleResult()
  {
    PvpApi pvpApi = Engine.onlineService.getPvpApi();
    try
    {
      JsonData update = new JsonData();
      update.putPath("_inventory.coins", pvpCoinsWon + "");
      update.putPath("_inventory.food", pvpFoodWon + "");
      update.putPath("_in", pvpInChange + "");
      update.putPath("_sh_b", pvpShieldStartSaved + "");
      update.putPath("_sh_e", pvpShieldEndSaved + "");
      pvpApi.updateProfile(pvpCredentialType, pvpCredentialName, update.toString(), "SAVE_PVP", RequestType.SAVE_PVP);
      String[] opponentFields = { "level", pvpLevelText };
      // The opponent's entry uses the rank computed in prepareFight, so both players' leaderboard
      // entries reflect this battle.
      postLeaderboardEntry(pvpCredentialType, pvpCredentialName, "desc", pvpOpponentNewRank + "", encode(pvpOpponent), opponentFields, "PVP_UPDATE_IN");
      String[] ownFields = { "level", Engine.playerLevel + "" };
      postLeaderboardEntry(Social.getCredentialType(), Social.getCredentialName(), "desc", Engine.rankPoints + "", encode(Engine.userName), ownFields, "PVP_UPDATE_IN");
    }
    catch (Exception e)
    {
      GLLib.debugLog("Error save pvp value SAVE_PVP " + e.toString());
    }
    byte[] replay = GLLib.readRecord("TC_Replay");
    byte[] replayLevelInfo = GLLib.readRecord("TC_ReplayLevelInfo");
    if ((replay != null) && (replay.length > 0) && (replayLevelInfo != null) && (replayLevelInfo.length > 0))
    {
      // The replay and its level info are joined in one buffer; the replay length sent in the name
      // and in the message lets the reader split them again.
      byte[] combined = new byte[replay.length + replayLevelInfo.length];
      System.arraycopy(replay, 0, combined, 0, replay.length);
      System.arraycopy(replayLevelInfo, 0, combined, replay.length, replayLevelInfo.length);
      String encoded = GLLib.encodeData(combined);
      PvpApi replayApi = Engine.onlineService.getPvpApi();
      try
      {
        replayApi.saveReplay(Engine.getTimeMillis() / 1000L + ":" + replay.length, pvpCredentialType, pvpCredentialName, encoded);
        // Eleven colon-joined fields: "0", level, encoded name, room name, result, rank change,
        // coins, food, battle hash, seconds and replay length.
        String replayMessage = "0:" + Engine.playerLevel + ":" + encode(Engine.userName) + ":" + chatRoomName + ":" + pvpResult + ":" + pvpInChange + ":" + pvpCoinsWon + ":" + pvpFoodWon + ":" + pvpBattleHash + ":" + Engine.getTimeMillis() / 1000L + ":" + replay.length;
        sendMessage(pvpCredentialType + ":" + pvpCredentialName, replayMessage, "TAG_MESSAGE_REPLAY");
        GLLib.debugLog("Hermes_SendMessageToMultipleUsers send to " + pvpCredentialType + ":" + pvpCredentialName);
      }
      catch (Exception e)
      {
        GLLib.debugLog("error save pvp replay " + e.toString());
      }
      try
      {
        a.a.e.a_2.de("TC_Replay");
        a.a.e.a_2.de("TC_ReplayLevelInfo");
      }
      catch (Exception e)
      {
        GLLib.debugLog("Error delete rms " + e.toString());
      }
    }
    saveProfile();
  }

  public static int getBattleCount()
  {
    return battleCount;
  }

  /**
   * Stores the new count locally through dirty slot 23, then pushes it to the server as "_ibc"
   * through saveProfile.
   */
  public static void addBattleCount()
  {
    try
    {
      battleCount++;
      Engine.markDirty(23);
      Engine.saveAll(Engine.deviceName);
      saveProfile();
    }
    catch (Exception e)
    {
      GLLib.debugLog("Error set battle id " + e.toString());
    }
  }

  public static boolean isRoomClosed()
  {
    return roomStates[2].equals("0");
  }

  public static void relinkFacebook()
  {
    if (Engine.isFacebookConnected())
      Social.linkAccount("facebook:" + android.support.v4.a.g.k().getId(), android.support.v4.a.g.getPassword(), "relink");
  }

  public static void loginFacebook()
  {
    Engine.userName = Engine.getFacebookName(android.support.v4.a.g.k());
    saveUserName();
    Social.importFriends("friends", "facebook:" + android.support.v4.a.g.k().getId(), android.support.v4.a.g.getPassword());
  }

  public static boolean isBannedFromGame()
  {
    // bannedState 0 and 1 match the type numbers used by isBanned; the starting value -1 means
    // neither.
    return bannedState == 0;
  }

  public static boolean isBannedFromSocial()
  {
    return bannedState == 1;
  }

  /**
   * Reads the key stored by handleGlcloudMessages in "TOC_CC_RMS" and downloads four arrays in the
   * order saveGlcloud uploaded them. It writes them over the local records, then clears the
   * buffers and resets the cloud counters and message id.
   */
  public static void restoreCloudSave()
  {
    byte[][] saved = CloudSave.download(String.valueOf(new JsonData(new String(Engine.readRecord("TOC_CC_RMS"))).get("seshatSaveKey")));
    glcloudTc = saved[0];
    glcloudLevelInfo = saved[1];
    glcloudLevelInfoExtend = saved[2];
    glcloudUserName = saved[3];
    Engine.saveRecord("TC", glcloudTc);
    Engine.saveRecord("TC_LevelInfo", glcloudLevelInfo);
    Engine.saveRecord("TC_LevelInfoExtend", glcloudLevelInfoExtend);
    Engine.saveRecord("TC_UserName", glcloudUserName);
    glcloudTc = null;
    glcloudLevelInfo = null;
    glcloudLevelInfoExtend = null;
    glcloudUserName = null;
    glcloudFood = 0;
    glcloudCoins = 0;
    glcloudIn = 0;
    glcloudVersion = 1;
    glcloudMessageId = "";
  }

  public static void resetChatRoom()
  {
    chatRoomName = null;
    chatRoomId = -1;
    chatRoomLevel = 0;
    chatRoomCount = 0;
    // Also clears Engine.groupId, so sendRoomMessage refuses group messages until a new group is
    // set.
    Engine.groupId = null;
    chatRoomText = "";
    for (int i = 0; i < Engine.roomMessages.length; i++)
      Engine.roomMessages[i] = "";
  }

  public static void listGroups()
  {
    setState(20);
    try
    {
      OsirisApi api = getOsirisApi();
      String credentialType = Social.getCredentialType();
      String credentialName = Social.getCredentialName();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "listGroup");
      // The category is the same fixed "TCType_Test30" that createGroup uses; up to 100 groups
      // from offset 0 are asked for.
      if (OsirisApi.hasEmpty(new String[] { credentialType, credentialName, "TCType_Test30" }))
        throw new Exception("credentialType, credentialName, groupCategory mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("category", "TCType_Test30");
      body.put("limit", "100");
      body.put("offset", "0");
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", null, RequestType.LIST_GROUP, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void leaveGroup()
  {
    setState(20);
    try
    {
      OsirisApi api = getOsirisApi();
      String credentialType = Social.getCredentialType();
      String credentialName = Social.getCredentialName();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "leaveGroup");
      if (OsirisApi.hasEmpty(new String[] { credentialType, credentialName }))
        throw new Exception("credentialType, credentialName mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      body.put("sort", "desc");
      Request request = new Request(2, "/index.php", null, RequestType.LEAVE_GROUP, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes only a non-empty list.
   */
  private static void saveMessageList()
  {
    if ((messageList != null) && (messageList.length() > 0))
      Engine.saveRecord("TC_MessageList", messageList.getBytes());
  }

  /**
   * A missing or empty record leaves an empty list, so indexOfMessage returns -1 for every key.
   */
  public static void loadMessageList()
  {
    byte[] data = Engine.readRecord("TC_MessageList");
    if ((data != null) && (data.length > 0))
      messageList = new String(data);
    else
      messageList = "";
  }

  public static void leaveRoom()
  {
    setState(12);
    setState(21);
    try
    {
      getOsirisApi().leave(Social.getCredentialType(), Social.getCredentialName(), null, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The room flag is cleared even if the leave request threw.
    Social.setInRoom(false);
  }

  /**
   * Fresh 30x9 arrays replace both logs, so rows held by earlier readers stay unchanged.
   */
  public static void resetChatLogs()
  {
    groupChatUnread = 0;
    groupChatLog = new String[30][9];
    globalChatUnread = 0;
    globalChatLog = new String[30][9];
  }

  /**
   * target must hold a colon. It is split before the try block, so a target without one throws
   * StringIndexOutOfBoundsException to the caller. The four credential parts are required, and
   * include_fields is sent only when not empty.
   */
  public static void getAccountInfo(String target, String tag, String includeFields)
  {
    String targetType = getCredentialType(target);
    String targetName = getCredentialName(target);
    try
    {
      if (tag == "GET_OTHER")
        includeFields = null;
      JanusApi janusApi = new JanusApi(Engine.onlineService);
      String credentialType = Social.getCredentialType();
      String credentialName = Social.getCredentialName();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "janus");
      query.put("__action", "getAccountInfo");
      String[] required = { credentialType, credentialName, targetType, targetName };
      boolean missing = false;
      for (int i = 0; i < 4; i++)
      {
        if (JanusApi.isEmpty(required[i]))
        {
          missing = true;
          break;
        }
      }
      if (missing)
        throw new Exception("credentialType, credentialName, targetCredentialType, targetCredentialName mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("target_credential_type", targetType);
      body.put("target_credential_name", targetName);
      if (!JanusApi.isEmpty(includeFields))
        body.put("include_fields", includeFields);
      String accessToken = janusApi.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", tag, RequestType.GET_ACCOUNT_INFO, query, body);
      janusApi.client.sendRequest(request);
    }
    catch (Exception e)
    {
      GLLib.debugLog("Error get account info " + e.toString());
    }
  }

  /**
   * Joins with the player's rank points as the score and the given level; all five values must be
   * non-empty.
   */
  public static void joinGroup(String groupId, int level)
  {
    setState(20);
    try
    {
      OsirisApi api = getOsirisApi();
      String credentialType = Social.getCredentialType();
      String credentialName = Social.getCredentialName();
      String score = Engine.rankPoints + "";
      String displayName = encode(Engine.userName);
      String levelText = level + "";
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "joinGroup");
      if (OsirisApi.hasEmpty(new String[] { credentialType, credentialName, groupId, score, levelText }))
        throw new Exception("credentialType, credentialName, groupId, entryScore, myLevel mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("group_id", groupId);
      body.put("score", score);
      body.put("level", levelText);
      body.put("sort", "desc");
      if (displayName != null)
        body.put("display_name", displayName);
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", null, RequestType.JOIN_GROUP, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void showMyGroup(String credentialType, String credentialName, String tag)
  {
    try
    {
      OsirisApi api = getOsirisApi();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "showMyGroup");
      if (OsirisApi.hasEmpty(new String[] { credentialType, credentialName }))
        throw new Exception("credentialType, credentialName mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      Request request = new Request(2, "/index.php", tag, RequestType.SHOW_MY_GROUP, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Appends the key with the flag "1", the format read by indexOfMessage and changed by
   * clearMessage.
   */
  public static void appendMessage(String key, int unused)
  {
    messageList = messageList + key + 1;
    saveMessageList();
  }

  public static void sendMessage(String recipients, String text, String tag)
  {
    setState(12);
    Social.sendMessage(recipients, Social.buildMessage(Social.getUserId(), text), null, "0", null, tag);
  }

  /**
   * Sets the flag after the first occurrence of key to "0": "abc1def0" with key "abc" becomes
   * "abc0def0". A missing key leaves the list unchanged but still saves it.
   */
  public static void clearMessage(String key, int unused)
  {
    int index = messageList.indexOf(key);
    if (index != -1)
    {
      String before = messageList.substring(0, key.length() + index);
      String after = messageList.substring(index + key.length() + 1, messageList.length());
      messageList = before + 0 + after;
    }
    saveMessageList();
  }

  public static void sendInvitation(String recipient, String text, String tag)
  {
    setState(12);
    Social.sendInvite(recipient, Social.buildMessage(Social.getUserId(), text), null, tag);
  }

  /**
   * Any state except 1, 0 and -1 logs in first. States 2, 4, 8 and 10 also show waiting text 229
   * and send a request: two leaderboard reads with different limits, a post of the player's own
   * entry, or the group entries. Other states only do the login step.
   */
  public static void setState(int state)
  {
    if ((state != 1) && (state != 0) && (state != -1))
      login(false);
    switch (state)
    {
    case 2:
      Social.getLeaderboard("Total_Conquest_J2ME", "0", "5", true, null, "desc", "TAG_GET_ME");
      Engine.setWaiting(true);
      Engine.showText(229, false);
      break;
    case 4:
      Engine.setWaiting(true);
      Engine.showText(229, false);
      Social.getLeaderboard("Total_Conquest_J2ME", "0", "1", true, null, "desc", "TAG_GET_ME_FRIEND");
      break;
    case 8:
    {
      Engine.setWaiting(true);
      Engine.showText(229, false);
      String[] fields = { "level", Engine.playerLevel + "" };
      postLeaderboardEntry(Social.getCredentialType(), Social.getCredentialName(), "desc", Engine.rankPoints + "", encode(Engine.userName), fields, "UPDATE_LEADERBOARD");
      break;
    }
    case 10:
      Engine.setWaiting(true);
      Engine.showText(229, false);
      retrieveLeaderboardEntry(Social.getCredentialType(), Social.getCredentialName(), Engine.groupId, "desc", "0", "100", "TAG_GET_ALL");
      break;
    default:
      break;
    }
  }

  /**
   * Splits the credential and sends a profile request for it, passing message as the second
   * argument with RequestType.GET_DATA.
   */
  public static void sendOfflineMessage(String credential, String message)
  {
    String credentialType = getCredentialType(credential);
    String credentialName = getCredentialName(credential);
    try
    {
      Engine.onlineService.getPvpApi().getProfile(OnlineProfile.PROFILE_NAME, message, RequestType.GET_DATA, credentialType, credentialName);
    }
    catch (Exception e)
    {
      GLLib.debugLog("error: " + e.toString());
    }
  }

  /**
   * Unlike the other builders, it puts everything in one parameter set and uses request type 1;
   * name picks the fight result.
   */
  public static void getPvpReplay(String credential, String name)
  {
    String credentialType = getCredentialType(credential);
    String credentialName = getCredentialName(credential);
    PvpApi pvpApi = Engine.onlineService.getPvpApi();
    try
    {
      Params params = new Params();
      String accessToken = pvpApi.client.accessToken;
      params.put("__module", "tcq");
      params.put("__controller", "pvp");
      params.put("__action", "getFightResult");
      params.put("credential_type", credentialType);
      params.put("credential_name", credentialName);
      params.put("access_token", accessToken);
      params.put("name", name);
      Request request = new Request(1, "/index.php", "", RequestType.GET_FIGHT_RESULT, params);
      pvpApi.client.sendRequest(request);
    }
    catch (Exception e)
    {
      GLLib.debugLog("error get pvp replay " + e.toString());
    }
  }

  /**
   * Call after loadPvpInfo, which sets pvpCredential. Shield time comes from
   * Engine.lastDestruction: 10-25 gives 28800, 26-75 gives 43200, 76-100 gives 57600, and anything
   * else gives 0. With a result above 0, the player gains 4 and the opponent loses 5, but never
   * below zero. Otherwise the player loses 5 and the opponent gains 4.
   */
  public static void prepareFight(int coins, int food, int result)
  {
    pvpCredentialType = getCredentialType(pvpCredential);
    pvpCredentialName = getCredentialName(pvpCredential);
    pvpCoinsWon = coins;
    pvpFoodWon = food;
    pvpBattleHash = GLLib.encodeData(pvpHash);
    pvpOpponent = pvpName;
    pvpLevelText = pvpLevel + "";
    long shieldTime = 0L;
    if ((Engine.lastDestruction <= 25) && (Engine.lastDestruction >= 10))
      shieldTime = 28800L;
    else if ((Engine.lastDestruction >= 26) && (Engine.lastDestruction <= 75))
      shieldTime = 43200L;
    else if ((Engine.lastDestruction >= 76) && (Engine.lastDestruction <= 100))
      shieldTime = 57600L;
    // Both saved shield values are differences from the current time; with now 1000 and
    // pvpShieldBegin 400, the start value is 600.
    pvpShieldStartSaved = Engine.nowSeconds() - pvpShieldBegin;
    pvpShieldEndSaved = shieldTime + Engine.nowSeconds() - pvpShieldEnd;
    if (result > 0)
    {
      Engine.rankChange = 4;
      Engine.addRankPoints(4);
      // Example: an opponent at 3 loses only 3 and ends at 0, while one at 20 loses 5 and ends at
      // 15.
      if (pvpInValue - 5 < 0)
      {
        pvpInChange = -pvpInValue;
        pvpOpponentNewRank = 0;
      }
      else
      {
        pvpInChange = -5;
        pvpOpponentNewRank = pvpInValue - 5;
      }
    }
    else
    {
      Engine.rankChange = -5;
      Engine.addRankPoints(-5);
      pvpInChange = 4;
      pvpOpponentNewRank = pvpInValue + 4;
    }
    pvpResult = result;
  }

  public static void joinRoom(String room, String password)
  {
    setState(20);
    Social.joinRoom(room, password);
  }

  /**
   * Kicks a member using the logged-in player's credential; all four credential parts must be
   * non-empty, and setState(20) logs in first.
   */
  public static void kickMember(String kickedCredentialType, String kickedCredentialName)
  {
    setState(20);
    try
    {
      OsirisApi api = getOsirisApi();
      String credentialType = Social.getCredentialType();
      String credentialName = Social.getCredentialName();
      Params query = new Params();
      Params body = new Params();
      query.put("__module", "tcq");
      query.put("__controller", "osiris");
      query.put("__action", "kickMember");
      if (OsirisApi.hasEmpty(new String[] { credentialType, credentialName, kickedCredentialType, kickedCredentialName }))
        throw new Exception("credentialType, credentialName, kickedCredentialType, kickedCredentialName mustn't be null.");
      body.put("credential_type", credentialType);
      body.put("credential_name", credentialName);
      body.put("kicked_credential_type", kickedCredentialType);
      body.put("kicked_credential_name", kickedCredentialName);
      String accessToken = api.client.accessToken;
      body.put("access_token", accessToken);
      body.put("sort", "desc");
      Request request = new Request(2, "/index.php", null, RequestType.KICK_MEMBER, query, body);
      api.client.sendRequest(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
