// Stand-in for the app's backend (not in this repo): groups, memberships and admins, invitations (type I)
// and join requests (type R).
package com.garverel.stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Groups {
    private Groups() {}

    static void register(Map<String, StubBackend.H> m) {
        m.put("getRecentSuggestedGroups", c -> J.o("group_data", suggested(c, 0), "skip", Math.min(10, suggestedCount(c))));
        m.put("getOlderSuggestedGroups", c -> c.has("skip") ? J.o("group_data", suggested(c, c.pi("skip", 0))) : suggested(c, 0));
        m.put("getUserGroupsInfo", Groups::userGroups);
        m.put("getUserGroupMapping", Groups::mapping);
        m.put("getGroupInfo", c -> out(c, group(c, c.p("group_id"))));
        m.put("createFeedGroup", Groups::create);
        m.put("editGroupInfo", Groups::edit);
        m.put("deleteGroup", Groups::delete);
        m.put("joinGroup", Groups::join);
        m.put("leaveGroup", Groups::leave);
        m.put("getAllRecentGroupMembers", c -> J.a(J.o("members", members(c, group(c, c.p("group_id")), c.p("search_str")))));
        m.put("makeUserAdmin", c -> setAdmin(c, true));
        m.put("removeUserFromAdmin", c -> setAdmin(c, false));
        m.put("removeMemberFromGroup", Groups::removeMember);
        m.put("getRecentMembersToInvite", Groups::toInvite);
        m.put("inviteMember", Groups::invite);
        m.put("getRecentPendingInvitations", c -> pending(c, "I", "", ""));
        m.put("getOlderPendingInvitations", c -> pending(c, "I", "", c.p("request_id")));
        m.put("getRecentPendingRequests", c -> pending(c, "R", c.p("group_id"), ""));
        m.put("getOlderPendingRequests", c -> pending(c, "R", c.p("group_id"), c.p("request_id")));
        m.put("approveRequest", c -> answer(c, true));
        m.put("rejectRequest", c -> answer(c, false));
        m.put("getPendingGroupActivites", Groups::pendingOfGroup);
        m.put("getUserPendingGroupActivities", Groups::myPending);
    }

    static JsonObject member(JsonObject g, String uid) {
        for (JsonElement e : J.arr(g, "members")) if (J.s(e.getAsJsonObject(), "user_id").equals(uid)) return e.getAsJsonObject();
        return null;
    }

    static boolean isAdmin(JsonObject g, String uid) {
        JsonObject m = member(g, uid);
        return m != null && (J.b(m, "isAdmin") || J.b(m, "isOwner"));
    }

    static JsonObject group(Ctx c, String id) {
        JsonObject g = c.st.groups.get(id.trim());
        if (g == null) throw new Ctx.Fail(1, "This group no longer exists.");
        return g;
    }

    static JsonObject adminGroup(Ctx c) {
        JsonObject g = group(c, c.p("group_id"));
        if (!isAdmin(g, c.myId())) throw new Ctx.Fail(1, "Only group admins can do this.");
        return g;
    }

    static double distance(Ctx c, JsonObject g) {
        JsonObject me = J.obj(c.me(), "location"), loc = J.obj(g, "location");
        if (c.has("lat") && c.has("lon")) me = J.o("lat", c.pd("lat", 0), "lon", c.pd("lon", 0));
        if (J.s(me, "lat").isEmpty() || J.s(loc, "lat").isEmpty()) return 0;
        return Maps.miles(J.d(me, "lat"), J.d(me, "lon"), J.d(loc, "lat"), J.d(loc, "lon"));
    }

    static JsonObject out(Ctx c, JsonObject g) {
        JsonObject o = g.deepCopy();
        String id = J.s(g, "_id");
        o.addProperty("id", id);
        JsonArray ms = new JsonArray(), admins = new JsonArray();
        for (JsonElement e : J.arr(g, "members")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("name", Store.name(c.st.users.get(J.s(m, "user_id"))));
            ms.add(m);
            if (J.b(m, "isAdmin") || J.b(m, "isOwner")) admins.add(m);
        }
        o.add("members", ms);
        o.add("admin_info", admins);
        o.addProperty("total_members", ms.size());
        int posts = 0, week = 0, reqs = 0;
        String weekAgo = Store.fmt("yyyy-MM-dd'T'HH:mm:ss", new java.util.Date(System.currentTimeMillis() - 7 * 86400000L));
        for (JsonObject f : c.st.feeds.values())
            if (J.s(f, "group_id").equals(id)) { posts++; if (J.s(f, "create_time").compareTo(weekAgo) >= 0) week++; }
        for (JsonObject r : c.st.groupRequests.values()) if (J.s(r, "group_id").equals(id) && J.s(r, "type").equals("R")) reqs++;
        o.addProperty("total_posts", posts);
        o.addProperty("last_week_post", week);
        o.addProperty("member_request", reqs);
        o.addProperty("distance", Maps.round1(distance(c, g)));
        o.addProperty("is_member", member(g, c.myId()) != null);
        return o;
    }

    static List<JsonObject> suggestedList(Ctx c) {
        String search = c.p("search").trim().toLowerCase(Locale.ROOT);
        boolean anywhere = c.p("searchAll").equals("true") || !search.isEmpty();
        double radius = c.pd("radius", 100);
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject g : c.st.groups.values()) {
            if (member(g, c.myId()) != null) continue;
            String hay = (J.s(g, "name") + " " + J.s(g, "description") + " " + J.s(g, "group_tags")).toLowerCase(Locale.ROOT);
            if (!search.isEmpty() && !hay.contains(search)) continue;
            if (!anywhere && distance(c, g) > radius) continue;
            r.add(g);
        }
        r.sort(Comparator.comparingDouble(g -> distance(c, g)));
        return r;
    }

    static int suggestedCount(Ctx c) { return suggestedList(c).size(); }

    static JsonArray suggested(Ctx c, int skip) {
        JsonArray a = new JsonArray();
        List<JsonObject> l = suggestedList(c);
        for (int i = skip; i < l.size() && a.size() < 10; i++) {
            JsonObject o = out(c, l.get(i));
            o.addProperty("radius", c.pd("radius", 100));
            a.add(o);
        }
        return a;
    }

    static Object userGroups(Ctx c) {
        JsonArray joined = new JsonArray(), owned = new JsonArray();
        int limit = c.pi("limit", 200);
        for (JsonObject g : c.st.groups.values()) {
            JsonObject m = member(g, c.myId());
            if (m == null) continue;
            JsonArray to = J.b(m, "isOwner") ? owned : joined;
            if (to.size() < limit) to.add(out(c, g));
        }
        return J.o("joined_groups", joined, "owned_groups", owned);
    }

    static Object mapping(Ctx c) {
        JsonArray mem = new JsonArray(), adm = new JsonArray();
        for (JsonObject g : c.st.groups.values()) {
            if (member(g, c.myId()) != null) mem.add(J.s(g, "_id"));
            if (isAdmin(g, c.myId())) adm.add(J.s(g, "_id"));
        }
        return J.a(J.o("member_groups", mem, "admin_groups", adm));
    }

    static void setFields(Ctx c, JsonObject g) {
        if (c.has("name")) g.addProperty("name", c.p("name").trim());
        if (J.s(g, "name").isEmpty()) throw new Ctx.Fail(1, "Please name the group.");
        if (c.has("description")) g.addProperty("description", c.p("description"));
        if (c.has("privacy")) g.addProperty("privacy", c.p("privacy"));
        if (c.has("admin_approval")) g.addProperty("admin_approval", c.p("admin_approval").equals("true"));
        if (c.has("allow_members_invite")) g.add("group_config", J.o("member_invites", c.p("allow_members_invite").equals("true")));
        if (c.has("tags")) g.addProperty("group_tags", c.p("tags"));
        JsonElement loc = J.parse(c.p("location"));
        if (loc != null && loc.isJsonObject()) g.add("location", loc);
        for (Ctx.Part p : c.files) if (p.bytes.length > 0) { g.addProperty("profile_img", c.st.putUpload(p)); break; }
    }

    static Object create(Ctx c) {
        String id = c.st.newId();
        JsonObject g = J.o("_id", id, "name", "", "description", "", "privacy", "public", "profile_img", "", "user_id", c.myId(),
                "admin_approval", false, "group_config", J.o("member_invites", true), "location", J.o(), "group_tags", "",
                "device_info", c.p("device_info"), "create_time", Store.iso(),
                "members", J.a(J.o("user_id", c.myId(), "isAdmin", true, "isOwner", true, "create_time", Store.iso())));
        setFields(c, g);
        c.st.groups.put(id, g);
        return out(c, g);
    }

    static Object edit(Ctx c) {
        JsonObject g = adminGroup(c);
        JsonObject backup = g.deepCopy();
        try { setFields(c, g); } catch (Ctx.Fail f) { c.st.groups.put(J.s(g, "_id"), backup); throw f; }
        return out(c, g);
    }

    static Object delete(Ctx c) {
        JsonObject g = group(c, c.p("group_id"));
        if (!J.s(g, "user_id").equals(c.myId())) throw new Ctx.Fail(1, "Only the group's owner can delete it.");
        String id = J.s(g, "_id");
        c.st.groups.remove(id);
        c.st.groupRequests.values().removeIf(r -> J.s(r, "group_id").equals(id));
        c.st.feeds.values().removeIf(f -> J.s(f, "group_id").equals(id));
        return true;
    }

    static void addMember(Ctx c, JsonObject g, String uid) {
        if (member(g, uid) != null) return;
        J.arr(g, "members").add(J.o("user_id", uid, "isAdmin", false, "isOwner", false, "create_time", Store.iso()));
        c.st.groupRequests.values().removeIf(r -> J.s(r, "group_id").equals(J.s(g, "_id")) && J.s(r, "user_id").equals(uid));
        c.st.notify(J.s(g, "user_id"), uid, "JG", Store.name(c.st.users.get(uid)) + " joined " + J.s(g, "name"), "group_id", J.s(g, "_id"));
    }

    static JsonObject findRequest(Ctx c, String groupId, String uid, String type) {
        for (JsonObject r : c.st.groupRequests.values())
            if (J.s(r, "group_id").equals(groupId) && J.s(r, "user_id").equals(uid) && J.s(r, "type").equals(type)) return r;
        return null;
    }

    static Object join(Ctx c) {
        JsonObject g = group(c, c.p("group_id"));
        String me = c.myId(), gid = J.s(g, "_id");
        if (member(g, me) != null) return J.o("status", "member");
        boolean invited = findRequest(c, gid, me, "I") != null;
        if (invited || (J.s(g, "privacy").equals("public") && !J.b(g, "admin_approval"))) {
            addMember(c, g, me);
            return J.o("status", "member");
        }
        if (findRequest(c, gid, me, "R") == null) {
            String id = c.st.newId();
            c.st.groupRequests.put(id, J.o("_id", id, "type", "R", "group_id", gid, "user_id", me, "inviter_id", "", "create_time", Store.iso()));
        }
        return J.o("status", "requested");
    }

    static Object leave(Ctx c) {
        JsonObject g = group(c, c.p("group_id"));
        JsonObject m = member(g, c.myId());
        if (m == null) throw new Ctx.Fail(1, "You are not a member of this group.");
        if (J.b(m, "isOwner")) throw new Ctx.Fail(1, "The owner cannot leave the group; delete it instead.");
        J.arr(g, "members").remove(m);
        return true;
    }

    static JsonArray members(Ctx c, JsonObject g, String search) {
        JsonArray r = new JsonArray();
        for (JsonElement e : out(c, g).getAsJsonArray("members"))
            if (J.s(e.getAsJsonObject(), "name").toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT))) r.add(e);
        return r;
    }

    static Object setAdmin(Ctx c, boolean on) {
        JsonObject g = adminGroup(c);
        JsonObject m = member(g, c.req("user_id"));
        if (m == null) throw new Ctx.Fail(1, "This user is not a member of the group.");
        if (J.b(m, "isOwner")) throw new Ctx.Fail(1, "The owner is always an admin.");
        m.addProperty("isAdmin", on);
        return true;
    }

    static Object removeMember(Ctx c) {
        JsonObject g = adminGroup(c);
        JsonObject m = member(g, c.req("user_id"));
        if (m == null) throw new Ctx.Fail(1, "This user is not a member of the group.");
        if (J.b(m, "isOwner")) throw new Ctx.Fail(1, "The owner cannot be removed.");
        J.arr(g, "members").remove(m);
        return true;
    }

    static Object toInvite(Ctx c) {
        String s = c.p("search_str").trim().toLowerCase(Locale.ROOT);
        JsonArray r = new JsonArray();
        for (JsonObject u : c.st.users.values()) {
            String id = J.s(u, "mongo_id");
            if (id.equals(c.myId()) || !Store.name(u).toLowerCase(Locale.ROOT).contains(s)) continue;
            r.add(J.o("user_id", id, "name", Store.name(u), "_id", id, "profile_pic", J.s(u, "profile_pic")));
        }
        return r.size() == 0 ? new JsonArray() : J.a(J.o("members", r, "_id", ""));
    }

    /** members: a user object (or an array of them) as a JSON string; user_id or _id names each. */
    static Object invite(Ctx c) {
        JsonObject g = group(c, c.p("group_id"));
        String me = c.myId();
        JsonObject mine = member(g, me);
        if (mine == null || (!isAdmin(g, me) && !J.b(J.obj(g, "group_config"), "member_invites")))
            throw new Ctx.Fail(1, "You cannot invite members to this group.");
        JsonElement e = J.parse(c.req("members"));
        JsonArray list = e == null ? J.a(J.o("user_id", c.p("members"))) : e.isJsonArray() ? e.getAsJsonArray() : J.a(e);
        int n = 0;
        for (JsonElement x : list) {
            JsonObject u = x.isJsonObject() ? x.getAsJsonObject() : J.o("user_id", x.getAsString());
            JsonObject target = c.st.user(J.s(u, "user_id").isEmpty() ? J.s(u, "_id") : J.s(u, "user_id"));
            if (target == null) continue;
            String uid = J.s(target, "mongo_id");
            if (member(g, uid) != null || findRequest(c, J.s(g, "_id"), uid, "I") != null) continue;
            String id = c.st.newId();
            c.st.groupRequests.put(id, J.o("_id", id, "type", "I", "group_id", J.s(g, "_id"), "user_id", uid, "inviter_id", me, "create_time", Store.iso()));
            c.st.notify(uid, me, "IU", Store.name(c.me()) + " invited you to join " + J.s(g, "name"), "group_id", J.s(g, "_id"));
            n++;
        }
        if (n == 0) throw new Ctx.Fail(1, "Nobody new to invite.");
        return true;
    }

    static JsonObject requestOut(Ctx c, JsonObject r) {
        JsonObject g = c.st.groups.get(J.s(r, "group_id"));
        JsonObject u = c.st.users.get(J.s(r, "user_id")), inv = c.st.users.get(J.s(r, "inviter_id"));
        return J.o("_id", J.s(r, "_id"), "type", J.s(r, "type"), "create_time", J.s(r, "create_time"),
                "group_rec", J.o("id", J.s(r, "group_id"), "group_id", J.s(r, "group_id"), "name", J.s(g, "name"), "location", J.obj(g, "location"), "profile_img", J.s(g, "profile_img")),
                "inviter_rec", inv == null ? J.a() : J.a(J.o("user_id", J.s(inv, "mongo_id"), "name", Store.name(inv))),
                "user_rec", J.o("user_id", J.s(r, "user_id"), "name", Store.name(u)));
    }

    /** Invitations to me (I), or join requests to groups I administer (R); newest first, older than cursor. */
    static JsonArray pending(Ctx c, String type, String groupId, String cursor) {
        List<JsonObject> all = new ArrayList<>(c.st.groupRequests.values());
        Collections.reverse(all);
        String s = c.p("search").trim().toLowerCase(Locale.ROOT);
        JsonArray r = new JsonArray();
        for (JsonObject q : all) {
            if (!J.s(q, "type").equals(type)) continue;
            JsonObject g = c.st.groups.get(J.s(q, "group_id"));
            if (g == null) continue;
            if (type.equals("I") ? !J.s(q, "user_id").equals(c.myId()) : !isAdmin(g, c.myId())) continue;
            if (!groupId.isEmpty() && !J.s(g, "_id").equals(groupId)) continue;
            if (!cursor.isEmpty() && J.s(q, "_id").compareTo(cursor) >= 0) continue;
            JsonObject o = requestOut(c, q);
            String who = type.equals("I") ? J.s(g, "name") : J.s(J.obj(o, "user_rec"), "name");
            if (!s.isEmpty() && !who.toLowerCase(Locale.ROOT).contains(s)) continue;
            if (r.size() < 21) r.add(o);
        }
        return r;
    }

    static Object answer(Ctx c, boolean yes) {
        JsonObject q = c.st.groupRequests.get(c.req("request_id"));
        if (q == null) throw new Ctx.Fail(1, "This request was already answered.");
        JsonObject g = group(c, J.s(q, "group_id"));
        boolean mine = J.s(q, "type").equals("I") ? J.s(q, "user_id").equals(c.myId()) : isAdmin(g, c.myId());
        if (!mine) throw new Ctx.Fail(1, "You cannot answer this request.");
        c.st.groupRequests.remove(J.s(q, "_id"));
        if (yes) addMember(c, g, J.s(q, "user_id"));
        return true;
    }

    static Object pendingOfGroup(Ctx c) {
        JsonObject g = group(c, c.p("group_id"));
        JsonArray inv = new JsonArray(), req = new JsonArray();
        for (JsonObject q : c.st.groupRequests.values())
            if (J.s(q, "group_id").equals(J.s(g, "_id"))) (J.s(q, "type").equals("I") ? inv : req).add(J.s(q, "user_id"));
        return J.a(J.o("invitations", inv, "requests", req));
    }

    static Object myPending(Ctx c) {
        JsonArray r = new JsonArray();
        for (JsonObject q : c.st.groupRequests.values())
            if (J.s(q, "user_id").equals(c.myId()) && c.st.groups.containsKey(J.s(q, "group_id"))) r.add(requestOut(c, q));
        return r;
    }
}
