/*
 * When the flag turns true, switches the report dialog from its reason list to its confirmation
 * layout, finding both inside the listener's view. The reasons container is set to INVISIBLE, so
 * it still keeps its space in the layout.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.garverel.farwide.R

class ReportPostReasonConfirmObserver(_listener: ReportPostSendClickListener): Observer<Boolean> {

    private val listener = _listener

    override fun onChanged(value: Boolean) {
        if(value){

            val view = listener.view
            val reportFeedReasonsView = view.findViewById<ConstraintLayout>(R.id.reportFeedReasonsContainerLayout)
            reportFeedReasonsView.setVisibility(View.INVISIBLE)
            val reportConfirmationView = view.findViewById<ConstraintLayout>(R.id.reportFeedConfirmationViewLayout)
            reportConfirmationView.visibility = View.VISIBLE

        }
    }
}
