// Stand-in for the app's backend (not in this repo): sign-in, sessions, profile, push tokens, uploaded media.
package com.garverel.stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Handles sign-in, account and profile requests against the in-memory Store, with one handler per
 * request name put into the map given to register. Each handler reads fields through Ctx and
 * rejects a request by throwing Ctx.Fail, mostly with code 1 and with 2 when Facebook sign-in
 * still needs an email. signedIn starts a session through Ctx.login before returning the public
 * user record. A password reset keeps a random hash in Store.resetHashes, pointing at the user's
 * mongo_id, until resetPassword uses it. Uploaded images go through Store.putUpload. media and
 * profilePic send stored bytes back as Raw replies, and give a 404 reply when no stored media
 * matches.
 */
final class Auth {
    private Auth() {}

    static void register(Map<String, StubBackend.H> m) {
        m.put("loginUser", Auth::loginUser);
        m.put("signupUser", Auth::signup);
        m.put("signup", Auth::signup);
        m.put("loginWithFb", Auth::loginWithFb);
        m.put("loginWithThirdPartyApp", Auth::loginWithThirdPartyApp);
        m.put("forgotPassword", Auth::forgotPassword);
        m.put("emailVerifiedUpdatePassword", Auth::resetPassword);
        m.put("logoutUser", c -> { c.logout(); return true; });
        m.put("updatePassword", Auth::updatePassword);
        m.put("getUserProfileDetails", c -> J.a(Store.publicUser(c.me())));
        m.put("editUserProfile", Auth::editProfile);
        m.put("uploadImage", Auth::uploadImage);
        m.put("addPNToken", Auth::addToken);
        m.put("updatePNToken", Auth::updateToken);
    }

    private static JsonArray signedIn(Ctx c, JsonObject u) {
        c.login(u);
        return J.a(Store.publicUser(u));
    }

    static Object loginUser(Ctx c) {
        JsonObject u = c.st.userByEmail(c.p("email"));
        if (c.p("email").trim().isEmpty() || c.p("passwd").isEmpty()) throw new Ctx.Fail(1, "Please enter your email and password.");
        if (u == null || !J.s(u, "passwd").equals(c.p("passwd"))) throw new Ctx.Fail(1, "Invalid email or password.");
        return signedIn(c, u);
    }

    /** Email signup (the app's request is not in its source): email, passwd, fname, lname. */
    static Object signup(Ctx c) {
        String email = c.req("email").trim(), pw = c.p("passwd", c.p("password"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Ctx.Fail(1, "Please enter a valid email address.");
        if (pw.length() < 6) throw new Ctx.Fail(1, "The password must have at least 6 characters.");
        if (c.st.userByEmail(email) != null) throw new Ctx.Fail(1, "An account with this email already exists.");
        String fname = c.p("fname"), lname = c.p("lname");
        if (fname.isEmpty() && !c.p("name").isEmpty()) { String[] n = c.p("name").trim().split("\\s+", 2); fname = n[0]; lname = n.length > 1 ? n[1] : ""; }
        return signedIn(c, c.st.newUser(email, pw, fname, lname));
    }

    static Object loginWithFb(Ctx c) {
        String fbId = c.req("fb_id"), email = c.p("email").trim();
        if (c.p("token").isEmpty()) throw new Ctx.Fail(1, "Facebook sign-in failed: no access token.");
        JsonObject u = null;
        for (JsonObject x : c.st.users.values()) if (J.s(x, "fb_id").equals(fbId)) u = x;
        if (u == null) {
            if (email.isEmpty()) throw new Ctx.Fail(2, "Please enter your email address to finish signing in with Facebook.");
            if (!email.contains("@")) throw new Ctx.Fail(1, "Please enter a valid email address.");
            u = c.st.userByEmail(email);
            if (u == null) {
                String[] n = c.p("name").trim().split("\\s+", 2);
                u = c.st.newUser(email, "", n[0], n.length > 1 ? n[1] : "");
            }
            u.addProperty("fb_id", fbId);
        }
        return signedIn(c, u);
    }

    /** Google sign-in: the id_token's claims (email, given_name, family_name, sub) are read, not verified. */
    static Object loginWithThirdPartyApp(Ctx c) {
        if (!c.p("app").equals("google")) throw new Ctx.Fail(1, "Unsupported sign-in provider: " + c.p("app"));
        String[] jwt = c.req("id_token").split("\\.");
        JsonElement claims = null;
        if (jwt.length >= 2) {
            try { claims = J.parse(new String(Base64.getUrlDecoder().decode(jwt[1].replace("=", "")), StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException ignored) { }
        }
        if (claims == null || !claims.isJsonObject() || J.s(claims.getAsJsonObject(), "email").isEmpty())
            throw new Ctx.Fail(1, "Invalid Google id_token.");
        JsonObject cl = claims.getAsJsonObject();
        JsonObject u = c.st.userByEmail(J.s(cl, "email"));
        if (u == null) u = c.st.newUser(J.s(cl, "email"), "", J.s(cl, "given_name"), J.s(cl, "family_name"));
        u.addProperty("google_sub", J.s(cl, "sub"));
        return signedIn(c, u);
    }

    /** Starts a password reset: the link (…/reset-password?ref=<hash>, a host the app opens) would be mailed; the stub prints it. */
    static Object forgotPassword(Ctx c) {
        JsonObject u = c.st.userByEmail(c.req("email"));
        if (u == null) throw new Ctx.Fail(1, "No account uses this email.");
        String hash = c.st.randomHex(12);
        c.st.resetHashes.put(hash, J.s(u, "mongo_id"));
        System.out.println("stub backend: password reset link for " + J.s(u, "email") + ": https://search.app.example/user/reset-password?ref=" + hash);
        return true;
    }

    static Object resetPassword(Ctx c) {
        String uid = c.st.resetHashes.get(c.req("hash"));
        if (uid == null) throw new Ctx.Fail(1, "This password reset link is invalid or has expired.");
        if (c.p("password").length() < 6) throw new Ctx.Fail(1, "The password must have at least 6 characters.");
        JsonObject u = c.st.users.get(uid);
        u.addProperty("passwd", c.p("password"));
        c.st.resetHashes.remove(c.p("hash"));
        return signedIn(c, u);
    }

    static Object updatePassword(Ctx c) {
        if (c.p("password").length() < 6) throw new Ctx.Fail(1, "The password must have at least 6 characters.");
        c.me().addProperty("passwd", c.p("password"));
        return true;
    }

    static Object editProfile(Ctx c) {
        JsonObject u = c.me();
        for (String k : new String[]{"fname", "lname", "zipcode", "city", "state", "country", "profile_title", "short_desc", "tags", "website"})
            if (c.has(k)) u.addProperty(k, c.p(k).trim());
        if (u.get("fname").getAsString().isEmpty()) throw new Ctx.Fail(1, "First name is required.");
        JsonElement loc = J.parse(c.p("location"));
        if (loc != null && loc.isJsonObject()) {
            JsonObject l = loc.getAsJsonObject(), cur = J.obj(u, "location");
            for (Map.Entry<String, JsonElement> e : l.entrySet()) cur.add(e.getKey(), e.getValue());
            u.add("location", cur);
            for (String k : new String[]{"city", "state", "country", "zipcode"}) if (l.has(k)) u.addProperty(k, J.s(l, k));
        }
        return J.a(Store.publicUser(u));
    }

    /** Keeps the image and names it under each size of the params spec ({"0":["main",..]} or [["l",..],..]). */
    static JsonObject storeImage(Ctx c, Ctx.Part part) {
        String url = c.st.putUpload(part);
        JsonObject r = J.o("main", url);
        JsonElement spec = J.parse(c.p("params"));
        if (spec != null && spec.isJsonObject())
            for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject().entrySet())
                if (e.getValue().isJsonArray() && e.getValue().getAsJsonArray().size() > 0) r.addProperty(e.getValue().getAsJsonArray().get(0).getAsString(), url);
        if (spec != null && spec.isJsonArray())
            for (JsonElement e : spec.getAsJsonArray())
                if (e.isJsonArray() && e.getAsJsonArray().size() > 0) r.addProperty(e.getAsJsonArray().get(0).getAsString(), url);
        return r;
    }

    static Ctx.Part file(Ctx c, String name) {
        for (Ctx.Part p : c.files) if (p.name.equals(name) && p.bytes.length > 0) return p;
        throw new Ctx.Fail(1, "No image received.");
    }

    static Object uploadImage(Ctx c) {
        JsonObject r = storeImage(c, file(c, "imageFile"));
        c.me().addProperty("profile_pic", J.s(r, "main"));
        return r;
    }

    static Object addToken(Ctx c) {
        String t = c.req("fcm_token");
        JsonArray tokens = J.arr(c.me(), "pn_tokens");
        for (int i = tokens.size() - 1; i >= 0; i--) if (J.s(tokens.get(i).getAsJsonObject(), "fcm_token").equals(t)) tokens.remove(i);
        tokens.add(J.o("fcm_token", t, "device", c.p("device"), "os", c.p("os"), "create_time", Store.now()));
        c.me().add("pn_tokens", tokens);
        return true;
    }

    static Object updateToken(Ctx c) {
        JsonArray tokens = J.arr(c.me(), "pn_tokens");
        boolean found = false;
        for (JsonElement e : tokens)
            if (J.s(e.getAsJsonObject(), "fcm_token").equals(c.p("old_fcm_token"))) { e.getAsJsonObject().addProperty("fcm_token", c.req("new_fcm_token")); found = true; }
        if (!found) tokens.add(J.o("fcm_token", c.req("new_fcm_token"), "device", "", "os", "android", "create_time", Store.now()));
        c.me().add("pn_tokens", tokens);
        return true;
    }

    static StubBackend.Raw media(Ctx c) {
        Store.Media md = c.st.media.get(c.path.substring("/media/".length()));
        if (md == null) return new StubBackend.Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        return new StubBackend.Raw(200, md.type, md.bytes);
    }

    /** GET …/profilePic?mseq=<mongo_id or user_seq>: the user's uploaded picture. */
    static StubBackend.Raw profilePic(Ctx c) {
        JsonObject u = c.st.user(c.p("mseq"));
        String url = J.s(u, "profile_pic");
        Store.Media md = url.contains("/media/") ? c.st.media.get(url.substring(url.indexOf("/media/") + 7)) : null;
        if (md == null) return new StubBackend.Raw(404, "text/plain", "No picture".getBytes(StandardCharsets.UTF_8));
        return new StubBackend.Raw(200, md.type, md.bytes);
    }
}
