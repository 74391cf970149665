/*
 * Click handler for a report-reason row. It sends the report for feedId, then watches the view
 * model's report status, so that a true value replaces the reason list in view with the
 * confirmation layout. One observer instance is reused across clicks and removed when that popup
 * view detaches from its window.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.garverel.farwide.R

class ReportPostReasonPopupClickListener3(
    val fragment: MyFeedPostsListFragment,
    val feedId: String,
    val view:View): View.OnClickListener{

    /**
     * A false status leaves the popup unchanged.
     */
    private val reportStatusObserver = Observer<Boolean> {
        if(it){
            val postReasonsContainerLayout = view.findViewById<ConstraintLayout>(R.id.reportFeedReasonsContainerLayout)
            postReasonsContainerLayout.visibility = View.GONE
            val confirmationViewLayout = view.findViewById<ConstraintLayout>(R.id.reportFeedConfirmationViewLayout)
            confirmationViewLayout.visibility = View.VISIBLE
        }
    }

    init {
        // Removing the observer on detach stops a closed popup from being updated by later report
        // results.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                fragment.feedViewModel.getReportFeedStatusFlag().removeObserver(reportStatusObserver)
            }
        })
    }

    override fun onClick(v: View?) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        // The observer is bound to the fragment's view lifecycle and is removed when this popup's
        // view detaches.
        fragment.feedViewModel.getReportFeedStatusFlag().removeObserver(reportStatusObserver)
        fragment.feedViewModel.getReportFeedStatusFlag().observe(fragment.viewLifecycleOwner, reportStatusObserver)
    }
}
