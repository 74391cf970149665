package com.garverel.farwide.screens.fragments

import android.view.View

class ReportReasonClickListener2(private val fragment: FeedHomeFragment, private val feedId: String, val view: View) : View.OnClickListener {
    override fun onClick(clickedView: View) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        // The observer is bound to viewLifecycleOwner, so it stops when the fragment's view is
        // destroyed.
        val observer = ReportReasonObserver2(this)
        fragment.feedViewModel.reportFeedStatusFlag.observe(fragment.viewLifecycleOwner, observer)
    }
}
