// Stand-in for the Mapbox Maps SDK renderer (9.x API): a legacy polyline annotation (the app only removes them).
package com.mapbox.mapboxsdk.annotations;

public class Polyline {
}
