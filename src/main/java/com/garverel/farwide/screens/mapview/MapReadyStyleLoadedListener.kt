/*
 * Finishes map setup once the style loads, but only while the fragment still has a map view. It
 * enables the location component, sets the compass margin and adds a scale bar. It then sets the
 * progress colours, the custom draw sources and the list of downloaded maps, and finally observes
 * the pin-and-area ready flag. The scale bar text and the progress views share one colour
 * resource, chosen from the style URL.
 */
package com.garverel.farwide.screens.mapview

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.maps.UiSettings
import com.mapbox.pluginscalebar.ScaleBarOptions
import com.mapbox.pluginscalebar.ScaleBarPlugin
import com.garverel.farwide.R

internal class MapReadyStyleLoadedListener(
    val fragment: MapFragment,
    val mapboxMap: MapboxMap,
    val mapStyle: String
) : Style.OnStyleLoaded {

    override fun onStyleLoaded(it: Style) {
        val mapView = fragment.mapView
        if (mapView != null) {
            fragment.enableLocationComponent(it)
            val uiSettings: UiSettings = mapboxMap.uiSettings
            // The arguments are left, top, right and bottom, so only the top margin, 120, is set.
            uiSettings.setCompassMargins(0, 120, 0, 0)
            val pluginScaleBar = ScaleBarPlugin(mapView, mapboxMap)
            val scaleOptions = ScaleBarOptions(fragment.appContext)
            // The dark text colour is used only with this map style
            fragment.textColorId =
                if (mapStyle.contentEquals("https://data.mapservice.example/g/dev-geojson/prod_style_v5.json")) R.color.farwideTextColorDark else R.color.white
            // ScaleBarOptions takes colour resource IDs, while the progress views below need the
            // resolved colour, so that is looked up with ContextCompat.
            scaleOptions.setTextSize(16f).setTextColor(fragment.textColorId)
                .setPrimaryColor(R.color.farwideTextColorDark).setBarHeight(10f)
                .setBorderWidth(2f).setMetricUnit(true).setRefreshInterval(15).setMarginTop(10f)
                .setMarginLeft(16f).setTextBarMargin(15f)
            val progressColor =
                ContextCompat.getColor(fragment.requireContext(), fragment.textColorId)
            fragment.tvProgress.setTextColor(progressColor)
            fragment.progressBar.progressTintList = ColorStateList.valueOf(progressColor)
            fragment.updateCustomDrawSources(it)
            pluginScaleBar.create(scaleOptions)
            fragment.fetchDownloadedOfflineMapsList()
            // The observer is tied to the view's lifecycle, so it stops once the fragment's view
            // is destroyed.
            fragment.mapViewModel.getCustomPinAndAreaDataReadyFlag().observe(
                fragment.getViewLifecycleOwner(),
                MapReadyObserver(this)
            )
        }
    }
}
