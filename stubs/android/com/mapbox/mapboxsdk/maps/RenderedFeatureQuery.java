// Stand-in for the Mapbox Maps SDK renderer (9.x API): answers queryRenderedFeatures from the features the
// app put into the GeoJsonSources feeding the layers, tested in screen space: polygons by overlap with the
// query area, lines and points within a few dp of it. Layers are searched top first; hidden layers, layers
// out of their zoom range and features their filter rejects are skipped.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class RenderedFeatureQuery {
    /**
     * Fixed hit distances in dp stand in for the SDK's test against what is drawn, where a line's
     * width, a circle's radius or an icon's size sets how close a query must come.
     */
    private static final float POINT_TOLERANCE_DP = 12f;
    private static final float LINE_TOLERANCE_DP = 6f;

    private final Projection projection;
    private final float pointTolerance;
    private final float lineTolerance;

    RenderedFeatureQuery(Projection projection, float density) {
        this.projection = projection;
        this.pointTolerance = POINT_TOLERANCE_DP * density;
        this.lineTolerance = LINE_TOLERANCE_DP * density;
    }

    List<Feature> query(Style style, double zoom, RectF area, Expression filter, String... layerIds) {
        List<String> wanted = layerIds == null ? Collections.<String>emptyList() : Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        Collections.reverse(layers);
        List<Feature> result = new ArrayList<>();
        for (Layer layer : layers) {
            if (!wanted.isEmpty() && !wanted.contains(layer.getId())) continue;
            if (Property.NONE.equals(layer.getVisibility().value)) continue;
            if (zoom < layer.getMinZoom() || zoom >= layer.getMaxZoom()) continue;
            Source source = style.getSource(layer.getSourceId());
            // Layers fed by vector or other non-GeoJSON sources yield nothing in this stub, while
            // the SDK queries their rendered tiles as well.
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
                if (filter != null && !filter.matches(feature)) continue;
                // Whole source features are returned, each only once; the SDK returns tiled
                // geometry, which may be clipped or repeated across tile edges.
                if (hits(feature.geometry(), area) && !result.contains(feature)) result.add(feature);
            }
        }
        return result;
    }

    private boolean hits(Geometry g, RectF area) {
        if (g instanceof Point) return distance(screen((Point) g), area) <= pointTolerance;
        if (g instanceof MultiPoint) return anyPoint(((MultiPoint) g).coordinates(), area);
        if (g instanceof LineString) return nearLine(((LineString) g).coordinates(), area);
        if (g instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) g).coordinates()) if (nearLine(line, area)) return true;
            return false;
        }
        if (g instanceof Polygon) return overlapsPolygon(((Polygon) g).coordinates(), area);
        if (g instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) g).coordinates()) {
                if (overlapsPolygon(polygon, area)) return true;
            }
            return false;
        }
        if (g instanceof GeometryCollection) {
            for (Geometry member : ((GeometryCollection) g).geometries()) if (hits(member, area)) return true;
        }
        return false;
    }

    private PointF screen(Point p) {
        return projection.toScreenLocation(new LatLng(clampLat(p.latitude()), p.longitude()));
    }

    private static double clampLat(double lat) {
        return Math.max(-90, Math.min(90, lat));
    }

    private boolean anyPoint(List<Point> points, RectF area) {
        for (Point p : points) if (distance(screen(p), area) <= pointTolerance) return true;
        return false;
    }

    private boolean nearLine(List<Point> line, RectF area) {
        if (line.size() == 1) return distance(screen(line.get(0)), area) <= lineTolerance;
        for (int i = 0; i + 1 < line.size(); i++) {
            if (segmentDistance(screen(line.get(i)), screen(line.get(i + 1)), area) <= lineTolerance) return true;
        }
        return false;
    }

    /** Overlap of the area with the polygon (outer ring minus holes, by the even-odd rule). */
    private boolean overlapsPolygon(List<List<Point>> rings, RectF area) {
        List<List<PointF>> screenRings = new ArrayList<>();
        for (List<Point> ring : rings) {
            List<PointF> s = new ArrayList<>();
            for (Point p : ring) s.add(screen(p));
            screenRings.add(s);
        }
        if (inside(screenRings, area.centerX(), area.centerY())) return true;
        if (area.width() == 0 && area.height() == 0) return false;
        for (PointF c : corners(area)) if (inside(screenRings, c.x, c.y)) return true;
        for (List<PointF> ring : screenRings) {
            for (int i = 0; i + 1 < ring.size(); i++) {
                if (segmentDistance(ring.get(i), ring.get(i + 1), area) == 0) return true;
            }
        }
        return false;
    }

    private static boolean inside(List<List<PointF>> rings, float x, float y) {
        boolean in = false;
        for (List<PointF> ring : rings) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                PointF a = ring.get(i), b = ring.get(j);
                if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) in = !in;
            }
        }
        return in;
    }

    private static PointF[] corners(RectF r) {
        return new PointF[]{new PointF(r.left, r.top), new PointF(r.right, r.top),
                new PointF(r.right, r.bottom), new PointF(r.left, r.bottom)};
    }

    private static float distance(PointF p, RectF r) {
        float dx = Math.max(Math.max(r.left - p.x, 0), p.x - r.right);
        float dy = Math.max(Math.max(r.top - p.y, 0), p.y - r.bottom);
        return (float) Math.hypot(dx, dy);
    }

    /** Zero when the segment touches the rectangle, else the least distance between them. */
    private static float segmentDistance(PointF a, PointF b, RectF r) {
        if (distance(a, r) == 0 || distance(b, r) == 0) return 0;
        PointF[] c = corners(r);
        float best = Math.min(distance(a, r), distance(b, r));
        for (int i = 0; i < 4; i++) {
            PointF p = c[i], q = c[(i + 1) % 4];
            if (crosses(a, b, p, q)) return 0;
            best = Math.min(best, pointToSegment(p, a, b));
        }
        return best;
    }

    private static boolean crosses(PointF a, PointF b, PointF c, PointF d) {
        double d1 = cross(c, d, a), d2 = cross(c, d, b), d3 = cross(a, b, c), d4 = cross(a, b, d);
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0));
    }

    private static double cross(PointF o, PointF a, PointF b) {
        return (double) (a.x - o.x) * (b.y - o.y) - (double) (a.y - o.y) * (b.x - o.x);
    }

    private static float pointToSegment(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len));
        return (float) Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }
}
