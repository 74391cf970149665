// Stand-in for the app's backend (not in this repo): the signed-in user's waypoints (custom pins), drawn
// custom areas, collections of saved cards, and private photo albums.
package com.garverel.stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Saved {
    private Saved() {}

    static void register(Map<String, StubBackend.H> m) {
        m.put("addCustomPin", Saved::addPin);
        m.put("editCustomPin", Saved::editPin);
        m.put("getCustomPinDetails", c -> pinOut(own(c, c.st.pins, c.p("pin_seq"), "waypoint"), "0"));
        m.put("deleteCustomPin", c -> c.st.pins.remove(J.s(own(c, c.st.pins, c.p("pin_seq"), "waypoint"), "pin_seq")) != null);
        m.put("uploadCustomPinImages", c -> upload(c, own(c, c.st.pins, c.p("uid"), "waypoint"), "pics_json"));
        m.put("deleteCustomPinImage", c -> deleteImage(own(c, c.st.pins, c.p("uid"), "waypoint"), "pics_json", c.req("imageUrl")));
        m.put("saveCustomArea", Saved::saveArea);
        m.put("editCustomArea", Saved::editArea);
        m.put("getUserCustomArea", Saved::getArea);
        m.put("uploadCustomAreaImages", c -> upload(c, own(c, c.st.customAreas, c.p("uid"), "custom area"), "media_json"));
        m.put("deleteCustomPhotos", c -> deleteImage(own(c, c.st.customAreas, c.p("custom_seq"), "custom area"), "media_json", c.req("photo_url")));
        m.put("fetchUserFavoritesCollectionDetails", Saved::collectionDetails);
        m.put("createCollection", Saved::createCollection);
        m.put("makeFavorite", Saved::makeFavorite);
        m.put("deleteFavorite", Saved::deleteFavorite);
        m.put("deleteCollection", Saved::deleteCollection);
        m.put("deleteCustomPinFromCollection", c -> leave(c, own(c, c.st.pins, c.p("pin_seq"), "waypoint")));
        m.put("deleteCustomAreaFromCollection", c -> leave(c, own(c, c.st.customAreas, c.p("custom_marker_seq"), "custom area")));
        m.put("getSavedCardMediaAndPoiOfUser", Saved::privatePhotos);
        m.put("addUserPrivatePhotos", Saved::addPrivatePhotos);
        m.put("deletePrivateMedia", c -> c.st.privatePhotos.remove(J.s(own(c, c.st.privatePhotos, c.p("media_seq"), "photo"), "media_seq")) != null);
        m.put("deleteUserPrivateAlbum", Saved::deleteAlbum);
    }

    /** The record of the signed-in user with this seq, or a failure. */
    static JsonObject own(Ctx c, Map<String, JsonObject> map, String seq, String what) {
        JsonObject o = map.get(seq.trim());
        if (o == null || !J.s(o, "user").equals(c.myId())) throw new Ctx.Fail(1, "No such " + what + ": " + seq);
        return o;
    }

    static String collectionSeq(Ctx c) {
        String s = c.p("collection_seq", "0");
        if (!s.equals("0")) own(c, c.st.collections, s, "collection");
        return s;
    }

    // ---- waypoints
    private static final String[] PIN_FIELDS = {"pin_name", "lat", "lon", "notes_json", "pin_icon", "pin_color", "privacy"};

    static void setPin(Ctx c, JsonObject pin) {
        for (String k : PIN_FIELDS) if (c.has(k)) pin.addProperty(k.equals("pin_name") ? "name" : k, c.p(k));
        if (J.s(pin, "name").trim().isEmpty()) throw new Ctx.Fail(1, "Please name the waypoint.");
        double lat = J.d(pin, "lat"), lon = J.d(pin, "lon");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || J.s(pin, "lat").isEmpty() || J.s(pin, "lon").isEmpty())
            throw new Ctx.Fail(1, "Invalid waypoint location.");
        pin.addProperty("pin_type", J.s(pin, "pin_icon") + "_" + J.s(pin, "pin_color"));
        pin.addProperty("update_time", Store.now());
    }

    static Object addPin(Ctx c) {
        String seq = String.valueOf(c.st.nextSeq());
        JsonObject pin = J.o("pin_seq", seq, "user", c.myId(), "create_time", Store.now(), "pics_json", "[]", "privacy", "PU",
                "pin_icon", "", "pin_color", "", "notes_json", "", "collections", J.a(collectionSeq(c)));
        setPin(c, pin);
        c.st.pins.put(seq, pin);
        return Long.parseLong(seq);
    }

    static Object editPin(Ctx c) {
        JsonObject pin = own(c, c.st.pins, c.req("pin_seq"), "waypoint");
        JsonObject backup = pin.deepCopy();
        try { setPin(c, pin); } catch (Ctx.Fail f) { c.st.pins.put(J.s(backup, "pin_seq"), backup); throw f; }
        return true;
    }

    static JsonObject pinOut(JsonObject pin, String collection) {
        JsonObject o = pin.deepCopy();
        o.remove("user");
        o.remove("collections");
        o.addProperty("collection_seq", Integer.parseInt(collection));
        return o;
    }

    // ---- images of a pin (pics_json) or custom area (media_json): a JSON array of URL strings kept as a string
    static Object upload(Ctx c, JsonObject rec, String field) {
        JsonArray urls = J.parse(J.s(rec, field)) instanceof JsonArray ? J.parse(J.s(rec, field)).getAsJsonArray() : new JsonArray();
        String first = null;
        for (Ctx.Part p : c.files) {
            if (p.bytes.length == 0) continue;
            String url = c.st.putUpload(p);
            urls.add(url);
            if (first == null) first = url;
        }
        if (first == null) throw new Ctx.Fail(1, "No image received.");
        rec.addProperty(field, urls.toString());
        return J.o("imageUrl", "https:" + first);
    }

    static Object deleteImage(JsonObject rec, String field, String url) {
        JsonElement e = J.parse(J.s(rec, field));
        JsonArray urls = e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        int before = urls.size();
        J.remove(urls, Maps.plain(url));
        J.remove(urls, url);
        if (urls.size() == before) throw new Ctx.Fail(1, "Photo not found.");
        rec.addProperty(field, urls.toString());
        return true;
    }

    // ---- custom areas
    static Object saveArea(Ctx c) {
        JsonElement g = J.parse(c.req("geojson"));
        if (g == null || !g.isJsonObject() || !J.obj(g.getAsJsonObject(), "geometry").has("coordinates"))
            throw new Ctx.Fail(1, "The shape is not a GeoJSON Feature.");
        if (c.p("area_name").trim().isEmpty()) throw new Ctx.Fail(1, "Please name the area.");
        String seq = String.valueOf(c.st.nextSeq());
        String type = c.p("feature_type", J.s(J.obj(g.getAsJsonObject(), "geometry"), "type"));
        JsonObject a = J.o("custom_marker_seq", seq, "user", c.myId(), "marker_name", c.p("area_name").trim(), "marker_type", type,
                "custom_marker_type", type, "custom_marker_desc", "", "geojson", g.toString(), "meta_info", c.p("meta_info", "{}"),
                "note", c.p("notes"), "media_json", "[]", "create_time", Store.now(), "collections", J.a(collectionSeq(c)));
        c.st.customAreas.put(seq, a);
        return Long.parseLong(seq);
    }

    static Object editArea(Ctx c) {
        JsonObject a = own(c, c.st.customAreas, c.req("custom_marker_seq"), "custom area");
        if (c.has("area_name")) {
            if (c.p("area_name").trim().isEmpty()) throw new Ctx.Fail(1, "Please name the area.");
            a.addProperty("marker_name", c.p("area_name").trim());
        }
        if (c.has("note")) a.addProperty("note", c.p("note"));
        return true;
    }

    static Object getArea(Ctx c) {
        if (c.p("fetch_all").equals("true")) {
            JsonArray r = new JsonArray();
            for (JsonObject a : c.st.customAreas.values()) if (J.s(a, "user").equals(c.myId())) r.add(areaOut(a, "0"));
            return r;
        }
        return areaOut(own(c, c.st.customAreas, c.req("custom_marker_seq"), "custom area"), "0");
    }

    static JsonObject areaOut(JsonObject a, String collection) { return pinOut(a, collection); }

    // ---- collections
    static Object createCollection(Ctx c) {
        String name = c.req("collection_name");
        String parent = c.p("parent_seq", "0");
        if (!parent.equals("0")) own(c, c.st.collections, parent, "collection");
        String seq = String.valueOf(c.st.nextSeq());
        c.st.collections.put(seq, J.o("collection_seq", Integer.parseInt(seq), "collection_name", name, "parent_seq", parent, "user", c.myId()));
        return Integer.parseInt(seq);
    }

    static Object collectionDetails(Ctx c) {
        String me = c.myId();
        JsonObject meU = c.me();
        JsonArray cards = new JsonArray(), pins = new JsonArray(), areas = new JsonArray(), folders = new JsonArray();
        for (JsonObject f : c.st.favorites) {
            if (!J.s(f, "user").equals(me)) continue;
            JsonObject src = Maps.find(c.st, J.s(f, "uid"));
            if (src == null) continue;
            JsonObject card = Maps.card(c.st, meU, src);
            card.addProperty("collection_seq", J.i(f, "collection_seq"));
            cards.add(card);
        }
        for (JsonObject p : c.st.pins.values())
            if (J.s(p, "user").equals(me)) for (JsonElement s : J.arr(p, "collections")) pins.add(pinOut(p, s.getAsString()));
        for (JsonObject a : c.st.customAreas.values())
            if (J.s(a, "user").equals(me)) for (JsonElement s : J.arr(a, "collections")) areas.add(areaOut(a, s.getAsString()));
        for (JsonObject col : c.st.collections.values())
            if (J.s(col, "user").equals(me)) {
                JsonObject o = col.deepCopy();
                o.remove("user");
                folders.add(o);
            }
        return J.o("card_data", cards, "custom_pins", pins, "custom_area", areas, "folder_data", folders);
    }

    static Object makeFavorite(Ctx c) {
        String uid = c.req("unique_id");
        if (Maps.find(c.st, uid) == null) throw new Ctx.Fail(1, "No card with uid " + uid);
        String col = collectionSeq(c);
        for (JsonObject f : c.st.favorites)
            if (J.s(f, "user").equals(c.myId()) && J.s(f, "uid").equals(uid) && J.s(f, "collection_seq").equals(col)) return true;
        c.st.favorites.add(J.o("user", c.myId(), "uid", uid, "card_id", c.p("card_id"), "collection_seq", col, "create_time", Store.now()));
        return true;
    }

    static Object deleteFavorite(Ctx c) {
        String uid = c.req("unique_id"), col = c.p("collection_seq", "0");
        boolean all = c.p("delete_from_all").equals("true");
        boolean gone = c.st.favorites.removeIf(f -> J.s(f, "user").equals(c.myId()) && J.s(f, "uid").equals(uid) && (all || J.s(f, "collection_seq").equals(col)));
        if (!gone) throw new Ctx.Fail(1, "This card is not saved.");
        return true;
    }

    static Object deleteCollection(Ctx c) {
        List<String> doomed = new ArrayList<>();
        doomed.add(J.s(own(c, c.st.collections, c.req("collection_seq"), "collection"), "collection_seq"));
        for (int i = 0; i < doomed.size(); i++)
            for (JsonObject col : c.st.collections.values()) if (J.s(col, "parent_seq").equals(doomed.get(i))) doomed.add(J.s(col, "collection_seq"));
        for (String s : doomed) {
            c.st.collections.remove(s);
            c.st.favorites.removeIf(f -> J.s(f, "collection_seq").equals(s));
            for (JsonObject p : c.st.pins.values()) J.remove(J.arr(p, "collections"), s);
            for (JsonObject a : c.st.customAreas.values()) J.remove(J.arr(a, "collections"), s);
        }
        return true;
    }

    static Object leave(Ctx c, JsonObject rec) {
        JsonArray cols = J.arr(rec, "collections");
        int before = cols.size();
        J.remove(cols, c.p("collection_seq", "0"));
        if (cols.size() == before) throw new Ctx.Fail(1, "Not in this collection.");
        return true;
    }

    // ---- private photos
    static JsonObject album(Ctx c, String name) {
        for (JsonObject a : c.st.albums.values()) if (J.s(a, "user").equals(c.myId()) && J.s(a, "album_name").equals(name)) return a;
        String seq = String.valueOf(c.st.nextSeq());
        JsonObject a = J.o("album_seq", seq, "album_name", name, "user", c.myId(), "create_time", Store.now());
        c.st.albums.put(seq, a);
        return a;
    }

    static Object privatePhotos(Ctx c) {
        JsonArray photos = new JsonArray(), albums = new JsonArray();
        for (JsonObject p : c.st.privatePhotos.values())
            if (J.s(p, "user").equals(c.myId()))
                photos.add(J.o("album_name", J.s(p, "album_name"), "url", J.s(p, "url"), "media_caption", J.s(p, "media_caption"),
                        "media_address", J.s(p, "media_address"), "media_seq", J.s(p, "media_seq")));
        for (JsonObject a : c.st.albums.values())
            if (J.s(a, "user").equals(c.myId()) && !J.s(a, "album_name").equals("__home"))
                albums.add(J.o("album_name", J.s(a, "album_name"), "album_seq", J.s(a, "album_seq")));
        return J.o("private_photos", J.o("photos", photos, "albums", albums));
    }

    static Object addPrivatePhotos(Ctx c) {
        String name = c.p("album_name").trim().isEmpty() ? "__home" : c.p("album_name").trim();
        JsonArray added = new JsonArray();
        for (Ctx.Part p : c.files) {
            if (p.bytes.length == 0) continue;
            if (added.size() == 0) album(c, name);
            String seq = String.valueOf(c.st.nextSeq());
            JsonObject ph = J.o("media_seq", seq, "user", c.myId(), "album_name", name, "url", c.st.putUpload(p),
                    "media_caption", c.p("media_caption"), "media_address", c.p("media_address"), "create_time", Store.now());
            c.st.privatePhotos.put(seq, ph);
            added.add(J.o("media_seq", seq, "url", J.s(ph, "url")));
        }
        if (added.size() == 0) throw new Ctx.Fail(1, "No photos received.");
        return added;
    }

    static Object deleteAlbum(Ctx c) {
        JsonObject a = own(c, c.st.albums, c.req("album_seq"), "album");
        c.st.albums.remove(J.s(a, "album_seq"));
        for (Iterator<JsonObject> it = c.st.privatePhotos.values().iterator(); it.hasNext(); ) {
            JsonObject p = it.next();
            if (J.s(p, "user").equals(c.myId()) && J.s(p, "album_name").equals(J.s(a, "album_name"))) it.remove();
        }
        return true;
    }
}
