package com.garverel.farwide.bottomnav.explore

import android.widget.ExpandableListView

/**
 * Collapsing a map-layer group runs no extra work here.
 */
object MapLayersSuggestionsCollapseListener : ExpandableListView.OnGroupCollapseListener {
    override fun onGroupCollapse(groupPosition: Int) {
    }
}
