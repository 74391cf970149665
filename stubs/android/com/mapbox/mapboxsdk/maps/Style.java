// Stand-in for the Mapbox Maps SDK renderer (9.x API): a map style holding its sources, layers (bottom to
// top) and images as data. Style URLs are not fetched: a style from a remote URI starts empty and only
// carries the URI, one from a local style JSON (file:// or asset://) gets its GeoJSON sources and layers
// (see LocalStyleLoader); addSource/addLayer/addImage fill it further. Like the real one, a style that was
// replaced by setStyle refuses further use.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;
    private boolean replaced;

    Style(Builder builder) {
        this.uri = builder.uri == null ? "" : builder.uri;
    }

    void onLoaded() {
        fullyLoaded = true;
    }

    void onReplaced() {
        replaced = true;
        fullyLoaded = false;
    }

    private void validateState(String methodCall) {
        if (replaced) {
            throw new IllegalStateException(String.format(
                    "Calling %s when a newer style is loading/has loaded.", methodCall));
        }
    }

    public String getUri() {
        validateState("getUri");
        return uri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    // Sources

    public List<Source> getSources() {
        validateState("getSources");
        return new ArrayList<>(sources.values());
    }

    public void addSource(Source source) {
        validateState("addSource");
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        validateState("getSource");
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) {
        validateState("getSourceAs");
        return (T) sources.get(sourceId);
    }

    public boolean removeSource(String sourceId) {
        validateState("removeSource");
        return sources.remove(sourceId) != null;
    }

    // Layers

    public List<Layer> getLayers() {
        validateState("getLayers");
        return new ArrayList<>(layers);
    }

    public Layer getLayer(String id) {
        validateState("getLayer");
        for (Layer layer : layers) if (layer.getId().equals(id)) return layer;
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String layerId) {
        validateState("getLayerAs");
        return (T) getLayer(layerId);
    }

    public void addLayer(Layer layer) {
        validateState("addLayer");
        addLayerAt(layer, layers.size());
    }

    public void addLayerBelow(Layer layer, String below) {
        validateState("addLayerBelow");
        Layer other = getLayer(below);
        addLayerAt(layer, other == null ? layers.size() : layers.indexOf(other));
    }

    public void addLayerAbove(Layer layer, String above) {
        validateState("addLayerAbove");
        Layer other = getLayer(above);
        addLayerAt(layer, other == null ? layers.size() : layers.indexOf(other) + 1);
    }

    public void addLayerAt(Layer layer, int index) {
        validateState("addLayerAt");
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
    }

    public boolean removeLayer(String layerId) {
        validateState("removeLayer");
        return layers.remove(getLayer(layerId));
    }

    // Images

    public void addImage(String name, Bitmap image) {
        addImage(name, image, false);
    }

    public void addImage(String name, Bitmap bitmap, boolean sdf) {
        validateState("addImage");
        // The sdf flag is ignored and only the bitmap is stored, whereas the SDK registers the
        // image as a signed distance field when it is true, so an icon added with sdf true here
        // can't be recoloured at render time.
        images.put(name, bitmap);
    }

    public Bitmap getImage(String id) {
        validateState("getImage");
        return images.get(id);
    }

    public void removeImage(String name) {
        validateState("removeImage");
        images.remove(name);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        @Deprecated
        public Builder fromUrl(String url) {
            this.uri = url;
            return this;
        }
    }
}
