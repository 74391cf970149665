package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Spinner adapter over a fixed list of labels; textColor (a colour resource), when given, is used
 * for the selected label and the drop-down rows.
 */
class CustomDropDownAdapter(context: Context, items: Array<String>, private val textColor: Int = 0) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return tint(super.getView(position, convertView, parent))
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return tint(super.getDropDownView(position, convertView, parent))
    }

    private fun tint(view: View): View {
        if (textColor != 0 && view is TextView) view.setTextColor(ContextCompat.getColor(context, textColor))
        return view
    }
}
