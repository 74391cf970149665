package com.garverel.farwide.screens.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.Utils
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.customviews.USGSChartMarker
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import timber.log.Timber
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Year
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.TimeZone

class POICardHolderFragment() : Fragment(),
    PhotoSliderDialog.AreaCardDialogListener {

var appContext: Context? = null
private lateinit var usgsGraph: CombinedChart

private fun prepareUSGSGraph(
    siteDataJson: JsonObject,
    strTimeZone: String
) {
    // Returning here leaves the chart's visibility and data unchanged.
    if (siteDataJson.isEmpty()) {
        return
    }
    try {
        val description = usgsGraph.description
        description.isEnabled = true
        usgsGraph.setBackgroundColor(Color.WHITE)
        usgsGraph.setDrawGridBackground(false)
        usgsGraph.setDrawBarShadow(false)
        usgsGraph.setHighlightFullBarEnabled(false)
        usgsGraph.setPinchZoom(false)
        usgsGraph.setDoubleTapToZoomEnabled(false)
        // Scatter is drawn before the line, so the line is painted on top of the historical
        // markers.
        val drawOrder = arrayOf(
            CombinedChart.DrawOrder.SCATTER,
            CombinedChart.DrawOrder.LINE,
        )
        usgsGraph.setDrawOrder(drawOrder)

        //Legend
        val legend = usgsGraph.legend
        legend.isWordWrapEnabled = true
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.orientation = Legend.LegendOrientation.HORIZONTAL
        legend.setDrawInside(false)
        legend.xEntrySpace = Utils.convertDpToPixel(5f)
        val customLegendList = ArrayList<LegendEntry>()
        customLegendList.add(
            LegendEntry(
                "Discharge",
                Legend.LegendForm.CIRCLE, Utils.convertDpToPixel(4f),
                Utils.convertDpToPixel(4f), null,
                ContextCompat.getColor(requireContext(), R.color.fw_green_color)
            )
        )
        customLegendList.add(
            LegendEntry(
                "Historical",
                Legend.LegendForm.CIRCLE, Utils.convertDpToPixel(4f),
                Utils.convertDpToPixel(4f), null,
                ContextCompat.getColor(requireContext(), R.color.farwideTextColorRed)
            )
        )
        // The custom entries replace the legend built from the data sets, so the legend colors are
        // fixed here and not taken from the data sets.
        legend.setCustom(customLegendList)

        val rightAxis = usgsGraph.axisRight
        rightAxis.isEnabled = false
        usgsGraph.offsetTopAndBottom(20)
        val leftAxis = usgsGraph.axisLeft
        leftAxis.setDrawGridLines(false)
        val xAxis = usgsGraph.xAxis
        xAxis.resetAxisMinimum();
        xAxis.resetAxisMaximum();
        xAxis.granularity = 12f
        xAxis.setDrawAxisLine(false)
        val data = CombinedData()
        val labelsList: MutableList<String> = ArrayList()
        val indexList: MutableList<Float> = ArrayList()

        // Current Weekly Data (Line Graph)
        val currentWeekData = Util.getJsonObjectFromJsData(
            siteDataJson,
            arrayListOf("currentWeekly", "dischargeData")
        )
        if (currentWeekData.isNotEmpty()) {
            data.setData(
                generateWeeklyLineData(
                    currentWeekData,
                    labelsList,
                    indexList,
                    "Discharge",
                    strTimeZone
                )
            )
        }

        //Historical Weekly Data (Scatter Graph)
        val historicalWeekData = Util.getJsonObjectFromJsData(
            siteDataJson,
            arrayListOf("historicalWeekly", "dischargeData")
        )
        // Scatter points reuse the labels and x positions filled by the line pass, so the current
        // weekly data must be processed first; without it no historical points are drawn.
        if (labelsList.isNotEmpty() && historicalWeekData.isNotEmpty()) {
            data.setData(generateUsgsScatterData(historicalWeekData, labelsList, indexList))
        }
        usgsGraph.setDrawMarkers(true)
        // Without appContext no marker is created and the chart gets a null marker.
        val usgsMarkerView = appContext?.let {
            USGSChartMarker(
                it,
                R.layout.usgs_chart_custom_marker_view
            )
        }
        usgsMarkerView?.chartView = usgsGraph
        usgsGraph.setTouchEnabled(true)
        usgsGraph.marker = usgsMarkerView
        val dateLabels: MutableList<String> = ArrayList()
        if (labelsList.isNotEmpty()) {
            // Labels carry only month and day, so the current year is appended so that each label
            // can be parsed and shown with its weekday.
            val currentYear = Year.now()
            val year = currentYear.value.toString()
            val parser = DateTimeFormatter.ofPattern("MM/dd/yyyy")
            val formatter = DateTimeFormatter.ofPattern("E\nMM/dd")
            for (label in labelsList) {
                val formattedDateStr = if (label.contains("/")) {
                    label + "/" + year
                } else if (label.contains("-")) {
                    label + "-" + year
                } else {
                    ""
                }
                val date = LocalDate.parse(formattedDateStr, parser)
                dateLabels.add(date.format(formatter))
            }
        }
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // An x value with no matching date label shows as blank.
                return dateLabels.getOrNull(value.toInt()) ?: ""
            }
        }
        usgsGraph.setScaleEnabled(true)

        val handler = usgsGraph.viewPortHandler
        val x = usgsGraph.xAxis
        val trans = usgsGraph.getTransformer(YAxis.AxisDependency.LEFT)
        usgsGraph.setXAxisRenderer(
            CustomXAxisRenderer(
                handler,
                x,
                trans
            )
        )
        xAxis.textSize = 10f;

        xAxis.setCenterAxisLabels(true)
        xAxis.isEnabled = true
        xAxis.setDrawLabels(true)
        xAxis.setDrawGridLines(false)
        xAxis.yOffset = 50f
        xAxis.position = XAxis.XAxisPosition.TOP
        val usgsDiscription = usgsGraph.description
        usgsDiscription.text = "DISCHARGE (CUBIC FT PER SEC)"
        val typeface =
            ResourcesCompat.getFont(requireContext(), R.font.opensans_semibold)
        usgsGraph.description.setTypeface(typeface)
        usgsGraph.description.textAlign = Paint.Align.LEFT
        usgsGraph.description.setPosition(
            Utils.convertDpToPixel(50f),
            Utils.convertDpToPixel(60f)
        )
        usgsGraph.extraTopOffset = 20f
        usgsGraph.extraBottomOffset = 20f
        usgsGraph.data = data
    } catch (e: Exception) {
        Timber.e("%s", e.message)
    }
    // This runs even when setup threw, so the chart is still shown with whatever configuration was
    // applied before the exception.
    usgsGraph.invalidate()
    usgsGraph.visibility = View.VISIBLE
}

private fun generateWeeklyLineData(
    dischargeDataJson: JsonObject,
    labelsList: MutableList<String>,
    indexList: MutableList<Float>,
    legendName: String,
    strTimeZone: String
): LineData {
    val entries: ArrayList<Entry> = ArrayList()
    var dateTime = LocalDateTime.now()
    // only the last seven days are plotted
    val iniIndex: Int = if (dischargeDataJson.size > 7) dischargeDataJson.size - 7 else 0
    var count = 0
    var offset = 0
    val zoneId = try {
        // An empty zone ID uses the device zone. TimeZone.getTimeZone returns GMT for an unknown
        // ID rather than throwing.
        if (strTimeZone.isEmpty()) {
            TimeZone.getDefault().toZoneId()
        } else {
            TimeZone.getTimeZone(strTimeZone).toZoneId()
        }
    } catch (e: Exception) {
        TimeZone.getDefault().toZoneId()
    }
    // the start of the day of the first timestamp is the origin of the x axis
    var firstTS = 0L

    dischargeDataJson.entries.forEach {
        count += 1
        // Entries are counted before the type check, so the skipped leading window counts
        // non-array values too. With 10 entries, the first 3 are skipped.
        if (count <= iniIndex) {
            return@forEach
        }
        if (it.value !is JsonArray) {
            return@forEach
        }
        // If a day fails partway, its label and any points already added are kept and the loop
        // moves on to the next day.
        try {
            val jsonArray = it.value.jsonArray
            labelsList.add(it.key)
            // Each day's label sits at the middle of its 24-hour slot on the hour-based x axis;
            // the third plotted day (offset 2) gets 2 * 24 + 12 = 60.
            indexList.add((offset * 24f) + 12f)
            offset += 1

            // Only the first plotted day sets the origin. If its first timestamp is missing, zero
            // or unreadable, firstTS stays 0 and the next day tries again, while dateTime stays at
            // the current time.
            if (firstTS == 0L) {
                val origDate = dateTime
                firstTS = try {
                    Util.getLongFromJsData(jsonArray[0].jsonObject, "timeStamp", 0L)
                } catch (e: Exception) {
                    return@forEach
                }
                if (firstTS > 0L) {
                    dateTime = try {
                        // Timestamps are epoch seconds, so they are scaled to milliseconds.
                        LocalDateTime.ofInstant(Instant.ofEpochMilli(firstTS * 1000), zoneId)
                    } catch (e: Exception) {
                        return@forEach
                    }
                    dateTime = try {
                        // Minutes and then hours are subtracted to move back to hour zero of that
                        // local day; seconds are kept.
                        dateTime.minusMinutes(dateTime.minute.toLong())
                    } catch (e: Exception) {
                        return@forEach
                    }
                    dateTime = try {
                        dateTime.minusHours(dateTime.hour.toLong())
                    } catch (e: Exception) {
                        return@forEach
                    }
                } else {
                    dateTime = origDate
                }
            }

            // generate actual entries for the jsonArray
            jsonArray.forEach {
                val lineValObject = it.jsonObject
                val timeStamp = Util.getLongFromJsData(lineValObject,"timeStamp",0L)
                val endDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeStamp * 1000), zoneId)
                val timeDiff = dateTime.until(endDate, ChronoUnit.MINUTES)
                var xVal: Float
                // Readings before the origin are clamped to x = 0 instead of going negative.
                if (timeDiff > 0L) {
                    // x is hours since the origin day's hour zero, so a reading 90 minutes after
                    // it plots at 1.5.
                    xVal = timeDiff / 60f
                }
                else {
                    xVal = 0f
                }
                val chartValue = Util.getFloatFromJsData(lineValObject,"value",0f)
                // Missing values default to 0, and they are dropped along with any non-positive
                // reading, so gaps show in the line.
                if (chartValue > 0) {
                    val chartEntry = Entry(xVal, chartValue!!.toFloat())
                    entries.add(chartEntry)
                }
            }
        }
        catch (e:Exception) {

        }
    }
    val lineDataSet = LineDataSet(entries, legendName)
    with(lineDataSet) {
        color = ContextCompat.getColor(requireContext(), R.color.FarwideGreen)
        lineWidth = Utils.convertDpToPixel(1f)
        setDrawCircles(false)
        axisDependency = YAxis.AxisDependency.LEFT
    }
    val lineData = LineData()
    lineData.addDataSet(lineDataSet)
    return lineData
}

private fun generateUsgsScatterData(
    dischargeDataJson: JsonObject,
    labelsList: List<String>,
    indexList: List<Float>
): ScatterData {
    val entries: ArrayList<Entry> = ArrayList()
    labelsList.forEachIndexed { index, label ->
        val yVal = Util.getFloatFromJsData(dischargeDataJson,arrayListOf(label,"percentile50"),0f)
        val entry = Entry(indexList[index], yVal)
        entries.add(entry)
    }
    val scatterDataSet = ScatterDataSet(entries, "Historical")
    scatterDataSet.scatterShape = ScatterChart.ScatterShape.TRIANGLE
    scatterDataSet.scatterShapeSize = Utils.convertDpToPixel(8f)
    scatterDataSet.color = ContextCompat.getColor(requireContext(), R.color.farwideTextColorRed)
    val scatterData = ScatterData()
    scatterData.addDataSet(scatterDataSet)
    return scatterData
}
}
