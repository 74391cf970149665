/*
 * On click, reports post feedId with the reason text in tvReportReason4, found inside view, then
 * shows the result through ReportPostReasonObserver4.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.TextView
import com.garverel.farwide.R

internal class ReportPostReasonClickListener4(
    private val fragment: FeedNewGroupFragment,
    private val feedId: String,
    val view: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId, view.findViewById<TextView>(R.id.tvReportReason4).text.toString())
        // The observer is bound to the fragment's view lifecycle, so it runs only while that view
        // is active and stops when it is destroyed.
        fragment.feedViewModel.reportFeedStatusFlag
            .observe(fragment.viewLifecycleOwner, ReportPostReasonObserver4(this))
    }

}
