package com.garverel.farwide.screens.mapview

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.DeepLinkPointData
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.DrawView
import com.garverel.farwide.screens.activities.OfflineMapsActivity
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {
    internal var mapboxMap: MapboxMap? = null

    private var neBBLatLng = LatLng()
    private var swBBLatLng = LatLng()

    /**
     * Maps each layer name to the set of gids shown in that layer.
     */
    private val layerWiseAreaMapping = mutableMapOf<String, MutableSet<String>>()
    /**
     * Maps each gid back to the full uid it was cut from.
     */
    private val gidUidMapping = mutableMapOf<String, String>()

    private var navigationFlag = 0
    private var deepLinkDataPin = DeepLinkPointData(LatLng(), "")
    private var deepLinkPointAddedInList = false
    private val customPinsList = ArrayList<FarwideCustomPin>()

    internal lateinit var mapViewModel: MapViewModel
    internal lateinit var searchResultViewModel: SearchResultViewModel

    lateinit var drawView: DrawView
    lateinit var downloadOfflineMapButtonsLayout: CardView
    lateinit var tvProgress: TextView
    lateinit var progressBar: ProgressBar
    private lateinit var tvDownloadButton: CardView
    lateinit var wayPointIconFrame: FrameLayout
    lateinit var ivWayPointIcon: ImageView


    private fun showPhotoSourceSelectionBottomSheetDialog() {

        val view : View = layoutInflater.inflate(R.layout.select_photo_options, null)

        val dialog : BottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)

        dialog.setContentView(view)

        val tvTakePhoto : TextView = view.findViewById(R.id.tvTakePhoto)
        tvTakePhoto.setOnClickListener { }

        val tvGallery : TextView = view.findViewById(R.id.tvGallery)
        tvGallery.setOnClickListener { }

        val tvCancel : TextView = view.findViewById(R.id.tvCancel)
        tvCancel.setOnClickListener { }

        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Hides the offline map download controls, re-enables map gestures and
     * restores the bottom sheet of the selected menu item
     */
    internal fun closeOfflineMapDownloadView() {
        mapboxMap?.uiSettings?.setAllGesturesEnabled(true)
        drawView.stopMovableCorners(true)
        downloadOfflineMapButtonsLayout.visibility = View.GONE
        tvProgress.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvDownloadButton.isEnabled = true
        progressBar.isIndeterminate = false
        progressBar.visibility = View.GONE

        // Any menu id not listed, including explore, restores the explore sheet.
        when (Util.clickedMenuItemId) {
            Util.BottomNavigationMenuItemIds.TOOLS_NAV_MENU -> {
                Util.showBottomSheet(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName, 1, 6, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }
            Util.BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU -> {
                Util.showBottomSheet(Util.FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName, 1, 3, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }
            Util.BottomNavigationMenuItemIds.MORE_NAV_MENU -> {
                Util.showBottomSheet(Util.FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName, 1, 3, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }
            else -> {
                Util.showBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName, 1, 3, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }
        }
        // The offline maps screen is launched only while navigationFlag is 0. Setting it to 1
        // stops later calls from starting it again.
        if(navigationFlag == 0) {
            navigationFlag = 1
            startActivity(Intent(requireContext(), OfflineMapsActivity::class.java))
        }
    }

    private fun showErrorAlertDialog(strTitle : String, strMessage : String) {
        // requireActivity throws once the fragment is detached, so the dialog is skipped instead.
        if(!isAdded) {
            return
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialogInterface, _ -> dialogInterface.dismiss() }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setOnShowListener {
            requireContext()
            val dialog = it as AlertDialog
            dialog.window
            val btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Margins are in pixels, not dp.
            params.setMargins(20, 0, 20, 0)
            btn.layoutParams = params
        }
        alertDialog.show()
    }

    private fun storeLastLocationInfo() {
        mapboxMap?.let { map ->
            val visibleLatLngBounds =
                map.projection?.visibleRegion?.latLngBounds
            val ne = visibleLatLngBounds?.northEast
            val sw = visibleLatLngBounds?.southWest
            val center = visibleLatLngBounds?.center
            val zoomLevel = map.cameraPosition?.zoom
            // The last location is stored only when bounds, center and zoom are all available.
            // Otherwise the earlier values remain.
            if(ne != null && sw != null && center != null && zoomLevel != null) {
                searchResultViewModel.setLastLocationValues(
                    ne, sw, center, zoomLevel
                )
                mapViewModel.setCurrentZoomLevel(zoomLevel)
            }
        }
    }

    /**
     * The result is delivered to the activity's permission callback with this request code, not to
     * this fragment.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            6036
        )
    }

    private fun createLayerWiseMapLayerMapping(mapLayerData : ArrayList<JsonElement>) : Map<String, MutableSet<String>> {
        var layerWiseMapping = mutableMapOf<String, MutableSet<String>>()
        // This map is shared with createLayerWiseAreasMapping, and each builder clears it.
        // Whichever ran last owns its contents.
        gidUidMapping.clear()
        for (item in mapLayerData) {
            val jsonObject = item.jsonObject

            val layerName = Util.getStringFromJsonObject(jsonObject, "layer_name")
            var uids = mutableSetOf<String>()
            if (layerWiseMapping.containsKey(layerName)) {
                uids = layerWiseMapping[layerName] ?: mutableSetOf()
            }
            val gid = Util.getStringFromJsonObject(jsonObject, "uid").split("__")[0]
            uids.add(gid)
            layerWiseMapping[layerName] = uids
            gidUidMapping[gid] = Util.getStringFromJsonObject(jsonObject, "uid")
        }
        return layerWiseMapping
    }

    private fun createLayerWiseAreasMapping(huntingData : ArrayList<JsonObject>) {
        var currXMin = 0.0
        var currXMax = 0.0
        var currYMin = 0.0
        var currYMax = 0.0
        var baseBBVariableSet = false

        gidUidMapping.clear()
        layerWiseAreaMapping.clear()
        for (jsonObject in huntingData) {
            val bb = Util.getStringFromJsonObject(jsonObject, "bb")
            if(bb.isNotEmpty()) {
                // The bb string is read as "[x1,y1,x2,y2]": brackets are dropped, and indices 0
                // and 2 are x while 1 and 3 are y. Fewer than four values or any non-number
                // throws.
                val xyArray = bb.replace("[","").replace("]","").split(',')
                // The first entry with a bb seeds the running box, so the zero starting values
                // never join the comparison. If no entry has a bb, both corners stay at 0.0, 0.0.
                if(!baseBBVariableSet) {
                    currXMin = xyArray[0].toDouble()
                    currXMax = xyArray[2].toDouble()
                    currYMin = xyArray[1].toDouble()
                    currYMax = xyArray[3].toDouble()
                    baseBBVariableSet = true
                }

                var modifiedCurr = getMinMax(currXMin, currXMax, xyArray[0].toDouble(), xyArray[2].toDouble())
                var modifiedCurr2 = getMinMax(currYMin, currYMax, xyArray[1].toDouble(), xyArray[3].toDouble())

                currXMin = modifiedCurr[0]
                currXMax = modifiedCurr[1]
                currYMin = modifiedCurr2[0]
                currYMax = modifiedCurr2[1]
            }

            // Entries without a bb are still mapped, all under the single hunting layer name.
            val layerName = geHuntingLayerName()
            var uids = mutableSetOf<String>()
            if (layerWiseAreaMapping.containsKey(layerName)) {
                uids = layerWiseAreaMapping[layerName]!!
            }
            val uid = Util.getStringFromJsonObject(jsonObject, "uid")
            // The gid is the part of the uid before the first "__", so "abc__12" gives "abc". A
            // uid without "__" is used whole. When two uids share a gid, the set keeps one gid and
            // the later uid wins in gidUidMapping.
            val gid = uid.split("__")[0]
            uids.add(gid)
            layerWiseAreaMapping[layerName] = uids
            gidUidMapping[gid] = uid
        }
        neBBLatLng = LatLng(currYMin,currXMin)
        swBBLatLng = LatLng(currYMax,currXMax)
    }

    internal fun updateCustomPinsList() {
        val uids = mutableSetOf<String>()
        val jsonList = mapViewModel.getCustomPinsList()
        customPinsList.clear()
        // The icon frame is shown only while pin bitmaps are built from it, and it is hidden again
        // at the end.
        wayPointIconFrame.visibility = View.VISIBLE
        for (item in jsonList) {
            val jsonObject = item.jsonObject
            val gid = Util.getStringFromJsonObject(jsonObject, "pin_seq")
            // Pins are deduplicated by pin_seq, and the first occurrence wins.
            if(!uids.contains(gid)) {
                uids.add(gid)
                val pinName = Util.getStringFromJsonObject(jsonObject, "name")
                val lat = Util.getStringFromJsonObject(jsonObject, "lat")
                val lng = Util.getStringFromJsonObject(jsonObject, "lon")
                val pinIcon = Util.getStringFromJsonObject(jsonObject, "pin_icon")
                val pinIconResId = if(pinIcon.isNotEmpty()) {
                    Util.getPinIconFromIconName(pinIcon)
                } else {
                    R.drawable.and_default
                }
                val pinColor = Util.getStringFromJsonObject(jsonObject, "pin_color")
                val createTime = Util.getStringFromJsonObject(jsonObject, "create_time")
                val collectionSeq = Util.getStringFromJsonObject(jsonObject, "collection_seq")
                val notesJson = Util.getStringFromJsonObject(jsonObject, "notes_json")

                val icon = pinIcon + "_" + pinColor

                val pinColorInt = if(pinColor.isNotEmpty()) {
                    // Color.parseColor throws IllegalArgumentException on an unrecognised colour
                    // string. Only an empty string falls back to the grey.
                    Color.parseColor(pinColor)
                } else {
                    requireContext().getColor(R.color.FarwideDarkGrey)
                }

                val colorStateList: ColorStateList = ColorStateList.valueOf(pinColorInt)
                wayPointIconFrame.backgroundTintList = colorStateList
                ivWayPointIcon.setImageResource(pinIconResId)
                val bitmap = getBitmap(wayPointIconFrame)
                bitmap?.let {
                    var decodedDateTime = createTime
                    try {
                        val outputFormatter = DateTimeFormatter.ofPattern("MMMM dd, yyyy")
                        val inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                        // Turns "yyyy-MM-dd HH:mm:ss" into month name, day and year, dropping the
                        // time. A parse failure leaves the raw create_time in place.
                        decodedDateTime =
                            LocalDate.parse(createTime, inputFormatter).format(outputFormatter)
                        decodedDateTime = decodedDateTime.replace("%2C", ",")
                    } catch (e: Exception) {
                        // Keep the raw create time when it can't be parsed
                    }

                    customPinsList.add(FarwideCustomPin(pinName,gid,lat,lng,bitmap,icon, decodedDateTime, collectionSeq, notesJson))

                    if(pinName.contentEquals(deepLinkDataPin.name)) {
                        // Coordinates are compared as text against Double.toString of the
                        // deep-link values, so a stored "45.50" does not match 45.5.
                        if(lat.contentEquals(deepLinkDataPin.latlng.latitude.toString())) {
                            if(lng.contentEquals(deepLinkDataPin.latlng.longitude.toString())) {
                                deepLinkPointAddedInList = true
                                moveCameraToSelectedRegion(deepLinkDataPin.latlng, 16.0)
                            }
                        }
                    }
                }
            }
        }
        val sharedWayPointInfo = mapViewModel.getSharedWayPointInfo()
        if(sharedWayPointInfo != null) {
            // The shared waypoint is added and focused only when the deep-link pin was not already
            // found among the stored pins, which avoids a duplicate entry.
            if(sharedWayPointInfo.pinName.isNotEmpty() && !deepLinkPointAddedInList) {
                customPinsList.add(sharedWayPointInfo)
                // Non-numeric coordinates throw NumberFormatException here.
                val lat = sharedWayPointInfo.latitude.toDouble()
                val lng = sharedWayPointInfo.longitude.toDouble()
                val latlng = LatLng(lat, lng)
                moveCameraToSelectedRegion(latlng, 16.0)
            }
        }

        wayPointIconFrame.visibility = View.GONE
    }

}
