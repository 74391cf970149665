package com.garverel.farwide.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.ExpandableListView

// The species / category lists of the explore panels.
class CustomExpandableListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.expandableListViewStyle
) : ExpandableListView(context, attrs, defStyleAttr)
