/*
 * Shows an 85-month solunar calendar. For today and the next 30 days it can also open a bottom
 * sheet that places that day's times on a circle. onViewCreated wires the calendar. Its day binder
 * styles each cell of the shown month: it marks today, colors the first ten days by the rating in
 * solunarDataList and picks a moon icon from computeMoonPhase. solunarDataList comes in through
 * newInstance and is read by the day's offset from today as returned by getDateDiff, so entry 0 is
 * taken as today. Tapping an eligible day calls showISolunarnfoBottomSheet, which turns each "h:mm
 * AM/PM" time into an angle with getCalculatedAngle and uses it for arcs, markers and the night
 * ring.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.ArcShape
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.DifferentColorCircularBorder
import com.garverel.farwide.screens.Calendar.CalendarView
import com.garverel.farwide.screens.Calendar.daysOfWeekFromLocale
import com.garverel.farwide.screens.Calendar.model.CalendarDay
import com.garverel.farwide.screens.Calendar.model.CalendarMonth
import com.garverel.farwide.screens.Calendar.model.DayOwner
import com.garverel.farwide.screens.Calendar.ui.DayBinder
import com.garverel.farwide.screens.Calendar.ui.MonthHeaderFooterBinder
import com.garverel.farwide.screens.Calendar.ui.ViewContainer
import com.garverel.farwide.screens.Calendar.utils.next
import com.garverel.farwide.screens.Calendar.utils.previous

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Objects
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.floor

import kotlinx.serialization.json.JsonObject

class SolunarCalendarFragment : Fragment() {
    /**
     * Per-day JSON records indexed by days after today, with 0 as today; set by newInstance and
     * read by the day binder and the bottom sheet, where every indexed read sits inside a try
     * block.
     */
    private var solunarDataList: ArrayList<JsonObject>? = null

    private lateinit var ivBackButton: ImageView
    private lateinit var ivSettings: ImageView
    private lateinit var exFiveCalendar: CalendarView
    private lateinit var exFiveMonthYearText: TextView
    private lateinit var exFiveNextMonthImage: ImageView
    private lateinit var exFivePreviousMonthImage: ImageView
    private var selectedDate: LocalDate? = null
    private val monthTitleFormatter = DateTimeFormatter.ofPattern("MMMM")

    private var appContext: Context? = null
    /**
     * Today as an ISO yyyy-MM-dd string, fixed when the fragment is constructed; it is the second
     * date given to getDateDiff, so every offset is counted from this value.
     */
    val todaysDate: String = LocalDate.now().toString()

    companion object{
        @JvmStatic
        fun newInstance(param1: ArrayList<JsonObject>?): SolunarCalendarFragment {
            val fragment = SolunarCalendarFragment()
            val args = Bundle()
            // The list is assigned straight to the new instance's field; the arguments bundle
            // stays empty and does not carry it.
            fragment.solunarDataList = param1
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.calendar_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appContext = requireActivity().applicationContext
        ivBackButton = view.findViewById(R.id.ivBackButton)
        ivSettings = view.findViewById(R.id.ivSettings)
        exFiveCalendar = view.findViewById(R.id.exFiveCalendar)
        exFiveMonthYearText = view.findViewById(R.id.exFiveMonthYearText)
        exFiveNextMonthImage = view.findViewById(R.id.exFiveNextMonthImage)
        exFivePreviousMonthImage = view.findViewById(R.id.exFivePreviousMonthImage)

        ivBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })

        //Settings button click
        ivSettings.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })

        // The calendar spans 36 months before and 48 after the current month, 85 months in all,
        // with weeks starting on the first day daysOfWeekFromLocale returns.
        val daysOfWeek = daysOfWeekFromLocale()
        val currentMonth = YearMonth.now()
        val startMonth = currentMonth.minusMonths(36)
        val endMonth = currentMonth.plusMonths(48)

        exFiveCalendar.setup(startMonth, endMonth, daysOfWeek.first())
        exFiveCalendar.scrollToMonth(currentMonth)

        // Holds one day cell's views; the default date color, typeface and size are captured at
        // creation so bind can restore them once today's highlight is no longer wanted.
        class DayViewContainer(view: View) : ViewContainer(view) {
            val exFiveDayLayout = view.findViewById<ConstraintLayout>(R.id.exFiveDayLayout)
            val tvCalenderDate = view.findViewById<TextView>(R.id.tvCalenderDate)
            val defaultDateColors = tvCalenderDate.textColors
            val defaultDateTypeface = tvCalenderDate.typeface
            val defaultDateTextSize = tvCalenderDate.textSize
            val tvMoonPhaseFN = view.findViewById<TextView>(R.id.tvMoonPhase)
            val tvDayRating = view.findViewById<TextView>(R.id.tvDayRating)
            val ivMoonPhase = view.findViewById<ImageView>(R.id.ivMoonPhase)
            val viewTopDayRatingwise = view.findViewById<View>(R.id.viewTopDayRatingwise)
            lateinit var day: CalendarDay // Will be set when this container is bound.
            init {
                view.setOnClickListener {
                    // Only cells of the shown month respond, and only for offsets 0 to 30 from
                    // today; that offset is passed on and doubles as the solunarDataList index.
                    if(day.owner == DayOwner.THIS_MONTH) {
                        //ONLY TODAY AND THE NEXT 30 DAYS
                        val dateDiff = getDateDiff(SimpleDateFormat("yyyy-MM-dd"), day.date.toString(), todaysDate)
                        if (dateDiff in 0..30) {
                            showISolunarnfoBottomSheet(day.date,dateDiff)
                        }
                    }
                }
            }
        }

        class MonthViewContainer(view: View) : ViewContainer(view) {
            val legendLayout = layoutInflater.inflate(R.layout.calendar_day_legend, null)
        }

        exFiveCalendar.dayBinder = object : DayBinder<DayViewContainer> {
            override fun create(view: View) = DayViewContainer(view)
            // Sets each view state it touches on every call, so a cell's look follows the day
            // being bound rather than whatever the container showed before.
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                container.day = day
                container.tvCalenderDate.text = day.date.dayOfMonth.toString()
                // Offset of this day from today in whole days: today is 0, tomorrow 1, yesterday
                // -1; an unparseable date also yields 0 from getDateDiff.
                val dateDiff:Long = getDateDiff(SimpleDateFormat("yyyy-MM-dd"), day.date.toString(), todaysDate)
                // White is the base background; a rating band below may replace it.
                container.exFiveDayLayout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.white))
                if (day.owner == DayOwner.THIS_MONTH) {
                    container.tvCalenderDate.visibility = View.VISIBLE
                    container.tvDayRating.visibility = View.INVISIBLE
                    container.viewTopDayRatingwise.visibility = View.INVISIBLE
                    container.ivMoonPhase.visibility = View.VISIBLE
                    // Used both to spot today and as the index into solunarDataList.
                    val dayIndex = dateDiff.toInt()
                    if(dayIndex==0){
                        container.tvCalenderDate.setTextColor(ContextCompat.getColor(view.context, R.color.fw_green_color))
                        val typeFace1 = ResourcesCompat.getFont(view.context, R.font.opensans_bold)
                        container.tvCalenderDate.typeface = typeFace1
                        container.tvCalenderDate.textSize = 15F
                    } else {
                        // Restores the captured defaults; the size goes back in pixels because
                        // textSize reports pixels, while the 15F above is read as sp.
                        container.tvCalenderDate.setTextColor(container.defaultDateColors)
                        container.tvCalenderDate.typeface = container.defaultDateTypeface
                        container.tvCalenderDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, container.defaultDateTextSize)
                    }
                    //SET DAY RATING CALENDER
                    if(dateDiff in 0..29) {
                        // Ratings show only for today and the next nine days and only when the
                        // list has entries; the surrounding 0..29 check is wider, so this 0..9
                        // test is the one that decides.
                        if((solunarDataList?.size ?: 0) > 0 &&  (dateDiff in 0..9)){
                            container.viewTopDayRatingwise.visibility = View.VISIBLE
                            container.tvDayRating.visibility = View.VISIBLE
                            try {
                                // An index beyond the list or a null entry throws and is caught
                                // below, skipping the coloring for this cell.
                                val dayData = solunarDataList?.get(dayIndex)
                                val dayRating = Util.getIntFromJsData(dayData!!,"dayRating", 0)
                                // Shows the rating with a fixed ".0" suffix, e.g. 8 becomes "8.0".
                                container.tvDayRating.setText("" + dayRating + ".0")
                                // Three bands: 7.5 and up is green, 5 up to 7.5 is good, below 5
                                // is fair; e.g. 6 lands in good and 4 in fair.
                                if (dayRating >= 7.5) {
                                    container.tvDayRating.setTextColor(ContextCompat.getColor(view.context, R.color.fw_green_color))
                                    container.viewTopDayRatingwise.setBackgroundColor(ContextCompat.getColor(view.context, R.color.fw_green_color))
                                    container.exFiveDayLayout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.solunar_rating_green_bg))
                                } else if (dayRating >= 5) {
                                    container.tvDayRating.setTextColor(ContextCompat.getColor(view.context, R.color.solunar_rating_good))
                                    container.viewTopDayRatingwise.setBackgroundColor(ContextCompat.getColor(view.context, R.color.solunar_rating_good))
                                    container.exFiveDayLayout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.solunar_rating_good_bg))
                                } else {
                                    container.tvDayRating.setTextColor(ContextCompat.getColor(view.context, R.color.solunar_rating_fair))
                                    container.viewTopDayRatingwise.setBackgroundColor(ContextCompat.getColor(view.context, R.color.solunar_rating_fair))
                                    container.exFiveDayLayout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.solunar_rating_fair_bg))
                                }
                            }catch (e:Exception){
                                e.printStackTrace()
                            }

                        }
                    }
                    //COMPUTE MOON PHASE
                    val moonPhase =   floor(computeMoonPhase(day.date.year,day.date.monthValue,day.date.dayOfMonth)).toInt() %30
                    // computeMoonPhase returns an age under one cycle, below about 29.53 days, so
                    // the floored value is 0 to 29 and always indexes one of IMAGE_LOOKUP's 30
                    // entries.
                    container.ivMoonPhase.setImageResource(IMAGE_LOOKUP[moonPhase])
                    // Index 0 gets the N label and index 14 the F label; every other age hides the
                    // label.
                    when(moonPhase) {
                        (0) -> {
                            container.tvMoonPhaseFN.visibility = View.VISIBLE
                            container.tvMoonPhaseFN.text = "N"
                        }
                        (14) -> {
                            container.tvMoonPhaseFN.visibility = View.VISIBLE
                            container.tvMoonPhaseFN.text = "F"
                        }else ->{
                            container.tvMoonPhaseFN.visibility = View.INVISIBLE
                            }
                        }
                } else {
                    // Days from neighbouring months keep their cell but hide all content, leaving
                    // the white background set above.
                    container.tvCalenderDate.visibility = View.INVISIBLE
                    container.ivMoonPhase.visibility = View.INVISIBLE
                    container.viewTopDayRatingwise.visibility = View.INVISIBLE
                    container.tvDayRating.visibility = View.INVISIBLE
                    container.tvMoonPhaseFN.visibility = View.INVISIBLE
                }
            }
        }
        exFiveCalendar.monthHeaderBinder = object : MonthHeaderFooterBinder<MonthViewContainer> {
            override fun create(view: View) = MonthViewContainer(view)
            override fun bind(container: MonthViewContainer, month: CalendarMonth) {
                // The tag records the first month this header container was bound to and is not
                // overwritten afterwards.
                if (container.legendLayout.tag == null) {
                    container.legendLayout.tag = month.yearMonth
                    month.yearMonth
                }
            }
        }
        // Runs when the visible month changes: the title becomes the full month name and year,
        // e.g. "March 2024", and any selectedDate is cleared and its cell redrawn.
        exFiveCalendar.monthScrollListener = { month ->
            val title = "${monthTitleFormatter.format(month.yearMonth)} ${month.yearMonth.year}"
            exFiveMonthYearText.text = title
            selectedDate?.let {
                // Clear selection if we scroll to a new month.
                selectedDate = null
                exFiveCalendar.notifyDateChanged(it)
            }
        }
        // Both arrows move relative to the first visible month, scrolling smoothly one month
        // forward or back; nothing happens if no month is found.
        exFiveNextMonthImage.setOnClickListener {
            exFiveCalendar.findFirstVisibleMonth()?.let {
                exFiveCalendar.smoothScrollToMonth(it.yearMonth.next)
            }
        }
        exFivePreviousMonthImage.setOnClickListener {
            exFiveCalendar.findFirstVisibleMonth()?.let {
                exFiveCalendar.smoothScrollToMonth(it.yearMonth.previous)
            }
        }
    }

    /**
     * Moon icons indexed by the floored moon age 0 to 29, one per index; the binder's N and F
     * labels refer to positions 0 and 14.
     */
    private val IMAGE_LOOKUP = intArrayOf(
        R.drawable.n_1,
        R.drawable.n_2,
        R.drawable.n_3,
        R.drawable.n_4,
        R.drawable.n_5,
        R.drawable.n_7,
        R.drawable.n_8,
        R.drawable.n_9,
        R.drawable.n_10,
        R.drawable.n_11,
        R.drawable.n_12,
        R.drawable.n_13,
        R.drawable.n_14,
        R.drawable.n_15,
        R.drawable.n_16,
        R.drawable.f_2,
        R.drawable.f_3,
        R.drawable.f_4,
        R.drawable.f_5,
        R.drawable.f_6,
        R.drawable.f_7,
        R.drawable.f_8,
        R.drawable.f_9,
        R.drawable.f_10,
        R.drawable.f_11,
        R.drawable.f_12,
        R.drawable.f_13,
        R.drawable.f_14,
        R.drawable.f_15,
        R.drawable.f_16
    )

    /**
     * Returns oldDate minus newDate in whole days, both parsed with format; any parse failure is
     * logged and reported as 0, the same value as today.
     */
    fun getDateDiff(format: SimpleDateFormat, oldDate: String, newDate: String): Long {
        return try {
            // Parsing both strings in UTC keeps dates an exact number of days apart, with no
            // daylight-saving shift; this also changes the zone of the format object passed in.
            format.timeZone = TimeZone.getTimeZone("UTC")
            // With both at UTC midnight the millisecond difference is a whole multiple of a day,
            // e.g. 2024-03-05 minus 2024-03-02 gives 3.
            TimeUnit.DAYS.convert(
                Objects.requireNonNull<Date>(format.parse(oldDate)).time - (Objects.requireNonNull(
                    format.parse(newDate)
                )!!.time),
                TimeUnit.MILLISECONDS
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            0
        }
    }
    /**
     * Builds and shows a non-cancelable sheet for date; position is its offset from today and so
     * the solunarDataList index. A missing entry or malformed time string aborts the rest of the
     * try block, but the trailing visibility changes still run and the sheet still shows.
     */
    fun showISolunarnfoBottomSheet(date: LocalDate, position: Long) {
        val dialogView: View = layoutInflater.inflate(R.layout.solunar_info_calender, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        val behavior = dialog.behavior
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.setContentView(dialogView)

        val ivCloseBtn = dialogView.findViewById<ImageView>(R.id.ivCloseBtn)
        // With setCancelable(false) below, back presses and outside taps do not close the sheet,
        // so this button is the shown way to dismiss it.
        ivCloseBtn.setOnClickListener(DismissOnClickListener(dialog))

        val tvSelectedDate = dialogView.findViewById<TextView>(R.id.tvSelectedDate)
        tvSelectedDate.text = Util.getTimeCaption(date.toString())

        try {
            // The caller limits position to 0 to 30; a list with fewer entries makes get throw,
            // which the catch at the end logs.
            val dayData = solunarDataList?.get(position.toInt())

            val tvMoonPhase = dialogView.findViewById<TextView>(R.id.tvMoonPhase)
            tvMoonPhase.text = Util.getStringFromJsonObject(dayData!!, "moonPhase")

            val tvMoonIllum = dialogView.findViewById<TextView>(R.id.tvMoonIllum)
            tvMoonIllum.text = Util.getStringFromJsonObject(dayData, "illumination") + "%"

            //GET MAJOR-MINOR TIMES FROM JSON
            val major1StartTime = Util.getStringFromJsonObject(dayData, "major1Start").split(" ")
            // Each start string is split on the space into a clock part and an AM/PM part; e.g.
            // "5:42 PM" gives hours 5, minutes 42 and an angle of 5*15 + 42*0.25 = 85.5.
            val major2StartTime = Util.getStringFromJsonObject(dayData, "major2Start").split(" ")
            val minor1StartTime = Util.getStringFromJsonObject(dayData, "minor1Start").split(" ")
            val minor2StartTime = Util.getStringFromJsonObject(dayData, "minor2Start").split(" ")

            //ADDING ANGLE
            val angleMajor1 = getCalculatedAngle(major1StartTime[1],major1StartTime[0].split(":")[0].toInt(),major1StartTime[0].split(":")[1].toInt()).toFloat()
            val angleMajor2 = getCalculatedAngle(major2StartTime[1],major2StartTime[0].split(":")[0].toInt(),major2StartTime[0].split(":")[1].toInt()).toFloat()

            val angleMinor1 = getCalculatedAngle(minor1StartTime[1],minor1StartTime[0].split(":")[0].toInt(),minor1StartTime[0].split(":")[1].toInt()).toFloat()
            val angleMinor2 = getCalculatedAngle(minor2StartTime[1],minor2StartTime[0].split(":")[0].toInt(),minor2StartTime[0].split(":")[1].toInt()).toFloat()

            // Majors use the fishing gradient pair and minors the minor pair; the key passed last
            // selects the arc width in getMajorMinorShape.
            dialogView.findViewById<ImageView>(R.id.ivMajorGradient1).setImageDrawable(  getMajorMinorShape(angleMajor1,  ResourcesCompat.getColor(resources, R.color.solunar_fishing_gradient2, null),ResourcesCompat.getColor(resources, R.color.solunar_fishing_gradient1, null),"major1Start"))
            dialogView.findViewById<ImageView>(R.id.ivMajorGradient2).setImageDrawable( getMajorMinorShape(angleMajor2,  ResourcesCompat.getColor(resources, R.color.solunar_fishing_gradient2, null),ResourcesCompat.getColor(resources, R.color.solunar_fishing_gradient1, null),"major2Start"))
            dialogView.findViewById<ImageView>(R.id.ivMinorGradient1).setImageDrawable( getMajorMinorShape(angleMinor1,  ResourcesCompat.getColor(resources, R.color.solunar_minor_gradient2, null),ResourcesCompat.getColor(resources, R.color.solunar_minor_gradient1, null),"minor1Start"))
            dialogView.findViewById<ImageView>(R.id.ivMinorGradient2).setImageDrawable( getMajorMinorShape(angleMinor2,  ResourcesCompat.getColor(resources, R.color.solunar_minor_gradient2, null),ResourcesCompat.getColor(resources, R.color.solunar_minor_gradient1, null),"minor2Start"))

            //GET DATA FROM JSON
            val sunRiseTime = Util.getStringFromJsonObject(dayData, "sunRise").split(" ")
            // Sun and moon times use the same "h:mm AM" format and angle scale as the period
            // starts.
            val sunSetTime = Util.getStringFromJsonObject(dayData, "sunSet").split(" ")
            val moonRiseTime = Util.getStringFromJsonObject(dayData, "moonRise").split(" ")
            val moonSetTime = Util.getStringFromJsonObject(dayData, "moonSet").split(" ")

            val sunRiseAngle = getCalculatedAngle(sunRiseTime[1],sunRiseTime[0].split(":")[0].toInt(),sunRiseTime[0].split(":")[1].toInt())
            val sunSetAngle = getCalculatedAngle(sunSetTime[1],sunSetTime[0].split(":")[0].toInt(),sunSetTime[0].split(":")[1].toInt())
            val moonRiseAngle = getCalculatedAngle(moonRiseTime[1],moonRiseTime[0].split(":")[0].toInt(),moonRiseTime[0].split(":")[1].toInt())
            val moonSetAngle = getCalculatedAngle(moonSetTime[1],moonSetTime[0].split(":")[0].toInt(),moonSetTime[0].split(":")[1].toInt())

            //SHOW MOON SUN POSITION ON PROGRESS CIRCLE
            dialogView.findViewById<ImageView>(R.id.ivSunrise).layoutParams = setSunMoon(dialogView.findViewById(R.id.ivSunrise),sunRiseAngle.toFloat())
            // Each marker moves by changing the circle angle on its existing layout params;
            // assigning them back makes the view lay out again.
            dialogView.findViewById<ImageView>(R.id.ivSunset).layoutParams = setSunMoon(dialogView.findViewById(R.id.ivSunset),sunSetAngle.toFloat())
            dialogView.findViewById<ImageView>(R.id.ivMoonrise).layoutParams = setSunMoon(dialogView.findViewById(R.id.ivMoonrise),moonRiseAngle.toFloat())
            dialogView.findViewById<ImageView>(R.id.ivMoonset).layoutParams = setSunMoon(dialogView.findViewById(R.id.ivMoonset),moonSetAngle.toFloat())
            dialogView.findViewById<ImageView>(R.id.ivCurrentTime).layoutParams = setSunMoon(dialogView.findViewById(R.id.ivCurrentTime),230f)
            dialogView.findViewById<ImageView>(R.id.ivCurrentTime).setRotation(50f)
            // Only the sun angles drive the colored ring; the moon times affect just the marker
            // positions.
            setSunProgress(sunRiseAngle,sunSetAngle,dialogView)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // These lines sit after the try block, so they apply even when reading the day's data
        // failed.
        dialogView.findViewById<TextView>(R.id.tvRatingLabel).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.tvRatingNumber2).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.tvRatingText2).visibility = View.GONE
        dialogView.findViewById<ImageView>(R.id.ivFarwide).visibility = View.VISIBLE
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Builds a 240 by 240 pie slice starting at startAngle; only "major1Start" or "major2Start"
     * give the 30 degree sweep, and any other key gets 15. On getCalculatedAngle's
     * 15-degrees-per-hour scale, that sweep is two hours or one hour.
     */
    fun getMajorMinorShape(startAngle: Float, edgeColor: Int, centerColor: Int, majorMinorTime :String): ShapeDrawable {
        var sd:ShapeDrawable ?= null
        //WIDER ARC FOR MAJOR, NARROWER FOR MINOR
        if(majorMinorTime.equals("major1Start") || majorMinorTime.equals("major2Start")){
            sd   = ShapeDrawable(ArcShape(startAngle,30f))
        }else{
            sd   = ShapeDrawable(ArcShape(startAngle,15f))
        }

        val halfWidth =  (240 / 2f)
        val halfHeight = (240 / 2f)
        sd.intrinsicHeight = 240
        sd.intrinsicWidth = 240

        val paint: Paint = sd.paint
        // The gradient is centered in the 240 box with radius 120, so it runs from centerColor in
        // the middle to edgeColor at the rim, and CLAMP holds edgeColor beyond it.
        paint.setShader(RadialGradient(halfWidth, halfHeight, 120f, centerColor, edgeColor, Shader.TileMode.CLAMP))

        return sd
    }
    /**
     * Requires imageView to sit in a ConstraintLayout, else the cast throws; it changes only the
     * circle angle and returns the same params object it read.
     */
    fun setSunMoon(imageView: ImageView, angle: Float): ConstraintLayout.LayoutParams {
        val param: ConstraintLayout.LayoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        param.circleAngle = angle
        return param
    }
    //SHOW SUNSET TO SUNRISE IN BLUE ON THE PROGRESS CIRCLE, THE REST IN GRAY
    fun setSunProgress(sunRiseAngle: Double, sunSetAngle: Double, view: View) {
        // Adds three portions in order: gray up to sunset, blue from sunset to sunrise, gray from
        // sunrise to 360, each sun angle shifted by -90 from getCalculatedAngle's scale. E.g.
        // sunset 6:00 PM (90) and sunrise 6:00 AM (270) give gray 0 to 0, blue 0 to 180 and gray
        // 180 to 360.
        val interior = view.findViewById<RelativeLayout>(R.id.interior)
        // interior must exist in view or the !! throws, which from showISolunarnfoBottomSheet
        // lands in its catch.
        val arcinfo = DifferentColorCircularBorder(interior!!)

        arcinfo.addBorderPortion(
            requireActivity(),
            Color.GRAY,
            0.0,
            sunSetAngle - 90
        )
        arcinfo.addBorderPortion(
            requireActivity(),
            Color.BLUE,
            sunSetAngle - 90,
            sunRiseAngle - 90
        )
        arcinfo.addBorderPortion(
            requireActivity(),
            Color.GRAY,
            sunRiseAngle - 90,
            360.0
        )
    }
    //CONVERT 12-HOUR TIME TO AN ANGLE: 15 DEGREES PER HOUR, NOON AT 0, MIDNIGHT AT 180
    fun getCalculatedAngle(ampm: String, hours: Int, mins: Int): Double {
        // Takes a 12-hour clock: hours 1 to 12, minutes 0 to 59, and "AM" or "PM" in upper case;
        // any other ampm text gets no 180 offset.
        var hour = hours
        // 12 PM is noon and becomes hour 0, so noon sits at angle 0.
        if (hour == 12 && "PM" == ampm) {
            hour = 0
        }
        // 15 degrees per hour and 0.25 per minute, so 24 hours fill 360.
        val angle = hour * 15 + mins * 0.25
        // AM hours 1 to 11 move to the other half, 195 to 345 before minutes; 12 AM already sits
        // at 180 from hour 12 itself, e.g. 12:30 AM gives 187.5, 6:00 AM gives 270, and 11:59 PM
        // gives 179.75 just before it.
        return if (hour != 12 && "AM" == ampm) angle + 180 else angle
    }
    //MOON AGE IN DAYS, DERIVED FROM THE JULIAN DAY NUMBER OF THE DATE
    private fun computeMoonPhase(year: Int, month: Int, day: Int): Double {
        // Integer division: January and February count towards the previous year
        val y: Double = year - Math.floor(((12 - month) / 10).toDouble())
        // Months are renumbered from March: March 0, December 9, January 10, February 11, matching
        // the year shift above.
        var m = month + 9
        if (m >= 12) m -= 12
        // E.g. for 2024-02-10, y is 2023, so this is floor(6735 * 365.25) = 2459958.
        val yearDays = Math.floor((4712 + y) * 365.25)
        // Days before the month in the March-based year; February, m 11, gives floor(337.1) = 337.
        val monthDays = Math.floor(m * 30.6 + 0.5)
        // For y 2023 this is floor(floor(69.23) * 0.75) - 38 = 51 - 38 = 13.
        val gregorianCorrection = Math.floor(Math.floor(y / 100 + 49) * 0.75) - 38
        // For the example date: 2459958 + 337 + 10 + 59 = 2460364.
        var julianDay = yearDays + monthDays + day + 59
        // The correction applies only above this day number; the example's 2460364 drops by 13 to
        // 2460351.
        if (julianDay > 2299160) {
            julianDay -= gregorianCorrection
        }
        // Dividing by the cycle length in days gives elapsed cycles; the example yields about
        // 298.03.
        val cycles = (julianDay - 2451550.1) / 29.530588853
        var phase = cycles - Math.floor(cycles)  // fraction of the lunar cycle, 0 to 1
        if (phase < 0) phase += 1
        // Scales the fraction back to days: the example's 0.0266 gives about 0.78 days, which
        // floors to 0 and shows the N label.
        return phase * 29.530588853
    }
}
