/*
 * A horizontally paged month calendar built on RecyclerView. setup builds each month from start to
 * end as a fixed 6-by-7 grid of days and installs MonthAdapter, which inflates one header and 42
 * day cells per page and passes them to the two binders. A binder's create runs only when a page
 * holder is made, while bind runs on every rebind. PagerSnapHelper settles each scroll on one
 * page. Each settle, and each scrollToMonth, reports the first visible month to
 * monthScrollListener, but only when the month has changed.
 */
package com.garverel.farwide.screens.Calendar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.screens.Calendar.model.CalendarDay
import com.garverel.farwide.screens.Calendar.model.CalendarMonth
import com.garverel.farwide.screens.Calendar.model.DayOwner
import com.garverel.farwide.screens.Calendar.ui.DayBinder
import com.garverel.farwide.screens.Calendar.ui.MonthHeaderFooterBinder
import com.garverel.farwide.screens.Calendar.ui.ViewContainer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.WeekFields
import java.util.Locale

/** The days of the week in the order of the device locale, its first day first. */
fun daysOfWeekFromLocale(): Array<DayOfWeek> {
    // DayOfWeek.plus wraps around the week: with Sunday first, the array runs Sunday to Saturday.
    val firstDayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek
    return Array(7) { firstDayOfWeek.plus(it.toLong()) }
}

/**
 * A horizontally paged month calendar: one page a month, a header (cv_monthHeaderResource) bound by
 * monthHeaderBinder above six rows of seven day cells (cv_dayViewResource) bound by dayBinder.
 */
class CalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    /**
     * Setting either binder asks the adapter to rebind every page.
     */
    var dayBinder: DayBinder<*>? = null
        set(value) { field = value; adapter?.notifyDataSetChanged() }
    var monthHeaderBinder: MonthHeaderFooterBinder<*>? = null
        set(value) { field = value; adapter?.notifyDataSetChanged() }
    var monthScrollListener: ((CalendarMonth) -> Unit)? = null

    private val dayViewResource: Int
    private val monthHeaderResource: Int
    private var months: List<CalendarMonth> = emptyList()
    /**
     * The last month given to monthScrollListener, so a settle on the same month is not reported
     * twice.
     */
    private var lastReportedMonth: CalendarMonth? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView)
        dayViewResource = a.getResourceId(R.styleable.CalendarView_cv_dayViewResource, 0)
        monthHeaderResource = a.getResourceId(R.styleable.CalendarView_cv_monthHeaderResource, 0)
        a.recycle()
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        // Makes a fling come to rest on one whole month page.
        PagerSnapHelper().attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reports only once scrolling has come to rest, not during a drag.
                if (newState == SCROLL_STATE_IDLE) notifyMonthScrolled()
            }
        })
    }

    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        val list = ArrayList<CalendarMonth>()
        var month = startMonth
        // endMonth is included; an endMonth before startMonth gives an empty calendar.
        while (!month.isAfter(endMonth)) {
            list.add(buildMonth(month, firstDayOfWeek))
            month = month.plusMonths(1)
        }
        months = list
        // A new adapter replaces any earlier one, so calling setup again rebuilds every page.
        adapter = MonthAdapter()
    }

    fun scrollToMonth(month: YearMonth) {
        val index = months.indexOfFirst { it.yearMonth == month }
        if (index >= 0) {
            (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
            // scrollToPositionWithOffset only requests a layout and does not change the scroll
            // state, so the idle listener never fires; the report is posted to run after that
            // layout.
            post { notifyMonthScrolled() }
        }
    }

    fun smoothScrollToMonth(month: YearMonth) {
        val index = months.indexOfFirst { it.yearMonth == month }
        // The animated scroll ends in the idle state, which reports the month.
        if (index >= 0) smoothScrollToPosition(index)
    }

    fun findFirstVisibleMonth(): CalendarMonth? {
        // Each page is as wide as the view, so the first visible item is the current month; -1
        // before layout becomes null through getOrNull.
        val index = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        return months.getOrNull(index)
    }

    /**
     * Rebinds every month whose grid shows the date, including months where it appears as a
     * leading or trailing day.
     */
    fun notifyDateChanged(date: LocalDate) {
        months.forEachIndexed { index, month ->
            if (month.weekDays.any { week -> week.any { it.date == date } }) adapter?.notifyItemChanged(index)
        }
    }

    private fun notifyMonthScrolled() {
        val month = findFirstVisibleMonth() ?: return
        if (month != lastReportedMonth) {
            lastReportedMonth = month
            monthScrollListener?.invoke(month)
        }
    }

    private fun buildMonth(month: YearMonth, firstDayOfWeek: DayOfWeek): CalendarMonth {
        val first = month.atDay(1)
        // Counts the days shown before the 1st. With Monday first (1) and a month starting on
        // Thursday (4), lead is (4 - 1 + 7) % 7 = 3, so the grid starts three days earlier. The +7
        // keeps the result non-negative.
        val lead = (first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
        var date = first.minusDays(lead.toLong())
        val weeks = ArrayList<List<CalendarDay>>()
        // Always 42 cells, so every page has the same height and the remaining cells hold days of
        // the next month.
        repeat(6) {
            val week = ArrayList<CalendarDay>()
            repeat(7) {
                val owner = when {
                    // Tested first so that days before the 1st are marked as the previous month.
                    date.isBefore(first) -> DayOwner.PREVIOUS_MONTH
                    YearMonth.from(date) == month -> DayOwner.THIS_MONTH
                    else -> DayOwner.NEXT_MONTH
                }
                week.add(CalendarDay(date, owner))
                date = date.plusDays(1)
            }
            weeks.add(week)
        }
        return CalendarMonth(month, weeks)
    }

    private class MonthHolder(val root: LinearLayout) : ViewHolder(root) {
        var header: ViewContainer? = null
        val days = ArrayList<ViewContainer>()
    }

    @Suppress("UNCHECKED_CAST")
    private inner class MonthAdapter : Adapter<MonthHolder>() {
        override fun getItemCount() = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
            val inflater = LayoutInflater.from(parent.context)
            val root = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                // The page is as wide as the RecyclerView so that each month fills one snap page;
                // before the parent is measured it falls back to MATCH_PARENT.
                layoutParams = LayoutParams(parent.width.takeIf { it > 0 } ?: LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            }
            val holder = MonthHolder(root)
            // With no header resource, no header is inflated and holder.header stays null.
            if (monthHeaderResource != 0) {
                val header = inflater.inflate(monthHeaderResource, root, false)
                root.addView(header)
                // The unchecked cast lets create and bind be called on the star-projected binder;
                // the same binder later gets back the containers it made.
                holder.header = (monthHeaderBinder as MonthHeaderFooterBinder<ViewContainer>?)?.create(header)
            }
            repeat(6) {
                val row = LinearLayout(parent.context)
                root.addView(row)
                repeat(7) {
                    // Without a day resource, a blank View fills the cell.
                    val dayView: View = if (dayViewResource != 0) inflater.inflate(dayViewResource, row, false) else View(parent.context)
                    // Width 0 with weight 1 splits each row into seven equal cells; the layout's
                    // own height is kept, or wrap_content if it has none.
                    dayView.layoutParams = LinearLayout.LayoutParams(0, dayView.layoutParams?.height ?: LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    // Containers are added row by row, so index i of holder.days is day i of the
                    // grid; if dayBinder was null when the holder was made, the list stays empty
                    // and no days are bound.
                    row.addView(dayView)
                    (dayBinder as DayBinder<ViewContainer>?)?.create(dayView)?.let { holder.days.add(it) }
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            val month = months[position]
            holder.header?.let { (monthHeaderBinder as MonthHeaderFooterBinder<ViewContainer>?)?.bind(it, month) }
            // flatten lists the 42 days row by row, in the same order the cells were added.
            val days = month.weekDays.flatten()
            holder.days.forEachIndexed { i, container -> (dayBinder as DayBinder<ViewContainer>?)?.bind(container, days[i]) }
        }
    }
}
