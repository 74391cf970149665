/*
 * Fills an MPAndroidChart marker with the species name, count and percentage for the touched bar
 * segment. barDataMap maps a bar's x value to its per-stack counts, and speciesList is indexed by
 * stack index. The text views are looked up once, on the first refresh.
 */
package com.garverel.farwide.customviews

import android.content.Context
import android.widget.TextView

import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.garverel.farwide.R

import java.text.NumberFormat

class CustomMarker(
    context: Context,
    layoutResource: Int,
    private val barDataMap: Map<Float, FloatArray>,
    private val speciesList: ArrayList<String>): MarkerView(context, layoutResource) {


    private var tvSpeciesName : TextView? =null
    private var tvSpeciesCount : TextView? =null
    private var tvPercentValue : TextView? =null

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        if(tvSpeciesName==null){
            tvSpeciesName = findViewById(R.id.tvSpeciesName)
            tvSpeciesCount = findViewById(R.id.tvCount)
            tvPercentValue = findViewById(R.id.tvPercentValue)
        }
        var speciesName=""
        var percentValue = 100
        var countValue=""
        // Both the entry and the highlight are assumed non-null; the !! operators throw otherwise.
        val yValue = e!!.y
        val xValue = e.x
        val counts = barDataMap[xValue]

        if(highlight!!.isStacked){
            if(highlight.stackIndex<speciesList.size){
                speciesName =speciesList[highlight.stackIndex]
            }
            // For a stacked BarEntry, y is the sum of its stack, so the percentage is that
            // segment's share, truncated. For example, counts [30,70] give y 100, and stackIndex 0
            // shows 30%. Throws if barDataMap has no entry for x.
            percentValue=counts?.get(highlight.stackIndex)?.div(yValue)?.times(100)?.toInt()!!
            countValue= NumberFormat.getIntegerInstance().format(counts[highlight.stackIndex])
        }else{
            if(speciesList.isNotEmpty()){
                speciesName=speciesList[0]
            }
            countValue=yValue.toInt().toString()
        }
        tvSpeciesName?.text=speciesName
        tvSpeciesCount?.text = countValue
        tvPercentValue?.text="$percentValue%"
        super.refreshContent(e, highlight)
    }

    /**
     * Centres the marker horizontally above the touch point; for example, a width of 200 and a
     * height of 80 give an offset of (-100, -80).
     */
    override fun getOffset(): MPPointF {
        return MPPointF(-(width / 2).toFloat(),-height.toFloat())
    }
}
