/*
 * Maps x-axis values to labels, one label per 24 units; for example, 50 gives index 2, and indexes
 * outside the list give an empty label.
 */
package com.garverel.farwide.screens.fragments

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class TemperatureGraphFormatter(private val formattedLabelsList: List<String>) : ValueFormatter() {

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val index:Int = value.toInt() / 24
        if (index >= 0 && index < formattedLabelsList.size) {
            return formattedLabelsList[index]
        }
        return ""
    }
}
