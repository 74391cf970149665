/*
 * On click, asks the feed view model to send a report for one feed item, then observes the view
 * model's report status flag on the fragment's view lifecycle with a confirm observer that
 * receives this listener.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

class ReportPostSendClickListener(val fragment: FeedHomeFragment, val feedId: String, val view: View) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Send the report request and observe its status
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        fragment.feedViewModel.reportFeedStatusFlag.observe(fragment.viewLifecycleOwner, ReportPostReasonConfirmObserver(this))
    }
}
