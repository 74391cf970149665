package com.garverel.farwide.screens.activities

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps white space out of an email field.
 */
internal class EmailInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        for (i in start until end) {
            if (!Character.isWhitespace(source[i])) kept.append(source[i])
        }
        return if (kept.length == end - start) null else kept
    }
}
