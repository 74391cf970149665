/*
 * Popup the USGS charts show on a touched point: it writes the entry's y value into tvMarkerValue
 * and places itself centred above the point.
 */
package com.garverel.farwide.customviews

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.garverel.farwide.R

/**
 * Popup of the USGS water and temperature charts: the touched point's value.
 */
class USGSChartMarker(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {

    private val tvMarkerValue: TextView? = findViewById(R.id.tvMarkerValue)

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // A null entry leaves the text empty.
        tvMarkerValue?.text = e?.y?.toString().orEmpty()
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // Moves the marker left by half its width and up by its full height, so its bottom centre
        // sits on the touched point.
        return MPPointF(-(width / 2).toFloat(), -height.toFloat())
    }
}
