/*
 * A clickable span that sets underlining from its constructor and picks a text colour from the
 * stored "searchCategory" value. "F" gives one colour, and any other value, including null, gives
 * the other. onClick is empty here; the class is open so subclasses can supply the click action.
 */
package com.garverel.farwide.customviews

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.garverel.farwide.Util

open class CustomSpannable(private var isUnderline: Boolean) : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = isUnderline
        // A stored value that is not a String makes the cast throw ClassCastException.
        when(Util.getVal("searchCategory")as String? ?: ""){
            "F"->{
                ds.color = Color.parseColor("#0C96A7")
            }else->{
            ds.color = Color.parseColor("#26C77A")
            }
        }
    }

    override fun onClick(widget: View) {
    }
}
