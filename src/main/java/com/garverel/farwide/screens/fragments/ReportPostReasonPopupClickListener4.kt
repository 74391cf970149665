/*
 * Click handler for a report-reason row. It sends the report for feedId and shows the confirmation
 * layout in view once the report status becomes true.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.garverel.farwide.R

class ReportPostReasonPopupClickListener4(
    val fragment: MyFeedPostsListFragment,
    val feedId: String,
    val view:View): View.OnClickListener{

    override fun onClick(v: View?) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        // A new observer is added on every click and stays registered until the fragment's view
        // lifecycle ends.
        fragment.feedViewModel.getReportFeedStatusFlag().observe(fragment.viewLifecycleOwner) {
            if(it){
                val postReasonsContainerLayout = view.findViewById<ConstraintLayout>(R.id.reportFeedReasonsContainerLayout)
                postReasonsContainerLayout.visibility = View.GONE
                val confirmationViewLayout = view.findViewById<ConstraintLayout>(R.id.reportFeedConfirmationViewLayout)
                confirmationViewLayout.visibility = View.VISIBLE
            }
        }
    }
}
