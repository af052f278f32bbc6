/*
 * Stand-in for the game's online servers (outside: the maker's services behind the online SDK: accounts, the game's
 * "tcq" module with profiles, leaderboard, groups, account info and PvP, chat rooms, messages, friends, storage and
 * cloud saves). It runs in the process: one static instance whose state lives in memory. It answers each call from
 * what it holds; a call it turns down throws Refusal, whose message is the error the game gets.
 * The SDK stand-ins (package ...GloftTCMP.S800x480: ApiClient, Social, CloudSave) are its only callers.
 */
package com.solsatra.online;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class GameServer {
    /** A call the server turns down. */
    public static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private static final class Account {
        final String credential;
        final String userId;
        String password;

        Account(String credential, String userId, String password) {
            this.credential = credential;
            this.userId = userId;
            this.password = password;
        }
    }

    private static final class Session {
        final Account account;
        final String deviceId;
        /** rooms joined, each with the number of its lines already handed out */
        final Map<String, Integer> rooms = new LinkedHashMap<>();

        Session(Account account, String deviceId) {
            this.account = account;
            this.deviceId = deviceId;
        }
    }

    private static final class Group {
        String id, name, category, description, owner;
        int limit;
        final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
        final Map<String, Object> attrs = new LinkedHashMap<>();

        long score() {
            long sum = 0;
            for (Map<String, Object> member : members.values()) {
                sum += number(member.get("score"));
            }
            return sum;
        }
    }

    private static final class Room {
        String password;
        final List<String> lines = new ArrayList<>();
        final Set<String> members = new LinkedHashSet<>();
    }

    private static final class Save {
        String key, name, owner, deviceId;
        List<byte[]> chunks;
    }

    private static final GameServer INSTANCE = new GameServer();

    /** Request keys that are not a leaderboard entry's or a group's own fields. */
    private static final List<String> PLAIN_KEYS = Arrays.asList("__module", "__controller", "__action", "access_token",
            "credential_type", "credential_name", "sort", "score", "display_name");

    /** accounts by credential "type:name"; a linked credential maps to the same account */
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** profiles (key/value) by the account's credential */
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    /** leaderboard entries by credential */
    private final Map<String, Map<String, Object>> board = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /** group invitations by id: group_id, credential (the invited), from */
    private final Map<String, Map<String, Object>> requests = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> inbox = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, Map<String, String>> storage = new HashMap<>();
    /** PvP replays by the defender's credential, then by name */
    private final Map<String, Map<String, Map<String, Object>>> replays = new HashMap<>();
    /** defenders in a fight, with their attacker */
    private final Map<String, String> fights = new HashMap<>();
    private final Map<String, Map<String, Save>> saves = new HashMap<>();
    private int nextId;

    public static GameServer get() {
        return INSTANCE;
    }

    /** Answers one request: its parameters (query and body together); controller and action say what it asks. */
    public synchronized JSONObject handle(Map<String, String> p) {
        String action = p.get("__controller") + "/" + p.get("__action");
        if (action.equals("social/login")) {
            return new JSONObject(login(p));
        }
        Session session = sessions.get(p.get("access_token"));
        if (session == null) {
            throw new Refusal("invalid access token");
        }
        String me = session.account.credential;
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (action) {
        case "social/getLeaderboard": {
            List<Map<String, Object>> list = ranked(null, p.get("sort"));
            int start = (int) number(p.get("offset"));
            int limit = (int) number(p.get("limit"));
            if ("true".equals(p.get("around_me"))) {
                String centre = p.get("around") != null ? p.get("around") : me;
                for (int i = 0; i < list.size(); i++) {
                    if (centre.equals(list.get(i).get("credential"))) {
                        start = Math.max(0, i - limit / 2);
                    }
                }
            }
            answer.put("entries", slice(list, start, limit));
            break;
        }
        case "leaderboard/retrieveEntry":
            answer.put("entries", slice(ranked(p.get("name"), p.get("sort")), (int) number(p.get("offset")),
                    (int) number(p.get("limit"))));
            break;
        case "leaderboard/postEntry": {
            String who = account(credential(p, "")).credential;
            Map<String, Object> entry = board.computeIfAbsent(who, k -> new LinkedHashMap<>());
            entry.put("credential", who);
            entry.put("score", number(p.get("score")));
            if (p.get("display_name") != null) {
                entry.put("display_name", p.get("display_name"));
            }
            entry.putAll(extras(p));
            Group group = groupOf(who);
            if (group != null) {
                group.members.get(who).put("score", number(p.get("score")));
            }
            for (Map<String, Object> ranked : ranked(null, p.get("sort"))) {
                if (who.equals(ranked.get("credential"))) {
                    answer = ranked;
                }
            }
            break;
        }
        case "social/getFriends":
        case "social/importFriends":
            answer.put("entries", friendList(me));
            break;
        case "social/removeFriend": {
            String friend = account(p.get("friend")).credential;
            friendsOf(me).remove(friend);
            friendsOf(friend).remove(me);
            answer.put("credential", friend);
            answer.put("entries", slice(friendList(me), (int) number(p.get("offset")), (int) number(p.get("limit"))));
            break;
        }
        case "social/sendTo": {
            String friend = account(p.get("target")).credential;
            friendsOf(me).add(friend);
            friendsOf(friend).add(me);
            deliver(friend, message("friend", session.account, null));
            answer.put("credential", friend);
            break;
        }
        case "social/sendMessage":
        case "social/sendInvite": {
            String kind = action.equals("social/sendMessage") ? "message" : "invite";
            List<String> sent = new ArrayList<>();
            for (String recipient : p.get("recipients").split(",")) {
                String to = account(recipient.trim()).credential;
                deliver(to, message(kind, session.account, p.get("body")));
                sent.add(to);
            }
            answer.put("recipients", sent);
            break;
        }
        case "social/storeData":
            storage.computeIfAbsent(me, k -> new HashMap<>()).put(p.get("key"), p.get("data"));
            answer.put("key", p.get("key"));
            break;
        case "social/linkAccount": {
            Account other = accounts.get(p.get("credential"));
            if (other != null && other != session.account) {
                throw new Refusal("credential in use by another account");
            }
            accounts.put(p.get("credential"), session.account);
            answer.put("credential", p.get("credential"));
            break;
        }
        case "social/getRoom":
            answer = roomInfo(p.get("room"));
            break;
        case "social/joinRoom": {
            Room room = rooms.computeIfAbsent(p.get("room"), k -> new Room());
            if (room.members.isEmpty() && room.lines.isEmpty()) {
                room.password = p.get("password");
            } else if (room.password != null && !room.password.equals(p.get("password"))) {
                throw new Refusal("wrong room password");
            }
            room.members.add(me);
            session.rooms.put(p.get("room"), room.lines.size());
            answer = roomInfo(p.get("room"));
            break;
        }
        case "social/sendRoomMessage": {
            Room room = rooms.get(p.get("room"));
            if (room == null || !room.members.contains(me)) {
                throw new Refusal("not in room " + p.get("room"));
            }
            room.lines.add("<message from=\"" + p.get("room") + "/" + session.account.userId
                    + "\" type=\"groupchat\"><body>" + p.get("message") + "</body></message>");
            answer.put("room", p.get("room"));
            break;
        }
        case "osiris/leave": {
            List<String> left = new ArrayList<>();
            for (String name : new ArrayList<>(session.rooms.keySet())) {
                if (p.get("room") == null || p.get("room").equals(name)) {
                    session.rooms.remove(name);
                    rooms.get(name).members.remove(me);
                    left.add(name);
                }
            }
            answer.put("rooms", left);
            break;
        }
        case "profile/create":
            profiles.put(me, new LinkedHashMap<>());
            answer.putAll(merge(me, p.get("data")));
            break;
        case "profile/save":
            answer.putAll(merge(me, p.get("data")));
            break;
        case "profile/get":
            answer.putAll(profile(me));
            break;
        case "pvp/getProfile": {
            String who = account(credential(p, "")).credential;
            answer.putAll(profile(who));
            answer.put("credential", who);
            break;
        }
        case "pvp/findOpponent":
            answer = findOpponent(me, p);
            break;
        case "pvp/endFight": {
            String who = account(credential(p, "")).credential;
            fights.remove(who, me);
            answer.put("credential", who);
            break;
        }
        case "pvp/updateProfile": {
            String who = account(credential(p, "")).credential;
            Map<String, String> stored = profile(who);
            try {
                JSONObject delta = new JSONObject(p.get("data"));
                for (Iterator<String> keys = delta.keys(); keys.hasNext();) {
                    String key = keys.next();
                    stored.put(key, String.valueOf(added(stored.get(key), delta.get(key))));
                    answer.put(key, stored.get(key));
                }
            } catch (JSONException e) {
                throw new Refusal("bad data: " + e.getMessage());
            }
            answer.put("credential", who);
            break;
        }
        case "pvp/saveReplay": {
            String who = account(credential(p, "")).credential;
            Map<String, Object> replay = new LinkedHashMap<>();
            replay.put("name", p.get("name"));
            replay.put("from", me);
            replay.put("data", p.get("data"));
            replay.put("time", System.currentTimeMillis() / 1000L);
            replays.computeIfAbsent(who, k -> new HashMap<>()).put(p.get("name"), replay);
            answer.put("name", p.get("name"));
            break;
        }
        case "pvp/getFightResult": {
            String who = account(credential(p, "")).credential;
            Map<String, Object> replay = replays.getOrDefault(who, new HashMap<>()).get(p.get("name"));
            if (replay == null) {
                throw new Refusal("no fight result " + p.get("name"));
            }
            answer.putAll(replay);
            answer.put("credential", who);
            break;
        }
        case "janus/getAccountInfo": {
            Account target = account(credential(p, "target_"));
            answer.put("credential", target.credential);
            answer.put("user_id", target.userId);
            Map<String, String> stored = profiles.getOrDefault(target.credential, new HashMap<>());
            for (Map.Entry<String, String> field : stored.entrySet()) {
                String fields = "," + p.get("include_fields") + ",";
                if (p.get("include_fields") == null || fields.contains("," + field.getKey() + ",")) {
                    answer.put(field.getKey(), field.getValue());
                }
            }
            break;
        }
        case "osiris/createGroup": {
            if (groupOf(me) != null) {
                throw new Refusal("already in a group");
            }
            Group group = new Group();
            group.id = "g" + (++nextId);
            group.name = p.get("group_name");
            group.category = p.get("category");
            group.description = p.get("description");
            group.limit = p.get("limit") != null ? (int) number(p.get("limit")) : Integer.MAX_VALUE;
            group.owner = me;
            group.attrs.putAll(object(p.get("custom_attrs")));
            Map<String, Object> member = member(me, p);
            member.putAll(object(p.get("member_attrs")));
            group.members.put(me, member);
            groups.put(group.id, group);
            answer = groupInfo(group);
            break;
        }
        case "osiris/listGroup": {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Group group : groups.values()) {
                if (Objects.equals(group.category, p.get("category"))) {
                    Map<String, Object> info = groupInfo(group);
                    info.remove("members");
                    list.add(info);
                }
            }
            list.sort(Comparator.comparingLong((Map<String, Object> g) -> number(g.get("score"))).reversed());
            answer.put("entries", slice(list, (int) number(p.get("offset")), (int) number(p.get("limit"))));
            break;
        }
        case "osiris/joinGroup":
            answer = groupInfo(join(p.get("group_id"), me, p));
            break;
        case "osiris/leaveGroup": {
            Group group = myGroup(me);
            group.members.remove(me);
            if (group.members.isEmpty()) {
                groups.remove(group.id);
            } else if (me.equals(group.owner)) {
                group.owner = group.members.keySet().iterator().next();
            }
            answer.put("group_id", group.id);
            break;
        }
        case "osiris/kickMember": {
            Group group = myGroup(me);
            String kicked = credential(p, "kicked_");
            if (!me.equals(group.owner) || kicked.equals(me) || group.members.remove(kicked) == null) {
                throw new Refusal("cannot kick " + kicked);
            }
            answer = groupInfo(group);
            break;
        }
        case "osiris/addMember": {
            Group group = myGroup(me);
            String invited = account(credential(p, "member_")).credential;
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("request_id", "r" + (++nextId));
            request.put("group_id", group.id);
            request.put("group_name", group.name);
            request.put("credential", invited);
            request.put("from", me);
            requests.put((String) request.get("request_id"), request);
            Map<String, Object> note = message("group_request", session.account, null);
            note.putAll(request);
            deliver(invited, note);
            answer.putAll(request);
            break;
        }
        case "osiris/acceptRequest":
        case "osiris/rejectRequest": {
            Map<String, Object> request = requests.get(p.get("request_id"));
            if (request == null || !me.equals(request.get("credential"))) {
                throw new Refusal("no request " + p.get("request_id"));
            }
            requests.remove(p.get("request_id"));
            if (action.equals("osiris/acceptRequest")) {
                answer = groupInfo(join((String) request.get("group_id"), me, p));
            } else {
                answer.putAll(request);
            }
            break;
        }
        case "osiris/memberUpdateGroupCustomAttr": {
            Group group = myGroup(me);
            group.attrs.putAll(extras(p));
            answer = groupInfo(group);
            break;
        }
        case "osiris/showMyGroup": {
            Group group = groupOf(credential(p, ""));
            if (group != null) {
                answer = groupInfo(group);
            }
            break;
        }
        default:
            throw new Refusal("unknown request " + action);
        }
        return new JSONObject(answer);
    }

    private Map<String, Object> login(Map<String, String> p) {
        String credential = p.get("credential_type") + ":" + p.get("username");
        if (isEmpty(p.get("credential_type")) || isEmpty(p.get("username"))) {
            throw new Refusal("missing credentials");
        }
        Account account = accounts.get(credential);
        if (account == null) {
            account = new Account(credential, "u" + (++nextId), p.get("password"));
            accounts.put(credential, account);
        } else if (credential.startsWith("anonymous:") && !Objects.equals(account.password, p.get("password"))) {
            throw new Refusal("wrong password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(account, p.get("device_id")));
        // a save uploaded from another device is offered for restoring
        for (Save save : saves.getOrDefault(account.credential, new HashMap<>()).values()) {
            if (!Objects.equals(save.deviceId, p.get("device_id"))) {
                offerRestore(account.credential);
                break;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("user_id", account.userId);
        answer.put("credential", account.credential);
        return answer;
    }

    /** Ends the session of the token. */
    public synchronized void logout(String token) {
        sessions.remove(token);
    }

    /** Chat lines said in the session's rooms since it last asked. */
    public synchronized List<String> takeRoomLines(String token) {
        List<String> lines = new ArrayList<>();
        Session session = sessions.get(token);
        if (session != null) {
            for (Map.Entry<String, Integer> joined : session.rooms.entrySet()) {
                List<String> said = rooms.get(joined.getKey()).lines;
                lines.addAll(said.subList(joined.getValue(), said.size()));
                joined.setValue(said.size());
            }
        }
        return lines;
    }

    /** Messages to the session's user (JSON text each), taken out of the inbox. */
    public synchronized List<String> takeMessages(String token) {
        List<String> texts = new ArrayList<>();
        Session session = sessions.get(token);
        if (session != null) {
            List<Map<String, Object>> waiting = inbox.remove(session.account.credential);
            for (Map<String, Object> message : waiting != null ? waiting : new ArrayList<Map<String, Object>>()) {
                texts.add(new JSONObject(message).toString());
            }
        }
        return texts;
    }

    /** Stores a cloud save under key for the session's user, replacing the one there; 0, or -1 without a session. */
    public synchronized int saveCloud(String token, String key, String name, String owner, List<byte[]> chunks) {
        Session session = sessions.get(token);
        if (session == null || key == null) {
            return -1;
        }
        Save save = new Save();
        save.key = key;
        save.name = name;
        save.owner = owner;
        save.deviceId = session.deviceId;
        save.chunks = chunks;
        saves.computeIfAbsent(session.account.credential, k -> new LinkedHashMap<>()).put(key, save);
        return 0;
    }

    /** The chunks of the session's user's cloud save under key, as they were appended; null when there is none. */
    public synchronized List<byte[]> loadCloud(String token, String key) {
        Session session = sessions.get(token);
        Save save = session == null ? null : saves.getOrDefault(session.account.credential, new HashMap<>()).get(key);
        return save == null ? null : save.chunks;
    }

    /**
     * Sends the user a restore message for their latest cloud save: {"id", "type":"glcloud", "from":"glcloud",
     * "seshatSaveKey": the save's key, "json":[{"type":"OptionalRestoreSave", "id", "name"}]}.
     * The server does so itself at login when the save came from another device; false when there is no save.
     */
    public synchronized boolean offerRestore(String credential) {
        Save latest = null;
        for (Save save : saves.getOrDefault(credential, new HashMap<>()).values()) {
            latest = save;
        }
        if (latest == null) {
            return false;
        }
        String id = "m" + (++nextId);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("type", "OptionalRestoreSave");
        entry.put("id", id);
        entry.put("name", latest.name);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", id);
        message.put("type", "glcloud");
        message.put("from", "glcloud");
        message.put("seshatSaveKey", latest.key);
        message.put("json", new JSONArray(List.of(new JSONObject(entry))));
        inbox.computeIfAbsent(credential, k -> new ArrayList<>()).add(message);
        return true;
    }

    private Map<String, Object> findOpponent(String me, Map<String, String> p) {
        List<String> fields = new ArrayList<>(Arrays.asList(p.get("include_fields").split(",")));
        fields.remove("credential");
        fights.values().removeIf(me::equals);
        String best = null;
        long bestGap = Long.MAX_VALUE;
        for (Map.Entry<String, Map<String, String>> stored : profiles.entrySet()) {
            String who = stored.getKey();
            if (!who.equals(me) && !fights.containsKey(who) && stored.getValue().keySet().containsAll(fields)) {
                long gap = Math.abs(number(stored.getValue().get("_in")) - number(p.get("rank")));
                if (gap < bestGap) {
                    best = who;
                    bestGap = gap;
                }
            }
        }
        if (best == null) {
            throw new Refusal("no opponent found");
        }
        fights.put(best, me);
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String field : fields) {
            answer.put(field, profiles.get(best).get(field));
        }
        answer.put("credential", best);
        return answer;
    }

    /** A PvP delta added to a stored value: numbers add up, objects (or JSON text of one) add key by key. */
    private static Object added(Object stored, Object delta) throws JSONException {
        if (!(delta instanceof JSONObject)) {
            return number(stored) + number(delta);
        }
        JSONObject target = stored instanceof JSONObject ? (JSONObject) stored
                : new JSONObject(stored == null ? "{}" : stored.toString());
        JSONObject change = (JSONObject) delta;
        for (Iterator<String> keys = change.keys(); keys.hasNext();) {
            String key = keys.next();
            target.put(key, added(target.opt(key), change.get(key)));
        }
        return target;
    }

    private Map<String, String> profile(String who) {
        Map<String, String> stored = profiles.get(who);
        if (stored == null) {
            throw new Refusal("profile not found");
        }
        return stored;
    }

    /** Merges the JSON object text into the user's profile (a null value removes the key); the profile. */
    private Map<String, String> merge(String who, String data) {
        Map<String, String> stored = profiles.computeIfAbsent(who, k -> new LinkedHashMap<>());
        for (Map.Entry<String, Object> value : object(data).entrySet()) {
            if (value.getValue() == JSONObject.NULL) {
                stored.remove(value.getKey());
            } else {
                stored.put(value.getKey(), String.valueOf(value.getValue()));
            }
        }
        return stored;
    }

    /** The leaderboard, best first ("asc": lowest first), each entry with its rank; only a group's members if named. */
    private List<Map<String, Object>> ranked(String groupId, String sort) {
        Group group = null;
        if (groupId != null) {
            group = groups.get(groupId);
            if (group == null) {
                throw new Refusal("no group " + groupId);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> entry : board.values()) {
            if (group == null || group.members.containsKey(entry.get("credential"))) {
                list.add(new LinkedHashMap<>(entry));
            }
        }
        Comparator<Map<String, Object>> order = Comparator.comparingLong(e -> number(e.get("score")));
        list.sort("asc".equals(sort) ? order : order.reversed());
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put("rank", i + 1);
        }
        return list;
    }

    private List<Map<String, Object>> friendList(String who) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String friend : friendsOf(who)) {
            Map<String, Object> entry = new LinkedHashMap<>(board.getOrDefault(friend, new HashMap<>()));
            entry.put("credential", friend);
            entry.put("user_id", accounts.get(friend).userId);
            list.add(entry);
        }
        return list;
    }

    private Set<String> friendsOf(String who) {
        return friends.computeIfAbsent(who, k -> new LinkedHashSet<>());
    }

    private Map<String, Object> roomInfo(String name) {
        Room room = rooms.get(name);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("room", name);
        info.put("users", new ArrayList<>(room != null ? room.members : new LinkedHashSet<String>()));
        info.put("count", room != null ? room.members.size() : 0);
        return info;
    }

    private Group join(String groupId, String who, Map<String, String> p) {
        Group group = groups.get(groupId);
        if (group == null) {
            throw new Refusal("no group " + groupId);
        }
        if (groupOf(who) != null) {
            throw new Refusal("already in a group");
        }
        if (group.members.size() >= group.limit) {
            throw new Refusal("group is full");
        }
        group.members.put(who, member(who, p));
        return group;
    }

    private static Map<String, Object> member(String who, Map<String, String> p) {
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("credential", who);
        member.put("display_name", p.get("display_name"));
        member.put("score", number(p.get("score")));
        if (p.get("level") != null) {
            member.put("level", p.get("level"));
        }
        return member;
    }

    private Group groupOf(String who) {
        for (Group group : groups.values()) {
            if (group.members.containsKey(who)) {
                return group;
            }
        }
        return null;
    }

    private Group myGroup(String who) {
        Group group = groupOf(who);
        if (group == null) {
            throw new Refusal("not in a group");
        }
        return group;
    }

    /** A group as the game reads it: its custom attributes at the top, then its own fields and members. */
    private static Map<String, Object> groupInfo(Group group) {
        Map<String, Object> info = new LinkedHashMap<>(group.attrs);
        info.put("id", group.id);
        info.put("name", group.name);
        info.put("category", group.category);
        info.put("description", group.description);
        info.put("owner", group.owner);
        info.put("limit", group.limit);
        info.put("score", group.score());
        info.put("member_count", group.members.size());
        List<Map<String, Object>> members = new ArrayList<>(group.members.values());
        members.sort(Comparator.comparingLong((Map<String, Object> m) -> number(m.get("score"))).reversed());
        info.put("members", members);
        return info;
    }

    private Map<String, Object> message(String type, Account from, String body) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", "m" + (++nextId));
        message.put("type", type);
        message.put("from", from.credential);
        message.put("user_id", from.userId);
        if (body != null) {
            message.put("body", body);
        }
        message.put("time", System.currentTimeMillis() / 1000L);
        return message;
    }

    private void deliver(String to, Map<String, Object> message) {
        inbox.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
    }

    /** The account of a credential, a user id or a profile's display name. */
    private Account account(String who) {
        Account account = who == null ? null : accounts.get(who);
        for (Account each : accounts.values()) {
            Map<String, String> profile = profiles.get(each.credential);
            if (account == null && (each.userId.equals(who) || profile != null && who != null
                    && URLEncoder.encode(who, StandardCharsets.UTF_8).equals(profile.get("_name")))) {
                account = each;
            }
        }
        if (account == null) {
            throw new Refusal("unknown user " + who);
        }
        return account;
    }

    private static String credential(Map<String, String> p, String prefix) {
        return p.get(prefix + "credential_type") + ":" + p.get(prefix + "credential_name");
    }

    /** The request's other fields (a leaderboard entry's extra fields, a group's custom attributes). */
    private static Map<String, Object> extras(Map<String, String> p) {
        Map<String, Object> extra = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : p.entrySet()) {
            if (!PLAIN_KEYS.contains(field.getKey()) && field.getValue() != null) {
                extra.put(field.getKey(), field.getValue());
            }
        }
        return extra;
    }

    private static Map<String, Object> object(String json) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                    String key = keys.next();
                    map.put(key, object.get(key));
                }
            } catch (JSONException e) {
                throw new Refusal("bad data: " + e.getMessage());
            }
        }
        return map;
    }

    private static List<Map<String, Object>> slice(List<Map<String, Object>> list, int start, int limit) {
        int from = Math.min(Math.max(start, 0), list.size());
        return new ArrayList<>(list.subList(from, Math.min(from + Math.max(limit, 0), list.size())));
    }

    private static long number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0 : (long) Double.parseDouble(value.toString().trim());
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
