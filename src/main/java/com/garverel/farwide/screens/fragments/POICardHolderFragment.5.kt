package com.garverel.farwide.screens.fragments

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.CombinedChart
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel

class POICardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {

    lateinit var viewModel: AreaCardHolderViewModel

    val apiController = BackendAPIController(service as BackendServiceInterface)

    private var cardUid = ""
    private var cardType = ""

    private lateinit var tvPOIType: TextView
    private lateinit var tvAreaName: TextView

    private fun shareAreaCardUrl() {
        val url = viewModel.areaCardShareableUrl(cardType)

        // The name and type are used only when both are non-empty; otherwise the first entry of
        // url is shared, so url must not be empty.
        val cardInfo = if(tvAreaName.text.toString().isNotEmpty()) {
            if(tvPOIType.text.toString().isNotEmpty()) {
                tvAreaName.text.toString() + ", " + tvPOIType.text.toString()
            }
            else {
                url[0]
            }
        }
        else
            url[0]

        // A failure to build or launch the chooser is shown as a toast with the exception message.
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Outland")
            // The message is a blank line, the card info, a blank line, then the search link
            // carrying cardUid and cardType.
            var shareMessage = "\n" + cardInfo + "\n\nhttps://search.outland.example/search?uid=" + cardUid + "&card_type=" + cardType
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private lateinit var usgsGraph : CombinedChart
    private lateinit var usgsProgressBar : FrameLayout
    private lateinit var usgsGraphLayout : ConstraintLayout
    private fun fetchUSGSData(siteNumber : String) {
        // The section becomes visible at once, with the graph hidden behind the progress bar until
        // the response arrives.
        usgsGraphLayout.visibility = View.VISIBLE
        usgsGraph.visibility = View.INVISIBLE
        usgsProgressBar.visibility = View.VISIBLE

        val params: MutableMap<String, String> = mutableMapOf()
        params["cmd"] = "getWaterStatisticData"
        params["site_no"] = siteNumber

        apiController.post("api", params, "getWaterSiteUSGSData") { responseData ->

            val jsData = Util.convertStringToJson(responseData)

            var timezone = ""
            var timezoneOffset = ""

            // An empty or unparsable response counts as error -1. Only errorCode 0 fills the card;
            // any other code hides the whole section.
            val errorCode = if(!jsData.isEmpty()) Util.getIntFromJsData(jsData, "errorCode", -1) else -1
            if(errorCode == 0) {
                val dataJson = Util.getJsonObjectFromJsData(jsData, "data")
                val cfsData = Util.getJsonObjectFromJsData(dataJson, "cfsData")

                if(!cfsData.isEmpty()) {
                    val cfsInstant = Util.getFloatFromJsData(cfsData, "CFSInstant", 0.0f)
                    val cfsDateString =
                        Util.getStringFromJsonObject(cfsData, "CFSDateString")

                    timezone = Util.getStringFromJsonObject(cfsData, "timezone")
                    timezoneOffset =
                        "GMT" + Util.getStringFromJsonObject(cfsData, "timezoneOffset")

                    val cfsHistorical =
                        Util.getFloatFromJsData(cfsData, "CFSHistorical", 0.0f)

                    var cfsPercentage = "0.0"
                    // The percentage is computed only when both flows are positive, which also
                    // avoids dividing by zero. Otherwise it stays "0.0". For example, 150 instant
                    // over 200 historical gives 75.0.
                    if (cfsInstant > 0.0f && cfsHistorical > 0.0f) {
                        val cfsPercentageFloat = ((cfsInstant / cfsHistorical) * 100)
                        cfsPercentage = cfsPercentageFloat.toString()
                    }

                    cfsPercentage = Util.roundOffToOneDecimalPoint(cfsPercentage)
                    val percentMedianString = "% of Median Daily Statistic"

                    // set CFS value
                    tvCFS.text = "$cfsInstant CFS"

                    // set CFS Median %
                    tvPercentValue.text = cfsPercentage + percentMedianString

                    // set cfs date
                    val cfsDateTimezoneString = "as of " + cfsDateString + " " + timezone
                    tvDateString.text = cfsDateTimezoneString
                }

                // Graph data is looked up by the nested key path cfsGraphData, then the site
                // number.
                val cfsGraphData = Util.getJsonObjectFromJsData(
                    dataJson,
                    arrayListOf("cfsGraphData", siteNumber)
                )
                // If cfsData was empty, timezoneOffset is still "" when the flow graph is
                // prepared.
                if(!cfsGraphData.isEmpty())
                    prepareUSGSGraph(cfsGraphData, timezoneOffset)

                val temperatureData = Util.getJsonObjectFromJsData(dataJson, "temperatureData")
                if(!temperatureData.isEmpty()) {
                    val temperature =
                        Util.getStringFromJsonObject(temperatureData, "temperature")
                    val tempDateString = Util.getStringFromJsonObject(temperatureData, "date")
                    val tempTimezone = Util.getStringFromJsonObject(temperatureData, "timezone")
                    // the temperature graph below uses the temperature data's timezone
                    timezoneOffset = tempTimezone
                    val tempDateTimezoneString = "as of " + tempDateString + " " + tempTimezone

                    tvTempDateString.text = tempDateTimezoneString

                    // A temperature that is not numeric is shown as "-".
                    val tempValue = temperature.toFloatOrNull()
                    if(tempValue != null)
                        tvTemperature.text = "$tempValue°"
                    else
                        tvTemperature.text = "-"
                }

                val temperatureGraphData = Util.getJsonObjectFromJsData(dataJson, "temperatureGraphData")
                if(!temperatureGraphData.isEmpty()) {
                    prepareTemperatureGraph(temperatureGraphData, timezoneOffset)
                }
            }
            else {
                usgsGraphLayout.visibility = View.GONE
            }
            // The progress bar is hidden on both the success and error paths.
            usgsProgressBar.visibility = View.GONE
        }
    }

}
