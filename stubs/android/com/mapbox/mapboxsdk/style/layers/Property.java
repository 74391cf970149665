// Stand-in for the Mapbox Maps SDK renderer (9.x API): property constants the app uses.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
    public static final String TEXT_JUSTIFY_AUTO = "auto";
    public static final String TEXT_JUSTIFY_LEFT = "left";
    public static final String TEXT_JUSTIFY_CENTER = "center";
    public static final String TEXT_JUSTIFY_RIGHT = "right";

    private Property() {
    }
}
