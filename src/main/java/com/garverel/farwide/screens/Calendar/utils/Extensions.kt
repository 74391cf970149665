/*
 * The month after and the month before a YearMonth, across year boundaries.
 */
package com.garverel.farwide.screens.Calendar.utils

import java.time.YearMonth

val YearMonth.next: YearMonth
    get() = this.plusMonths(1)

val YearMonth.previous: YearMonth
    get() = this.minusMonths(1)
