package com.garverel.farwide.screens.Calendar.ui

import android.view.View
import com.garverel.farwide.screens.Calendar.model.CalendarDay
import com.garverel.farwide.screens.Calendar.model.CalendarMonth

/** Holds the views of one day cell or month header; subclasses look them up. */
open class ViewContainer(val view: View)

interface DayBinder<T : ViewContainer> {
    fun create(view: View): T
    fun bind(container: T, day: CalendarDay)
}

interface MonthHeaderFooterBinder<T : ViewContainer> {
    fun create(view: View): T
    fun bind(container: T, month: CalendarMonth)
}
