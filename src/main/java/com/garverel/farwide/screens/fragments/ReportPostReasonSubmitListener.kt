/*
 * On click, submits a report for one feed, using the text of tvReportReason1 as the reason. It
 * then observes the status flag until the fragment's view is destroyed; each click adds another
 * observer.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.TextView
import com.garverel.farwide.R

class ReportPostReasonSubmitListener
    (_fragment: FeedNewGroupFragment, private val feedId: String, val view: View):View.OnClickListener {

    private val fragment = _fragment

    override fun onClick(v: View?) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId, view.findViewById<TextView>(R.id.tvReportReason1).text.toString())
        //after attempting to send feed report to server
        fragment.feedViewModel.getReportFeedStatusFlag().observe(fragment.viewLifecycleOwner,ReportPostReasonStatusObserver(this));
    }

}
