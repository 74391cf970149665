// Stand-in for the app's backend (not in this repo): the stub's in-memory store, seeded from seed.json.
package com.garverel.stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Store {
    static final String MEDIA_HOST = "media.backend.example";

    static final class Media {
        final String type; final byte[] bytes;
        Media(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    final JsonObject seed;
    final long sessionTtlSeconds = Long.getLong("stubbackend.sessionTtl", 30L * 24 * 3600);
    private long seq = 1000;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Object[]> sessions = new HashMap<>(); // token -> {userId, expiresAtMillis}

    // users and what they make; every record a JsonObject, keyed by its id
    final Map<String, JsonObject> users = new LinkedHashMap<>();      // mongo_id ->
    final Map<String, Media> media = new HashMap<>();                 // file name ->
    final Map<String, String> resetHashes = new HashMap<>();          // hash -> mongo_id
    final Map<String, JsonObject> feeds = new LinkedHashMap<>();
    final Map<String, JsonObject> groups = new LinkedHashMap<>();
    final Map<String, JsonObject> groupRequests = new LinkedHashMap<>(); // invitations (I) and join requests (R)
    final Map<String, JsonObject> events = new LinkedHashMap<>();
    final Map<String, JsonObject> eventActivities = new LinkedHashMap<>();
    final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    final Map<String, JsonObject> pins = new LinkedHashMap<>();       // pin_seq ->
    final Map<String, JsonObject> customAreas = new LinkedHashMap<>();// custom_marker_seq ->
    final Map<String, JsonObject> collections = new LinkedHashMap<>();// collection_seq ->
    final List<JsonObject> favorites = new ArrayList<>();             // {user, uid, card_id, collection_seq}
    final List<JsonObject> cardPhotos = new ArrayList<>();            // {user_seq, uid, url}
    final Map<String, JsonObject> cardNotes = new HashMap<>();        // user|uid -> {note_txt, ...}
    final Map<String, JsonObject> privatePhotos = new LinkedHashMap<>();
    final Map<String, JsonObject> albums = new LinkedHashMap<>();
    final Map<String, JsonObject> catches = new LinkedHashMap<>();
    // seeded catalogue
    final Map<String, JsonObject> cards = new LinkedHashMap<>();      // uid -> area or POI card

    Store() {
        seed = loadSeed();
        for (JsonElement e : J.arr(seed, "users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            u.addProperty("user_seq", nextSeq());
            u.addProperty("mongo_id", newId());
            if (!u.has("profile_pic")) u.addProperty("profile_pic", "");
            users.put(J.s(u, "mongo_id"), u);
            if (u.has("reset_hash")) resetHashes.put(J.s(u, "reset_hash"), J.s(u, "mongo_id"));
        }
        for (String k : new String[]{"areas", "pois"})
            for (JsonElement e : J.arr(seed, k)) cards.put(J.s(e.getAsJsonObject(), "uid"), e.getAsJsonObject());
        for (JsonElement e : J.arr(seed, "follows")) {
            JsonArray p = e.getAsJsonArray();
            JsonObject a = userByEmail(p.get(0).getAsString()), b = userByEmail(p.get(1).getAsString());
            if (a != null && b != null) follow(J.s(a, "mongo_id"), J.s(b, "mongo_id"));
        }
        for (JsonElement e : J.arr(seed, "groups")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            String id = newId();
            JsonObject owner = userByEmail(J.s(g, "owner"));
            g.remove("owner");
            g.addProperty("_id", id);
            g.addProperty("user_id", J.s(owner, "mongo_id"));
            g.addProperty("create_time", iso());
            g.add("members", J.a(J.o("user_id", J.s(owner, "mongo_id"), "isAdmin", true, "isOwner", true, "create_time", iso())));
            groups.put(id, g);
        }
        for (JsonElement e : J.arr(seed, "events")) {
            JsonObject ev = e.getAsJsonObject().deepCopy();
            String id = newId();
            JsonObject host = userByEmail(J.s(ev, "host"));
            ev.addProperty("_id", id);
            ev.add("host", J.o("user_id", J.s(host, "mongo_id"), "name", name(host)));
            events.put(id, ev);
        }
        seedPosts();
    }

    private void seedPosts() {
        for (JsonElement e : J.arr(seed, "posts")) {
            JsonObject p = e.getAsJsonObject(), a = userByEmail(J.s(p, "author"));
            String id = newId(), gid = "";
            for (JsonObject g : groups.values()) if (J.s(g, "name").equals(J.s(p, "group"))) gid = J.s(g, "_id");
            feeds.put(id, J.o("_id", id, "user_id", J.s(a, "mongo_id"), "caption", J.s(p, "caption"), "activity_type", J.s(p, "activity_type"),
                    "post_privacy", J.s(p, "post_privacy"), "group_id", gid, "uid", J.s(J.obj(p, "area_info"), "area_card_uid"),
                    "location", J.obj(p, "location"), "area_info", J.obj(p, "area_info"), "feed_media", J.a(), "likes", J.a(), "comments", J.a(),
                    "disable_comments", false, "shared_feed_id", "", "event_id", "", "create_time", iso(), "update_time", iso()));
        }
    }

    private static JsonObject loadSeed() {
        String text = null;
        for (String f : new String[]{System.getProperty("stubbackend.seed", ""), "stubs/backend/seed.json", "seed.json"}) {
            Path p = Paths.get(f);
            if (!f.isEmpty() && Files.isRegularFile(p)) {
                try { text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8); break; } catch (IOException ignored) { }
            }
        }
        if (text == null) for (String r : new String[]{"/com/garverel/stubbackend/seed.json", "/seed.json"}) {
            try (InputStream in = Store.class.getResourceAsStream(r)) {
                if (in != null) { text = new String(Ctx.readAll(in), StandardCharsets.UTF_8); break; }
            } catch (IOException ignored) { }
        }
        if (text == null) throw new IllegalStateException("stub backend: seed.json not found (run from the repo root)");
        return J.parse(text).getAsJsonObject();
    }

    synchronized long nextSeq() { return ++seq; }

    /** A 24-hex id in the feed side's style; ids grow with time, so they sort as creation order. */
    String newId() { return String.format("5f%022x", nextSeq()); }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String now() { return fmt("yyyy-MM-dd HH:mm:ss", new Date()); }

    /** Feed-side (groups, posts, comments, events) time stamps: ISO 8601 UTC with milliseconds. */
    static String iso() { return fmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date()); }

    static String fmt(String pattern, Date d) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    // ---- users and sessions
    JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) if (J.s(u, "email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    JsonObject user(String id) {
        JsonObject u = users.get(id);
        if (u == null) for (JsonObject x : users.values()) if (J.s(x, "user_seq").equals(id)) return x;
        return u;
    }

    static String name(JsonObject u) { return u == null ? "" : (J.s(u, "fname") + " " + J.s(u, "lname")).trim(); }

    /** The user as the app sees it: no password or login secrets. */
    static JsonObject publicUser(JsonObject u) {
        JsonObject c = u.deepCopy();
        for (String k : new String[]{"passwd", "fb_id", "google_sub", "reset_hash", "pn_tokens", "following"}) c.remove(k);
        return c;
    }

    JsonObject newUser(String email, String passwd, String fname, String lname) {
        JsonObject u = J.o("email", email.trim(), "passwd", passwd, "fname", fname, "lname", lname, "profile_pic", "",
                "city", "", "state", "", "zipcode", "", "country", "", "location", J.o(), "profile_title", "",
                "short_desc", "", "tags", "", "website", "", "user_seq", nextSeq(), "mongo_id", newId());
        users.put(J.s(u, "mongo_id"), u);
        return u;
    }

    synchronized String newSession(String userId) {
        String t = randomHex(16);
        sessions.put(t, new Object[]{userId, System.currentTimeMillis() + sessionTtlSeconds * 1000});
        return t;
    }

    synchronized JsonObject sessionUser(String token) {
        Object[] s = token == null ? null : sessions.get(token);
        if (s == null) return null;
        if ((Long) s[1] < System.currentTimeMillis()) { sessions.remove(token); return null; }
        return users.get((String) s[0]);
    }

    synchronized void endSession(String token) { if (token != null) sessions.remove(token); }

    // ---- follows: each user's "following" list of mongo ids
    JsonArray following(String uid) {
        JsonObject u = users.get(uid);
        if (!u.has("following")) u.add("following", new JsonArray());
        return u.getAsJsonArray("following");
    }

    boolean follow(String a, String b) {
        if (a.equals(b) || J.contains(following(a), b)) return false;
        following(a).add(b);
        return true;
    }

    List<String> followers(String uid) {
        List<String> r = new ArrayList<>();
        for (JsonObject u : users.values()) if (J.contains(following(J.s(u, "mongo_id")), uid)) r.add(J.s(u, "mongo_id"));
        return r;
    }

    // ---- media
    /** Keeps uploaded bytes; returns the protocol-relative URL that serves them. */
    String putMedia(byte[] bytes, String type, String ext) {
        String name = randomHex(8) + "." + ext;
        media.put(name, new Media(type.isEmpty() ? "application/octet-stream" : type, bytes));
        return "//" + MEDIA_HOST + "/media/" + name;
    }

    String putUpload(Ctx.Part p) {
        String t = p.type.isEmpty() ? "image/jpeg" : p.type;
        return putMedia(p.bytes, t, t.contains("mp4") || p.filename.endsWith(".mp4") ? "mp4" : "jpg");
    }

    // ---- notifications
    void notify(String toUser, String fromUser, String type, String text, Object... extra) {
        if (toUser == null || toUser.isEmpty() || toUser.equals(fromUser)) return;
        JsonObject n = J.o("_id", newId(), "to", toUser, "type", type, "action_text", text,
                "author", J.o("user_id", fromUser, "name", name(users.get(fromUser))), "create_time", iso(),
                "feed_id", "", "feed_img", "", "group_id", "", "event_id", "");
        for (int i = 0; i + 1 < extra.length; i += 2) n.add((String) extra[i], J.el(extra[i + 1]));
        notifications.put(J.s(n, "_id"), n);
    }
}
