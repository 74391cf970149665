/*
 * Backs a spinner from a fixed string array, where count, item and id all come from the array
 * index. getView reuses a recycled row when one is offered and inflates custom_drop_down_item only
 * otherwise.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garverel.farwide.R

/**
 * Spinner adapter showing each option in txtDropDownLabel; textColorRes, when given, colours the
 * label.
 */
class CustomDropDownAdapter(
    private val context: Context,
    private val options: Array<String>,
    private val textColorRes: Int = 0
) : BaseAdapter() {

    override fun getCount(): Int = options.size

    override fun getItem(position: Int): Any = options[position]

    /**
     * The id is the position itself, so row 3 has id 3.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.custom_drop_down_item, parent, false)
        val label = view.findViewById<TextView>(R.id.txtDropDownLabel)
        label.text = options[position]
        // A colour resource of 0 means none was passed, so the label keeps the text colour set by
        // the layout.
        if (textColorRes != 0) label.setTextColor(ContextCompat.getColor(context, textColorRes))
        return view
    }
}
