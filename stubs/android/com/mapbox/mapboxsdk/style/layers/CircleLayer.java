// Stand-in for the Mapbox Maps SDK renderer (9.x API): a circle layer kept as data (see Layer).
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
