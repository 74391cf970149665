package com.garverel.farwide.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ExpandableListView

// An expandable list as tall as all its rows, for use inside a scrolling page.
class CustomExactHeightExpandableListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.expandableListViewStyle
) : ExpandableListView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST))
    }
}
