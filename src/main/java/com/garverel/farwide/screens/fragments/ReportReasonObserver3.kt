/*
 * On a true value, sets the reasons container in ReportReasonClickListener3's view to INVISIBLE,
 * which keeps its space in the layout, and shows the confirmation layout; false changes nothing.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.garverel.farwide.R

class ReportReasonObserver3(private val listener: ReportReasonClickListener3) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        if (t) {
            listener.view.findViewById<ConstraintLayout>(R.id.reportFeedReasonsContainerLayout).visibility = View.INVISIBLE
            listener.view.findViewById<ConstraintLayout>(R.id.reportFeedConfirmationViewLayout).visibility = View.VISIBLE
        }
    }
}
