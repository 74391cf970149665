package com.garverel.farwide.screens.mapview

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

class MapFragment : Fragment(), OnMapReadyCallback,
    PermissionsListener {
    var mapboxMap: MapboxMap? = null
    private var allEventlayerIDs = ArrayList<String>()
    var neBBLatLng = LatLng()
    var swBBLatLng = LatLng()
    val apiController = BackendAPIController(service as BackendServiceInterface)
    private var newCustomAreaFillLayerPointList: MutableList<Point> = ArrayList()
    private var newCustomAreaLineLayerPointList: MutableList<Point> = ArrayList()
    private var newCustomAreaGeoJson = ""
    private var metaInfo = ""
    private var polygonDrawingEnabled = false
    private var lineDrawingEnabled = false
    private fun showDialogToDownload(mapName: String) {
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_download_map_layout, null)
        builder.setView(view)
        val mapView = view.findViewById<MapView>(R.id.mapViewVenue)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        // Only the "%20" escape is turned back into a space, so "Blue%20Ridge" shows as "Blue
        // Ridge" and any other escape stays as it is.
        tvTitle.text = mapName.replace("%20", " ")
        val alertDialog = builder.create()
        val window = alertDialog.window
        // A transparent window background lets only the inflated layout's own background show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside touches cannot close this dialog. Only its own buttons can.
        alertDialog.setCancelable(false)
        val ivCancel = view.findViewById<ImageView>(R.id.ivCancel)
        val cvAllow = view.findViewById<CardView>(R.id.cvDownload)
        ivCancel.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        cvAllow.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        alertDialog.show()
    }

    /**
     * Counts exact matches of ch, so ("a,b,c", ',') gives 2 and an empty string gives 0.
     */
    fun countOccurrences(s: String, ch: Char): Int {
        return s.filter { it == ch }.count()
    }

    private fun showConfirmDialogToDownload(mapName: String, bounds: String) {
        val activity: FragmentActivity = requireActivity()
        var mapStyleUrl = Util.getStringFromSharedPreferences(activity, "active_map_style")
        // An empty stored style falls back to the default style URL.
        if (mapStyleUrl.length == 0) {
            mapStyleUrl = "https://tiles.example/g/dev-geojson/prod_style_v5.json"
        }
        // The style URL is copied into a val so the click listener captures a value that cannot
        // change.
        val finalMapStyleUrl: String = mapStyleUrl
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_confirm_download_map_layout, null)
        builder.setView(view)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = mapName.replace("%20", " ")
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val ivCancel = view.findViewById<ImageView>(R.id.ivCancel)
        val cvAllow = view.findViewById<CardView>(R.id.cvDownload)
        ivCancel.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        cvAllow.setOnClickListener(View.OnClickListener {
            // The !! throws if no OfflineMap instance is returned. The dialog is dismissed only
            // after makeOffline returns.
            OfflineMap.getInstance(requireActivity())!!.makeOffline(
                bounds,
                mapName,
                finalMapStyleUrl
            )
            alertDialog.dismiss()
        })
        alertDialog.show()
    }

    protected fun showNoInternetConnection() {
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_no_internet_connection, null)
        builder.setView(view)
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val tvDismiss = view.findViewById<TextView>(R.id.tvDismiss)
        val tvRetry = view.findViewById<TextView>(R.id.tvReload)
        tvDismiss.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        // Retry only closes the dialog and starts no new request.
        tvRetry.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
        alertDialog.show()
    }

    protected fun showOfflineMapEnabled() {
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_offline_mode_on, null)
        builder.setView(view)
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val tvDismiss = view.findViewById<TextView>(R.id.tvDismiss)
        tvDismiss.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        alertDialog.show()
    }

    private fun showInvalidURLConnection() {
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_invalid_url, null)
        builder.setView(view)
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val tvOK = view.findViewById<TextView>(R.id.tvOK)
        tvOK.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        alertDialog.show()
    }

    /**
     * Each call appends again, so calling this twice leaves every id in the list twice.
     */
    private fun addLayersToArray() {
        allEventlayerIDs.add("Fishing Area PL")
        allEventlayerIDs.add("Fishing Area PG")
        allEventlayerIDs.add("Hunting Areas PL")
        allEventlayerIDs.add("Public Land PG")
        allEventlayerIDs.add("Hunting Areas")
        allEventlayerIDs.add("Public Hunting Sites PGCP")
        allEventlayerIDs.add("Trails, Roads & Parking PLCP")
    }

    private fun highlightSelectedPOIAreaOnMap(fishingData: JsonObject) {
        var strLayerName = ""
        var strBoundingBox = Util.getStringFromJsonObject(fishingData, "bb")
        var longitudeLeft = 0.0
        var longitudeRight = 0.0
        var latitudeLeft = 0.0
        var latitudeRight = 0.0
        if (strBoundingBox.length > 0) {
            // Bounding box comes as "[lon,lat,lon,lat]"
            try {
                // The box arrives as "[lon,lat,lon,lat]", so even indexes are longitudes and odd
                // ones latitudes. A box with fewer than four numbers, or a non-number, is
                // swallowed here, and any corner not yet read stays at 0.0.
                strBoundingBox = strBoundingBox.replace("[", "").replace("]", "")
                val test = strBoundingBox.split(',')
                longitudeLeft = test[0].toDouble()
                longitudeRight = test[2].toDouble()
                latitudeLeft = test[1].toDouble()
                latitudeRight = test[3].toDouble()
            } catch (e: Exception) {
            }
        }
        var strUid = Util.getStringFromJsonObject(fishingData, "uid")
        // Only the part before the first "__" is used as the gid, so "123__abc" becomes "123". A
        // uid without "__" is used whole.
        strUid = strUid.split("__")[0]
        strLayerName = Util.getStringFromJsonObject(fishingData, "layer")
        // For "[-77.1,38.8,-76.9,39.0]" this gives ne = (38.8, -77.1) and sw = (39.0, -76.9). The
        // bounds builder takes the min and max of what it includes, so which pair is called ne or
        // sw does not change the framed area.
        neBBLatLng = LatLng(latitudeLeft, longitudeLeft)
        swBBLatLng = LatLng(latitudeRight, longitudeRight)
        // The uid is pasted into raw expression JSON unquoted, so "123" yields ["in", "gid",123].
        // A uid that is not a valid JSON value makes the filter unparseable.
        val strFilter = "[\"in\", \"gid\"," + strUid + "]"
        mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                currentMapStyle = style
                // The highlight goes on a separate layer named "Selected " plus the source layer
                // name. If that layer is missing or is none of the three types, nothing is
                // highlighted, but the camera still moves.
                val strSelectedLayerName = "Selected $strLayerName"
                val mapLayer = style.getLayer(strSelectedLayerName)
                if (mapLayer is LineLayer) {
                    val layer = style.getLayerAs<LineLayer>(strSelectedLayerName)
                    layer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    layer?.setFilter(Expression.raw(strFilter))
                } else if (mapLayer is FillLayer) {
                    val layer = style.getLayerAs<FillLayer>(strSelectedLayerName)
                    layer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    layer?.setFilter(Expression.raw(strFilter))
                } else if (mapLayer is SymbolLayer) {
                    val layer = style.getLayerAs<SymbolLayer>(strSelectedLayerName)
                    layer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    layer?.setFilter(Expression.raw(strFilter))
                }
                val latLngBounds = LatLngBounds.Builder()
                    .include(neBBLatLng)
                    .include(swBBLatLng)
                    .build()
                // The padding is 10 pixels on each side and the animation lasts 1000 ms.
                mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10), 1000)
            }
        })
    }

    private fun clearCustomAreasLayer() {
        mapboxMap?.getStyle(ClearCustomAreasStyleLoaded())
    }

    private fun saveCustomArea() {
        // Polygon mode needs at least four fill points, because a GeoJSON polygon ring repeats its
        // first position at the end. When that check passes, the line list is still checked below,
        // so a polygon also needs at least two line points.
        if (polygonDrawingEnabled && newCustomAreaFillLayerPointList.size < 4) {
            val strTitle = getString(R.string.str_custom_area_error_title)
            val strMessage = getString(R.string.str_custom_area_error_message)
            showAlertDialog(strTitle, strMessage)
        } else if (newCustomAreaLineLayerPointList.size < 2) {
            val strTitle = getString(R.string.str_custom_line_error_title)
            val strMessage = getString(R.string.str_custom_line_error_message)
            showAlertDialog(strTitle, strMessage)
        } else {
            showNameCustomAreaDialog()
        }
    }

    private fun showNameCustomAreaDialog() {
        val alert = AlertDialog.Builder(requireActivity())
        val customAreaNameEdit = EditText(requireActivity())
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        lp.setMargins(20, 10, 20, 10)
        customAreaNameEdit.layoutParams = lp
        customAreaNameEdit.setSingleLine(true)
        if (polygonDrawingEnabled) {
            alert.setTitle(getString(R.string.str_enter_name)).setView(customAreaNameEdit)
                .setMessage(getString(R.string.str_name_area_message))
        } else {
            alert.setTitle(getString(R.string.str_enter_name)).setView(customAreaNameEdit)
                .setMessage(getString(R.string.str_name_line_message))
        }
        alert.setPositiveButton("Save", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                val customAreaName: String = customAreaNameEdit.text.toString()
                // An AlertDialog closes itself after a builder button is clicked. An empty name
                // therefore only shows a toast and drops the dialog, and the user must start the
                // save again.
                if (customAreaName.length == 0) {
                    Toast.makeText(requireContext(), "Name can not be empty.", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Util.hideSoftKeyboard(requireContext(), customAreaNameEdit)
                    createPostRequestToSaveNewArea(customAreaName)
                }
            }
        })
        alert.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                Util.hideSoftKeyboard(requireContext(), customAreaNameEdit)
                dialog.cancel()
            }
        })
        val dialog = alert.create()
        // With cancel off, only Save or Cancel can close the dialog.
        dialog.setCancelable(false)
        // Buttons exist only once the dialog is shown, so their margins are set in the show
        // listener and not before show().
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface) {
                val context = requireContext()
                val dialog = dialogInterface as AlertDialog
                val window = dialog.window
                val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.setMargins(20, 0, 20, 0)
                negativeButton.setLayoutParams(layoutParams)
            }
        })
        dialog.show()
    }

    private fun createPostRequestToSaveNewArea(customAreaName: String) {
        // The two values differ in case ("Polygon" and "line") and are sent exactly as written.
        val type = if (polygonDrawingEnabled) "Polygon" else "line"
        val params1 = mutableMapOf<String, String>()
        params1["cmd"] = "saveCustomArea"
        params1["feature_type"] = type
        params1["notes"] = ""
        params1["area_name"] = customAreaName
        params1["geojson"] = newCustomAreaGeoJson
        params1["meta_info"] = metaInfo
        apiController.post("api_v2", params1, "saveCustomArea")
        { strResponse ->
            var jsonResponseObject = JSONObject()
            // An empty or unparseable response becomes an empty object. That leaves errorCode at
            // -1, and the error alert is shown.
            try {
                jsonResponseObject = if (strResponse.isNullOrEmpty()) JSONObject() else JSONObject(strResponse)
            } catch (ignored: Exception) {
            }
            var errorCode = -1
            try {
                errorCode = jsonResponseObject.getInt("errorCode")
            } catch (ignored: Exception) {
            }
            // Success requires both errorCode 0 and a "data" field. The data value is stored as
            // the marker sequence next to the chosen name, as {"custom_marker_seq": ...,
            // "marker_name": ...}.
            if (errorCode == 0 && jsonResponseObject.has("data")) {
                tvShapeSize!!.setText("Total Area : 0.0")
                var strMarker = jsonResponseObject.getString("data")
                val jsonObject = JSONObject()
                jsonObject.put("custom_marker_seq", strMarker)
                jsonObject.put("marker_name", customAreaName)
                strMarker = jsonObject.toString()
                val jsonClickedCustomMarker = Util.convertStringToJson(strMarker)
                // Both drawing modes are cleared before the unsaved shape is removed and the
                // collection refresh is flagged.
                lineDrawingEnabled = false
                polygonDrawingEnabled = false
                addCustomShapeButtonsLayout!!.visibility = View.GONE
                areaCardViewModel.clickedCustomAreaJson = jsonClickedCustomMarker
                removeUnsavedCustomArea()
                searchResultViewModel.refreshCollectionDataFlag = true
            } else {
                showAlert("Error", "Error occurred.")
            }
        }
    }

}
