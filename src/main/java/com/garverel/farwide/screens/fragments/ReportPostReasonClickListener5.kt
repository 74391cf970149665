package com.garverel.farwide.screens.fragments

import android.view.View

internal class ReportPostReasonClickListener5(
    private val fragment: FeedNewGroupFragment,
    private val feedId: String,
    val view: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The report is sent first, then the status flag is watched only while the fragment's view
        // lives.
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        fragment.feedViewModel.reportFeedStatusFlag
            .observe(fragment.viewLifecycleOwner, ReportPostReasonObserver5(this))
    }

}
