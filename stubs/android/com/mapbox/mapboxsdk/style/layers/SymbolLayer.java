// Stand-in for the Mapbox Maps SDK renderer (9.x API): a symbol layer kept as data (see Layer).
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
