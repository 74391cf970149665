/*
 * Observes the report status flag that ReportPostReasonSubmitListener registers. On true, it hides
 * the reasons container (INVISIBLE, so it still takes space) and shows the confirmation layout,
 * finding both in that listener's view.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.garverel.farwide.R

class ReportPostReasonStatusObserver(_listener: ReportPostReasonSubmitListener): Observer<Boolean> {

    val listener = _listener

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
