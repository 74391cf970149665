// Stand-in for the Mapbox Maps SDK renderer (9.x API): a style source kept as data.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
