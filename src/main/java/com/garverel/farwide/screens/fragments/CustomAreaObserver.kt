/*
 * Reacts to each new non-empty custom-area JSON by showing the custom-area card half-expanded and
 * filling it from that JSON. It then posts a getUserCustomArea request whose response
 * CustomAreaJsonCallback uses to refine the same card. Before the request, it sets or resets the
 * shared fragment fields the callback reads or overwrites: customAreaJs, customAreaDeepLinkJs,
 * customMarkerNote, customMarkerSeq and customAreaPhotosList. The observed JSON is also handed to
 * the callback as its marker for the area name.
 */
package com.garverel.farwide.screens.fragments

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.serialization.json.JsonObject

internal class CustomAreaObserver <T>(val fragment: CustomAreaFragment) : Observer<JsonObject> {
    override fun onChanged(value: JsonObject) {
        // An empty object causes no UI change and no request.
        if(value.isEmpty()) return

        fragment.handleBackPressed()

        fragment.customAreaJs = value

        val tvNoteContent = fragment.requireView().findViewById<TextView>(R.id.tvNoteContent)
        tvNoteContent.text = ""
        // customAreaDeepLinkJs keeps the observed JSON even after the callback replaces
        // customAreaJs, and the callback's error paths read create_time from it.
        fragment.customAreaDeepLinkJs = value
        fragment.customMarkerNote = ""

        Util.showBottomSheet(Util.FarwideBottomSheets.CUSTOM_AREA_CARD_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.TRUE)

        fragment.customMarkerSeq = Util.getStringFromJsonObject(jsonObject = value, key = "custom_marker_seq")
        val tvCustomAreaName = fragment.requireView().findViewById<TextView>(R.id.tvCustomAreaName)
        tvCustomAreaName.text = Util.getStringFromJsonObject(jsonObject = value, key = "marker_name")

        val tvSubtitle1 = fragment.requireView().findViewById<TextView>(R.id.tvSubtitle1)
        tvSubtitle1.text = fragment.getString(R.string.str_created_on)

        val ncsvCustomAreaContent= fragment.requireView().findViewById<NestedScrollView>(R.id.customAreaContentScrollView)
        // Scrolls the content back to the top so a newly selected area does not open at the
        // previous scroll position.
        ncsvCustomAreaContent.fullScroll(View.FOCUS_UP)

        //Hide the waypoint holder and show progress bar
        fragment.customWayPointContentHolder.visibility = View.GONE
        fragment.progressBar.visibility = View.VISIBLE

        // Photos from the previously shown area are dropped before the callback appends this
        // area's URLs.
        fragment.customAreaPhotosList.clear()

        val tvSubtitle = fragment.requireView().findViewById<TextView>(R.id.tvSubtitle1)
        tvSubtitle.text = fragment.getString(R.string.str_created_on) + " " + Util.getStringFromJsonObject(jsonObject = fragment.customAreaDeepLinkJs  , "create_time")

        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", fragment.customAreaDeepLinkJs.toString())

        val markerType = Util.getStringFromJsonObject(jsonObject = fragment.customAreaDeepLinkJs, "marker_type")
        if (markerType.contentEquals("line")) {
            fragment.ivCustomAreaIcon.setImageResource(R.drawable.drawline)
            val tvAreaSizeTitle = fragment.requireView().findViewById<TextView>(R.id.tvAreaSizeTitle)
            tvAreaSizeTitle.text = fragment.getString(R.string.str_total_length)
        } else {
            fragment.ivCustomAreaIcon.setImageResource(R.drawable.draw_shape)
            val tvAreaSizeTitle = fragment.requireView().findViewById<TextView>(R.id.tvAreaSizeTitle)
            tvAreaSizeTitle.text = fragment.getString(R.string.str_total_area)
        }

        // length takes precedence over meta_info, which is a JSON string parsed to read
        // total_area. For example, {"length":"2.1 mi"} shows "2.1 mi", and a JSON with neither key
        // shows "0.0 sq mi".
        var areaSize = ""
        if (fragment.customAreaDeepLinkJs.containsKey("length")) {
            areaSize = Util.getStringFromJsonObject(jsonObject = fragment.customAreaDeepLinkJs, key = "length")
        } else if (fragment.customAreaDeepLinkJs.containsKey("meta_info")) {
            val areaMetaData = Util.getStringFromJsonObject(jsonObject = fragment.customAreaDeepLinkJs, key = "meta_info")
            val areaMetaDataJs = Util.convertStringToJson(jsonString = areaMetaData)
            areaSize = Util.getStringFromJsonObject(jsonObject = areaMetaDataJs, key = "total_area")
        }

        val tvAreaSize = fragment.requireView().findViewById<TextView>(R.id.tvAreaSize)
        tvAreaSize.text = if (areaSize.isNotEmpty()) areaSize else "0.0 sq mi"

        //Hide the progress bar and show waypoint content holder
        fragment.progressBar.visibility = View.GONE
        fragment.customWayPointContentHolder.visibility = View.VISIBLE

        // custom_marker_seq, read from the observed JSON above, identifies the area to fetch;
        // fetch_all is sent as the string "false".
        val requestData = mutableMapOf(
            "cmd" to "getUserCustomArea",
            "custom_marker_seq" to fragment.customMarkerSeq,
            "fetch_all" to "false"
        )
        // The response string is passed to CustomAreaJsonCallback, bound to this observer and to
        // the observed value.
        fragment.apiController.post("api_v2", params = requestData, requestTag="getUserCustomArea", completionHandler=CustomAreaJsonCallback(observer = this@CustomAreaObserver, marker = value))
    }
}
