// Stand-in for the Mapbox Maps SDK renderer (9.x API): a legacy marker annotation (the app only removes them).
package com.mapbox.mapboxsdk.annotations;

public class Marker {
}
