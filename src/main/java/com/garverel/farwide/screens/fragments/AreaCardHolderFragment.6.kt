package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.garverel.farwide.R
import com.garverel.farwide.customviews.CustomMarker
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.PhotoVideoSliderAdapter
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.HuntingHarvestData
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {
    lateinit var viewModel: AreaCardHolderViewModel

    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()
    private var cardUid: String = ""
    private var harvestDataMap: MutableMap<String, Map<String, HuntingHarvestData>> = mutableMapOf()

    private lateinit var photoVideoSlider: RecyclerView
    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter

    private lateinit var barChart: BarChart
    private lateinit var tvHarvestDisclaimer: TextView

    private var appContext: Context? = null

    private fun populateHarvestGraph(huntArea: String, seasonType: String) {
        barChart.removeAllViews()

        try {
            // The map is copied from the view model only once. Later calls reuse the local copy
            // even if the view model's map has changed since. If both maps are empty, the chart is
            // left cleared.
            if (harvestDataMap.isEmpty()) {
                if (viewModel.get_harvestDataMap().isEmpty()) {
                    return
                }
                else {
                    harvestDataMap.putAll(viewModel.get_harvestDataMap())
                }
            }

            // Missing area or season data yields null, which gives one empty bar set and no axis
            // labels or legend.
            val huntingHarvestData: HuntingHarvestData? = harvestDataMap[huntArea]?.get(seasonType)?.copy()
            // The row length comes from the first graphData row, or 1 when there is none. Each bar
            // keeps entries 0..index2, which drops the last value of every row. For example, a
            // 4-value row gives lastIndex 3 and index2 2, so the bar stacks 3 values. A row
            // shorter than the first makes sliceArray throw, which the catch below logs.
            val index = huntingHarvestData?.graphData?.get(0)?.lastIndex ?: 1
            val index2 = index - 1

            val barEntries = ArrayList<BarEntry>()
            var barIndex = 0
            huntingHarvestData?.graphData?.forEach { yVals ->
                val values = yVals.sliceArray(0..index2)
                val barEntry = BarEntry(barIndex.toFloat(), values)
                barEntries.add(barEntry)
                barIndex++
            }

            // Stacked values of each bar, keyed by its x position, for the marker view
            val yVals = mutableMapOf<Float, FloatArray>()
            // Keys follow the same order as barIndex, so each x position maps to the stack drawn
            // there.
            var xPosition = 0
            barEntries.forEach {
                yVals[xPosition.toFloat()] = it.yVals
                xPosition++
            }

            val barDataSet = BarDataSet(barEntries, "Years")
            val data = BarData(barDataSet)

            barChart.setData(data)

            val speciesList = ArrayList<String>()
            huntingHarvestData?.let { data ->
                val bottomAxix = barChart.xAxis
                bottomAxix.valueFormatter = IndexAxisValueFormatter(data.yearsSet?.toList())
                data.speciesSet?.let { speciesList.addAll(it) }
                // The last species is dropped to match the value cut from each row, so species,
                // colours and stack segments line up by index. An empty speciesSet makes last()
                // throw, which is caught below.
                speciesList.remove(speciesList.last())
            }

            // One colour per species. The legend indexes colors by the same position, so both
            // lists must stay the same size.
            val colors = getChartColorsArray(speciesList.size)
            barDataSet.colors = colors
            barDataSet.highLightAlpha = 0
            barDataSet.setDrawValues(false)
            barDataSet.setDrawIcons(false)

            barChart.animateY(1000)

            barChart.setDrawMarkers(true)
            //To make data clickable and display a markerview
            val customMarkerView = appContext?.let { CustomMarker(it, R.layout.custom_marker_view, yVals, speciesList) }
            customMarkerView?.chartView = barChart

            barChart.setTouchEnabled(true)
            barChart.marker = customMarkerView

            //Create a legend with custom entries
            val legend = barChart.legend
            val legendEntries = mutableListOf<LegendEntry>()
            speciesList.forEachIndexed { index, s ->
                legendEntries.add(LegendEntry(s, Legend.LegendForm.CIRCLE, 8f, 8f, null, colors[index]))
            }
            legend.setCustom(legendEntries)

            //Reset disclaimer
            if (huntingHarvestData?.seasonDisclaimer.isNullOrEmpty()) {
                tvHarvestDisclaimer.visibility = View.GONE
            } else {
                tvHarvestDisclaimer.text = huntingHarvestData?.seasonDisclaimer
                tvHarvestDisclaimer.visibility = View.VISIBLE
            }

            // The chart is told to recompute only after data, formatter, colours and legend are
            // all set.
            barChart.notifyDataSetChanged()
        }
        catch(e: Exception) {
            e.printStackTrace()
            Log.d("BARCHART ERROR--","/Error: ${e.toString()}")
        }
    }

    /**
     * Indexes 0 to 3 take fixed chart colours, and any index from 4 up takes fw_green_color.
     */
    private fun getChartColorsArray(numberOfSpecies: Int) : ArrayList<Int> {
        val chartColors = ArrayList<Int>()
        for (i in 0 until numberOfSpecies) {
            val colorValue = when (i) {
                0 -> ContextCompat.getColor(requireContext(), R.color.chart_color1)
                1 -> ContextCompat.getColor(requireContext(), R.color.chart_color2)
                2 -> ContextCompat.getColor(requireContext(), R.color.chart_color3)
                3 -> ContextCompat.getColor(requireContext(), R.color.chart_color1)
                else -> ContextCompat.getColor(requireContext(), R.color.fw_green_color)
            }

            chartColors.add(colorValue)
        }

        return chartColors
    }

    private fun customizeBarChart() {
        //Customize CHART
        val bottomAxix = barChart.xAxis
        bottomAxix.setDrawGridLines(false)
        bottomAxix.setDrawAxisLine(false)
        // A step of 1 keeps one label per bar index, matching IndexAxisValueFormatter's year list.
        bottomAxix.granularity = 1f
        bottomAxix.yOffset = 10f
        bottomAxix.textColor =
            ContextCompat.getColor(requireContext(), R.color.farwideTextColorDark)
        bottomAxix.position = XAxis.XAxisPosition.BOTTOM_INSIDE

        val rightAxis = barChart.axisRight
        rightAxis.isEnabled = false

        val leftAxis = barChart.axisLeft
        leftAxis.valueFormatter = LargeValueFormatter()
        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
        leftAxis.setYOffset(-4f)
        leftAxis.setXOffset(0f)
        leftAxis.gridColor = ContextCompat.getColor(requireContext(),R.color.farwideSeparatorColor)
        leftAxis.setSpaceTop(1f) //adds some spacing from top

        val legend = barChart.legend
        legend.isEnabled = true
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.form = Legend.LegendForm.CIRCLE
        legend.xEntrySpace = 30f
        legend.yEntrySpace = 5f
        legend.textSize = 12f

        barChart.setScaleXEnabled(false)
        barChart.setScaleYEnabled(false)
        barChart.setExtraLeftOffset(0f)

        //remove descriptions
        barChart.description.isEnabled = false
        barChart.description.textSize = 0f
    }

    // ********************************************************************* //
    // ************************ PHOTOS & VIDEOS ***************************** //
    private fun populatePhotoVideoSlider() {
        showAreaCardPhotosAvailableLayout()

        // Once an adapter is attached, later calls only refresh it instead of building a new one.
        if (photoVideoSlider.adapter != null) {
            photoVideoSliderAdapter.notifyDataSetChanged()
        }
        else {
            photoVideoSlider.layoutManager = LinearLayoutManager(appContext).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            photoVideoSliderAdapter = PhotoVideoSliderAdapter(requireContext(), areaCardPhotosList,
                { item, position ->

                    val dialog = PhotoSliderDialog()
                    val bundle = Bundle()
                    bundle.putParcelableArrayList("photos", areaCardPhotosList)
                    bundle.putString("uid", cardUid)
                    bundle.putInt("selectedPos", position)
                    bundle.putString("type", "areaCard")
                    dialog.arguments = bundle

                    val fragmentManager = requireActivity().supportFragmentManager
                    val ft = fragmentManager.beginTransaction()
                    // Any dialog already under this tag is removed in the same transaction, so
                    // only one is shown.
                    fragmentManager.findFragmentByTag("photo_dialog")?.let {
                        ft.remove(it)
                    }
                    ft.addToBackStack(null)
                    // The target is set so the dialog can reach this fragment, which implements
                    // its listener.
                    dialog.setTargetFragment(this, 100)
                    dialog.show(ft, "photo_dialog")
                },
                { item, position ->
                })

            photoVideoSlider.adapter = photoVideoSliderAdapter
        }
    }
}
