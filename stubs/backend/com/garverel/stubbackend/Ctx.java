// Stand-in for the app's backend (not in this repo): one request as the stub sees it (query, form and
// multipart fields, uploaded files, session cookie) plus the reply cookie.
package com.garverel.stubbackend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Built once per HTTP exchange. The constructor reads the raw query, then the body as multipart
 * parts or urlencoded form fields into params, where a later field of the same name overwrites an
 * earlier one. It also takes the FWSESSION token from the Cookie header. Handlers read fields
 * through p, pi, pd and req, and me resolves the signed-in user against Store sessions. login and
 * logout replace token and leave the cookie for the reply in setCookie. Multipart bodies are
 * decoded as ISO-8859-1, so each byte maps to one char and file bytes keep their values.
 */
final class Ctx {
    static final String COOKIE = "FWSESSION";

    /** A failed call: becomes {"errorCode":code,"errorMsg":msg,"data":""}. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final class Part {
        final String name, filename, type;
        final byte[] bytes;
        Part(String name, String filename, String type, byte[] bytes) {
            this.name = name; this.filename = filename; this.type = type; this.bytes = bytes;
        }
    }

    final Store st;
    final HttpExchange ex;
    final String host, path, method;
    final Map<String, String> params = new LinkedHashMap<>();
    final List<Part> files = new ArrayList<>();
    String token;
    String setCookie;

    Ctx(Store st, HttpExchange ex, String host, String path) throws IOException {
        this.st = st; this.ex = ex; this.host = host; this.path = path;
        this.method = ex.getRequestMethod();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null) ct = "";
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.toLowerCase().startsWith("multipart/") && bm.find()) multipart(body, bm.group(1));
        else if (body.length > 0 && (ct.isEmpty() || ct.contains("urlencoded")))
            form(new String(body, StandardCharsets.ISO_8859_1));
        String ck = ex.getRequestHeaders().getFirst("Cookie");
        if (ck != null) for (String c : ck.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) token = kv[1].replace("\"", "");
        }
    }

    /** Value of a request field, "" when absent. */
    String p(String k) { String v = params.get(k); return v == null ? "" : v; }

    String p(String k, String def) { String v = p(k); return v.isEmpty() ? def : v; }

    boolean has(String k) { return params.containsKey(k); }

    int pi(String k, int def) { try { return Integer.parseInt(p(k).trim()); } catch (NumberFormatException e) { return def; } }

    double pd(String k, double def) { try { return Double.parseDouble(p(k).trim()); } catch (NumberFormatException e) { return def; } }

    /** Field that must be present and non-empty. */
    String req(String k) {
        String v = p(k).trim();
        if (v.isEmpty()) throw new Fail(1, "Missing parameter: " + k);
        return v;
    }

    /** The signed-in user; a missing or expired session fails with an RCP message (the app's session-expiry sign). */
    JsonObject me() {
        JsonObject u = meOrNull();
        if (u == null) throw new Fail(401, "RCP: your session has expired, please sign in again");
        return u;
    }

    JsonObject meOrNull() { return st.sessionUser(token); }

    String myId() { return J.s(me(), "mongo_id"); }

    void login(JsonObject user) {
        token = st.newSession(J.s(user, "mongo_id"));
        setCookie = COOKIE + "=" + token + "; Path=/; Max-Age=" + st.sessionTtlSeconds + "; HttpOnly";
    }

    void logout() {
        st.endSession(token);
        token = null;
        setCookie = COOKIE + "=; Path=/; Max-Age=0";
    }

    private void form(String s) throws UnsupportedEncodingException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], "UTF-8");
            String v = kv.length > 1 ? decode(kv[1]) : "";
            params.put(k, v);
        }
    }

    /** Query values are not always encoded by the app (e.g. a raw space or '%' in a keyword): decode leniently. */
    private static String decode(String v) {
        try { return URLDecoder.decode(v, "UTF-8"); } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return v.replace('+', ' ');
        }
    }

    private void multipart(byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        int pos = all.indexOf(sep);
        while (pos >= 0) {
            int start = pos + sep.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf("\r\n" + sep, start);
            if (next < 0) next = all.length();
            String part = all.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int hEnd = part.indexOf("\r\n\r\n");
            String head = hEnd < 0 ? part : part.substring(0, hEnd);
            String content = hEnd < 0 ? "" : part.substring(hEnd + 4);
            String name = attr(head, "name"), filename = attr(head, "filename");
            Matcher tm = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(head);
            String type = tm.find() ? tm.group(1).trim() : "";
            // a file part with no name (the app's empty-image part) counts as an empty "file"
            if (filename != null || !type.isEmpty()) {
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                files.add(new Part(name == null ? "file" : name, filename == null ? "" : filename, type, bytes));
            } else if (name != null) {
                // text written with DataOutputStream.writeBytes: one byte per char; read as UTF-8 when valid
                params.put(name, utf8OrLatin1(content.getBytes(StandardCharsets.ISO_8859_1)));
            }
            pos = next < all.length() ? next + 2 : -1;
        }
    }

    private static String attr(String head, String a) {
        Matcher m = Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static String utf8OrLatin1(byte[] b) {
        String u = new String(b, StandardCharsets.UTF_8);
        return u.contains("\uFFFD") ? new String(b, StandardCharsets.ISO_8859_1) : u;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
