package com.garverel.farwide.screens.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.Utils
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.customviews.USGSChartMarker
import java.time.LocalDate
import java.time.Year
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class POICardHolderFragment : Fragment(),PhotoSliderDialog.AreaCardDialogListener {

    private lateinit var usgsTemperatureChartLayout: ConstraintLayout
    private lateinit var usgsTemperatureGraph: CombinedChart

    private var appContext: Context? = null

    // Builds the weekly temperature chart, styles it and shows its layout.
    private fun prepareTemperatureGraph(temperatureGraphDataJson: JsonObject, strTimeZone: String) {
        var resultJsonArray = Util.getJsonObjectFromJsData(
            temperatureGraphDataJson, arrayListOf("currentWeekly", "temperatureData"))

        if (resultJsonArray.isNotEmpty()) {
            try {
                var labelsList = ArrayList<String>()
                val indexList = ArrayList<Float>()
                val legendName = "temperatureData" // Specify the legend name for temperature

                // labelsList is read after this call to build the x-axis dates.
                val weeklyLineData = generateWeeklyLineData(resultJsonArray, labelsList, indexList, legendName, strTimeZone)

                val description = usgsTemperatureGraph.description
                description.isEnabled = true
                usgsTemperatureGraph.setBackgroundColor(Color.WHITE)
                usgsTemperatureGraph.setDrawGridBackground(false)
                usgsTemperatureGraph.setDrawBarShadow(false)
                usgsTemperatureGraph.isHighlightFullBarEnabled = false
                usgsTemperatureGraph.setPinchZoom(false)
                usgsTemperatureGraph.setDoubleTapToZoomEnabled(false)

                // Lines are drawn first, so scatter points render on top of them.
                val drawOrders = arrayOf(
                    CombinedChart.DrawOrder.LINE,
                    CombinedChart.DrawOrder.SCATTER)

                usgsTemperatureGraph.drawOrder = drawOrders;
                // Legends
                val legend: Legend = usgsTemperatureGraph.legend
                legend.isWordWrapEnabled = true
                legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
                legend.orientation = Legend.LegendOrientation.HORIZONTAL
                legend.setDrawInside(false)
                val legendEntries = arrayOf(
                    LegendEntry(
                        "Temperature",
                        Legend.LegendForm.CIRCLE,
                        Utils.convertDpToPixel(4f),
                        Utils.convertDpToPixel(4f),
                        null,
                        ContextCompat.getColor(requireContext(),R.color.fw_green_color)), // Use ContextCompat.getColor() method
                )

                // The custom entry replaces the legend built from the data sets, so only
                // "Temperature" is listed.
                legend.setCustom(legendEntries)
                val rightAxis = usgsTemperatureGraph.axisRight
                rightAxis.isEnabled = false
                usgsTemperatureGraph.offsetTopAndBottom(20)
                usgsTemperatureGraph.axisLeft.setDrawGridLines(false)
                val xAxis = usgsTemperatureGraph.xAxis // Get the X-axis of the chart

                // Clearing any fixed bounds lets the axis range follow the new data each time the
                // graph is rebuilt.
                xAxis.resetAxisMinimum()
                xAxis.resetAxisMaximum()
                // Labels are drawn at least 12 x units apart, so only every twelfth entry of
                // dateList can appear.
                xAxis.granularity = 12f
                val data = CombinedData()
                data.setData(weeklyLineData)
                var dateList = ArrayList<String>()
                if(labelsList.isNotEmpty()){
                    // Year.now() reads the device's default zone, not strTimeZone, so every label
                    // gets the year current on the device.
                    val currentYear = Year.now()
                    val currentYearValue = currentYear.value

                    val originalFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy")
                    // The newline splits each label into two lines, weekday above month/day.
                    val displayFormatter = DateTimeFormatter.ofPattern("E\nMM/dd")

                    // Labels carry no year, so the current one is appended before parsing
                    labelsList.forEach {
                        // A label with neither "/" nor "-" becomes an empty string, and parsing it
                        // throws. The catch below then skips the remaining styling, so the chart
                        // layout is not made visible.
                        val date = LocalDate.parse(
                            if (it.contains("/"))
                                "$it/$currentYearValue"
                            else if (it.contains("-"))
                                "$it-$currentYearValue"
                            else "",
                            originalFormatter
                        )
                        val formattedDate = date.format(displayFormatter)
                        dateList.add(formattedDate)
                    }
                }
                xAxis.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        // value.toInt() truncates, so 24.7 shows dateList[24]. Any index outside
                        // dateList draws an empty label instead of throwing.
                        return dateList.getOrNull(value.toInt()) ?: ""
                    }
                }

                val xRenderer: XAxisRenderer = CustomXAxisRenderer(
                    usgsTemperatureGraph.viewPortHandler,
                    usgsTemperatureGraph.xAxis,
                    usgsTemperatureGraph.getTransformer(YAxis.AxisDependency.LEFT)
                )

                usgsTemperatureGraph.setXAxisRenderer(xRenderer)
                xAxis.textSize = 10f
                xAxis.setCenterAxisLabels(true)
                xAxis.isEnabled = true
                xAxis.setDrawLabels(true)
                xAxis.setDrawGridLines(false)
                xAxis.removeAllLimitLines()
                xAxis.setDrawAxisLine(false)
                xAxis.yOffset = 50f
                usgsTemperatureGraph.setDrawMarkers(true)

                // Stays null when appContext is null. The chart then gets a null marker and shows
                // no popup on touch.
                var markerView = appContext?.let { context ->
                    USGSChartMarker(context, R.layout.usgs_chart_custom_marker_view)
                }
                markerView?.chartView = usgsTemperatureGraph
                usgsTemperatureGraph.setTouchEnabled(true)
                usgsTemperatureGraph.marker = markerView
                xAxis.position = XAxis.XAxisPosition.TOP
                usgsTemperatureGraph.description.text = "TEMPERATURE"
                // requireContext() throws if the fragment is detached. That exception is caught
                // below and the chart stays hidden.
                val typeface = ResourcesCompat.getFont(requireContext(), R.font.opensans_semibold)
                usgsTemperatureGraph.description.typeface = typeface
                usgsTemperatureGraph.description.textAlign = Paint.Align.LEFT
                usgsTemperatureGraph.description.setPosition(Utils.convertDpToPixel(40f), Utils.convertDpToPixel(60f))

                usgsTemperatureGraph.extraTopOffset = 20f
                usgsTemperatureGraph.extraBottomOffset = 20f
                usgsTemperatureGraph.setScaleEnabled(true)
                // Data is assigned after all styling, and invalidate() forces a redraw with it.
                usgsTemperatureGraph.data = data
                usgsTemperatureGraph.invalidate()
                // This is reached only when every step succeeds. An empty array or any exception
                // leaves the layout's visibility unchanged.
                usgsTemperatureChartLayout.visibility = View.VISIBLE
            } catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }

    }

}
