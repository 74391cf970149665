package com.garverel.farwide.screens.fragments

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.garverel.farwide.customviews.PhotoSliderDialog
import kotlinx.serialization.json.JsonObject

/**
 * The fragment itself implements the map-ready, permission and photo-slider dialog callbacks, so
 * those events arrive here rather than in separate listener objects.
 */
class EventsNewDetail : Fragment(), OnMapReadyCallback, PermissionsListener,
    PhotoSliderDialog.AreaCardDialogListener {

    var i = 0

    /**
     * Each lateinit property below must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentRecycler: RecyclerView
    lateinit var accessPointsRecycler: RecyclerView

    /**
     * Like the views, this source throws if it is read before it is assigned.
     */
    lateinit var customEventSource: GeoJsonSource

    lateinit var tvSharedCount: TextView

    lateinit var btnGoing: MaterialButton
    lateinit var btnInterested: MaterialButton
    lateinit var btnGoingPopup: MaterialButton
    lateinit var btnInterestedPopup: MaterialButton

    lateinit var btnEditEvent: MaterialButton

    lateinit var llAddNote: LinearLayout
    lateinit var llPhotos: LinearLayout
    lateinit var llContacts: LinearLayout
    lateinit var llShare: LinearLayout
    lateinit var llSave: LinearLayout

    lateinit var tvReport: TextView

    lateinit var profilesRecycler: RecyclerView
    lateinit var tvHostInitial: TextView
    lateinit var tvHost: TextView
    lateinit var ivHost: ImageView

    lateinit var btnViewMembers: MaterialButton

    lateinit var mapViewVenue: MapView
    lateinit var overlayViewEvent: View

    var pointsArray = arrayListOf<String>()
    var customPinJsonArray = arrayListOf<JsonObject>()
    var selectFromMapAccessPoints = arrayListOf<String>()
    var selectFromMapLines = arrayListOf<String>()
    var selectFromMapHuntingPL = arrayListOf<String>()
    var selectFromMapPublicLandPG = arrayListOf<String>()
    var selectFromMapParkingPLCP = arrayListOf<String>()
    var selectFromMapFishingPG = arrayListOf<String>()
    var selectFromMapHuntingAreas = arrayListOf<String>()

    var pointBitmapIdArray = arrayListOf<String>()
    var accessPointsArray = arrayListOf<JsonObject>()
    var pointBitmapFileArray = arrayListOf<Bitmap>()


    var customPinJsonEventArray = arrayListOf<JsonObject>()

    var pointBitmapIdEventArray = arrayListOf<String>()
    var pointBitmapFileEventArray = arrayListOf<Bitmap>()

    /**
     * HashMap keeps no key order, so iterating it gives no stable layer order.
     */
    var eventLayersSelectFromMapHashmap = HashMap<String, ArrayList<String>>()
    /**
     * val fixes only the reference; features can still be added to or cleared from this list.
     */
    val lineFeatureList = arrayListOf<Feature>()
    var allEventlayerIDs = arrayListOf<String>()

}
