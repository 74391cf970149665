/*
 * Sends a report for feedId on click, then watches reportFeedStatusFlag on the fragment's view
 * lifecycle. Once the flag is true, it hides the reason list and shows the confirmation layout
 * inside the view passed to the constructor, not the clicked one.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.garverel.farwide.R

/**
 * Listener for a reason button in the report post dialog; reports the post and shows the confirmation view.
 */
class ReportReasonClickListener(
    private val fragment: MyFeedPostsListFragment,
    private val feedId: String,
    private val view: View?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        // Observation is tied to viewLifecycleOwner, so it stops when the fragment's view is
        // destroyed.
        fragment.feedViewModel.reportFeedStatusFlag.observe(
            fragment.viewLifecycleOwner,
            Observer {
                if (it) {
                    view!!.findViewById<ConstraintLayout>(R.id.reportFeedReasonsContainerLayout).visibility =
                        View.GONE
                    view.findViewById<ConstraintLayout>(R.id.reportFeedConfirmationViewLayout).visibility =
                        View.VISIBLE
                }
            }
        )
    }
}
