/*
 * Builds an AlertDialog from string arguments: a title, a message and up to three button captions.
 * Alignment spans center both the title and the message. Each non-empty caption adds its button.
 * Clicking a button passes that caption to the hosting activity through DialogListener, so the
 * activity must implement that interface or the cast throws ClassCastException.
 */
package com.garverel.farwide.customviews

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import androidx.fragment.app.DialogFragment

class CustomAlertDialog : DialogFragment() {

    private var strTitle: String = ""
    private var strMessage: String = ""
    private var positiveBtnCaption: String = ""
    private var negativeBtnCaption: String = ""
    private var neutralBtnCaption:String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // A missing key falls back to an empty string. With no arguments at all, every field keeps
        // its empty default, which gives a dialog with blank text and no buttons.
        if (arguments != null) {
            strTitle = arguments?.getString("title", "") ?: throw NullPointerException()
            strMessage = arguments?.getString("message", "") ?: throw NullPointerException()
            positiveBtnCaption =
                arguments?.getString("positiveBtn", "") ?: throw NullPointerException()
            negativeBtnCaption =
                arguments?.getString("negativeBtn", "") ?: throw NullPointerException()
            neutralBtnCaption =
                arguments?.getString("neutralBtn", "") ?: throw NullPointerException()
        }

        val alertDialogBuilder = AlertDialog.Builder(requireContext())

        var alertTitle = SpannableString(strTitle)
        // The span runs from index 0 to the title's length, so an empty title gets a zero-length
        // span.
        alertTitle.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, alertTitle.length, 0)
        with(alertDialogBuilder) {
            setTitle(alertTitle)
            setCancelable(true)
            var alertMessage = android.text.SpannableString(strMessage)
            alertMessage.setSpan(
                AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0,
                alertMessage.length,
                0
            )
            setMessage(alertMessage)
            // An empty caption leaves this button out, so the listener only ever receives a
            // non-empty caption.
            if (positiveBtnCaption.length > 0)
                setPositiveButton(positiveBtnCaption, DialogInterface.OnClickListener { dialog, which ->
                    (activity as DialogListener).onFinishDialog(positiveBtnCaption)
                    dismiss()
                })
            if (negativeBtnCaption.length > 0)
                setNegativeButton(negativeBtnCaption, DialogInterface.OnClickListener { dialog, which ->
                    (activity as DialogListener).onFinishDialog(negativeBtnCaption)
                    dismiss()
                })
            if(neutralBtnCaption.length > 0)
                setNeutralButton(neutralBtnCaption,DialogInterface.OnClickListener{dialog, which ->
                    (activity as DialogListener).onFinishDialog(neutralBtnCaption)
                })
        }
        return alertDialogBuilder.create()
    }

    /**
     * The host activity implements this. It receives the exact caption of the clicked button, so
     * buttons are told apart by their text.
     */
    interface DialogListener {
        fun onFinishDialog(btnCaption: String)
    }
}
