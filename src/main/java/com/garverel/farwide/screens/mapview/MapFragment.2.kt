package com.garverel.farwide.screens.mapview

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.garverel.farwide.customviews.DrawView

/**
 * Mapbox delivers map-ready and location-permission results to this fragment.
 */
class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {
    lateinit var ivSaveButton: ImageView
    lateinit var drawView: DrawView
    lateinit var tvShapeSize: TextView
    lateinit var ivWayPointIcon: ImageView
    lateinit var wayPointIconFrame: FrameLayout
    var neBBLatLng = LatLng()
    var swBBLatLng = LatLng()
    var navigationFlag = 0
    /**
     * Typed as read-only Map, so entries can't be added through this property; assign a new map
     * instead. The MutableSet values can still be changed in place.
     */
    var layerWiseAreaMapping: Map<String, MutableSet<String>> = mutableMapOf()
    var layerNameWiseMapLayerHash: Map<String, MutableSet<String>> = mutableMapOf()
    var gidUidMapping : Map<String, String> = mutableMapOf()


    val JSON_CHARSET = "UTF-8"

    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var offlineManager: OfflineManager

    lateinit var offlineMapProgressViewLayout: ConstraintLayout
    lateinit var downloadOfflineMapButtonsLayout: CardView
    lateinit var progressBar: ProgressBar
    lateinit var tvProgress: TextView


}
