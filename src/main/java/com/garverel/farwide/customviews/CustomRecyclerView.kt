package com.garverel.farwide.customviews

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

/**
 * Adds no behaviour. Every argument goes straight to RecyclerView; the one- and two-argument forms
 * let code and layouts create it.
 */
class CustomRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.recyclerview.R.attr.recyclerViewStyle) : RecyclerView(context, attrs, defStyleAttr)
