// Stand-in for the Mapbox Maps SDK renderer (9.x API): a GeoJSON source keeping the features it is given;
// MapboxMap.queryRenderedFeatures answers from them.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection == null ? null : featureCollection.features();
        features = list == null ? Collections.<Feature>emptyList() : new ArrayList<>(list);
    }

    public void setGeoJson(Feature feature) {
        features = feature == null ? Collections.<Feature>emptyList() : Collections.singletonList(feature);
    }

    public void setGeoJson(Geometry geometry) {
        setGeoJson(geometry == null ? null : Feature.fromGeometry(geometry));
    }

    /** A FeatureCollection, a Feature or a bare geometry as GeoJSON text. */
    public void setGeoJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            features = Collections.emptyList();
            return;
        }
        JsonObject object = new JsonParser().parse(json).getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";
        if (type.equals("FeatureCollection")) {
            setGeoJson(FeatureCollection.fromJson(json));
        } else if (type.equals("Feature")) {
            setGeoJson(Feature.fromJson(json));
        } else {
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.add("geometry", object);
            setGeoJson(Feature.fromJson(feature.toString()));
        }
    }

    /** The source's features that match the filter (all when it is null). */
    public List<Feature> querySourceFeatures(Expression filter) {
        // Answers from the whole features last set, each given once; the Maps SDK queries the
        // loaded tiles instead, so its features can come back clipped or repeated across tile
        // edges.
        List<Feature> result = new ArrayList<>();
        for (Feature f : features) {
            if (filter == null || filter.matches(f)) result.add(f);
        }
        return result;
    }
}
