// Stand-in for the Mapbox Maps SDK renderer (9.x API): fills a style from a style JSON, as the SDK does for
// "file://" and "asset://" style URIs and for remote ones (here fetched through the backend setting
// farwide.backend). It keeps the GeoJSON sources (inline data or a file:// URL) and the fill, line, symbol
// and circle layers with their source, source layer, filter, zoom range and layout/paint properties; other
// sources and layer types are left out.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

final class LocalStyleLoader {
    private LocalStyleLoader() {
    }

    static boolean isLocal(String uri) {
        return uri != null && (uri.startsWith("file://") || uri.startsWith("asset://"));
    }

    static String read(Context context, String uri) throws IOException {
        InputStream in = uri.startsWith("asset://") ? context.getAssets().open(uri.substring("asset://".length()))
                : new FileInputStream(uri.substring("file://".length()));
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** A remote style through the backend setting: base + "/" + host + path (and query) of its URL. */
    static String fetch(String backend, String uri) throws IOException {
        URL url = new URL(uri);
        String target = backend.replaceAll("/+$", "") + "/" + url.getHost() + url.getPath()
                + (url.getQuery() == null ? "" : "?" + url.getQuery());
        try (Scanner scanner = new Scanner(new URL(target).openStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    static void load(Context context, Style style, String json) throws IOException {
        JsonObject root = new JsonParser().parse(json).getAsJsonObject();
        if (root.has("sources")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("sources").entrySet()) {
                JsonObject source = e.getValue().getAsJsonObject();
                if (!"geojson".equals(string(source, "type"))) continue;
                JsonElement data = source.get("data");
                String geoJson = data == null ? null : data.isJsonPrimitive()
                        ? (isLocal(data.getAsString()) ? read(context, data.getAsString()) : null) : data.toString();
                style.addSource(new GeoJsonSource(e.getKey(), geoJson));
            }
        }
        if (!root.has("layers")) return;
        for (JsonElement element : root.getAsJsonArray("layers")) {
            JsonObject o = element.getAsJsonObject();
            String id = string(o, "id"), source = string(o, "source");
            Layer layer;
            switch (String.valueOf(string(o, "type"))) {
                case "fill":
                    layer = new FillLayer(id, source);
                    break;
                case "line":
                    layer = new LineLayer(id, source);
                    break;
                case "symbol":
                    layer = new SymbolLayer(id, source);
                    break;
                case "circle":
                    layer = new CircleLayer(id, source);
                    break;
                default:
                    continue;
            }
            if (o.has("source-layer")) layer.setSourceLayer(string(o, "source-layer"));
            if (o.has("filter")) layer.setFilter(Expression.raw(o.get("filter").toString()));
            if (o.has("minzoom")) layer.setMinZoom(o.get("minzoom").getAsFloat());
            if (o.has("maxzoom")) layer.setMaxZoom(o.get("maxzoom").getAsFloat());
            for (String group : new String[]{"layout", "paint"}) {
                if (!o.has(group)) continue;
                for (Map.Entry<String, JsonElement> p : o.getAsJsonObject(group).entrySet()) {
                    layer.setProperties(new PropertyValue<>(p.getKey(), value(p.getValue())));
                }
            }
            style.addLayer(layer);
        }
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static Object value(JsonElement e) {
        if (e.isJsonArray()) return Expression.raw(e.toString());
        if (!e.isJsonPrimitive()) return e.toString();
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() ? (Object) p.getAsFloat() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }
}
