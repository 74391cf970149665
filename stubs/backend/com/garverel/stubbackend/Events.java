// Stand-in for the app's backend (not in this repo): events, their categories and map points, and the
// users' going / interested RSVPs.
package com.garverel.stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves event requests from Store.events, eventActivities and feeds, with one handler per request
 * name. rsvp removes the user's earlier record for the event before adding the new one, so it
 * keeps at most one per user and event, and an empty type only cancels. out copies an event and
 * adds going, interest and share counts, the activity list, and a centroid and bbox taken from
 * Maps.bbox over its features' coordinates. An event is upcoming when its end_time string sorts at
 * or after the current time formatted the same way. suggested returns these nearest first, 10 a
 * page, with skip as the cursor.
 */
final class Events {
    private Events() {}

    static void register(Map<String, StubBackend.H> m) {
        m.put("getEventCategoryInfo", Events::categories);
        m.put("getRecentSuggestedEvents", c -> suggested(c, 0));
        m.put("getOlderSuggestedEvents", c -> suggested(c, c.pi("skip", 0)));
        m.put("getEventInfo", c -> out(c, event(c)));
        m.put("goingToEvent", c -> rsvp(c, "GO"));
        m.put("interestedInEvent", c -> rsvp(c, "IT"));
        m.put("cancelEventActivity", c -> rsvp(c, ""));
        m.put("getRecentGoingListOfEvent", c -> people(c, "GO", ""));
        m.put("getRecentInterestsOfEvent", c -> people(c, "IT", ""));
        m.put("getOlderGoingListOfEvent", Events::older);
        m.put("getAllEventsGeojson", Events::geojson);
        m.put("getUserAllEventActivities", Events::mine);
    }

    static JsonObject event(Ctx c) {
        String id = c.p("event_id").trim(), mapId = c.p("event_map_id").trim();
        for (JsonObject e : c.st.events.values())
            if ((!id.isEmpty() && J.s(e, "_id").equals(id)) || (!mapId.isEmpty() && J.s(e, "event_map_id").equals(mapId))) return e;
        throw new Ctx.Fail(1, "This event no longer exists.");
    }

    /** [lat, lon] centre of the event's features. */
    static double[] centre(JsonObject e) {
        JsonArray coords = new JsonArray();
        for (JsonElement f : J.arr(J.obj(e, "event_geojson"), "features")) coords.add(J.obj(f.getAsJsonObject(), "geometry").get("coordinates"));
        double[] b = Maps.bbox(coords);
        return b[0] > b[2] ? new double[]{0, 0} : new double[]{(b[1] + b[3]) / 2, (b[0] + b[2]) / 2};
    }

    static JsonObject out(Ctx c, JsonObject e) {
        JsonObject o = e.deepCopy();
        String id = J.s(e, "_id");
        int going = 0, interest = 0, shares = 0;
        JsonArray acts = new JsonArray();
        for (JsonObject a : c.st.eventActivities.values())
            if (J.s(a, "event_id").equals(id)) {
                if (J.s(a, "type").equals("GO")) going++; else interest++;
                acts.add(J.o("_id", J.s(a, "_id"), "type", J.s(a, "type"), "user_rec", J.o("user_id", J.s(a, "user_id"), "name", Store.name(c.st.users.get(J.s(a, "user_id"))))));
            }
        for (JsonObject f : c.st.feeds.values()) if (J.s(f, "event_id").equals(id)) shares++;
        o.addProperty("total_going", String.valueOf(going));
        o.addProperty("total_interest", String.valueOf(interest));
        o.addProperty("total_share", String.valueOf(shares));
        o.add("event_activity", acts);
        double[] ctr = centre(e);
        o.add("event_centroid", J.o("type", "Feature", "geometry", J.o("type", "Point", "coordinates", J.a(ctr[1], ctr[0]))));
        JsonArray coords = new JsonArray();
        for (JsonElement f : J.arr(J.obj(e, "event_geojson"), "features")) coords.add(J.obj(f.getAsJsonObject(), "geometry").get("coordinates"));
        double[] b = Maps.bbox(coords);
        o.add("event_bbox", J.a(b[0], b[1], b[2], b[3]));
        return o;
    }

    static boolean upcoming(JsonObject e) { return J.s(e, "end_time").compareTo(Store.fmt("yyyy-MM-dd'T'HH:mm:ss", new java.util.Date())) >= 0; }

    static Object categories(Ctx c) {
        Map<String, Integer> n = new LinkedHashMap<>();
        for (JsonObject e : c.st.events.values()) if (upcoming(e)) n.merge(J.s(e, "category"), 1, Integer::sum);
        JsonArray r = new JsonArray();
        for (Map.Entry<String, Integer> x : n.entrySet()) r.add(J.o("_id", x.getKey(), "category", x.getKey(), "count", x.getValue()));
        return r;
    }

    static double distance(Ctx c, JsonObject e) {
        JsonObject loc = J.obj(c.me(), "location");
        if (J.s(loc, "lat").isEmpty()) return 0;
        double[] ctr = centre(e);
        return Maps.miles(J.d(loc, "lat"), J.d(loc, "lon"), ctr[0], ctr[1]);
    }

    /** Upcoming events nearest first (category "" = all), 10 a page. */
    static Object suggested(Ctx c, int skip) {
        List<JsonObject> l = new ArrayList<>();
        // Explore's "View All" row sends its own label as the category: all categories
        String cat = c.p("category").equals("View All") ? "" : c.p("category");
        for (JsonObject e : c.st.events.values())
            if (upcoming(e) && (cat.isEmpty() || J.s(e, "category").equals(cat))) l.add(e);
        l.sort(Comparator.comparingDouble((JsonObject e) -> distance(c, e)).thenComparing(e -> J.s(e, "start_time")));
        JsonArray data = new JsonArray();
        double max = 0;
        for (int i = skip; i < l.size() && data.size() < 10; i++) {
            JsonObject o = out(c, l.get(i));
            double d = distance(c, l.get(i));
            o.addProperty("distance", Maps.round1(d));
            max = Math.max(max, d);
            data.add(o);
        }
        return J.o("event_data", data, "skip", skip + data.size(), "maxDistance", Maps.round1(max));
    }

    static Object rsvp(Ctx c, String type) {
        JsonObject e = event(c);
        String me = c.myId(), id = J.s(e, "_id");
        boolean had = c.st.eventActivities.values().removeIf(a -> J.s(a, "event_id").equals(id) && J.s(a, "user_id").equals(me));
        if (type.isEmpty()) {
            if (!had) throw new Ctx.Fail(1, "You have not responded to this event.");
            return true;
        }
        if (!upcoming(e)) throw new Ctx.Fail(1, "This event is over.");
        String aid = c.st.newId();
        c.st.eventActivities.put(aid, J.o("_id", aid, "event_id", id, "user_id", me, "type", type, "create_time", Store.iso()));
        return true;
    }

    static JsonArray people(Ctx c, String type, String cursor) {
        String id = J.s(event(c), "_id");
        List<JsonObject> all = new ArrayList<>(c.st.eventActivities.values());
        Collections.reverse(all);
        JsonArray r = new JsonArray();
        for (JsonObject a : all)
            if (J.s(a, "event_id").equals(id) && J.s(a, "type").equals(type) && (cursor.isEmpty() || J.s(a, "_id").compareTo(cursor) < 0) && r.size() < 20)
                r.add(J.o("_id", J.s(a, "_id"), "user_rec", J.o("user_id", J.s(a, "user_id"), "name", Store.name(c.st.users.get(J.s(a, "user_id"))))));
        return r;
    }

    static Object older(Ctx c) {
        JsonObject a = c.st.eventActivities.get(c.req("activity_id"));
        return people(c, a == null ? "GO" : J.s(a, "type"), c.p("activity_id"));
    }

    static Object geojson(Ctx c) {
        JsonArray r = new JsonArray();
        for (JsonObject e : c.st.events.values()) {
            if (!upcoming(e)) continue;
            double[] ctr = centre(e);
            r.add(J.o("_id", J.s(e, "_id"), "event_map_id", J.s(e, "event_map_id"), "name", J.s(e, "name"), "category", J.s(e, "category"),
                    "event_centroid", J.o("type", "Feature", "geometry", J.o("type", "Point", "coordinates", J.a(ctr[1], ctr[0])))));
        }
        return r;
    }

    static Object mine(Ctx c) {
        JsonArray r = new JsonArray();
        for (JsonObject a : c.st.eventActivities.values())
            if (J.s(a, "user_id").equals(c.myId())) r.add(J.o("_id", J.s(a, "_id"), "type", J.s(a, "type"), "event_rec", J.o("event_id", J.s(a, "event_id"))));
        return r;
    }
}
