/*
 * On click, sends a report for feedId with the text of tvReportReason5 from view, then drops
 * observers of reportFeedStatusFlag under the fragment's view lifecycle and attaches a new
 * ReportReasonObserver5, so repeated clicks don't stack observers.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.TextView
import com.garverel.farwide.R

class ReportReasonClickListener5(private val fragment: FeedHomeFragment, private val feedId: String, val view: View) : View.OnClickListener {
    override fun onClick(clickedView: View) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId, view.findViewById<TextView>(R.id.tvReportReason5).text.toString())
        val observer = ReportReasonObserver5(this)
        fragment.feedViewModel.reportFeedStatusFlag.removeObservers(fragment.viewLifecycleOwner)
        fragment.feedViewModel.reportFeedStatusFlag.observe(fragment.viewLifecycleOwner, observer)
    }
}
