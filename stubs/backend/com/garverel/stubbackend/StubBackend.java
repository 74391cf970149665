// Stand-in for the app's backend (the real one is not in this repo): a small HTTP server on 127.0.0.1 that
// answers the calls listed in shared docs/endpoints.md from its own in-memory store. The app reaches it
// through the system property farwide.backend (BackendHosts.kt): every URL arrives as
// /<original host><original path>?<query>. The base map style (…/g/dev-geojson/prod_style*.json) is built
// from the seed's map_style and the seeded areas (Maps.style).
//
// Seeded users (stubs/backend/seed.json), email / password:
//   hunter@farwide.example / hunter123   (Dana Hunter, Colorado)
//   angler@farwide.example / angler123   (Sam Angler, Colorado)
//   guide@farwide.example  / guide123    (Alex Guide, Wyoming; password-reset hash "reset-guide-1")
// Calls the app's source lacks a request for: signupUser (email, passwd, fname, lname) and forgotPassword
// (email; prints the reset link) on openapi, createCollection (collection_name, parent_seq) on api.
// Google sign-in reads (does not verify) the id_token's JWT claims email/given_name/family_name/sub.
// System properties: stubbackend.sessionTtl (seconds a session lives, default 30 days), stubbackend.seed
// (another seed file).
package com.garverel.stubbackend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubBackend {
    interface H { Object run(Ctx c) throws Exception; }

    /** A reply sent as is (no envelope). */
    static final class Raw {
        final int status; final String type; final byte[] body;
        Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Raw json(JsonElement e) { return new Raw(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8)); }
        static Raw text(String type, String s) { return new Raw(200, type, s.getBytes(StandardCharsets.UTF_8)); }
    }

    static final Map<String, H> CMDS = new HashMap<>();
    static {
        Auth.register(CMDS);
        Maps.register(CMDS);
        Saved.register(CMDS);
        Feeds.register(CMDS);
        Groups.register(CMDS);
        Events.register(CMDS);
        Tools.register(CMDS);
    }

    private static final String M = "/user/m-services/";
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("loginUser", "signupUser", "signup", "loginWithFb",
            "loginWithThirdPartyApp", "forgotPassword", "emailVerifiedUpdatePassword", "logoutUser", "getSearchResults",
            "getSuggestedOverlays", "getCardDetailsByUid", "getAllPhotos", "getAds", "getAssociatedMapLayers",
            "getAssociatedMapLayersFeatures", "getWaterStatisticData", "getWeatherLocationKey", "getSolunarData"));
    private static final String APP_AUTH = "Basic " + Base64.getEncoder().encodeToString("API_USER:API_PASSWORD".getBytes(StandardCharsets.ISO_8859_1));

    private final HttpServer server;
    private final ExecutorService pool;
    final Store store = new Store();

    private StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubBackend start(int port) throws IOException { return new StubBackend(port); }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** The stored record of a user (incl. fields the app never gets back, e.g. pn_tokens), as JSON; for tests. */
    public String userRecord(String email) {
        synchronized (store) {
            JsonObject u = store.userByEmail(email);
            return u == null ? null : u.toString();
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubBackend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(b.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Raw out;
        try {
            String raw = ex.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            String path = slash < 0 ? "/" : raw.substring(slash);
            Ctx c = new Ctx(store, ex, host, path);
            synchronized (store) {
                out = route(c);
            }
            if (c.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", c.setCookie);
        } catch (Exception e) {
            e.printStackTrace();
            out = new Raw(500, "application/json", J.o("errorCode", 500, "errorMsg", "Server error: " + e, "data", "").toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(out.status, head || out.body.length == 0 ? -1 : out.body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(out.body); }
        ex.close();
    }

    private Raw route(Ctx c) throws Exception {
        String p = c.path;
        if (p.startsWith("/media/")) return Auth.media(c);
        if (p.equals("/profilePic")) return Auth.profilePic(c);
        if (c.host.equals("api.mapbox.com") && p.startsWith("/geocoding/")) return Maps.geocode(c);
        if (c.host.startsWith("cdn-query.")) return Maps.privateLand(c);
        if (p.startsWith("/g/dev-geojson/prod_style")) return Maps.style(c);
        if (p.equals(M + "appConfigData")) return Raw.json(store.seed.get("app_config"));
        if (p.equals(M + "terms")) return Raw.text("text/html; charset=utf-8", J.s(store.seed, "terms_html"));
        boolean m = p.startsWith(M), f = c.host.startsWith("feeds.") && (p.equals("/") || p.equals("/event"));
        boolean s = p.equals("/user/services/suggest");
        if (!m && !f && !s) return new Raw(404, "text/plain", ("No route: " + c.host + p).getBytes(StandardCharsets.UTF_8));
        if (!APP_AUTH.equals(c.ex.getRequestHeaders().getFirst("Authorization")))
            return envelope(c, new Ctx.Fail(401, "Unauthorized app"));
        if (s) return Maps.suggest(c);
        String cmd = c.p("cmd");
        H h = CMDS.get(cmd);
        try {
            if (h == null) throw new Ctx.Fail(404, "Unknown cmd: " + cmd);
            // every call needs a session except sign-in and the public map data
            if (!OPEN.contains(cmd)) c.me();
            Object r = h.run(c);
            if (r instanceof Raw) return (Raw) r;
            return envelope(c, J.o("errorCode", 0, "errorMsg", "", "data", r == null ? "" : r));
        } catch (Ctx.Fail e) {
            return envelope(c, e);
        }
    }

    private static Raw envelope(Ctx c, Object o) {
        JsonObject body = o instanceof Ctx.Fail
                ? J.o("errorCode", ((Ctx.Fail) o).code, "errorMsg", ((Ctx.Fail) o).getMessage(), "data", "")
                : (JsonObject) o;
        // POST replies are re-decoded by the app as ISO-8859-1 -> UTF-8: UTF-8 bytes, no charset declared
        String type = c.method.equals("POST") ? "application/json" : "application/json; charset=utf-8";
        return new Raw(200, type, body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
