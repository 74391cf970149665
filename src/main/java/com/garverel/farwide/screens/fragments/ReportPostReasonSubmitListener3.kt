/*
 * On click it asks feedViewModel to report feedId and then watches reportFeedStatusFlag through
 * the fragment's view lifecycle owner. A true value makes the reasons layout INVISIBLE and the
 * confirmation layout VISIBLE inside the given view.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.garverel.farwide.R

class ReportPostReasonSubmitListener3(
    private val fragment: AreaFeedsListFragment,
    private val feedId: String,
    private val view: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.feedViewModel.sendReportFeedRequestToServer(feedId)
        // A false value leaves both layouts untouched; the view argument of onClick goes unused in
        // both lookups.
        fragment.feedViewModel.reportFeedStatusFlag.observe(fragment.viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean) {
                if (t){
                    view.findViewById<ConstraintLayout>(R.id.reportFeedReasonsContainerLayout).visibility = View.INVISIBLE
                    view.findViewById<ConstraintLayout>(R.id.reportFeedConfirmationViewLayout).visibility = View.VISIBLE
                }
            }

        })
    }
}
