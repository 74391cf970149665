/*
 * Sets the fragment's "created ago" caption from a group's creation timestamp, picking months,
 * days, the feed time caption, or whole years. UserGroupInfoObserver posts it with a one second
 * delay, passing a year difference taken from calendar years alone and the raw create_time string.
 * The code treats getDiff's result as a day count.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.Util
import java.time.LocalDate
import kotlin.jvm.internal.Ref

class GroupCreatedAgoRunnable(private val observer: UserGroupInfoObserver, private val yearsSinceCreated: Ref.IntRef, private val createTime: String): Runnable {
    override fun run() {
        // A calendar-year difference of 1 can still be under a year: a group created on the last
        // day of one year and viewed the next day gives 1. Such cases fall back to the day count.
        // The first 10 characters of createTime are the date part, so createTime must have at
        // least 10 characters or substring throws.
        if (yearsSinceCreated.element == 0 || (yearsSinceCreated.element == 1 && observer.fragment.getDiff(createTime.substring(0, 10), LocalDate.now().toString()) < 365)) {
            val createdDate = createTime.substring(0, 10)
            val date = LocalDate.now()
            if (observer.fragment.getDiff(createdDate, date.toString()) > 30) {
                // Integer division by 30, so 65 days gives 2 months and 59 days gives 1.
                val months = observer.fragment.getDiff(createdDate, date.toString()) / 30
                if (months == 1) {
                    observer.fragment.tvCreatedAgo.text = "Created $months Month Ago"
                } else observer.fragment.tvCreatedAgo.text = "Created $months Months Ago"
            } else if (observer.fragment.getDiff(createdDate, date.toString()) == 1) {
                observer.fragment.tvCreatedAgo.text = "Created ${observer.fragment.getDiff(createdDate, date.toString())} Day Ago"
            } else if (observer.fragment.getDiff(createdDate, date.toString()) > 1) {
                observer.fragment.tvCreatedAgo.text = "Created ${observer.fragment.getDiff(createdDate, date.toString())} Days Ago"
            } else if (observer.fragment.getDiff(createdDate, date.toString()) == 0) {
                // A zero-day difference uses the full timestamp, time included, for a finer
                // caption.
                observer.fragment.tvCreatedAgo.text = Util.getFeedTimeCaption(createTime)
            }
        } else if (yearsSinceCreated.element == 1) {
            // Reached only when the calendar-year difference is 1 and at least 365 days have
            // passed.
            observer.fragment.tvCreatedAgo.text = "Created ${yearsSinceCreated.element} Year Ago"
        } else observer.fragment.tvCreatedAgo.text = "Created ${yearsSinceCreated.element} Years Ago"
    }
}
