package com.garverel.farwide.screens.mapview

import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.garverel.farwide.customviews.DrawView
import org.json.JSONObject
import timber.log.Timber

class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {
    var mapView: MapView? = null
    var mapboxMap: MapboxMap? = null
    lateinit var drawView: DrawView
    private val JSON_CHARSET: String

    private fun downloadRegion(offlineMapPackName: String, mapStyleUrl: String) {
        startProgress()

        mapboxMap?.uiSettings?.setAllGesturesEnabled(false)
        drawView.stopMovableCorners(false)
        val offlineManager = OfflineManager.getInstance(requireContext())
        // Nothing to download while the map has no visible region yet
        val visibleRegion = mapboxMap?.projection?.visibleRegion ?: return
        val point1 = DrawView.boundPoint1
        val point2 = DrawView.boundPoint2
        var onlineUrl: String

        var metadata: ByteArray? = null
        // Both corner points are held on DrawView. If either is unset, no region is created.
        if (point1 != null && point2 != null) {
            // Converts the screen pixel positions into geographic coordinates for the current
            // camera.
            val screenLatLng1 = mapboxMap?.projection?.fromScreenLocation(point1)
            val screenLatLng2 = mapboxMap?.projection?.fromScreenLocation(point2)
            if (screenLatLng1 != null && screenLatLng2 != null) {
                // The two screen corners are recombined into the other diagonal of the same
                // rectangle, so the bounds cover the rectangle whichever corners the user dragged.
                val LATLNGBOUNDS = LatLngBounds.Builder()
                    .include(
                        LatLng(screenLatLng1.latitude, screenLatLng2.longitude)
                    )
                    .include(
                        LatLng(screenLatLng2.latitude, screenLatLng1.longitude)
                    )
                    .build()


                onlineUrl = mapStyleUrl

                val pixelRatio = resources.displayMetrics.density

                // Tiles are fetched for zoom levels 10 through 20. The screen density is used as
                // the pixel ratio so the stored tiles match this device.
                val definition = OfflineTilePyramidRegionDefinition(
                    onlineUrl,
                    LATLNGBOUNDS, 10.0, 20.0, pixelRatio
                )

                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("FIELD_REGION_NAME", offlineMapPackName)
                    val json: String = jsonObject.toString()
                    // The region name is stored as JSON metadata with the offline region, under
                    // the key "FIELD_REGION_NAME".
                    metadata = json.toByteArray(charset(JSON_CHARSET))
                } catch (exception: Exception) {
                    Timber.e("%s. Failed to encode metadata", exception.message)
                }

                // If encoding the metadata failed, no offline region is created.
                if (metadata != null) {
                    offlineManager.createOfflineRegion(
                        definition,
                        metadata,
                        DownloadRegionCallback(
                            this,
                            offlineMapPackName
                        )
                    )
                }
            }

        }
    }

    internal fun downloadRegionFromDeepLink(
        offlineMapPackName: String,
        mapStyleUrl: String,
        bounds: String,
        latLngBounds1: LatLngBounds
    ) {

        startProgress()
        mapboxMap?.uiSettings?.setAllGesturesEnabled(false)
        drawView.stopMovableCorners(false)
        val offlineManager = OfflineManager.getInstance(requireContext())

        try {
            val onlineUrl = mapStyleUrl

            val pixelRatio = resources.displayMetrics.density

            val definition = OfflineTilePyramidRegionDefinition(
                onlineUrl,
                latLngBounds1, 10.0, 20.0, pixelRatio
            )

            var metadata: ByteArray? = null
            try {
                val jsonObject = JSONObject()
                jsonObject.put("FIELD_REGION_NAME", offlineMapPackName)
                val json: String = jsonObject.toString()
                metadata = json.toByteArray(charset(JSON_CHARSET))
            } catch (exception: Exception) {
                Timber.e("%s. Failed to encode metadata", exception.message)
            }

            if (metadata != null) {
                offlineManager.createOfflineRegion(
                    definition,
                    metadata,
                    DownloadRegionFromDeepLinkCallback(
                        this,
                        offlineMapPackName
                    )
                )
            }

        } catch (exception: Exception) {

        }
    }

    /**
     * Each lifecycle call is forwarded to the MapView, which needs these events to manage its
     * rendering and resources.
     */
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    private fun geHuntingLayerName(): String {
        return "Hunting Areas"
    }

    private fun getDefaultBitmapId(): String {
        return "default_#2B2B2B"
    }

    /**
     * Widens the range [min, max] so it also covers b1 and b2, whichever order they come in. For
     * example, min 5, max 10, b1 3, b2 12 gives [3, 12], and min 1, max 20 with the same b1 and b2
     * stays [1, 20].
     */
    private fun getMinMax(min: Double, max: Double, b1: Double, b2: Double): DoubleArray {
        return doubleArrayOf(
            when {
                min > b1 -> if (b1 > b2) b2 else b1
                min > b2 -> b2
                else -> min
            },
            when {
                max < b1 -> if (b1 < b2) b2 else b1
                max < b2 -> b2
                else -> max
            }
        )
    }


}
