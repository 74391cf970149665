/*
 * A click sends a report for feedId. When reportFeedStatusFlag turns true, the reasons container
 * in the supplied view is hidden and the confirmation layout is shown, exactly as in
 * ReportReasonClickListener.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.garverel.farwide.R

/**
 * Listener for a reason button in the report post dialog; reports the post and shows the confirmation view.
 */
class ReportReasonOtherClickListener(
    private val fragment: MyFeedPostsListFragment,
    private val feedId: String,
    private val view: View?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        // A LiveData observer receives the current value once it becomes active, so a flag that is
        // already true also switches the layouts.
        fragment.feedViewModel.reportFeedStatusFlag.observe(fragment.viewLifecycleOwner, Observer {
            if (it) {
                view!!.findViewById<ConstraintLayout>(R.id.reportFeedReasonsContainerLayout).visibility =
                    View.GONE
                view.findViewById<ConstraintLayout>(R.id.reportFeedConfirmationViewLayout).visibility =
                    View.VISIBLE
            }
        })
    }
}
