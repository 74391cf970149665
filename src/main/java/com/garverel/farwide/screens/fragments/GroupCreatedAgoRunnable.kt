package com.garverel.farwide.screens.fragments

import com.garverel.farwide.Util
import java.time.LocalDate
import kotlin.jvm.internal.Ref

class GroupCreatedAgoRunnable(private val observer: UserGroupInfoObserver, private val createdYearString: Ref.IntRef, private val createdYear: String): Runnable {
    override fun run() {
        // The element holds a difference of calendar years, not elapsed years. Zero means created
        // this calendar year, so the day count picks the caption.
        if (createdYearString.element == 0 || (createdYearString.element == 1 && observer.fragment.getDiff(createdYear.substring(0, 10), LocalDate.now().toString()) < 365)) {
            // The first ten characters are taken as the yyyy-MM-dd part. A shorter string throws
            // here.
            val createdDate = createdYear.substring(0, 10)
            val date = LocalDate.now()
            if (observer.fragment.getDiff(createdDate, date.toString()) > 30) {
                // Integer division: 59 days gives 1 month, 61 gives 2.
                val months = observer.fragment.getDiff(createdDate, date.toString()) / 30
                if (months == 1) {
                    observer.fragment.tvCreatedAgo.text = "Created $months Month Ago"
                } else observer.fragment.tvCreatedAgo.text = "Created $months Months Ago"
            } else if (observer.fragment.getDiff(createdDate, date.toString()) == 1) {
                observer.fragment.tvCreatedAgo.text = "Created ${observer.fragment.getDiff(createdDate, date.toString())} Day Ago"
            } else if (observer.fragment.getDiff(createdDate, date.toString()) > 1) {
                observer.fragment.tvCreatedAgo.text = "Created ${observer.fragment.getDiff(createdDate, date.toString())} Days Ago"
            } else if (observer.fragment.getDiff(createdDate, date.toString()) == 0) {
                // A same-day creation falls back to the feed time caption of the full timestamp.
                observer.fragment.tvCreatedAgo.text = Util.getFeedTimeCaption(createdYear)
            }
        } else if (createdYearString.element == 1) {
            observer.fragment.tvCreatedAgo.text = "Created ${createdYearString.element} Year Ago"
        } else observer.fragment.tvCreatedAgo.text = "Created ${createdYearString.element} Years Ago"
    }
}
