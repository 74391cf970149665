package com.garverel.farwide.screens.mapview

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.garverel.farwide.R
import com.garverel.farwide.Util

// This file shows one part of the MapFragment class: the offline map dialogs,
// the permission and progress handling, and the location setup.
// Members used here but declared in other parts of the class:
//   private fun moveCameraToSelectedRegion(latLng: LatLng, zoomLevel: Double)
//   private fun downloadRegion(offlineMapPackName: String, mapStyleUrl: String)
class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {

    lateinit var appContext: Context

    //Map
    var mapView: MapView? = null
    var mapboxMap: MapboxMap? = null
    lateinit var progressBar: ProgressBar
    private lateinit var tvDownloadButton: CardView
    private var isEndNotified: Boolean = false

    lateinit var mapViewModel : MapViewModel

    private var locationComponent: LocationComponent? = null
    lateinit var permissionsManager : PermissionsManager

    /**
     * Index -1 means no offline region has this name, and the camera is left where it is.
     */
    private fun showOfflineRegionOnMap(packName: String){

        val offlineList = mapViewModel.getOfflineMapsList()
        val indexOfSelectedMap = mapViewModel.getOfflineMapIndexByName(packName)
        if(indexOfSelectedMap > -1){
            // Every region definition is cast to OfflineTilePyramidRegionDefinition; any other
            // definition type throws ClassCastException here.
            val bounds = (offlineList.get(indexOfSelectedMap).definition as OfflineTilePyramidRegionDefinition).bounds
            // The camera goes to the centre of the region's bounds at its lowest downloaded zoom
            // level.
            val zoom = (offlineList.get(indexOfSelectedMap).definition as OfflineTilePyramidRegionDefinition).minZoom;
            val cameraPosition = CameraPosition.Builder()
                .target(bounds.center)
                .zoom(zoom).build()
            mapboxMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        }

        return;
    }

    /**
     * Returns true when either fine or coarse location access is granted.
     */
    private fun checkSelfPermission() : Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }


    @SuppressWarnings("MissingPermission")
    internal fun enableLocationComponent(loadedMapStyle: Style?) {
        if(PermissionsManager.areLocationPermissionsGranted(context) && loadedMapStyle != null){

            locationComponent = mapboxMap?.getLocationComponent()

            locationComponent?.run {
                activateLocationComponent(
                    LocationComponentActivationOptions.builder(
                        appContext,
                        loadedMapStyle
                    ).build()
                )
            }

            // This block runs only when fine location, coarse location and phone state are all
            // denied. It shows a toast, moves to a fixed position at zoom 9 and returns before
            // tracking is enabled.
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) {

                Toast.makeText(
                    requireContext(),
                    "Location access permission not granted",
                    Toast.LENGTH_SHORT
                ).show();
                moveCameraToSelectedRegion(LatLng(38.573936, -92.60376), 9.0)
                return;
            }

            // The component must already be activated with a style before it is enabled; Mapbox
            // throws if it is enabled first.
            locationComponent?.setLocationComponentEnabled(true)
            locationComponent?.setCameraMode(CameraMode.TRACKING)
            locationComponent?.setRenderMode(RenderMode.COMPASS)

            // lastKnownLocation is null when there is no fix yet, so a location is stored only
            // when both coordinates are present.
            val locObj = locationComponent?.lastKnownLocation;
            val lat : Double? = locObj?.latitude
            val long : Double? = locObj?.longitude

            if(lat != null && long != null){
                Util.storeUserCurrentLocation(lat,long);
            }
        } else {
            // The manager is kept in a field because onRequestPermissionsResult forwards to it.
            // That lateinit field must be set before any result arrives, or reading it throws
            // UninitializedPropertyAccessException.
            permissionsManager = PermissionsManager(this as PermissionsListener?)
            permissionsManager?.requestLocationPermissions(activity)
        }
    }

    override fun onExplanationNeeded(list: MutableList<String>?) {
    }

    override fun onPermissionResult(granted : Boolean) {
        if(granted){
            // Location setup is retried only if the map style is already loaded; otherwise nothing
            // happens here.
            mapboxMap?.getStyle()?.let { enableLocationComponent(it) }
        } else {
            Toast.makeText(requireContext(), "Location Permission not granted.", Toast.LENGTH_SHORT).show();
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Only results for request code 6036 can show this toast. An empty grantResults array, as
        // from a cancelled request, shows nothing.
        if(requestCode == 6036) {
            if (grantResults.size != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(requireContext(), "Permission Denied! Cannot load images.", Toast.LENGTH_SHORT).show()
            }
        }
        // Every result is forwarded, whatever its code, so the Mapbox manager can call
        // onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //Offline Maps Download
    private fun startProgress() {
        // Disable buttons
        tvDownloadButton.setEnabled(false)
        // Start and show the progress bar
        isEndNotified = false
        // The bar stays indeterminate until the first setPercentage call.
        progressBar.setIndeterminate(true)
        progressBar.setVisibility(View.VISIBLE)
    }

    /**
     * Switches the bar to determinate. The value is read against the bar's max, which is 100 by
     * default.
     */
    internal fun setPercentage(percentage: Int) {
        progressBar.setIndeterminate(false)
        progressBar.setProgress(percentage)
    }

    /**
     * isEndNotified turns repeated calls into no-ops until startProgress resets it. Any non-empty
     * message shows the fixed success toast, and an empty one ends silently. Exceptions are
     * swallowed; for example, requireContext throws when the fragment is detached, but by then the
     * button and bar are already reset.
     */
    internal fun endProgress(message: String) {
        // Don't notify more than once
        try {
            if (isEndNotified) {
                return
            }
            tvDownloadButton.setEnabled(true)
            // Stop and hide the progress bar
            isEndNotified = true
            progressBar.setIndeterminate(false)
            progressBar.setVisibility(View.GONE)
            // Show a toast
            if (message.length > 0) {
                Toast.makeText(requireContext(), "Map downloaded successfully.", Toast.LENGTH_LONG).show()
            }
        } catch (exe: Exception) {

        }
    }

    private fun showAlertDialog(strTitle: String, strMessage: String) {
       // requireActivity and requireContext throw when the fragment is not attached, so a detached
       // fragment shows nothing.
       if(!isAdded())
           return;

        val alertDialogBuilder = AlertDialog.Builder(requireActivity())
        alertDialogBuilder.setTitle(strTitle)
        alertDialogBuilder.setMessage(strMessage)
        alertDialogBuilder.setNegativeButton(R.string.str_ok, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        var alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);

        // Dialog buttons exist only once the dialog is shown, so the margin change runs in the
        // show listener. The 20 margin is in raw pixels.
        alertDialog.setOnShowListener { dialog ->
            requireContext()
            val dialog = dialog as AlertDialog
            val message = dialog.window
            val ok: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val parms = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val marg = 20
            parms.setMargins(marg,0, marg,0)
            ok.layoutParams = parms
        }

        alertDialog.show();
        return;
    }

    private fun showAlert(strTitle: String, strMessage: String){

        val alertBuilder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        val strTitle1 = SpannableString(strTitle)
        // The span covers the whole string, so the title is centred.
        strTitle1.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0, strTitle1.length, 0
        )
        alertBuilder.setTitle(strTitle1)!!

        val strMessage1 = SpannableString(strMessage)
        strMessage1.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0, strMessage1.length, 0
        )

        alertBuilder.setMessage(strMessage1)
        alertBuilder.setCancelable(true)
        alertBuilder.setNeutralButton(
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )

        val alert = alertBuilder.create()
        alert.show()
        // getButton is called after show() because the buttons are not created before then.
        val ok: Button = alert.getButton(AlertDialog.BUTTON_NEUTRAL)
        val parms = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        parms.weight = 1.0f
        parms.gravity = Gravity.CENTER
        // This margin is 100 raw pixels on each side.
        val marg = 100
        parms.setMargins(marg,0, marg,0)
        // The button's parent is assumed to be a LinearLayout; any other layout throws
        // ClassCastException. Its second child is hidden.
        val p = ok.parent as LinearLayout
        val v = p.getChildAt(1)
        v.visibility = View.GONE
        ok.layoutParams = parms

        return;
    }



    private fun showDownloadConfirmDialogNew() {

        if(!isAdded())
            return;
        // An empty saved style falls back to the default style.
        var currentActiveMapStyle : String = Util.getStringFromSharedPreferences(requireActivity(), "active_map_style");
        if(currentActiveMapStyle.length == 0)
        {
            currentActiveMapStyle = "https://data.mapstyles.example/g/dev-geojson/prod_style_v5.json";
        }

        // Only the exact satellite style string selects the satellite name prefix; every other
        // style uses the default prefix.
        val defaultMapPackNamePreFix = if (currentActiveMapStyle.contentEquals("https://data.mapstyles.example/g/dev-geojson/prod_style_sat_v5.json")) getString(R.string.satellite_offline_map_prefix) else getString(
            R.string.default_offline_map_prefix)
        val dialogBuilder = AlertDialog.Builder(requireActivity())
        val dialogView = layoutInflater.inflate(R.layout.custom_download_confirm_dialog_offlinemap, null)
        dialogBuilder.setView(dialogView)

        val alertDownloadMap = dialogBuilder.create()
        val window = alertDownloadMap.window
        if (window != null)
        {
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        alertDownloadMap.setCancelable(false);

        val etMapName = dialogView.findViewById<EditText>(R.id.etName)
        // The name field is pre-filled with a pack name built from the chosen prefix.
        etMapName.setText(mapViewModel.getNewOfflineMapPackName(defaultMapPackNamePreFix))
        dialogView.findViewById<TextView>(R.id.tvDismiss).setOnClickListener(View.OnClickListener {
            (dialogView.findViewById(R.id.etName) as EditText).clearFocus()
            changeKeyboardFocus()
            alertDownloadMap.dismiss()
        })

        dialogView.findViewById<TextView>(R.id.tvReload).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val name = (dialogView.findViewById(R.id.etName) as EditText).text.toString();

                // An empty name shows a toast and closes the dialog without downloading. A name of
                // only spaces is not empty and is accepted.
                if(name.length == 0){
                    Toast.makeText(requireContext(), "Map name should not be empty.", Toast.LENGTH_SHORT).show()
                    alertDownloadMap.dismiss()
                } else {
                    (dialogView.findViewById(R.id.etName) as EditText).clearFocus();
                    // The download is started with the style read when the dialog opened, not the
                    // style saved at the time of the click.
                    downloadRegion(name,currentActiveMapStyle);
                    changeKeyboardFocus();
                    alertDownloadMap.dismiss()
                }
            }
        })

        alertDownloadMap.show()
    }

    private fun showDownloadOfflinePackDialog() {

        if(!isAdded())
            return;
        var currentActiveMapStyle : String = Util.getStringFromSharedPreferences(requireActivity(), "active_map_style");
        if(currentActiveMapStyle.length == 0)
        {
            currentActiveMapStyle = "https://data.mapstyles.example/g/dev-geojson/prod_style_v5.json";
        }

        val defaultMapPackNamePreFix = if (currentActiveMapStyle.contentEquals("https://data.mapstyles.example/g/dev-geojson/prod_style_sat_v5.json")) getString(R.string.satellite_offline_map_prefix) else getString(R.string.default_offline_map_prefix)

        val alertDialog = AlertDialog.Builder(requireActivity())

        // Create the EditText for the region name
        val regionNameEdit = EditText(context)
        regionNameEdit.setSingleLine()
        // Names are kept to one line and at most 128 characters.
        regionNameEdit.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(128)))
        regionNameEdit.setText(mapViewModel.getNewOfflineMapPackName(defaultMapPackNamePreFix))

        // Build the dialog box
        val dialog = alertDialog.setTitle("Offline Map Name")
            .setView(regionNameEdit)
            .setMessage("")
            .setPositiveButton("OK",
                DialogInterface.OnClickListener { dialog, i ->
                    // Require a region name to begin the download.
                    // If the user-provided string is empty, display
                    // a toast message and do not begin download.
                    val regionName = regionNameEdit.text.toString()
                    // A positive button closes the dialog either way, so an empty name needs the
                    // dialog to be opened again.
                    if (regionName.length == 0) {
                        Toast.makeText(requireContext(), "Map name should not be empty.", Toast.LENGTH_SHORT).show()
                    } else {
                        // Begin download process
                        downloadRegion(regionName,currentActiveMapStyle);
                    }
                }
            )
            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })

        val alert1 = dialog.create()
        alert1.setCancelable(false);
        // This listener resizes the negative "Cancel" button, not the positive one.
        alert1.setOnShowListener { dialog ->
            requireContext()
            val dialog = dialog as AlertDialog
            val message = dialog.window
            val ok: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val parms = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val marg = 20
            parms.setMargins(marg,0, marg,0)
            ok.layoutParams = parms
        }
        alert1.show()



    }

    /**
     * The map view takes focus away from the name field before the soft keyboard is hidden.
     */
    internal fun changeKeyboardFocus(){
        mapView?.isFocusableInTouchMode = true
        mapView?.isFocusable = true
        mapView?.requestFocus()
        mapView?.let { Util.hideSoftKeyboard(requireContext(), it) }
    }
}
