/*
 * Shows the details of one saved offline map region and lets the user rename, delete or share it.
 * onCreate reads the region's list position, name and size from the launching intent, wires the
 * buttons and starts two asynchronous paths: the map view loads its style in onMapReady, and the
 * offline manager lists stored regions in downloadedRegionList. The region list fills
 * offlineRegions and boundsString, which the rename, delete and share actions read later, so those
 * actions depend on that list having arrived. A region's display name lives as a JSON field in its
 * metadata; rename writes it and getRegionName reads it back.
 */
package com.garverel.farwide.screens.activities

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.geometry.VisibleRegion
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.mapbox.pluginscalebar.ScaleBarOptions
import com.mapbox.pluginscalebar.ScaleBarPlugin
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.DrawView
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as its own map-ready callback and location permission listener, so the map view and
 * PermissionsManager call straight back into this activity.
 */
class OfflineMapDetails : AppCompatActivity(), OnMapReadyCallback, PermissionsListener {

    /**
     * JSON key under which a region's display name is stored in its metadata; getRegionName reads
     * the same key that rename writes, so changing it makes existing regions fall back to the
     * generated name.
     */
    val JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME"
    /**
     * Charset used to encode metadata bytes before they are written to a region.
     */
    val JSON_CHARSET = "UTF-8"

    private var locationComponent: LocationComponent? = null

    lateinit var ivEdit: ImageView
    lateinit var tvOfflineMapsTitle: TextView
    lateinit var cvDelete: CardView
    lateinit var offlineManager: OfflineManager
    /**
     * Position of this region in the list returned by listOfflineRegions; rename and delete pick
     * from offlineRegions with it, so it must match that list's order.
     */
    var index: Int = 0
    /**
     * Current display name; it selects the matching region in downloadedRegionList, prefills the
     * rename dialog, becomes the share subject and is replaced after a confirmed rename.
     */
    var name: String = ""
    /**
     * Region size as a numeric string, shown in MB after rounding in onCreate.
     */
    var size: String = ""
    lateinit var llSize: LinearLayout
    lateinit var tvSize: TextView

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var mapViewVenueModel: MapViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel

    lateinit var mapViewVenue: MapView
    private var mapboxMap: MapboxMap? = null
    lateinit var cvShare: CardView
    /**
     * Empty until listOfflineRegions returns a non-empty list; index and the delete position refer
     * into this array.
     */
    internal var offlineRegions: Array<OfflineRegion> = arrayOf()
    lateinit var btnShare: MaterialButton
    /**
     * Obtained from the same ViewModelProvider owner and class as mapViewVenueModel, so both
     * fields refer to one MapViewModel instance.
     */
    private lateinit var mapViewModel: MapViewModel
    /**
     * Text form of the matching region's bounds with spaces removed; it stays empty until a region
     * with this name is found, and while empty, sharing only shows a toast.
     */
    var boundsString: String = ""
    /**
     * Colour resource for the scale bar text, chosen in onStyleLoaded from which style is active.
     */
    private var textColorId: Int = 0

    lateinit var rlParent: RelativeLayout
    lateinit var mapOverlay1: View
    lateinit var mapOverlay2: View

    /**
     * Created only when enableLocationComponent has to request permissions;
     * onRequestPermissionsResult checks isInitialized before forwarding to it.
     */
    lateinit var permissionsManager: PermissionsManager

    override fun onCreate(savedInstanceState: Bundle ?) {
        // Mapbox must be initialised with the access token before setContentView inflates the
        // MapView; any exception here is swallowed so the screen still opens.
        try {
            Mapbox.getInstance(this, getString(R.string.mapbox_access_token))
        } catch(ignored: Exception) {

        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_map_details)

        supportActionBar?.hide()

        // Get bundle values
        val b = intent.extras
        // The launching intent must carry an Int index and String name and size; a missing or
        // differently typed extra makes these casts throw inside onCreate.
        index = b?.get("index") as Int
        name = b?.get("name") as String
        size = b?.get("size") as String

        offlineManager = OfflineManager.getInstance(this)

        mapViewModel = ViewModelProvider(this).get(MapViewModel::class.java)

        val ivBack = findViewById<ImageView>(R.id.ivBack)
        ivEdit = findViewById<ImageView>(R.id.ivEdit)
        cvDelete =  findViewById<CardView>(R.id.cvDelete)
        llSize =  findViewById<LinearLayout>(R.id.llSize)
        cvShare =  findViewById<CardView>(R.id.cvShare)
        mapOverlay1 =  findViewById<View>(R.id.mapOverlay1)
        mapOverlay2 =  findViewById<View>(R.id.mapOverlay2)

        tvSize =  findViewById<TextView>(R.id.tvSize)
        rlParent =  findViewById<RelativeLayout>(R.id.rlParent)

        btnShare =  findViewById<MaterialButton>(R.id.btnShare)
        tvOfflineMapsTitle =  findViewById<TextView>(R.id.tvOfflineMapsTitle)
        mapViewVenue =  findViewById<MapView>(R.id.mapViewVenue)
        // The MapView needs its lifecycle calls starting here; onMapReady arrives later and may
        // come before or after the region list.
        mapViewVenue.onCreate(savedInstanceState)
        mapViewVenue.getMapAsync(this)

        // Resizes views that were just looked up, so it must run after the findViewById calls
        // above.
        setDynamicSizeUI()

        feedViewModel = ViewModelProvider(this@OfflineMapDetails).get(FeedViewModel::class.java)
        searchResultViewModel = ViewModelProvider(this).get(SearchResultViewModel::class.java)
        mapViewVenueModel = ViewModelProvider(this).get(MapViewModel::class.java)

        tvOfflineMapsTitle.text = name

        // Starts the asynchronous region query; its result fills offlineRegions and boundsString
        // and centres the map.
        downloadedRegionList()

        // The size string is rounded three times, the first two with Locale.US and the last with
        // the default locale, e.g. "2.5" becomes 2.500, then 2.50, then "2.5", shown as "2.5MB"; a
        // size that does not parse as a number makes toFloat throw.
        if(String.format("%.1f", ((String.format(Locale.US, "%.2f", (String.format(Locale.US, "%.3f", size.toFloat()).toDouble()))).toDouble())).isNotEmpty()) {
            llSize.visibility = View.VISIBLE
            tvSize.text =  String.format("%.1f", ((String.format(Locale.US, "%.2f", (String.format(Locale.US, "%.3f", size.toFloat()).toDouble()))).toDouble())) + "MB"
        }

        ivBack.setOnClickListener {
            this.onBackPressed()
        }

        ivEdit.setOnClickListener {
            // Rename and delete act on offlineRegions[index], so until downloadedRegionList has
            // stored the list, rename changes nothing and delete shows an error toast.
            showRenameOfflinePackAlertDialog(index!!)
        }

        cvDelete.setOnClickListener {
            showDeleteRegionAlertDialog(
                "Remove Offline Map",
                "This Offline Map can not be accessed once deleted.",
                index!!
            )
        }

        // Both share controls send the same link built from name and boundsString.
        cvShare.setOnClickListener {
            shareMapUrl(index!!, name)
        }

        btnShare.setOnClickListener {
            shareMapUrl(index!!, name)
        }
    }

    /**
     * Sizes views from the whole screen's pixel dimensions rather than the window's: on a 1080 x
     * 2340 screen each overlay becomes 216 px wide and the map 668 px tall (2340 / 3.5 = 668.57,
     * truncated).
     */
    private fun setDynamicSizeUI() {
        val displayWidthPixel = Resources.getSystem().displayMetrics.widthPixels
        val displayHeightPixel = Resources.getSystem().displayMetrics.heightPixels

        mapOverlay1.layoutParams = mapOverlay1.layoutParams.apply {
            width = displayWidthPixel / 5
        }

        mapOverlay2.layoutParams = mapOverlay2.layoutParams.apply {
            width = displayWidthPixel / 5
        }

        mapViewVenue.layoutParams = mapViewVenue.layoutParams.apply {
            height = (displayHeightPixel / 3.5).toInt()
        }
    }

    /**
     * Sends a plain-text share whose subject is the name and whose text is a link made of the
     * URL-encoded name and the region's four bounds, through an app chooser.
     */
    private fun shareMapUrl(index: Int, name: String) {
        if (boundsString.isNotEmpty()) {
            try {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, name)

                // Strips the side labels in place, e.g. "N:10.0;E:20.0;S:5.0;W:15.0" becomes
                // "10.0;20.0;5.0;15.0", and the semicolons turn into commas below, giving
                // "10.0,20.0,5.0,15.0"; storing the stripped text back is harmless on a second
                // share because the labels are already gone.
                boundsString = boundsString.replace("N:", "").replace("E:", "")
                    .replace("S:", "").replace("W:", "")

                // Uri.encode escapes the name so spaces and slashes cannot break the path, e.g.
                // "My Map" becomes "My%20Map".
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "https://search.offlinemaps.example/offline/map/" + Uri.encode(name) + "/" + boundsString.replace(
                        ";",
                        ","
                    ) + "\n"
                )
                // Any exception thrown while building or starting the share intent lands in the
                // catch below and shows the same toast as missing bounds.
                startActivity(Intent.createChooser(intent, "choose one"))
            } catch (e: java.lang.Exception) {
                Toast.makeText(
                    this,
                    "Offline map coordinates not found.",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            Toast.makeText(this, "Offline map coordinates not found.", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Asks the offline manager for all stored regions; the callback keeps them for rename and
     * delete, records the bounds of the region whose metadata name equals name, centres the map on
     * it and sets it active.
     */
    private fun downloadedRegionList() {
        // Query the DB asynchronously
        offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) {
                // Check result. If no regions have been
                // downloaded yet, notify user and return
                if (offlineRegions.isEmpty()) {
                    Toast.makeText(
                        applicationContext,
                        "No saved offline maps found.",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returning here leaves offlineRegions and boundsString empty, so later
                    // rename, delete and share find nothing to act on.
                    return
                }

                // Keep all regions and center the map on the one matching this map's name
                this@OfflineMapDetails.offlineRegions = offlineRegions
                // Every region whose name matches is handled, so duplicate names each schedule a
                // camera move and a download, and boundsString ends with the last match's bounds.
                for (offlineRegion in offlineRegions) {
                    val selectedRegionName = getRegionName(offlineRegion)

                    if(name.contentEquals(selectedRegionName)) {
                        val definition =
                            offlineRegion.definition as OfflineTilePyramidRegionDefinition
                        val bounds = definition.bounds
                        // Spaces are removed here so shareMapUrl only has to strip labels and swap
                        // separators.
                        boundsString = bounds.toString().replace(" ", "")
                        val regionZoom = definition.minZoom

                        // Create new camera position
                        val cameraPosition = CameraPosition.Builder()
                            .target(bounds.center)
                            .zoom(13.0)
                            .build()
                        // The region list can arrive before onMapReady. If mapboxMap is still null
                        // after 500 ms, the camera move is skipped. Either way the region itself is
                        // downloaded again (its own bounds, style and zooms).
                        Handler().postDelayed({
                            // The camera jumps without animation to the region's centre at zoom
                            // 13, not to a fit of its bounds.
                            mapboxMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                            offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                        }, 500)
                    }
                }
            }

            override fun onError(error: String) {
                // List errors are only logged; offlineRegions and boundsString keep their previous
                // values.
                Log.e("Error", "Error: $error")
            }
        })
    }

    /**
     * Creates a new offline region from the rectangle between the two screen points read from
     * DrawView, converted to coordinates through the map projection, covering zooms 10 to 20 at
     * the screen density, with the name stored as JSON metadata.
     */
    private fun downloadRegion(regionName: String, styleUrl: String) {
        val offlineManager = OfflineManager.getInstance(this)

        // Returns early while the map is not ready, since the projection is needed to convert
        // screen points.
        val visibleRegion: VisibleRegion = mapboxMap?.projection?.visibleRegion ?: return

        val bound1 = DrawView.boundPoint1
        val bound2 = DrawView.boundPoint2

        if(bound1 != null && bound2 != null) {
            val point1: LatLng? = mapboxMap?.projection?.fromScreenLocation(bound1)
            val point2: LatLng? = mapboxMap?.projection?.fromScreenLocation(bound2)

            if(point1 == null || point2 == null) {
                return
            }

            // Builds the box from crossed corners of the two points; the builder spans every
            // included point, so the result covers the same rectangle as the two points
            // themselves, whichever order they were drawn in.
            val viewRect = LatLngBounds.Builder()
                .include(LatLng(point1.latitude, point2.longitude))
                .include(LatLng(point2.latitude, point1.longitude))
                .build()

            val regionZoom = 10.0 // Zoom level of the region created at the time of offline pack download
            val maxZoomLevel = 20


            // Set the metadata
            var metadata: ByteArray? = null
            try {
                val jsonObject = JSONObject()
                jsonObject.put(JSON_FIELD_REGION_NAME, regionName)
                val json = jsonObject.toString()
                metadata = json.toByteArray(Charset.forName(JSON_CHARSET))
            } catch (exception: Exception) {
                Timber.e("%s. Failed to encode metadata", exception.message)
            }

            // Create a new region
            if (metadata != null) {
                // Only runs when metadata was encoded; an encoding failure is logged and no region
                // is created.
                offlineManager.createOfflineRegion(
                    OfflineTilePyramidRegionDefinition(
                        styleUrl, viewRect, regionZoom,
                        maxZoomLevel.toDouble(), resources.displayMetrics.density
                    ),
                    metadata,
                    object : OfflineManager.CreateOfflineRegionCallback {
                        override fun onCreate(offlineRegion: OfflineRegion) {
                            // The new region starts downloading as soon as it is created.
                            offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)

                            var closeDownloadOfflineMapViewCalled = false

                            // Monitor the download progress using setObserver
                            offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                                override fun onStatusChanged(status: OfflineRegionStatus) {
                                    if (status.requiredResourceCount >= 0) {
                                        val completedResourceCount =
                                            status.completedResourceCount
                                        val requiredResourceCount =
                                            status.requiredResourceCount
                                    }

                                    if (status.isComplete) {
                                        if (!closeDownloadOfflineMapViewCalled) {
                                            closeDownloadOfflineMapViewCalled = true
                                        }
                                    } else if (status.isRequiredResourceCountPrecise) {
                                    }
                                }

                                override fun onError(error: OfflineRegionError) {
                                    // If an error occurs, print to logcat
                                    Timber.e("onError reason: %s", error.reason)
                                    Timber.e("onError message: %s", error.message)
                                }

                                override fun mapboxTileCountLimitExceeded(limit: Long) {
                                    // Notify if offline region exceeds maximum tile count
                                    Timber.e("Mapbox tile count limit exceeded: %s", limit)
                                }
                            })
                        }

                        override fun onError(error: String) {
                            Timber.e("Error: %s", error)
                        }
                    })
            }
        }
    }

    /**
     * Reads the display name from the region's metadata JSON; any failure while decoding the
     * bytes, parsing the JSON or reading the field yields a generated name instead of an
     * exception, so callers always get a string.
     */
    internal fun getRegionName(offlineRegion: OfflineRegion): String {
        // Get the region name from the offline region metadata
        var regionName: String

        try {
            val metadata = offlineRegion.metadata
            val json = String(metadata, Charset.defaultCharset())
            val jsonObject = JSONObject(json)
            regionName = jsonObject.getString(JSON_FIELD_REGION_NAME)
        } catch (exception: Exception) {
            // An undecodable region is named "Region Name" and its id, as in the maps list.
            regionName = String.format(
                "Region Name %d",
                offlineRegion.id
            )
            Log.e("", "Failed to decode metadata: " + exception.message + " Region Name: " + offlineRegion.id)
        }

        return regionName
    }

    /**
     * Shows an input dialog prefilled with the current name; on OK, non-empty text is encoded as
     * the region's metadata and, once the update is confirmed, shown as the title and kept in
     * name.
     */
    private fun showRenameOfflinePackAlertDialog(index: Int) {
        // A dialog needs a live window, so nothing is shown once the activity is finishing or
        // destroyed.
        if (isFinishing || isDestroyed) return
        val activityInstance = this
        val currentPackName = name

        val builder: AlertDialog.Builder =
            AlertDialog.Builder(activityInstance)
        val inputField = EditText(activityInstance)
        // Caps typed names at 128 characters.
        inputField.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(128))
        inputField.setText(currentPackName)
        builder.setTitle("Offline Map Name")
            .setView(inputField)
            .setMessage("")
            .setPositiveButton(
                "OK",
                DialogInterface.OnClickListener { dialog, id ->
                    val text = inputField.text.toString()
                    // Only exactly empty text is rejected; a name made only of spaces is accepted.
                    if (text.isEmpty()) {
                        Toast.makeText(
                            this@OfflineMapDetails,
                            "Map name should not be empty.",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        var metadata: ByteArray? = null
                        try {
                            val jsonObject = JSONObject()
                            jsonObject.put(
                                JSON_FIELD_REGION_NAME,
                                text
                            )
                            val json = jsonObject.toString()
                            metadata = json.toByteArray(charset(JSON_CHARSET))
                        } catch (exception: Exception) {
                            Log.e(
                                "",
                                "Failed to encode metadata: " + exception.message
                            )
                            // A failed encode leaves metadata null, which skips the update below.
                            metadata = null
                        }
                        if (metadata != null)
                            // index must be a valid position in offlineRegions as returned by
                            // listOfflineRegions. If the list has not loaded yet, or the index is
                            // past its end, nothing is renamed.
                            offlineRegions.getOrNull(index)?.updateMetadata(
                                metadata!!,
                                object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
                                    override fun onUpdate(metadata: ByteArray) {
                                        // Title and name change only after the manager confirms
                                        // the update; on error both keep the old value and a toast
                                        // is shown.
                                        tvOfflineMapsTitle.text = text
                                        name = text

                                        // Refresh Offline Maps List on Back Press
                                        mapViewModel.setRefreshOfflineMapsListFlag(true)
                                    }

                                    override fun onError(error: String) {
                                        Toast.makeText(
                                            this@OfflineMapDetails,
                                            "Error occurred while trying to rename offline map.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                })
                    }
                })
            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, id ->
                dialog.cancel()
            })

        val dialog = builder.create()
        // The Cancel button gets wrap-content size and 20 px side margins; this runs in the show
        // listener because the dialog's buttons exist only once it is shown.
        dialog.setOnShowListener {

            val mBtnCancel: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            mBtnCancel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(20, 0, 20, 0)
            }

        }
        dialog.show()

    }

    /**
     * Asks for confirmation before deleting the region at pos; only the Delete button goes on to
     * deleteRegion.
     */
    private fun showDeleteRegionAlertDialog(strTitle: String, strMessage: String, pos: Int) {
        if (isFinishing || isDestroyed) return

        // Create buffer dialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        // Not cancelable, so back or a tap outside cannot dismiss it; one of the two buttons must
        // be pressed.
        builder.setCancelable(false)

        // Add Cancel button
        builder.setNegativeButton(
            R.string.str_cancel,
            DialogInterface.OnClickListener { dialog, which -> /* Close dialog on Cancel clicked */
                dialog.cancel()
            })

        // Add Delete button
        builder.setPositiveButton(
            R.string.delete,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
                // The dialog is closed first, then the delete request starts; its outcome arrives
                // in deleteRegion's callback.
                deleteRegion(pos)
            })

        val dialog = builder.create()
        dialog.setOnShowListener {

            val mBtnCancel: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            mBtnCancel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(20, 0, 20, 0)
            }

        }
        dialog.show()
    }

    /**
     * Deletes offlineRegions[pos] through the offline region's own delete call and leaves the
     * screen when it succeeds; a position outside the list, including any position in an empty
     * list, is caught and reported with a toast.
     */
    private fun deleteRegion(pos: Int) {
        var offlineRegion: OfflineRegion? = null
        try {
            offlineRegion = offlineRegions[pos]
        } catch (e: Exception) {
            // Ignore
        }

        // Notify user if no region exists at the given position
        if (offlineRegion == null) {
            Toast.makeText(
                this@OfflineMapDetails,
                "Error occurred while trying to delete offline map.",
                Toast.LENGTH_SHORT
            )
                .show()
        } else {
            // Delete region
            offlineRegion!!.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {
                    try {
                        // Leaves the details screen once the region is gone; an exception from
                        // this is only logged.
                        this@OfflineMapDetails.onBackPressed()
                    } catch (e: Exception) {
                        Timber.e(
                            "Exception occurred while deleting offline pack. Exception Message = %s",
                            e.message
                        )
                    }
                }

                override fun onError(error: String) {
                    // On failure the screen stays open and only a toast is shown.
                    Toast.makeText(
                        this@OfflineMapDetails,
                        "Error occurred while trying to delete offline map.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        }
    }

    /**
     * Keeps the map for the other methods, loads the style saved under "active_map_style" or a
     * default when none is saved, then sets up location, UI settings and the scale bar once the
     * style has loaded.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap
        var mapStyle = Util.getStringFromSharedPreferences(
            this@OfflineMapDetails,
            "active_map_style"
        )

        // An empty stored value means no style was chosen, so the default style is used.
        if(mapStyle.isEmpty()) {
            /**Global style*/
            mapStyle = "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json"
        }

        mapboxMap.setStyle(
            Style.Builder().fromUri(mapStyle), object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    // Location setup needs the loaded style, so it runs only inside this callback.
                    enableLocationComponent(style)

                    val uiSettings = mapboxMap.uiSettings
                    uiSettings.setCompassMargins(
                        0, 120, 0, 0
                    )
                    // With all gestures off, the map moves only through code, such as the camera
                    // moves in downloadedRegionList and enableLocationComponent.
                    uiSettings.setAllGesturesEnabled(false)

                    val scaleBarPlugin = ScaleBarPlugin(mapViewVenue, mapboxMap)
                    val scaleBarOptions = ScaleBarOptions(this@OfflineMapDetails)
                    // Dark text for the default style and white for any other saved style; the
                    // check compares the exact URI string.
                    textColorId = if (mapStyle.contentEquals("https://data.mapservice.example/g/dev-geojson/prod_style_v5.json")) {
                        R.color.farwideTextColorDark
                    } else {
                        R.color.white
                    }
                    scaleBarOptions.setTextSize(16f)
                        .setTextColor(textColorId)
                        .setPrimaryColor(R.color.farwideTextColorDark)
                        .setBarHeight(10f)
                        .setBorderWidth(2f)
                        .setMetricUnit(true)
                        .setRefreshInterval(15)
                        .setMarginTop(10f)
                        .setMarginLeft(16f)
                        .setTextBarMargin(15f)
                    scaleBarPlugin.create(scaleBarOptions)
                }
            })

        // Registered right after the style request; each move end pushes the visible area into the
        // view models.
        this.mapboxMap?.addOnMoveListener(object : MapboxMap.OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
            }

            override fun onMove(detector: MoveGestureDetector) {
            }

            override fun onMoveEnd(detector: MoveGestureDetector) {
                // Store the last visible region and zoom level
                storeLastLocationInfo()

                // At most one flag is set: an active zero search takes precedence over an active
                // collection search.
                if (searchResultViewModel.zeroSearchActiveFlag) {
                    searchResultViewModel.setMapHasMovedFlag(true)
                }else if (searchResultViewModel.collectionSearchActiveFlag) {
                    searchResultViewModel.setNotifyMapMovedToCollectionView(true)
                }
            }

        })
    }

    /**
     * Copies the visible corners, centre and camera zoom into the view models; if the map or any
     * value is missing, nothing is stored, so the view models never receive a partial set.
     */
    private fun storeLastLocationInfo() {
        if(mapboxMap == null) return

        val latLngBounds = mapboxMap?.projection?.visibleRegion
            ?.latLngBounds
        val northEastPoint = latLngBounds?.northEast
        val southWestPoint = latLngBounds?.southWest
        val centerPoint = latLngBounds?.center
        val zoomLevel = mapboxMap?.cameraPosition?.zoom

        if(northEastPoint != null && southWestPoint != null && centerPoint != null && zoomLevel != null) {
            // Store values locally in ViewModel
            searchResultViewModel.setLastLocationValues(
                northEastPoint,
                southWestPoint,
                centerPoint,
                zoomLevel
            )

            // Store Zoom Level in map view ViewModel
            mapViewVenueModel.setCurrentZoomLevel(zoomLevel)

        }
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>) {

    }

    /**
     * Reached through PermissionsManager after the user answers; on grant, location setup reruns
     * with the current style, which getStyle hands over once it has loaded.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            mapboxMap?.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    enableLocationComponent(style)
                }
            })
        } else {
            Toast.makeText(this@OfflineMapDetails, "permission not granted", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * With location permission and a loaded style, activates the map's location component;
     * otherwise asks for permission, and the answer comes back through onRequestPermissionsResult
     * to onPermissionResult.
     */
    private fun enableLocationComponent(loadedMapStyle: Style?) {
        // Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(this@OfflineMapDetails) && loadedMapStyle != null) {

            // Get an instance of the component
            locationComponent = mapboxMap?.locationComponent

            // Activate with a built LocationComponentActivationOptions object
            locationComponent?.activateLocationComponent(
                LocationComponentActivationOptions.builder(
                    this@OfflineMapDetails,
                    loadedMapStyle
                ).build()
            )

            if (ActivityCompat.checkSelfPermission(
                    this@OfflineMapDetails,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this@OfflineMapDetails,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this@OfflineMapDetails, Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    this@OfflineMapDetails,
                    "Location access permission not granted",
                    Toast.LENGTH_SHORT
                ).show()

                val centerCoordinates = LatLng(38.573936, -92.603760)
                moveCameraToSelectedRegion(centerCoordinates, 9.0)
            } else {
                // The camera follows the device location and the location marker shows its
                // heading.
                locationComponent?.setLocationComponentEnabled(true)

                // Set the component's camera mode
                locationComponent?.cameraMode = CameraMode.TRACKING

                // Set the component's render mode
                locationComponent?.renderMode = RenderMode.COMPASS

                val latitude = locationComponent?.lastKnownLocation?.latitude
                val longitude = locationComponent?.lastKnownLocation?.longitude
                // The last known location can be null, in which case nothing is stored.
                if(latitude != null && longitude != null) {
                    Util.storeUserCurrentLocation(latitude, longitude)
                }
            }
        } else {
            // A new PermissionsManager is created for each request, with this activity as its
            // listener.
            permissionsManager = PermissionsManager(this@OfflineMapDetails)
            permissionsManager.requestLocationPermissions(this@OfflineMapDetails)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // A denial for request code 6036 shows a toast; only the first result is checked.
        if (requestCode == 6036 && grantResults.isNotEmpty() && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) Toast.makeText(
            this,
            "Permission Denied! Cannot load images.",
            Toast.LENGTH_SHORT
        ).show()
        // permissionsManager is lateinit and set only when a request was made here; reading it
        // before that would throw, hence the isInitialized check.
        if (::permissionsManager.isInitialized) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Eases the camera to the point at the given zoom over 200 ms, keeping the current tilt; does
     * nothing before the map is ready.
     */
    private fun moveCameraToSelectedRegion(currentLocation: LatLng, zoomV: Double) {
        val currentCameraPosition = mapboxMap?.cameraPosition
        if(currentCameraPosition == null) return

        val cameraPosition = CameraPosition.Builder()
            .target(currentLocation)
            .zoom(zoomV)
            .tilt(currentCameraPosition.tilt)
            .build()

        mapboxMap?.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200)
    }

    // Add the mapView lifecycle to the activity's lifecycle methods
    override fun onStart() {
        super.onStart()
        // Each MapView call follows the matching activity callback, which the map view needs to
        // start, resume, pause, stop and release its resources in step with the screen.
        mapViewVenue.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapViewVenue.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapViewVenue.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapViewVenue.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapViewVenue.onDestroy()
    }

    public override fun onLowMemory() {
        super.onLowMemory()
        mapViewVenue.onLowMemory()
    }
}
