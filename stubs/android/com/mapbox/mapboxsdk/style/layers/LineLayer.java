// Stand-in for the Mapbox Maps SDK renderer (9.x API): a line layer kept as data (see Layer).
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
