/*
 * Hosts a map view, passes each lifecycle callback on to it, and lets the user name and download a
 * fixed rectangular map region for offline use. Tapping the download button opens a name dialog. A
 * non-empty name is wrapped in JSON metadata and sent, with a tile-pyramid definition, to the
 * offline manager. The manager's callbacks then drive the progress bar. startProgress and
 * endProgress share the isEndNotified flag, so the final toast and the re-enabling of the button
 * happen once per download.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.garverel.farwide.R
import kotlin.math.roundToInt
import org.json.JSONObject
import timber.log.Timber

class DownloadOfflineMapActivity : AppCompatActivity() {
    private var mapboxMap: MapboxMap? = null
    /**
     * Reset by startProgress and set by endProgress, so repeated end calls do nothing until the
     * next download starts.
     */
    private var isEndNotified = false
    /**
     * Charset used to turn the metadata JSON string into bytes.
     */
    val JSON_CHARSET = "UTF-8"
    /**
     * JSON key under which the user's region name is stored in the region metadata.
     */
    val JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME"
    lateinit var progressBar: ProgressBar
    lateinit var mapView: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapbox must be initialized with the access token before setContentView inflates the
        // layout containing the MapView.
        Mapbox.getInstance(applicationContext, getString(R.string.mapbox_access_token))
        setContentView(R.layout.activity_download_offline_map)
        val actionBar = supportActionBar
        actionBar?.hide()
        mapView = findViewById(R.id.mapView)
        // The saved state must reach the map view here so it can restore its camera and style.
        mapView.onCreate(savedInstanceState)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        findViewById<TextView>(R.id.btnDownload).setOnClickListener(View.OnClickListener {
            showDownloadOfflinePackDialog()
        })
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        // For pause, stop and destroy, the map view is told before super; for start and resume it
        // is told after super.
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * The button is disabled so a second download cannot start while one is running. The bar stays
     * indeterminate until a precise resource count arrives.
     */
    private fun startProgress() {

        // Disable buttons
        findViewById<TextView>(R.id.btnDownload).setEnabled(false)

        // Start and show the progress bar
        isEndNotified = false
        progressBar.setIndeterminate(true)
        progressBar.setVisibility(View.VISIBLE)
    }

    /**
     * Switches the bar to determinate; the value is expected in 0–100, matching the bar's default
     * maximum.
     */
    fun setPercentage(percentage: Int) {
        progressBar.setIndeterminate(false)
        progressBar.setProgress(percentage)
    }

    fun endProgress(message: String) {
        // Don't notify more than once
        if (isEndNotified) {
            return
        }

        // Enable buttons
        findViewById<TextView>(R.id.btnDownload).setEnabled(true)

        // Stop and hide the progress bar
        isEndNotified = true
        progressBar.setIndeterminate(false)
        progressBar.setVisibility(View.GONE)

        // Show a toast
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun showDownloadOfflinePackDialog() {
        // Showing a dialog for a finishing or destroyed activity would fail to attach its window,
        // so the request is dropped.
        if (isFinishing || isDestroyed) {
            return
        }
        val builder = AlertDialog.Builder(this)
        val regionNameEdit = EditText(this)
        builder.setTitle("Offline Map Name")
            .setView(regionNameEdit)
            .setMessage("")
            .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                val regionName = regionNameEdit.text.toString()
                // An empty name shows a toast and downloads nothing. Names made only of spaces are
                // not empty and pass through.
                if (regionName.length == 0) {
                    Toast.makeText(
                        this@DownloadOfflineMapActivity,
                        "Error",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    downloadRegion(regionName)
                }
            })
            .setNegativeButton(
                "Cancel"
            ) { dialog, which -> // Make sure the dialog is dimissed
                dialog.cancel()
            }
        builder.show()
    }


    private fun downloadRegion(offlineMapPackName: String){
        startProgress()
        val offlineManager = OfflineManager.getInstance(this)
        // The builder spans both corners, giving a box from latitude 37.6744 to 37.7897 and
        // longitude -119.6815 to -119.5073.
        val latLngBounds = LatLngBounds.Builder()
            .include(LatLng(37.7897, -119.5073))
            .include(LatLng(37.6744, -119.6815))
            .build()
        // Tiles for zoom levels 10 through 20 are fetched at the screen's pixel density.
        val definition = OfflineTilePyramidRegionDefinition(
            "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json",
            latLngBounds,
            10.0,
            20.0,
            this.resources.displayMetrics.density
        )

// Build a JSONObject using the user-defined offline region title,
// convert it into string, and use it to create a metadata variable.
// The metadata variable will later be passed to createOfflineRegion()
        var metadata: ByteArray? = null
        try {
            // For a name "Trail" the metadata becomes the UTF-8 bytes of
            // {"FIELD_REGION_NAME":"Trail"}.
            val jsonObject = JSONObject()
            jsonObject.put(JSON_FIELD_REGION_NAME, offlineMapPackName)
            val json = jsonObject.toString()
            metadata = json.toByteArray(charset(JSON_CHARSET))
        } catch (exception: Exception) {
            Log.e("", "Failed to encode metadata: " + exception.message)
        }

// Create the offline region and launch the download
        if (metadata != null) {
            offlineManager.createOfflineRegion(definition, metadata, object :
                OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    // Setting the state to active starts the download. The observer set next
                    // receives its progress.
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                       // Example: 250 of 1000 resources completed gives 25.0, which becomes 25 on
                       // the bar.
                       val percentage: Double = if (status.requiredResourceCount >= 0) 100.0 * status.completedResourceCount / status.requiredResourceCount else 0.0
                            if (status.isComplete){
                                endProgress("Success")
                                Log.d("Success", "Region downloaded successfully.")
                            }else{
                                // Only precise counts move the bar; estimated counts leave it
                                // indeterminate.
                                if(status.isRequiredResourceCountPrecise){
                                    setPercentage(percentage.roundToInt())
                                    Log.d("Downloading",percentage.toString())
                                }
                            }
                        }

                        // Region errors are only logged; the progress bar and button keep their
                        // current state.
                        override fun onError(error: OfflineRegionError) {
                            Timber.e("onError reason: %s", error.reason)
                            Timber.e("onError message: %s", error.message)
                        }

                        // Exceeding the tile count limit ends the progress with an error toast.
                        override fun mapboxTileCountLimitExceeded(limit: Long) {
                            Log.e("Error", "Mapbox tile count limit exceeded: " + limit
                            )
                            endProgress("Error")
                        }
                    })
                }

                // Called when the region itself could not be created, so no download ever starts.
                override fun onError(error: String) {
                    Log.e(
                        "Error",
                        "Error: " + error
                    )
                    endProgress("Error")
                }
            })
        }

    }
}
