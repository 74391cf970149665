package com.garverel.farwide.screens.activities

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps whitespace out of an email field: an inserted chunk holding any whitespace is dropped.
 */
class EmailInputFilter : InputFilter {
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        if (source != null) {
            for (i in start until end) {
                if (Character.isWhitespace(source[i])) {
                    return ""
                }
            }
        }
        return null
    }
}
