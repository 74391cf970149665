package com.garverel.farwide.screens.fragments

import android.view.View

class ReportPostReasonSubmitListener
    (_fragment: FeedNewGroupFragment, private val feedId: String, val view: View):View.OnClickListener {

    private val fragment = _fragment

    override fun onClick(v: View?) {
        // Each click adds another ReportPostReasonStatusObserver, tied to the fragment's view
        // lifecycle.
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        //after attempting to send feed report to server
        fragment.feedViewModel.getReportFeedStatusFlag().observe(fragment.viewLifecycleOwner,ReportPostReasonStatusObserver(this));
    }

}
