// Stand-in for the Mapbox Maps SDK renderer (9.x API): a fill layer kept as data (see Layer).
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
