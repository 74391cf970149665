// Stand-in for the app's backend (not in this repo): the feed side - posts, media, likes, comments,
// shares, reports, follows, profiles and notifications of the signed-in user.
package com.garverel.stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class Feeds {
    private Feeds() {}

    static final int PAGE = 20;

    static void register(Map<String, StubBackend.H> m) {
        m.put("getRecentTimelineFeedDetails", c -> c.p("group_id").isEmpty() ? page(c, timeline(c), c.p("feed_id"), true)
                : page(c, f -> J.s(f, "group_id").equals(c.p("group_id")), "", false));
        m.put("getOlderTimelineFeedDetails", c -> page(c, timeline(c), c.p("feed_id"), false));
        m.put("getTimelineFeedDetails", c -> page(c, timeline(c), "", false));
        m.put("getAllRecentFeeds", c -> page(c, filter(c), c.p("feed_id"), true));
        m.put("getAllOlderFeeds", c -> page(c, filter(c), c.p("feed_id"), false));
        m.put("getFeedInfo", c -> out(c, feed(c, c.p("feed_id")), true));
        m.put("createFeed", Feeds::create);
        m.put("deleteFeed", Feeds::delete);
        m.put("disableComments", c -> setComments(c, true));
        m.put("enableComments", c -> setComments(c, false));
        m.put("reportFeed", Feeds::report);
        m.put("shareFeed", Feeds::share);
        m.put("shareEventAsFeed", Feeds::shareEvent);
        m.put("likeFeed", c -> like(c, true));
        m.put("unlikeFeed", c -> like(c, false));
        m.put("getRecentFeedLikes", c -> people(J.arr(feed(c, c.p("feed_id")), "likes"), c.st, ""));
        m.put("getAllLikesOfUser", Feeds::likesOfUser);
        m.put("getRecentFeedComments", Feeds::comments);
        m.put("addComment", Feeds::addComment);
        m.put("deleteComment", Feeds::deleteComment);
        m.put("likeComment", c -> likeComment(c, true));
        m.put("unlikeComment", c -> likeComment(c, false));
        m.put("getRecentCommentLikes", c -> people(J.arr(comment(c), "likes"), c.st, ""));
        m.put("getMyProfileData", c -> profile(c, c.myId()));
        m.put("getUserProfileData", c -> profile(c, c.req("user_id")));
        m.put("getRecentFollowers", c -> people(J.arr(c.st.followers(user(c, c.p("user_id", c.myId())))), c.st, c.p("search")));
        m.put("getRecentFollowing", c -> people(c.st.following(user(c, c.p("user_id", c.myId()))), c.st, c.p("search")));
        m.put("followUser", Feeds::follow);
        m.put("unFollowUser", c -> { boolean r = c.st.following(c.myId()).remove(J.el(user(c, c.req("user_id")))); return r; });
        m.put("removeFollower", c -> c.st.following(user(c, c.req("follower_id"))).remove(J.el(c.myId())));
        m.put("getUserNotifications", Feeds::notifications);
    }

    static String user(Ctx c, String id) {
        JsonObject u = c.st.user(id);
        if (u == null) throw new Ctx.Fail(1, "No such user: " + id);
        return J.s(u, "mongo_id");
    }

    static JsonArray people(JsonArray ids, Store st, String search) {
        JsonArray r = new JsonArray();
        for (JsonElement e : ids) {
            JsonObject u = st.users.get(e.getAsString());
            if (u == null) continue;
            String name = Store.name(u);
            if (!name.toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT))) continue;
            r.add(J.o("user_id", J.s(u, "mongo_id"), "name", name, "profile_pic", J.s(u, "profile_pic"), "_id", J.s(u, "mongo_id")));
        }
        return r;
    }

    // ---- visibility and listing
    static boolean visible(Ctx c, JsonObject f) {
        String me = c.myId(), author = J.s(f, "user_id");
        if (author.equals(me)) return true;
        if (!J.s(f, "group_id").isEmpty()) {
            JsonObject g = c.st.groups.get(J.s(f, "group_id"));
            return g != null && (J.s(g, "privacy").equals("public") || Groups.member(g, me) != null);
        }
        return !J.s(f, "post_privacy").equals("private") || J.contains(c.st.following(me), author);
    }

    static JsonObject feed(Ctx c, String id) {
        JsonObject f = c.st.feeds.get(id.trim());
        if (f == null || !visible(c, f)) throw new Ctx.Fail(1, "This post is no longer available.");
        return f;
    }

    static Predicate<JsonObject> timeline(Ctx c) {
        String me = c.myId();
        JsonArray following = c.st.following(me);
        return f -> {
            String g = J.s(f, "group_id");
            if (!g.isEmpty()) return c.st.groups.containsKey(g) && Groups.member(c.st.groups.get(g), me) != null;
            return J.s(f, "user_id").equals(me) || J.contains(following, J.s(f, "user_id"));
        };
    }

    static Predicate<JsonObject> filter(Ctx c) {
        JsonElement fe = J.parse(c.p("filter"));
        JsonObject fl = fe != null && fe.isJsonObject() ? fe.getAsJsonObject() : new JsonObject();
        String me = c.myId();
        return f -> {
            if (fl.has("activity_type") && !J.s(f, "activity_type").equals(J.s(fl, "activity_type"))) return false;
            if (J.b(fl, "farwidetv") && !f.toString().contains("\"type\":\"V\"")) return false;
            if (J.b(fl, "following") && !J.contains(c.st.following(me), J.s(f, "user_id"))) return false;
            if (J.b(fl, "users_group_feed")) {
                JsonObject g = c.st.groups.get(J.s(f, "group_id"));
                if (g == null || Groups.member(g, me) == null) return false;
            }
            if (fl.has("area_card_uid") && !J.s(J.obj(f, "area_info"), "area_card_uid").equals(J.s(fl, "area_card_uid")) && !J.s(f, "uid").equals(J.s(fl, "area_card_uid")))
                return false;
            if (fl.has("user_id") && !J.s(f, "user_id").equals(J.s(fl, "user_id"))) return false;
            if (J.b(fl, "near_me")) {
                JsonObject loc = J.obj(f, "location");
                if (J.s(loc, "lat").isEmpty() || Maps.miles(J.d(fl, "lat"), J.d(fl, "lon"), J.d(loc, "lat"), J.d(loc, "lon")) > 150) return false;
            }
            return true;
        };
    }

    /** Newest first; with a cursor, the feeds newer (recent) or older than it. */
    static JsonArray page(Ctx c, Predicate<JsonObject> which, String cursor, boolean newer) {
        List<JsonObject> all = new ArrayList<>(c.st.feeds.values());
        Collections.reverse(all);
        JsonArray r = new JsonArray();
        for (JsonObject f : all) {
            String id = J.s(f, "_id");
            if (!cursor.isEmpty() && (newer ? id.compareTo(cursor) <= 0 : id.compareTo(cursor) >= 0)) continue;
            if (visible(c, f) && which.test(f) && r.size() < PAGE) r.add(out(c, f, true));
        }
        return r;
    }

    static JsonObject groupRec(Store st, String gid) {
        JsonObject g = st.groups.get(gid);
        if (g == null) return null;
        return J.o("group_id", gid, "id", gid, "_id", gid, "group_name", J.s(g, "name"), "name", J.s(g, "name"), "location", J.obj(g, "location"), "privacy", J.s(g, "privacy"));
    }

    /** A feed as the app reads it. */
    static JsonObject out(Ctx c, JsonObject f, boolean withShared) {
        JsonObject o = J.o("_id", J.s(f, "_id"), "create_time", J.s(f, "create_time"), "update_time", J.s(f, "update_time"),
                "caption", J.s(f, "caption"), "activity_type", J.s(f, "activity_type"), "post_privacy", J.s(f, "post_privacy"),
                "location", J.obj(f, "location"), "area_info", J.obj(f, "area_info"), "feed_media", J.arr(f, "feed_media"));
        JsonArray photos = new JsonArray(), videos = new JsonArray();
        for (JsonElement e : J.arr(f, "feed_media")) (J.s(e.getAsJsonObject(), "type").equals("I") ? photos : videos).add(e);
        o.add("media", J.o("photos", photos, "videos", videos));
        JsonObject a = c.st.users.get(J.s(f, "user_id"));
        o.add("user_info", J.o("user_id", J.s(f, "user_id"), "name", Store.name(a), "profile_pic", J.s(a, "profile_pic")));
        JsonObject g = groupRec(c.st, J.s(f, "group_id"));
        if (g != null) { o.add("group_rec", g); o.addProperty("group_name", J.s(g, "name")); }
        JsonArray comments = J.arr(f, "comments"), shown = new JsonArray();
        for (int i = 0; i < comments.size() && i < 2; i++) {
            JsonObject cm = comments.get(i).getAsJsonObject();
            shown.add(J.o("comment_id", J.s(cm, "comment_id"), "user_id", J.s(cm, "user_id"), "name", Store.name(c.st.users.get(J.s(cm, "user_id"))), "comment", J.s(cm, "comment")));
        }
        int total = comments.size();
        for (JsonElement cm : comments) total += J.arr(cm.getAsJsonObject(), "reactions").size();
        o.addProperty("total_likes", J.arr(f, "likes").size());
        o.addProperty("total_comments", total);
        o.add("comments", shown);
        o.addProperty("is_liked", J.contains(J.arr(f, "likes"), c.myId()));
        o.add("feed_config", J.o("disable_comments", J.b(f, "disable_comments") ? "true" : "false"));
        if (withShared && !J.s(f, "shared_feed_id").isEmpty()) {
            JsonObject s = c.st.feeds.get(J.s(f, "shared_feed_id"));
            o.add("shared_feed", s == null ? J.o("caption", "This post is no longer available.") : out(c, s, false));
        }
        if (!J.s(f, "event_id").isEmpty() && c.st.events.containsKey(J.s(f, "event_id"))) {
            JsonObject ev = Events.out(c, c.st.events.get(J.s(f, "event_id")));
            ev.addProperty("event_id", J.s(f, "event_id"));
            o.add("event_rec", ev);
        }
        return o;
    }

    // ---- posting
    static Object create(Ctx c) {
        String me = c.myId(), gid = c.p("group_id").trim();
        if (!gid.isEmpty()) {
            JsonObject g = c.st.groups.get(gid);
            if (g == null || Groups.member(g, me) == null) throw new Ctx.Fail(1, "Only group members can post in this group.");
        }
        JsonArray media = new JsonArray();
        List<String> thumbs = new ArrayList<>();
        for (Ctx.Part p : c.files) if (p.name.equals("video_thumbs") && p.bytes.length > 0) thumbs.add(c.st.putUpload(p));
        int vi = 0;
        for (Ctx.Part p : c.files) {
            if (p.name.equals("video_thumbs") || p.bytes.length == 0) continue;
            String url = c.st.putUpload(p);
            boolean video = url.endsWith(".mp4");
            String thumb = video ? (vi < thumbs.size() ? thumbs.get(vi++) : "") : url;
            media.add(J.o("type", video ? "V" : "I", "url", url, "feed_photo_url", video ? "" : url, "thumbnail", thumb, "video_id", ""));
        }
        String caption = c.p("caption").trim();
        if (caption.isEmpty() && media.size() == 0) throw new Ctx.Fail(1, "Write something or add a photo to post.");
        JsonObject loc = J.parse(c.p("location")) instanceof JsonObject ? J.parse(c.p("location")).getAsJsonObject() : new JsonObject();
        JsonObject area = J.parse(c.p("area_info")) instanceof JsonObject ? J.parse(c.p("area_info")).getAsJsonObject() : new JsonObject();
        if (!c.p("uid").isEmpty() && !area.has("area_card_uid")) area.addProperty("area_card_uid", c.p("uid"));
        JsonObject f = newFeed(c, caption);
        f.addProperty("activity_type", c.p("activity_type"));
        f.addProperty("post_privacy", c.p("post_privacy", "public"));
        f.addProperty("uid", c.p("uid"));
        f.addProperty("group_id", gid);
        f.add("location", loc);
        f.add("area_info", area);
        f.add("feed_media", media);
        for (String fo : c.st.followers(me))
            c.st.notify(fo, me, "NF", Store.name(c.me()) + " shared a new post", "feed_id", J.s(f, "_id"), "feed_img", media.size() > 0 ? J.s(media.get(0).getAsJsonObject(), "thumbnail") : "");
        return out(c, f, true);
    }

    static JsonObject newFeed(Ctx c, String caption) {
        String id = c.st.newId();
        JsonObject f = J.o("_id", id, "user_id", c.myId(), "caption", caption, "activity_type", "", "post_privacy", "public", "group_id", "",
                "location", J.o(), "area_info", J.o(), "feed_media", J.a(), "likes", J.a(), "comments", J.a(), "disable_comments", false,
                "shared_feed_id", "", "event_id", "", "create_time", Store.iso(), "update_time", Store.iso());
        c.st.feeds.put(id, f);
        return f;
    }

    static boolean canModerate(Ctx c, JsonObject f) {
        if (J.s(f, "user_id").equals(c.myId())) return true;
        JsonObject g = c.st.groups.get(J.s(f, "group_id"));
        JsonObject m = g == null ? null : Groups.member(g, c.myId());
        return m != null && J.b(m, "isAdmin");
    }

    static Object delete(Ctx c) {
        JsonObject f = feed(c, c.p("feed_id"));
        if (!canModerate(c, f)) throw new Ctx.Fail(1, "You can only delete your own posts.");
        c.st.feeds.remove(J.s(f, "_id"));
        c.st.notifications.values().removeIf(n -> J.s(n, "feed_id").equals(J.s(f, "_id")));
        return true;
    }

    static Object setComments(Ctx c, boolean disabled) {
        JsonObject f = feed(c, c.p("feed_id"));
        if (!canModerate(c, f)) throw new Ctx.Fail(1, "Only the author can change comments on this post.");
        f.addProperty("disable_comments", disabled);
        return true;
    }

    static Object report(Ctx c) {
        JsonObject f = feed(c, c.p("feed_id"));
        for (JsonObject r : c.st.reports) if (J.s(r, "feed_id").equals(J.s(f, "_id")) && J.s(r, "user_id").equals(c.myId())) return true;
        c.st.reports.add(J.o("feed_id", J.s(f, "_id"), "user_id", c.myId(), "reason", c.p("reason"), "create_time", Store.iso()));
        return true;
    }

    static Object share(Ctx c) {
        JsonObject src = feed(c, c.p("feed_id"));
        if (!J.s(src, "shared_feed_id").isEmpty()) src = feed(c, J.s(src, "shared_feed_id"));
        JsonObject f = newFeed(c, c.p("caption").trim());
        f.addProperty("shared_feed_id", J.s(src, "_id"));
        f.addProperty("activity_type", J.s(src, "activity_type"));
        f.addProperty("group_id", J.s(src, "group_id")); // a group post's share stays in its group
        c.st.notify(J.s(src, "user_id"), c.myId(), "SF", Store.name(c.me()) + " shared your post", "feed_id", J.s(src, "_id"));
        return out(c, f, true);
    }

    static Object shareEvent(Ctx c) {
        JsonObject ev = c.st.events.get(c.req("event_id"));
        if (ev == null) throw new Ctx.Fail(1, "No such event.");
        JsonObject f = newFeed(c, c.p("caption").trim());
        f.addProperty("event_id", J.s(ev, "_id"));
        return out(c, f, true);
    }

    static Object like(Ctx c, boolean on) {
        JsonObject f = feed(c, c.p("feed_id"));
        JsonArray likes = J.arr(f, "likes");
        String me = c.myId();
        if (on && !J.contains(likes, me)) {
            likes.add(me);
            c.st.notify(J.s(f, "user_id"), me, "LF", Store.name(c.me()) + " liked your post", "feed_id", J.s(f, "_id"), "feed_img", firstImg(f));
        } else if (!on) J.remove(likes, me);
        return true;
    }

    static String firstImg(JsonObject f) {
        JsonArray m = J.arr(f, "feed_media");
        return m.size() > 0 ? J.s(m.get(0).getAsJsonObject(), "thumbnail") : "";
    }

    static Object likesOfUser(Ctx c) {
        String uid = user(c, c.p("user_id", c.myId()));
        JsonArray feedLikes = new JsonArray(), commentLikes = new JsonArray();
        for (JsonObject f : c.st.feeds.values()) {
            if (J.contains(J.arr(f, "likes"), uid)) feedLikes.add(J.s(f, "_id"));
            for (JsonElement cm : J.arr(f, "comments")) {
                if (J.contains(J.arr(cm.getAsJsonObject(), "likes"), uid)) commentLikes.add(J.s(cm.getAsJsonObject(), "comment_id"));
                for (JsonElement r : J.arr(cm.getAsJsonObject(), "reactions"))
                    if (J.contains(J.arr(r.getAsJsonObject(), "likes"), uid)) commentLikes.add(J.s(r.getAsJsonObject(), "comment_id"));
            }
        }
        return J.o("feed_likes", feedLikes, "comment_likes", commentLikes);
    }

    // ---- comments (replies live in "reactions" of their parent)
    static JsonObject commentOut(Store st, JsonObject cm) {
        JsonObject o = J.o("comment_id", J.s(cm, "comment_id"), "user_id", J.s(cm, "user_id"), "name", Store.name(st.users.get(J.s(cm, "user_id"))),
                "comment", J.s(cm, "comment"), "create_time", J.s(cm, "create_time"), "update_time", J.s(cm, "update_time"),
                "total_likes", J.arr(cm, "likes").size(), "parent_id", J.s(cm, "parent_id"));
        JsonArray rs = new JsonArray();
        for (JsonElement r : J.arr(cm, "reactions")) rs.add(commentOut(st, r.getAsJsonObject()));
        o.add("reactions", rs);
        return o;
    }

    static Object comments(Ctx c) {
        JsonArray r = new JsonArray();
        for (JsonElement cm : J.arr(feed(c, c.p("feed_id")), "comments")) r.add(commentOut(c.st, cm.getAsJsonObject()));
        return r;
    }

    /** The comment (or reply, when parent_id is given) named by comment_id. */
    static JsonObject comment(Ctx c) {
        JsonArray list = J.arr(feed(c, c.p("feed_id")), "comments");
        String parent = c.p("parent_id").trim(), id = c.req("comment_id");
        for (JsonElement e : list) {
            JsonObject cm = e.getAsJsonObject();
            if (J.s(cm, "comment_id").equals(id)) return cm;
            if (parent.isEmpty() || J.s(cm, "comment_id").equals(parent))
                for (JsonElement r : J.arr(cm, "reactions")) if (J.s(r.getAsJsonObject(), "comment_id").equals(id)) return r.getAsJsonObject();
        }
        throw new Ctx.Fail(1, "This comment is no longer available.");
    }

    static Object addComment(Ctx c) {
        JsonObject f = feed(c, c.p("feed_id"));
        if (J.b(f, "disable_comments")) throw new Ctx.Fail(1, "Comments are turned off for this post.");
        String text = c.req("text"), parent = c.p("parent_id").trim(), me = c.myId();
        JsonObject cm = J.o("comment_id", c.st.newId(), "user_id", me, "comment", text, "parent_id", parent, "likes", J.a(), "reactions", J.a(),
                "create_time", Store.iso(), "update_time", Store.iso());
        if (parent.isEmpty()) {
            J.arr(f, "comments").add(cm);
            c.st.notify(J.s(f, "user_id"), me, "CF", Store.name(c.me()) + " commented on your post", "feed_id", J.s(f, "_id"), "feed_img", firstImg(f));
        } else {
            JsonObject p = null;
            for (JsonElement e : J.arr(f, "comments")) if (J.s(e.getAsJsonObject(), "comment_id").equals(parent)) p = e.getAsJsonObject();
            if (p == null) throw new Ctx.Fail(1, "The comment you replied to is no longer available.");
            J.arr(p, "reactions").add(cm);
            c.st.notify(J.s(p, "user_id"), me, "CC", Store.name(c.me()) + " replied to your comment", "feed_id", J.s(f, "_id"), "feed_img", firstImg(f));
        }
        return commentOut(c.st, cm);
    }

    static Object deleteComment(Ctx c) {
        JsonObject f = feed(c, c.p("feed_id"));
        JsonObject cm = comment(c);
        if (!J.s(cm, "user_id").equals(c.myId()) && !canModerate(c, f)) throw new Ctx.Fail(1, "You can only delete your own comments.");
        String id = J.s(cm, "comment_id");
        JsonArray top = J.arr(f, "comments");
        for (int i = top.size() - 1; i >= 0; i--) {
            JsonObject x = top.get(i).getAsJsonObject();
            if (J.s(x, "comment_id").equals(id)) top.remove(i);
            else {
                JsonArray rs = J.arr(x, "reactions");
                for (int j = rs.size() - 1; j >= 0; j--) if (J.s(rs.get(j).getAsJsonObject(), "comment_id").equals(id)) rs.remove(j);
            }
        }
        return true;
    }

    static Object likeComment(Ctx c, boolean on) {
        JsonObject cm = comment(c);
        JsonArray likes = J.arr(cm, "likes");
        if (on && !J.contains(likes, c.myId())) {
            likes.add(c.myId());
            c.st.notify(J.s(cm, "user_id"), c.myId(), "LC", Store.name(c.me()) + " liked your comment", "feed_id", c.p("feed_id"));
        } else if (!on) J.remove(likes, c.myId());
        return true;
    }

    // ---- profiles and follows
    static Object profile(Ctx c, String id) {
        String uid = user(c, id);
        JsonObject u = c.st.users.get(uid);
        JsonArray feeds = page(c, f -> J.s(f, "user_id").equals(uid) && J.s(f, "group_id").isEmpty(), "", false);
        int posts = 0;
        for (JsonObject f : c.st.feeds.values()) if (J.s(f, "user_id").equals(uid)) posts++;
        JsonArray followers = new JsonArray();
        for (String fo : c.st.followers(uid)) followers.add(J.o("user_id", fo));
        JsonObject info = J.o("_id", uid, "user_id", uid, "fname", J.s(u, "fname"), "lname", J.s(u, "lname"), "name", Store.name(u),
                "profile_pic", J.s(u, "profile_pic"), "profile_img", J.s(u, "profile_pic"), "total_posts", posts,
                "total_followers", followers.size(), "total_following", c.st.following(uid).size(),
                "location", J.o("city", J.s(u, "city"), "state", J.s(u, "state"), "country", J.s(u, "country")),
                "city", J.s(u, "city"), "state", J.s(u, "state"), "country", J.s(u, "country"), "zipcode", J.s(u, "zipcode"), "email", J.s(u, "email"),
                "profile_title", J.s(u, "profile_title"), "short_desc", J.s(u, "short_desc"), "website", J.s(u, "website"), "tags", J.s(u, "tags"),
                "followers", followers, "is_following", J.contains(c.st.following(c.myId()), uid));
        info.add("data", J.o("feed_info", feeds));
        return J.o("user_info", info, "feed_info", feeds);
    }

    static Object follow(Ctx c) {
        String uid = user(c, c.req("user_id"));
        if (uid.equals(c.myId())) throw new Ctx.Fail(1, "You cannot follow yourself.");
        if (c.st.follow(c.myId(), uid)) c.st.notify(uid, c.myId(), "FU", Store.name(c.me()) + " started following you");
        return true;
    }

    static Object notifications(Ctx c) {
        List<JsonObject> all = new ArrayList<>(c.st.notifications.values());
        Collections.reverse(all);
        String cursor = c.p("feed_id").trim();
        JsonArray r = new JsonArray();
        for (JsonObject n : all) {
            // "NF" (new post) entries count only for posts newer than the newest one the app has shown
            boolean seen = J.s(n, "type").equals("NF") && !cursor.isEmpty() && J.s(n, "feed_id").compareTo(cursor) <= 0;
            if (!J.s(n, "to").equals(c.myId()) || seen || r.size() >= 50) continue;
            JsonObject o = n.deepCopy();
            o.remove("to");
            r.add(o);
        }
        return r;
    }
}
