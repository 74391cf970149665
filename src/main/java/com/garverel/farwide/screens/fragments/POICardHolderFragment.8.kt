package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.data.CombinedData
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomSpannable
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Fragment for the POI card bottom sheet. It shows USGS charts and a note section, and its close
 * path returns to the screen that was open before.
 */
class POICardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {

    lateinit var mapViewModel: MapViewModel

    internal lateinit var viewModel: AreaCardHolderViewModel

    internal lateinit var areaCardViewModel:AreaCardHolderViewModel

    // USGS content graphs
    private lateinit var usgsGraph:CombinedChart
    private lateinit var usgsTemperatureGraph:CombinedChart

    internal lateinit var progressBar: FrameLayout

    private lateinit var poiCardContentLayout: ConstraintLayout

    private lateinit var poiNoteSectionLayout: ConstraintLayout
    private lateinit var tvNoteContent: TextView
    private lateinit var tvNoteBtnCaption: TextView

    private var sourceFromList:Boolean=false

    /**
     * Takes epoch seconds and returns the epoch seconds of local midnight for that day in the
     * device time zone. Returns 0 if the conversion throws.
     */
    private fun getStartTimeStamp(ts:Long) : Long
    {
        return try {
            val instant: Instant = Date(ts*1000).toInstant()
            val currentDateTime = instant.atZone(ZoneId.systemDefault()).toLocalDate()
            val resetDate = currentDateTime
            val startOfDate: Instant = resetDate.atStartOfDay(ZoneId.systemDefault()).toInstant()
            val ts2 = startOfDate.epochSecond
            ts2
        } catch (ex:Exception) {
            0
        }

    }
    /**
     * Takes epoch seconds and returns Date.toString() of that instant. If anything throws, it
     * returns the exception's text instead of a date.
     */
    private fun getTimeStampToDate(ts:Long):String
    {

        try {
            val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
            val sdf2 = SimpleDateFormat("MM/dd/yyyy hh:mm:yy", Locale.getDefault())
            val netDate = (Date(ts*1000))
            val formattedDate = sdf2.format(sdf.format(netDate))
            LocalDate.parse(formattedDate,
                DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:yy"))
            return netDate.toString()

        }
        catch(e: Exception){
            return e.toString()
        }
    }
    /**
     * Counts whole 30-minute slots between two epoch-second stamps, rounding down. For example,
     * 5400 s / 60 / 30 gives 3, and 5399 s gives 2.
     */
    private fun getXOffset(startTS:Long, currentTS: Long) : Int
    {
        return ((currentTS - startTS) / 60 / 30).toInt()
    }

    private fun hideSearchResultFragment()
    {
        // Shows the spinner and hides the content while the POI card sheet is raised. INVISIBLE
        // keeps the layout space, so the sheet does not resize when the content returns.
        val peekHeight = Util.getVal("BottomSheetPeekHeight") as Int
        progressBar.visibility = View.VISIBLE
        poiCardContentLayout.visibility = View.INVISIBLE
        Util.showBottomSheet(
            Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName,
            peekHeight,
            6,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.UNCHANGED)

    }


    private fun clearChartData()
    {

        usgsGraph.setTouchEnabled(false)
        usgsGraph.setDrawMarkers(false)
        // The chart data is null until a dataset has been set, so the cast only runs when data
        // exists.
        if(usgsGraph.data!=null)
        {
            (usgsGraph.data as CombinedData).clearValues()
        }
        usgsGraph.removeAllViews()
        usgsGraph.clear()

        usgsTemperatureGraph.setTouchEnabled(false)
        usgsTemperatureGraph.setDrawMarkers(false)
        if(usgsTemperatureGraph.data!=null)
        {
            (usgsTemperatureGraph.data as CombinedData).clearValues()
        }
        usgsTemperatureGraph.removeAllViews()
        usgsTemperatureGraph.clear()
    }

    // Reset and close the POI card.
    private fun closePOICard() {
        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "POI")
        val peekHeight = Util.getVal("BottomSheetPeekHeight") as Int
        // remove the latest screen from the stack and make it the current screen
        val screenName: String = Util.popScreen()


        // A card opened from the list makes the list repaint on close and sets the card type back.
        if(sourceFromList)
        {
            mapViewModel.setRefreshAreaCardListFlag(true)  // re paining list
            areaCardViewModel.setSourceFromLIST(false) // resetting card type
        }

        // Charts and view-model data are cleared before the next sheet is shown, so a reopened
        // card starts empty.
        clearChartData()

        viewModel.clearOldData()

        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", screenName)

        // check if screenName is valid
        // screenName can be "" in certain circumstances
        if (screenName.isNotEmpty()) {
            // if the screen is Explore (aka POI Area List), then show this screen
            // so that in this case the state of the screen is the same as it was the last time.
            if (screenName.contentEquals(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)) {
                if (!Util.offlineModeFlag) {
                    Util.showBottomSheet(
                        screenName,
                        peekHeight,
                        3,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                }
                else{
                    // hide this bottom sheet as we don't want the user interaction in this screen in offline mode.
                    Util.hideBottomSheet(screenName)
                }
            }
            else {
                // for all the other screen, set the state as EXPANDED by default.
                Util.showBottomSheet(
                    screenName,
                    peekHeight,
                    3,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.UNCHANGED
                )
            }
        }
        else {
            // With no previous screen, the sheet to show comes from the bottom-navigation item
            // last clicked. Any item other than the two named ones falls back to the map tab and
            // Explore.
            val bottomMenuItemId:Util.BottomNavigationMenuItemIds = Util.clickedMenuItemId
            val navView = Util.getVal("NavView") as BottomNavigationView


            if(bottomMenuItemId == Util.BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU )
            {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName,
                    peekHeight,
                    3,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.UNCHANGED)
            }
            else if(bottomMenuItemId == Util.BottomNavigationMenuItemIds.MORE_NAV_MENU )
            {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.ALL_SAVED_CARDS_BOTTOMSHEET.sheetName,
                    peekHeight,
                    3,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.UNCHANGED)
            }
            else {
                navView.setSelectedItemId(R.id.navigation_map)
                if (!Util.offlineModeFlag) {

                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        peekHeight,
                        3,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                } else {
                    // show this bottom sheet, then hide it shortly after as we don't want
                    // the user interaction in this screen in offline mode.
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        peekHeight,
                        3,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )

                    // Handler() binds to the looper of the calling thread, so the hide runs on
                    // that thread 100 ms after the show.
                    Handler().postDelayed({
                        Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
                    }, 100)

                }
            }
        }

        mapViewModel.setLayerToHideType("Selected ")
    }



    /**
     * Truncates tv to maxLine lines and appends a clickable expandText. A maxLine of -1 shows the
     * whole text.
     */
    fun makeTextViewResizable(
        tv: TextView, maxLine: Int, expandText: String, viewMore: Boolean
    ) {
        // The tag holds the full text from the first call only. Later calls rebuild from it after
        // the visible text has been cut.
        if (tv.tag == null) {
            tv.tag = tv.text
        }
        val vto = tv.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                var line_end_index: Int
                var text: String
                val obs = tv.viewTreeObserver
                // The listener removes itself so each call truncates once, after layout, when
                // tv.layout is available.
                obs.removeOnGlobalLayoutListener(this)
                if (maxLine == 0) {
                    line_end_index = tv.layout.getLineEnd(0)
                    // Four characters are reserved in front of expandText to match the separator
                    // added after the cut. Here that separator is four spaces, and in the next
                    // branch it is "... ".
                    text = tv.text.subSequence(0, line_end_index - expandText.length - 4)
                        .toString() + "    " + expandText
                    tv.text = text
                    // LinkMovementMethod is needed for the clickable span to receive taps.
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(
                            tv.text.toString(), 0
                        ), tv, maxLine, expandText, viewMore), TextView.BufferType.SPANNABLE)
                } else if (maxLine > 0 && tv.lineCount >= maxLine) {
                    line_end_index = tv.layout.getLineEnd(maxLine - 1)
                    text = tv.text.subSequence(0, line_end_index - expandText.length - 4)
                        .toString() + "... " + expandText
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(
                            tv.text.toString(), 0
                        ), tv, maxLine, expandText, viewMore), TextView.BufferType.SPANNABLE)
                } else {
                    // The text fits, so it is kept whole and no expandText is appended.
                    line_end_index = tv.layout.getLineEnd(tv.layout.lineCount - 1)
                    text = tv.text.subSequence(0, line_end_index).toString()
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(
                            tv.text.toString(), 0
                        ), tv, line_end_index, expandText, viewMore), TextView.BufferType.SPANNABLE)
                }
            }
        })
    }

    private fun addClickablePartTextViewResizable(
        strSpanned: Spanned, tv: TextView,
        maxLine: Int, spanableText: String, viewMore: Boolean
    ): SpannableStringBuilder {
        val str = strSpanned.toString()
        val ssb = SpannableStringBuilder(strSpanned)
        // Only the first occurrence of spanableText becomes clickable. If the text does not
        // contain it, the builder is returned without a span.
        if (str.contains(spanableText)) {
            ssb.setSpan(object : CustomSpannable(false) {
                override fun onClick(widget: View) {
                    // A tap toggles the view. "See More" restores the full text from the tag and
                    // shows "See Less", and "See Less" cuts back to 3 lines with "See More".
                    if (viewMore) {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, -1, "See Less", false)
                    } else {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, 3, "See More", true)
                    }
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length, 0)
        }

        return ssb
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 150: result of the note editor
        if (requestCode == 150) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing or empty note hides the section and leaves the view model unchanged.
                // Results other than RESULT_OK are ignored.
                val newNotes = data?.getStringExtra("NOTE_U")
                if (newNotes.isNullOrEmpty()) {
                    poiNoteSectionLayout.visibility = View.GONE
                } else {
                    poiNoteSectionLayout.visibility = View.VISIBLE
                    tvNoteContent.text = newNotes
                    viewModel.setAreaNote(newNotes)
                    tvNoteBtnCaption.text = resources.getString(R.string.str_edit_note)
                }
            }
        }
    }

}
