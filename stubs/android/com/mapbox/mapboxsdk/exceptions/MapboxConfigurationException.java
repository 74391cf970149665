// Stand-in for the Mapbox Maps SDK renderer (9.x API): thrown when a MapView is made before Mapbox.getInstance.
package com.mapbox.mapboxsdk.exceptions;

public class MapboxConfigurationException extends RuntimeException {
    public MapboxConfigurationException() {
        super("\nUsing MapView requires calling Mapbox.getInstance(Context context, String accessToken) before "
                + "inflating or creating the view.");
    }
}
