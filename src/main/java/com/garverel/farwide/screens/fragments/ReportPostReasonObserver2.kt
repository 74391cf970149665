/*
 * Switches the listener's view from its report-reasons list to its confirmation once a report
 * succeeds; a false result leaves both layouts as they were.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.garverel.farwide.R

internal class ReportPostReasonObserver2(
    private val listener: ReportPostReasonClickListener2
) : Observer<Boolean> {

    override fun onChanged(isFeedReportSuccessfull: Boolean) {
        if (isFeedReportSuccessfull) {
            // INVISIBLE rather than GONE keeps the reasons container's space in the layout while
            // it is hidden.
            listener.view.findViewById<ConstraintLayout>(R.id.reportFeedReasonsContainerLayout)
                .visibility = View.INVISIBLE
            listener.view.findViewById<ConstraintLayout>(R.id.reportFeedConfirmationViewLayout)
                .visibility = View.VISIBLE
        }
    }

}
