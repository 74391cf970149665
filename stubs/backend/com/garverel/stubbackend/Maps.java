// Stand-in for the app's backend (not in this repo): search, suggestions, overlays, area and POI cards,
// card photos/notes, ads, USGS water data, private land parcels and Mapbox-style geocoding, all computed
// from the seeded areas, POIs, parcels and places.
package com.garverel.stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Maps {
    private Maps() {}

    private static final String[] INTERNAL = {"geometry", "harvest", "article", "map_layers", "base_cfs", "file_name"};

    static void register(Map<String, StubBackend.H> m) {
        m.put("getSearchResults", Maps::search);
        m.put("getSuggestedOverlays", Maps::overlays);
        m.put("getCardDetailsByUid", Maps::cardDetails);
        m.put("getAllPhotos", Maps::allPhotos);
        m.put("getAds", Maps::ads);
        m.put("getAssociatedMapLayers", c -> J.o("folder_filename_map", J.obj(byAreaSeq(c), "map_layers")));
        m.put("getAssociatedMapLayersFeatures", Maps::layerFeatures);
        m.put("getWaterStatisticData", Maps::water);
        m.put("uploadAreaCardImages", Maps::uploadCardImages);
        m.put("deleteAreaCardImage", Maps::deleteCardImage);
        m.put("updateCardNote", Maps::updateNote);
    }

    /**
     * The base map style (default and satellite alike): the seeded style's own sources and layers, plus one
     * GeoJSON source per layer of the seeded areas and POIs holding them (gid: the uid before "__"), shown by
     * a "Default " layer (symbols for points, lines else), with hidden "Selected " (highlight) and "Searched "
     * (state map layers) ones, and the seeded parcels (robust_id) in "Private Land". A feature's fileName
     * names the state map layer (overlay) it belongs to: "CO_Game_Management_Units".
     */
    static StubBackend.Raw style(Ctx c) {
        JsonObject style = J.copy(J.obj(c.st.seed, "map_style"));
        JsonObject sources = style.getAsJsonObject("sources");
        JsonArray layers = style.getAsJsonArray("layers");
        Map<String, String> fileNames = new LinkedHashMap<>(); // "CO|Hunting Areas PL" -> "CO_Game_Management_Units"
        for (Map.Entry<String, JsonElement> st : J.obj(c.st.seed, "overlays").entrySet())
            for (JsonElement group : st.getValue().getAsJsonArray())
                for (Map.Entry<String, JsonElement> g : group.getAsJsonObject().entrySet())
                    for (Map.Entry<String, JsonElement> o : g.getValue().getAsJsonObject().entrySet())
                        fileNames.put(st.getKey() + "|" + J.s(o.getValue().getAsJsonObject(), "layer"), st.getKey() + "_" + o.getKey().replace(' ', '_'));
        for (JsonObject area : c.st.cards.values()) {
            String layer = J.s(area, "layer");
            if (!sources.has(layer)) {
                String type = J.s(J.obj(area, "geometry"), "type").equals("Point") ? "symbol" : "line";
                sources.add(layer, J.o("type", "geojson", "data", J.o("type", "FeatureCollection", "features", new JsonArray())));
                layers.add(J.o("id", "Default " + layer, "type", type, "source", layer));
                for (String hidden : new String[]{"Selected ", "Searched "})
                    layers.add(J.o("id", hidden + layer, "type", type, "source", layer, "layout", J.o("visibility", "none")));
            }
            sources.getAsJsonObject(layer).getAsJsonObject("data").getAsJsonArray("features").add(J.o("type", "Feature",
                    "properties", J.o("gid", J.s(area, "uid").split("__")[0], "fileName", fileNames.getOrDefault(J.s(area, "stcd") + "|" + layer, "")),
                    "geometry", area.get("geometry")));
        }
        for (JsonElement e : J.arr(c.st.seed, "parcels")) {
            JsonObject p = e.getAsJsonObject();
            sources.getAsJsonObject("Private Land").getAsJsonObject("data").getAsJsonArray("features").add(J.o("type", "Feature",
                    "properties", J.o("robust_id", J.s(p, "robust_id"), "fileName", fileNames.getOrDefault(J.s(p, "state_abbr") + "|Private Land", "")),
                    "geometry", p.get("geometry")));
        }
        return StubBackend.Raw.json(style);
    }

    // ---- geometry helpers
    /** [minLon, minLat, maxLon, maxLat] of any GeoJSON geometry. */
    static double[] bbox(JsonElement g) {
        double[] b = {180, 90, -180, -90};
        walk(g != null && g.isJsonObject() ? g.getAsJsonObject().get("coordinates") : g, b);
        return b;
    }

    private static void walk(JsonElement e, double[] b) {
        if (e == null || !e.isJsonArray()) return;
        JsonArray a = e.getAsJsonArray();
        if (a.size() >= 2 && a.get(0).isJsonPrimitive()) {
            double lon = a.get(0).getAsDouble(), lat = a.get(1).getAsDouble();
            b[0] = Math.min(b[0], lon); b[1] = Math.min(b[1], lat); b[2] = Math.max(b[2], lon); b[3] = Math.max(b[3], lat);
        } else for (JsonElement x : a) walk(x, b);
    }

    static double[] center(JsonObject card) {
        double[] b = bbox(card.get("geometry"));
        return new double[]{(b[1] + b[3]) / 2, (b[0] + b[2]) / 2};
    }

    static boolean intersects(double[] a, double[] b) { return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3]; }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLon = (lon2 - lon1) * r;
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 7917.5 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The app's view box "neLat,neLon,swLat,swLon", or a card's "[minLon,minLat,maxLon,maxLat]". */
    static double[] parseBB(String s) {
        String t = s.replace("[", "").replace("]", "").trim();
        String[] p = t.split(",");
        if (p.length != 4) return null;
        try {
            double a = Double.parseDouble(p[0]), b = Double.parseDouble(p[1]), c = Double.parseDouble(p[2]), d = Double.parseDouble(p[3]);
            if (s.trim().startsWith("[")) return new double[]{Math.min(a, c), Math.min(b, d), Math.max(a, c), Math.max(b, d)};
            return new double[]{Math.min(b, d), Math.min(a, c), Math.max(b, d), Math.max(a, c)};
        } catch (NumberFormatException e) { return null; }
    }

    static JsonObject stateAt(Store st, double lat, double lon) {
        for (JsonElement e : J.arr(st.seed, "states")) {
            JsonArray b = J.arr(e.getAsJsonObject(), "bbox");
            if (lon >= b.get(0).getAsDouble() && lat >= b.get(1).getAsDouble() && lon <= b.get(2).getAsDouble() && lat <= b.get(3).getAsDouble())
                return e.getAsJsonObject();
        }
        return null;
    }

    // ---- cards
    static String type(JsonObject card) { return J.s(card, "sub_type"); }

    static boolean isFav(Store st, JsonObject me, String uid) {
        if (me == null) return false;
        for (JsonObject f : st.favorites) if (J.s(f, "user").equals(J.s(me, "mongo_id")) && J.s(f, "uid").equals(uid)) return true;
        return false;
    }

    /** The card as listed in search results, collections and related cards. */
    static JsonObject card(Store st, JsonObject me, JsonObject src) {
        JsonObject c = src.deepCopy();
        for (String k : INTERNAL) c.remove(k);
        double[] b = bbox(src.get("geometry")), ctr = center(src);
        String bb = "[" + b[0] + "," + b[1] + "," + b[2] + "," + b[3] + "]";
        c.addProperty("bb", bb);
        c.addProperty("lat_r", ctr[0]);
        c.addProperty("lon_r", ctr[1]);
        c.addProperty("seq_card_id", J.s(src, "card_id"));
        if (!c.has("title")) c.addProperty("title", J.s(src, J.s(src, "area_name").isEmpty() ? "poi" : "area_name"));
        if (src.has("seasons")) c.addProperty("seasons", J.arr(src, "seasons").toString());
        JsonObject info = c.has("area_info") ? J.obj(c, "area_info") : J.o("area_name", J.s(src, "poi"), "title", J.s(src, "poi"), "station", J.s(src, "station"));
        info.addProperty("bb", bb);
        c.add("area_info", info);
        boolean overlap = false;
        for (JsonObject o : st.cards.values())
            if (o != src && J.s(o, "geometry").contains("Polygon") && intersects(b, bbox(o.get("geometry")))) overlap = true;
        c.addProperty("areas_overlapping", overlap);
        boolean fav = isFav(st, me, J.s(src, "uid"));
        c.addProperty("fav", fav ? "1" : "0");
        c.addProperty("isFav", fav);
        return c;
    }

    static JsonObject find(Store st, String uid) {
        JsonObject card = st.cards.get(uid);
        if (card == null) for (JsonObject x : st.cards.values()) if (J.s(x, "uid").split("__")[0].equals(uid.split("__")[0])) return x;
        return card;
    }

    static JsonObject byAreaSeq(Ctx c) {
        for (JsonObject x : c.st.cards.values()) if (J.s(x, "area_seq").equals(c.p("area_seq"))) return x;
        throw new Ctx.Fail(1, "No area " + c.p("area_seq"));
    }

    private static String haystack(Store st, JsonObject card) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"area_name", "poi", "station", "display_name", "species", "region_name", "stcd", "header", "layer_name", "overlay", "qualitative"})
            sb.append(J.s(card, k)).append(' ');
        for (JsonElement e : J.arr(st.seed, "states"))
            if (J.s(e.getAsJsonObject(), "stcd").equals(J.s(card, "stcd"))) sb.append(J.s(e.getAsJsonObject(), "state_name"));
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** getSearchResults: the seeded cards whose text matches the query (or, with no keyword, that lie in the view box). */
    static Object search(Ctx c) {
        JsonObject me = c.meOrNull();
        String q = c.p("query"), tab = "";
        int ci = q.indexOf("cat:");
        if (ci >= 0) { tab = q.substring(ci + 4).trim().toLowerCase(Locale.ROOT); q = q.substring(0, ci); }
        String act = "";
        List<String> words = new ArrayList<>();
        for (String w : q.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (w.isEmpty()) continue;
            if (w.startsWith("hunt")) act = "H";
            else if (w.startsWith("fish")) act = "F";
            else words.add(w);
        }
        double[] view = parseBB(c.p("bb"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject card : c.st.cards.values()) {
            String t = type(card);
            if (!act.isEmpty() && !t.equals(act)) continue;
            if (words.isEmpty()) {
                if (view != null && !intersects(view, bbox(card.get("geometry")))) continue;
            } else {
                String hay = haystack(c.st, card);
                boolean all = true;
                for (String w : words) all &= hay.contains(w);
                if (!all) continue;
            }
            hits.add(card);
        }
        Map<String, Integer> rail = new LinkedHashMap<>();
        for (JsonObject h : hits) rail.merge(tabOf(h), 1, Integer::sum);
        String tabF = tab;
        if (!tab.isEmpty() && !tab.equals("view all")) hits.removeIf(h -> !tabOf(h).toLowerCase(Locale.ROOT).equals(tabF));
        if (hits.isEmpty())
            return StubBackend.Raw.json(J.o("status", false, "errorCode", 1, "errorMsg", "No results found for \"" + c.p("query") + "\"", "data", J.a()));
        double lat = c.pd("lat", 0), lon = c.pd("lon", 0);
        hits.sort(Comparator.comparingDouble(h -> miles(lat, lon, center(h)[0], center(h)[1])));
        JsonArray data = new JsonArray();
        double[] all = {180, 90, -180, -90};
        Set<String> types = new LinkedHashSet<>();
        for (JsonObject h : hits) {
            data.add(card(c.st, me, h));
            double[] b = bbox(h.get("geometry"));
            all[0] = Math.min(all[0], b[0]); all[1] = Math.min(all[1], b[1]); all[2] = Math.max(all[2], b[2]); all[3] = Math.max(all[3], b[3]);
            types.add(type(h));
        }
        JsonArray leftRail = new JsonArray();
        for (Map.Entry<String, Integer> e : rail.entrySet()) leftRail.add(J.o("cat", e.getKey(), "count", String.valueOf(e.getValue())));
        JsonObject res = J.o("status", true, "data", data, "leftRail", leftRail,
                "absoluteBB", J.o("ne", J.o("lat", all[3], "lon", all[2]), "sw", J.o("lat", all[1], "lon", all[0])));
        if (types.size() == 1 && types.contains("H") && !namesSpecies(c.st, words)) {
            JsonObject species = new JsonObject();
            JsonArray index = new JsonArray();
            StringBuilder found = new StringBuilder();
            for (JsonObject h : hits) found.append(J.s(h, "species").toLowerCase(Locale.ROOT)).append(',');
            for (Map.Entry<String, JsonElement> g : J.obj(c.st.seed, "hunting_species").entrySet()) {
                JsonArray names = new JsonArray();
                for (JsonElement n : g.getValue().getAsJsonArray()) if (found.indexOf(n.getAsString().toLowerCase(Locale.ROOT)) >= 0) names.add(n);
                if (names.size() > 0) { species.add(g.getKey(), names); index.add(g.getKey()); }
            }
            res.add("suggestions", J.o("species", species, "index", index));
        } else if (types.size() == 1 && types.contains("F")) res.add("suggestions", J.obj(c.st.seed, "fishing_categories"));
        else if (types.contains("H") && types.contains("F")) res.add("suggestions", J.o("general", J.a("Hunting", "Fishing")));
        if (!words.isEmpty()) {
            double span = Math.max(all[2] - all[0], all[3] - all[1]);
            int zl = (int) Math.max(3, Math.min(14, Math.floor(Math.log(360 / Math.max(span, 0.01)) / Math.log(2))));
            res.add("insights", J.o("newLat", (all[1] + all[3]) / 2, "newLon", (all[0] + all[2]) / 2, "newZl", zl));
        }
        return StubBackend.Raw.json(res);
    }

    /** Whether the query's words name a hunted species ("elk", "mule deer"): such a search lists its areas, not the species again. */
    private static boolean namesSpecies(Store st, List<String> words) {
        String q = " " + String.join(" ", words) + " ";
        for (Map.Entry<String, JsonElement> g : J.obj(st.seed, "hunting_species").entrySet())
            for (JsonElement n : g.getValue().getAsJsonArray())
                if (q.contains(" " + n.getAsString().toLowerCase(Locale.ROOT) + " ")) return true;
        return false;
    }

    private static String tabOf(JsonObject card) {
        String t = type(card);
        return t.equals("H") ? "Hunting" : t.equals("F") ? "Fishing" : "Map Layers";
    }

    static Object overlays(Ctx c) {
        JsonObject s = stateAt(c.st, c.pd("lat", 999), c.pd("lon", 999));
        if (s == null) throw new Ctx.Fail(1, "No map layers for this location.");
        return J.o("state_name", J.s(s, "state_name"), "stcd", J.s(s, "stcd"), "overlays", J.arr(J.obj(c.st.seed, "overlays"), J.s(s, "stcd")));
    }

    /** GET …/user/services/suggest?query=: JSONP of keywords that start with (or contain) the query. */
    static StubBackend.Raw suggest(Ctx c) {
        String q = c.p("query").trim().toLowerCase(Locale.ROOT);
        Set<String> pre = new LinkedHashSet<>(), in = new LinkedHashSet<>();
        List<String> all = new ArrayList<>();
        for (JsonObject card : c.st.cards.values()) {
            all.add(J.s(card, card.has("area_name") ? "area_name" : "poi"));
            all.add(J.s(card, "region_name"));
            for (String sp : J.s(card, "species").split(",")) all.add(sp.trim());
        }
        for (JsonElement p : J.arr(c.st.seed, "places")) all.add(J.s(p.getAsJsonObject(), "text"));
        for (String k : all) {
            String l = k.toLowerCase(Locale.ROOT);
            if (k.isEmpty() || q.isEmpty()) continue;
            if (l.startsWith(q)) pre.add(k); else if (l.contains(q)) in.add(k);
        }
        pre.addAll(in);
        JsonArray data = new JsonArray();
        for (String k : pre) if (data.size() < 10) data.add(J.o("keyword", k));
        String cb = c.p("callback", c.p("cb", "cb"));
        return StubBackend.Raw.text("application/javascript; charset=utf-8", cb + "(" + J.a(c.p("query"), J.o("data", data)) + ")");
    }

    static Object cardDetails(Ctx c) {
        JsonObject src = find(c.st, c.req("uid"));
        if (src == null) throw new Ctx.Fail(1, "No card with uid " + c.p("uid"));
        JsonObject me = c.meOrNull();
        JsonObject d = card(c.st, me, src);
        String t = type(src);
        if (t.equals("H") || t.equals("F")) {
            JsonArray seasons = new JsonArray();
            for (JsonElement e : J.arr(src, "seasons")) {
                JsonObject s = e.getAsJsonObject();
                JsonArray det = new JsonArray();
                for (JsonElement x : J.arr(s, "dates")) {
                    JsonObject dt = x.getAsJsonObject();
                    det.add(J.o("start", J.s(dt, "s"), "end", J.s(dt, "e"), "season_type", J.s(dt, "season_type"), "season_type_txt", J.s(dt, "season_type_txt")));
                }
                seasons.add(J.o("season_name", J.s(s, "name"), "season_seq", J.i(s, "season_seq"), "regulation_url", J.s(s, "regulation_url"), "license_url", J.s(s, "license_url"), "season_details", det));
            }
            d.add("seasons", seasons);
            if (t.equals("H")) d.add("harvest", J.obj(src, "harvest"));
            d.add("refFileData", J.a(J.o("data_json", J.obj(src, "article").toString())));
            JsonArray related = new JsonArray();
            for (JsonObject o : c.st.cards.values())
                if (o != src && J.s(o, "stcd").equals(J.s(src, "stcd")) && type(o).equals(t) && related.size() < 3) related.add(card(c.st, me, o));
            d.add("relatedCards", related);
        } else {
            d.addProperty("card_type", t);
            d.addProperty("gid", J.s(src, "uid").split("__")[0]);
        }
        JsonObject note = me == null ? null : c.st.cardNotes.get(J.s(me, "mongo_id") + "|" + J.s(src, "uid"));
        d.add("userData", J.o("isFav", d.get("isFav"), "note", note == null ? J.o() : note));
        return d;
    }

    static Object allPhotos(Ctx c) {
        Map<String, JsonArray> byUser = new LinkedHashMap<>();
        for (JsonObject p : c.st.cardPhotos)
            if (J.s(p, "uid").split("__")[0].equals(c.p("uid").split("__")[0])) byUser.computeIfAbsent(J.s(p, "user_seq"), k -> new JsonArray()).add(J.s(p, "url"));
        JsonArray r = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byUser.entrySet()) r.add(J.o("user_seq", e.getKey(), "data_json", e.getValue().toString()));
        return r;
    }

    static Object ads(Ctx c) {
        JsonObject card = find(c.st, c.p("uid"));
        String stcd = J.s(card, "stcd"), type = c.p("media_type", "image");
        JsonObject pick = null;
        for (JsonElement e : J.arr(c.st.seed, "ads")) {
            JsonObject a = e.getAsJsonObject();
            if (!J.s(a, "media_type").equals(type)) continue;
            if (J.s(a, "stcd").equals(stcd) && !stcd.isEmpty()) { pick = a; break; }
            if (pick == null && J.s(a, "stcd").isEmpty()) pick = a;
        }
        if (pick == null) throw new Ctx.Fail(1, "No ad available.");
        JsonObject r = pick.deepCopy();
        r.remove("stcd");
        r.remove("media_type");
        return r;
    }

    static Object layerFeatures(Ctx c) {
        byAreaSeq(c);
        JsonArray r = new JsonArray();
        for (JsonObject o : c.st.cards.values())
            if (J.s(o, "file_name").equals(c.p("file_name"))) {
                JsonObject card = card(c.st, c.meOrNull(), o);
                card.addProperty("title", J.s(o, "poi"));
                card.addProperty("station_nm", J.s(o, "station"));
                card.addProperty("file_name", J.s(o, "file_name"));
                r.add(card);
            }
        return r;
    }

    /** USGS-style discharge and water temperature for the last week, from the gauge's base flow and the season. */
    static Object water(Ctx c) {
        JsonObject g = null;
        for (JsonObject o : c.st.cards.values()) if (J.s(o, "site_no").equals(c.p("site_no")) && !c.p("site_no").isEmpty()) g = o;
        if (g == null) throw new Ctx.Fail(1, "No data for site " + c.p("site_no"));
        // Discharge and temperature here are computed from the card's base_cfs and the current
        // hour by flow and temp, not taken from the measured gauge readings USGS publishes, so a
        // site's figures follow the same seasonal and daily curve every year.
        double base = J.d(g, "base_cfs");
        long now = System.currentTimeMillis() / 1000 / 3600 * 3600;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Denver"));
        JsonObject cur = new JsonObject(), hist = new JsonObject(), tcur = new JsonObject();
        double last = 0, lastT = 0, p50Today = 0;
        for (int day = 6; day >= 0; day--) {
            long dayStart = now - day * 86400L;
            cal.setTimeInMillis(dayStart * 1000);
            String label = Store.fmt("MM/dd", cal.getTime());
            JsonArray pts = new JsonArray(), tpts = new JsonArray();
            for (int h = 0; h < 24; h += 6) {
                long ts = dayStart - (dayStart % 86400) + h * 3600L;
                if (ts > now) break;
                last = flow(base, ts);
                lastT = temp(ts);
                pts.add(J.o("timeStamp", ts, "value", round1(last)));
                tpts.add(J.o("timeStamp", ts, "value", round1(lastT)));
            }
            p50Today = flow(base, dayStart - (dayStart % 86400) + 43200) * 0.9;
            cur.add(label, pts);
            hist.add(label, J.o("percentile50", round1(p50Today)));
            tcur.add(label, tpts);
        }
        String site = J.s(g, "site_no");
        Date d = new Date(now * 1000);
        return J.o("cfsData", J.o("CFSInstant", round1(last), "CFSHistorical", round1(p50Today), "CFSDateString", Store.fmt("yyyy-MM-dd HH:mm", d),
                        "timezone", "MST", "timezoneOffset", "-07:00"),
                "cfsGraphData", J.o(site, J.o("currentWeekly", J.o("dischargeData", cur), "historicalWeekly", J.o("dischargeData", hist))),
                "temperatureData", J.o("temperature", round1(lastT), "date", Store.fmt("yyyy-MM-dd HH:mm", d), "timezone", "MST"),
                "temperatureGraphData", J.o("currentWeekly", J.o("temperatureData", tcur)));
    }

    private static double dayOfYear(long ts) { return (ts / 86400.0) % 365.25; }

    /** Snowmelt peak in early June, daily swing of a few percent. */
    private static double flow(double base, long ts) {
        double doy = dayOfYear(ts);
        return base * (1 + 1.5 * Math.max(0, Math.cos((doy - 158) * 2 * Math.PI / 365.25))) * (1 + 0.04 * Math.sin(ts / 3600.0 * 2 * Math.PI / 24));
    }

    private static double temp(long ts) { return 9 - 7 * Math.cos((dayOfYear(ts) - 15) * 2 * Math.PI / 365.25) + Math.sin(ts / 3600.0 * 2 * Math.PI / 24); }

    static double round1(double v) { return Math.round(v * 10) / 10.0; }

    static String plain(String url) { return url.replaceFirst("^https?:", ""); }

    static Object uploadCardImages(Ctx c) {
        String uid = c.req("uid");
        if (find(c.st, uid) == null) throw new Ctx.Fail(1, "No card with uid " + uid);
        String first = null;
        for (Ctx.Part p : c.files) {
            if (p.bytes.length == 0) continue;
            String url = c.st.putUpload(p);
            c.st.cardPhotos.add(J.o("user_seq", J.s(c.me(), "user_seq"), "uid", uid, "url", url));
            if (first == null) first = url;
        }
        if (first == null) throw new Ctx.Fail(1, "No image received.");
        return J.o("imageUrl", "https:" + first);
    }

    static Object deleteCardImage(Ctx c) {
        String url = plain(c.req("imageUrl"));
        boolean gone = c.st.cardPhotos.removeIf(p -> J.s(p, "uid").split("__")[0].equals(c.p("uid").split("__")[0]) && J.s(p, "url").equals(url) && J.s(p, "user_seq").equals(J.s(c.me(), "user_seq")));
        if (!gone) throw new Ctx.Fail(1, "You can only delete photos you added.");
        return true;
    }

    static Object updateNote(Ctx c) {
        String key = c.myId() + "|" + c.req("uid");
        String text = c.p("note_text").trim();
        if (text.isEmpty() || c.p("action").toLowerCase(Locale.ROOT).startsWith("d")) c.st.cardNotes.remove(key);
        else c.st.cardNotes.put(key, J.o("note_txt", text, "update_time", Store.now()));
        return true;
    }

    /** GET cdn-query…/0/query?where=robust_id='<id>': ArcGIS-style features of the parcel. */
    static StubBackend.Raw privateLand(Ctx c) {
        // Only a robust_id equality is read from the where clause and any other condition in it is
        // ignored, unlike an ArcGIS feature query, which evaluates the whole SQL clause and
        // returns each feature's geometry by default; here every matching parcel comes back with
        // its geometry removed.
        Matcher m = Pattern.compile("robust_id\\s*=\\s*'?([^']*)'?").matcher(c.p("where"));
        String id = m.find() ? m.group(1) : "";
        JsonArray features = new JsonArray();
        for (JsonElement e : J.arr(c.st.seed, "parcels"))
            if (J.s(e.getAsJsonObject(), "robust_id").equals(id)) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                a.remove("geometry");
                features.add(J.o("attributes", a));
            }
        return StubBackend.Raw.json(J.o("features", features));
    }

    /** GET api.mapbox.com/geocoding/v5/mapbox.places/<q>.json: forward (text) or reverse ("lon,lat") over the seeded places. */
    static StubBackend.Raw geocode(Ctx c) throws Exception {
        String last = c.path.substring(c.path.lastIndexOf('/') + 1).replaceAll("\\.json$", "");
        String q = java.net.URLDecoder.decode(last, "UTF-8").trim();
        List<JsonObject> places = new ArrayList<>();
        for (JsonElement e : J.arr(c.st.seed, "places")) places.add(e.getAsJsonObject());
        Matcher ll = Pattern.compile("^(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)$").matcher(q);
        List<JsonObject> hits = new ArrayList<>();
        if (ll.find()) {
            double lon = Double.parseDouble(ll.group(1)), lat = Double.parseDouble(ll.group(2));
            places.sort(Comparator.comparingDouble(p -> miles(lat, lon, J.d(p, "lat"), J.d(p, "lon"))));
            // A reverse look-up here yields at most one seeded place, and nothing when the nearest
            // seeded place is 150 miles or more away, unlike Mapbox, which answers from its own
            // worldwide data with several place types.
            if (!places.isEmpty() && miles(lat, lon, J.d(places.get(0), "lat"), J.d(places.get(0), "lon")) < 150) hits.add(places.get(0));
        } else {
            String lq = q.toLowerCase(Locale.ROOT);
            for (JsonObject p : places) {
                String hay = (J.s(p, "text") + " " + J.s(p, "district") + " " + J.s(p, "region") + " " + J.s(p, "postcode")).toLowerCase(Locale.ROOT);
                if (!lq.isEmpty() && hay.contains(lq)) hits.add(p);
            }
            hits.sort(Comparator.comparingInt(p -> J.s(p, "text").toLowerCase(Locale.ROOT).startsWith(lq) ? 0 : 1));
        }
        JsonArray features = new JsonArray();
        for (JsonObject p : hits) {
            String slug = J.s(p, "id").replace("place.", ""), region = J.s(p, "region") + ", United States";
            JsonObject district = J.o("id", "district." + slug, "text", J.s(p, "district"));
            JsonObject reg = J.o("id", "region." + J.s(p, "region_code").toLowerCase(Locale.ROOT), "text", J.s(p, "region"), "short_code", J.s(p, "region_code"));
            JsonObject country = J.o("id", "country.us", "text", "United States", "short_code", "us");
            JsonArray centre = J.a(J.d(p, "lon"), J.d(p, "lat"));
            // a reverse look-up answers most specific first: the postcode area, then the place
            if (ll.matches())
                features.add(J.o("id", "postcode." + slug, "type", "Feature", "place_type", J.a("postcode"), "relevance", 1, "text", J.s(p, "postcode"),
                        "place_name", J.s(p, "postcode") + ", " + J.s(p, "text") + ", " + region, "center", centre,
                        "geometry", J.o("type", "Point", "coordinates", centre),
                        "context", J.a(J.o("id", J.s(p, "id"), "text", J.s(p, "text")), district, reg, country)));
            // Every feature gets a relevance of exactly 1, whereas Mapbox scores relevance between
            // 0 and 1 by how well each feature matches the query.
            features.add(J.o("id", J.s(p, "id"), "type", "Feature", "place_type", J.a("place"), "relevance", 1,
                    "text", J.s(p, "text"), "place_name", J.s(p, "text") + ", " + region, "center", centre,
                    "geometry", J.o("type", "Point", "coordinates", centre),
                    "context", J.a(J.o("id", "postcode." + slug, "text", J.s(p, "postcode")), district, reg, country)));
        }
        // The query is echoed as strings split on spaces and commas even for a reverse look-up,
        // where Mapbox gives the coordinates back as numbers, and the attribution is this stub's
        // own text rather than Mapbox's notice.
        return StubBackend.Raw.json(J.o("type", "FeatureCollection", "query", J.a((Object[]) q.split("[ ,]+")), "features", features, "attribution", "Stub geocoder"));
    }
}
