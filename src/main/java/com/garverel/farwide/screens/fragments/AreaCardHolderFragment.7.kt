package com.garverel.farwide.screens.fragments

import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.Util.BottomNavigationMenuItemIds
import com.garverel.farwide.Util.BottomSheetFlags
import com.garverel.farwide.Util.FarwideBottomSheets
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.AreaSeasonsSliderAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.AreaSeasonInfo
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import android.os.Handler
import timber.log.Timber

/**
 * Area detail card: seasons slider, photos, chart and ad banner. Closing it restores the previous
 * bottom sheet.
 */
class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {

    private  val areaSeasonsList = ArrayList<AreaSeasonInfo>()

    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()

    lateinit var viewModel: AreaCardHolderViewModel

    lateinit var mapViewModel: MapViewModel

    private lateinit var seasonNamesTabLayout : TabLayout

    private lateinit var seasonDatesViewPager : ViewPager

    private lateinit var ivAdBanner : ImageView

    private lateinit var barChart: BarChart

    private lateinit var areaFeaturesBannerSeparator : View

    var regulationUrl = ""
    var licenseUrl = ""

    private var imageAdUrl = ""
    private var webImageAdUrl = ""

    private var adUrl = ""

    
    private fun hideSeasonsSection() {
        seasonNamesTabLayout.visibility = View.GONE
        // view!! throws if the fragment view is not created, so this is only valid between
        // onCreateView and onDestroyView.
        val tabScrollBtn = view!!.findViewById<ImageButton>(R.id.tabIndicator)
        tabScrollBtn.visibility = View.GONE
        seasonDatesViewPager.visibility = View.GONE
        val separator = view!!.findViewById<View>(R.id.seasonDatesSeparator)
        separator.visibility = View.GONE
    }

    
    private fun setupAreaSeasonsSlider() {

        // Cleared first so repeated setup does not duplicate seasons.
        areaSeasonsList.clear()
        areaSeasonsList.addAll(viewModel.getAreaSeasonList())

        // A "0000" start date without a season type text means there are no season dates to show
        val nonSeasonIndicator = "0000"
        // Only the first date of the first season is checked. If it starts with the marker but has
        // a season type text, the slider is still shown.
        if(areaSeasonsList.isNotEmpty() &&
            areaSeasonsList[0].seasonDates?.get(0)?.get("start")?.startsWith(nonSeasonIndicator, true) == true) {
            val seasonTypeDesc = areaSeasonsList[0].seasonDates?.get(0)?.get("seasonTypeText")
            if(seasonTypeDesc.isNullOrEmpty()) {
                hideSeasonsSection()
                return
            }
        }
        
        if(areaSeasonsList.isNotEmpty()) {
            val seasonsSliderAdapter = AreaSeasonsSliderAdapter(requireContext(),areaSeasonsList)
            seasonDatesViewPager.adapter = seasonsSliderAdapter
            // The buttons default to the first season's links until a tab is picked. A null URL
            // becomes the text "null", not an empty string.
            licenseUrl = areaSeasonsList[0].licenseUrl.toString()
            regulationUrl = areaSeasonsList[0].regulationUrl.toString()
            val licenseBtn = view!!.findViewById<MaterialButton>(R.id.btnLicenseBuyApply)
            licenseBtn.visibility = View.VISIBLE
            val regulationsBtn = view!!.findViewById<MaterialButton>(R.id.btnAssociatedRegulations)
            regulationsBtn.visibility = View.VISIBLE
            // With autoRefresh true, tabs are rebuilt whenever the pager adapter's data changes.
            seasonNamesTabLayout.setupWithViewPager(seasonDatesViewPager, true)
            seasonNamesTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                override fun onTabSelected(tab: TabLayout.Tab) {
                    try {
                        // The tab strip is the TabLayout's first child. Cast or index failures are
                        // caught below, and the URLs are then left at the previous tab's values.
                        val tabLayoutSlidingTab = seasonNamesTabLayout.getChildAt(0) as LinearLayout
                        val currentTab = tabLayoutSlidingTab.getChildAt(tab.position) as LinearLayout
                        val pieces = currentTab.layoutParams as LinearLayout.LayoutParams
                        // The pager moves before the URLs are read, so it changes page even if the
                        // list lookup fails.
                        seasonDatesViewPager.currentItem = tab.position
                        val displayMetrics = DisplayMetrics()
                        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                        val width = displayMetrics.widthPixels
                        // Scrolls the tab strip by half the screen width, e.g. 540 px on a 1080 px
                        // wide display.
                        seasonNamesTabLayout.scrollX = width/2
                        licenseUrl = areaSeasonsList[tab.position].licenseUrl.toString()
                        regulationUrl = areaSeasonsList[tab.position].regulationUrl.toString()
                    } catch (e: Exception) {
                        Timber.e("%s", e.message)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })
        } else {
            hideSeasonsSection()
        }
    }

    
    private fun closeAreaCard() {
        // Chart teardown is guarded so data clearing and sheet navigation below still run if it
        // throws.
        try {
            barChart.setTouchEnabled(false)
            barChart.setDrawMarkers(false)
            if(barChart.data != null) {
                (barChart.data as BarData).clearValues()
            }
            barChart.removeAllViews()
            barChart.clear()
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
        viewModel.clearOldData()

        areaCardPhotosList.clear()

        licenseUrl = ""
        adUrl = ""
        imageAdUrl = ""
        webImageAdUrl = ""
        ivAdBanner.visibility = View.GONE
        areaFeaturesBannerSeparator.visibility = View.GONE
        // Returns to the screen that opened this card. Only the empty case falls back to the
        // nav-based choice below.
        val previousSheet = Util.popScreen()
        if(previousSheet.isNotEmpty()) {
            // Overlapping areas reopens half expanded; every other previous sheet except
            // collection details reopens fully expanded.
            if (previousSheet.contentEquals(FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName)) {
                Util.showBottomSheet(
                    previousSheet,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.TRUE
                )
            } else if(previousSheet.contentEquals(FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)) {
                Util.showBottomSheet(
                    FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.TRUE
                )
            } else {
                Util.showBottomSheet(
                    previousSheet,
                    1,
                    BottomSheetBehavior.STATE_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.TRUE
                )
            }
        } else {
            val clickedItemId = Util.clickedMenuItemId
            val navView = if (Util.getVal("NavView") != null) {
                Util.getVal("NavView") as BottomNavigationView
            } else {
                null
            }
            // With no previous screen, an active overlapping-areas view takes priority over the
            // clicked nav item.
            if (viewModel.isOverlappingAreasViewActive()) {
                Util.showBottomSheet(
                    FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.UNCHANGED
                )
            } else if(clickedItemId == BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU) {
                Util.showBottomSheet(
                    FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.UNCHANGED
                )
            } else  if(clickedItemId == BottomNavigationMenuItemIds.MORE_NAV_MENU) {
                Util.showBottomSheet(
                    FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.UNCHANGED
                )
            } else  {

                // The map item is selected only when the NavView value is set; otherwise just the
                // sheet is shown.
                if(navView != null) {
                    navView.selectedItemId = R.id.navigation_map
                }
                if (!Util.offlineModeFlag) {
                    Util.showBottomSheet(
                        FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_EXPANDED,
                        BottomSheetFlags.UNCHANGED,
                        BottomSheetFlags.UNCHANGED
                    )
                } else {
                    Util.showBottomSheet(
                        FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_EXPANDED,
                        BottomSheetFlags.UNCHANGED,
                        BottomSheetFlags.UNCHANGED
                    )
                    // In offline mode the explore sheet is shown again 200 ms later, on the looper
                    // of the calling thread.
                    Handler().postDelayed({
                        Util.showBottomSheet(
                            FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                            1,
                            BottomSheetBehavior.STATE_EXPANDED,
                            BottomSheetFlags.UNCHANGED,
                            BottomSheetFlags.UNCHANGED
                        )
                    }, 200)
                }
            }
        }
        mapViewModel.setLayerToHideType("Selected ")
    }
    
    fun makeTextViewResizable(
        tv: TextView,
        maxLine: Int,
        expandText: String,
        viewMore: Boolean
    ) {
        // The tag keeps the first full text only, so later calls still see the untruncated
        // original.
        if (tv.tag == null) {
            tv.tag = tv.text
        }
        val vto = tv.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                
                val obs = tv.viewTreeObserver
                // Removes itself first so it runs once per call; the setText calls below trigger
                // another layout pass.
                obs.removeOnGlobalLayoutListener(this)
                if (maxLine == 0) {
                    val lineEndIndex = tv.layout.getLineEnd(0)
                    // Keeps text up to the end of the first line, minus room for four spaces and
                    // the expand text. For example, a line ending at index 40 with "View More" (9
                    // chars) keeps 27 chars, and 27 + 4 + 9 = 40 fills the same line.
                    val text = tv.text.subSequence(0, lineEndIndex - expandText.length - 4)
                        .toString()+"    " + expandText
                    tv.text = text
                    // LinkMovementMethod is what lets clickable spans in the text receive taps.
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    // toString() drops any spans, and Html.fromHtml with flag 0 (legacy mode)
                    // re-parses markup in the truncated string.
                    tv.setText(
                        addClickablePartTextViewResizable(
                            Html.fromHtml(
                                tv.text.toString(),
                                0
                            ), tv, maxLine, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )
                } else if (maxLine > 0 && tv.lineCount >= maxLine) {
                    val lineEndIndex = tv.layout.getLineEnd(maxLine - 1)
                    // "... " is four chars, the same four reserved from the end of line maxLine -
                    // 1.
                    val text = tv.text.subSequence(0, lineEndIndex - expandText.length - 4)
                        .toString().toString()+"... " + expandText
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(
                            Html.fromHtml(
                                tv.text.toString(),
                                0
                            ), tv, maxLine, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )
                } else {
                    val lineEndIndex = tv.layout.getLineEnd(tv.layout.lineCount - 1)
                    val text = tv.text.subSequence(0, lineEndIndex).toString()
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(
                            Html.fromHtml(
                                tv.text.toString(),
                                0
                            ), tv, lineEndIndex, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )
                }
            }
        })
    }
}
