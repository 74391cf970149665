package com.garverel.farwide.screens.mapview

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Handler
import android.util.Log
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject

class MapFragment : Fragment(), OnMapReadyCallback ,
	PermissionsListener {
	lateinit var appContext: Context
	lateinit var mapViewModel: MapViewModel
	lateinit var searchResultViewModel: SearchResultViewModel
	lateinit var areaCardViewModel: AreaCardHolderViewModel
	var mapboxMap: MapboxMap? = null
	val apiController = BackendAPIController(service as BackendServiceInterface)
	lateinit var offlineManager: OfflineManager

	/**
	 * An empty string means nothing is highlighted; resetLayers restores this state.
	 */
	private var highlightedCard: String = ""
	private var highlightedLayerType: String = ""
	private var customPinsList = ArrayList<FarwideCustomPin>()
	lateinit var currentMapStyle: Style

	///////////////////////////////////////////////////////////////////////////
	// Show the private land disclaimer only once.
	// Note: The shared preference is written when the disclaimer is shown;
	//       if that shared preference is already initialized, don't show this disclaimer
	///////////////////////////////////////////////////////////////////////////
	fun showPrivateLandDisclaimer() {
		val prefs = requireContext().getSharedPreferences("private-land-opened-disclaimer", Context.MODE_PRIVATE)
		val privateLandOpenedDisclaimerKey = "private-land-opened-disclaimer"
		if (!prefs.contains(privateLandOpenedDisclaimerKey)) { // Not been initialized, so show disclaimer
			//  First record in that sharedPreference that the disclaimer has been shown
			val editor = prefs.edit()
			// The flag is written before the dialog is built, so the disclaimer counts as shown
			// even if the fragment is detached and no dialog appears. Only the key's presence is
			// checked above, so any stored value suppresses it.
			editor.putBoolean(privateLandOpenedDisclaimerKey, true)
			editor.apply()

			// Now show disclaimer

			val strMessage = getString(R.string.private_land_disclaimer)
			showDisclaimerAlertDialog("Disclaimer", strMessage)
		}
	}

	private fun showDisclaimerAlertDialog(strTitle: String, strMessage: String) {
		// requireActivity() throws when the fragment is detached, so the dialog is skipped
		// instead.
		if(!isAdded)
			return

		// Create an alert dialog
		val builder = AlertDialog.Builder(requireActivity())
		builder.setTitle(strTitle)
		builder.setMessage(strMessage)
		builder.setNegativeButton(R.string.str_ok) { dialog, _ -> dialog.dismiss() }

		val alert = builder.create()

		// Back and outside touches cannot close the dialog; only the OK button dismisses it.
		alert.setCancelable(false)

		// Code to change the button to fit screen size
		alert.setOnShowListener(object : DialogInterface.OnShowListener {
			override fun onShow(di: DialogInterface?) {
				requireContext()
				val dialog = di as AlertDialog
				val nButton = dialog.window
				val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

				val infoPositive = LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				)
				// Margins are in raw pixels, not dp.
				infoPositive.setMargins(20, 0, 20, 0)
				btnNegative.layoutParams = infoPositive
			}
		})
		alert.show()

		// End: Code to change the button to fit screen size
	}

	fun removeUnsavedCustomPin() {
		val iterator = customPinsList.iterator()
		while (iterator.hasNext()) {
			val farwideCustomPin = iterator.next()
			val pinSeq = farwideCustomPin.getPinSeq()
			// Pins whose sequence is "0" count as unsaved. Removing them through the iterator
			// avoids ConcurrentModificationException during the loop.
			if (pinSeq.contentEquals("0")) {
				iterator.remove()
			}
		}
	}

	private fun addWayPointsLayer(style: Style) {

		val iconBitmap = mapViewModel.iconBitmap
		val icon_id = mapViewModel.iconBitmapId
		val markerIdentifier = "custom-pin-icon"

		// The third argument registers the icon as an SDF image; without it the pin_color tint set
		// below has no effect on the icon.
		style.addImage(markerIdentifier, iconBitmap, true)

		val layer = SymbolLayer("Selected Waypoints", "Custom Pin PI")
		layer.setSourceLayer("Custom Pin PI")

		layer.setProperties(PropertyFactory.iconImage(markerIdentifier))
		layer.setProperties(
			PropertyFactory.iconColor(
				Expression.match(
					Expression.get("pin_color"),
					Expression.color(Color.parseColor("#FF0000")),
					Expression.stop("A", Expression.color(Color.parseColor("#FF8C00"))),
					Expression.stop("B", Expression.color(Color.parseColor("#FF8C00"))),
					Expression.stop("C", Expression.color(Color.parseColor("#FF8C00"))),
					Expression.stop("D", Expression.color(Color.parseColor("#9ACD32"))),
					Expression.stop("E", Expression.color(Color.parseColor("#4480FF"))),
					Expression.stop("F", Expression.color(Color.parseColor("#008000"))),
					Expression.stop("G", Expression.color(Color.parseColor("#008000"))),
					Expression.stop("H", Expression.color(Color.parseColor("#008000"))),
					Expression.stop("I", Expression.color(Color.parseColor("#008000")))
				)
			)
		)

		style.addLayer(layer)

		layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))

	}


	private fun getBitmap(view: FrameLayout): Bitmap? {

		var returnedBitmap: Bitmap? = null

		// An unmeasured view has zero width or height, and createBitmap would throw, so null is
		// returned instead.
		if (view.height > 0 && view.width > 0) {

			// Define a bitmap with the same size as the view
			returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
			// Bind a canvas to it
			val canvas = Canvas(returnedBitmap)
			// Draw the view on the canvas
			view.draw(canvas)

		}
		//return the bitmap
		return returnedBitmap
	}

	private fun getBitmap(vectorDrawable: VectorDrawable): Bitmap {
		val bitmap = Bitmap.createBitmap(
			vectorDrawable.getIntrinsicWidth(),
			vectorDrawable.getIntrinsicHeight(),
			Bitmap.Config.ARGB_8888
		)
		val canvas = Canvas(bitmap)
		vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
		vectorDrawable.draw(canvas)
		Log.e("TAG", "getBitmap: 1")
		return bitmap
	}

	private fun getBitmap(context: Context, drawableId: Int): Bitmap? {
		Log.e("TAG", "getBitmap: 2")
		val drawable = ContextCompat.getDrawable(context, drawableId)
		// Bitmap resources are decoded afresh from the resource id; vectors are rasterized at
		// their intrinsic size, and all other drawable types throw.
		return if (drawable is BitmapDrawable) {
			BitmapFactory.decodeResource(context.resources, drawableId)
		} else if (drawable is VectorDrawable) {
			getBitmap(drawable)
		} else {
			throw IllegalArgumentException("unsupported drawable type")
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// To List the Maps which are downloaded -- offline maps
	///////////////////////////////////////////////////////////////////////////
	fun fetchDownloadedOfflineMapsList() {
		var offlineRegions: Array<OfflineRegion>? = arrayOf()

		// List to collect the downloaded regions
		val downloadedMapsList: MutableList<OfflineRegion> = ArrayList()

		// List offline maps
		offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
			override fun onList(regions: Array<OfflineRegion>?) {
				offlineRegions = regions
				// A null or empty result returns early, so any earlier offlineMapsList stays in
				// place. The callback runs asynchronously, after this method returns.
				if (offlineRegions.isNullOrEmpty()) return
				downloadedMapsList.addAll(offlineRegions!!)
				mapViewModel.offlineMapsList = offlineRegions!!
			}

			override fun onError(error: String?) {
				Log.e("OFFLINE", "Error: $error")
			}
		})
	}

	private fun openOfflinePack(pos: Int) {
		if (mapboxMap == null) return
		val offlineMapList = mapViewModel.offlineMapsList
		var offlineRegion:OfflineRegion? = null
			try {
				// An out-of-range pos leaves offlineRegion null, and the method then does nothing.
				offlineRegion = offlineMapList[pos]}
			catch (e:Exception){}

		if(offlineRegion!=null) {
			// Get the region bounds and zoom
			val bounds =
				(offlineRegion.getDefinition() as OfflineTilePyramidRegionDefinition).bounds
			// The camera goes to the centre of the region's bounds at the region's lowest
			// downloaded zoom.
			val regionZoom =
				(offlineRegion.getDefinition() as OfflineTilePyramidRegionDefinition).minZoom

			// Create new camera position
			val cameraPosition = CameraPosition.Builder()
				.target(bounds.getCenter())
				.zoom(regionZoom)
				.build()

			// Move camera to new position
			mapboxMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
			val navView: BottomNavigationView? = if (Util.getVal("NavView") != null) {
				Util.getVal("NavView") as BottomNavigationView
			} else {
				null
			}
			navView?.selectedItemId = R.id.navigation_map
			// In offline mode the explore sheet is not opened. Otherwise it opens 100 ms after the
			// camera move and tab switch.
			if(!Util.offlineModeFlag) {
				Handler().postDelayed(Runnable {
					Util.showBottomSheetShowLittle(
						Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
						1,
						4,
						Util.BottomSheetFlags.UNCHANGED,
						Util.BottomSheetFlags.UNCHANGED,
						requireContext()
					)
				}, 100)
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Fetch the Clicked Area data from server
	////////////////////////////////////////////////////////////////////////
	private fun fetchClickedAreaDataFromServer(uid: String) {
		val myMap = mutableMapOf<String,String>(
			"cmd" to "getCardDetailsByUid",
			"uid" to uid
		)

		apiController.post("openapi", myMap, "areaCardDetails") { response ->
			if (response != null) {
				areaCardViewModel.setClickedAreaCardInfo(response)
				Util.addRecentlyViewedCardToSharedPrefSet(requireActivity(), uid, response.toString(), "recently-viewed-areas")
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Now Fetch Area Card Data
	///////////////////////////////////////////////////////////////////////////
	fun getAreaCardDataByUid(uid: String) {
		// Method-1: First check if the given uuid already exists in our search results list, if yes use that data, Else fetch data from server
		var clickedAreaDataJson: JsonObject?
		clickedAreaDataJson = searchResultViewModel.getClickedAreaJsonFromSearchResult(uid)

		// Method-2: If no such item was found, go to our server & fetch the clicked area information
		if (clickedAreaDataJson.isNullOrEmpty()) {
			fetchClickedAreaDataFromServer(uid)
		} else {
			// Found the clicked area data information, set it and show it.
			// But first, check if the area is a overlapping area or not
			val isOverlappingArea = Util.getBooleanFromJsonObject(clickedAreaDataJson, "areas_overlapping")
			val subTyp = Util.getStringFromJsonObject(clickedAreaDataJson, "sub_type")
			// Overlapping areas are checked before sub_type and are not added to recently viewed.
			// Sub-types H and F open an area card; every other sub-type is shown as a POI card on
			// the explore sheet.
			if (isOverlappingArea) {
				Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "if1")
				searchResultViewModel.setClickedOverlappingCardInfo(clickedAreaDataJson)
			} else if (subTyp.contentEquals("H") || subTyp.contentEquals("F")){
				Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "if2")
				areaCardViewModel.setClickedAreaCardInfo(clickedAreaDataJson)
				val activity = requireActivity()
				val sharedPrefRecentlyViewedCardsArrSet = "recently-viewed-areas"
				Util.addRecentlyViewedCardToSharedPrefSet(activity, uid, clickedAreaDataJson.toString(), sharedPrefRecentlyViewedCardsArrSet)
			}
			else{
				Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "if3")
				val activity = requireActivity()
				val sharedPrefRecentlyViewedCardsArrSet = "recently-viewed-areas"
				Util.addRecentlyViewedCardToSharedPrefSet(activity, uid, clickedAreaDataJson.toString(), sharedPrefRecentlyViewedCardsArrSet)
				areaCardViewModel.setClickedPOICardJson(clickedAreaDataJson)
				Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
			}
		}
	}

	fun resetLayers(){
	try {
		// Layer ids containing PL or PG are read as line layers and those containing PI as symbol
		// layers. Any other id only clears the state below.
		if (highlightedLayerType.contains("PL") or highlightedLayerType.contains("PG")) {
			val check_cards = "[\"in\", \"custom_marker_seq\", \"$highlightedCard\"]"
			val selected_layer = currentMapStyle.getLayerAs<LineLayer>(highlightedLayerType)
			selected_layer?.setProperties(PropertyFactory.visibility(Property.NONE))
			selected_layer?.setFilter(Expression.raw(check_cards))
		} else if (highlightedLayerType.contains("PI")) {
			// pin_seq is compared unquoted, as a number: highlightedCard "12" gives ["in",
			// "pin_seq", 12]. Line layers above compare custom_marker_seq as the quoted string
			// "12".
			val check_cards = "[\"in\", \"pin_seq\", $highlightedCard]"
			val selected_layer = currentMapStyle.getLayerAs<SymbolLayer>(highlightedLayerType)
			selected_layer?.setProperties(PropertyFactory.visibility(Property.NONE))
			selected_layer?.setFilter(Expression.raw(check_cards))
		}
		highlightedCard = ""
		highlightedLayerType = ""
		areaCardViewModel.setResetMapHighlightedArea(false)
	}catch (_:Exception){}
	}

	override fun onExplanationNeeded(permissionsToExplain: List<String>?) {
		//implement if needed
		Toast.makeText(
			appContext,
			"Permission Explanation",
			Toast.LENGTH_LONG
		).show();
	}

	override fun onPermissionResult(granted: Boolean) {
		if(granted){
			mapboxMap?.getStyle(object : Style.OnStyleLoaded {
				override fun onStyleLoaded(style: Style) {
						enableLocationComponent(style)
						// currentMapStyle is set only once the style has loaded after permission
						// is granted. Until then resetLayers cannot use it.
						currentMapStyle = style
				}
			})
		}else{
			Toast.makeText(
				appContext,
				"permission not granted",
				Toast.LENGTH_LONG
			).show();
		}
	}
}
