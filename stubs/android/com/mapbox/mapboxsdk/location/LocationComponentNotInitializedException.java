// Stand-in for the Mapbox Maps SDK renderer (9.x API): thrown when the LocationComponent is used before activation.
package com.mapbox.mapboxsdk.location;

public class LocationComponentNotInitializedException extends RuntimeException {
    public LocationComponentNotInitializedException() {
        super("The LocationComponent has to be activated with one of the LocationComponent#activateLocationComponent"
                + " overloads before any other methods are invoked.");
    }
}
