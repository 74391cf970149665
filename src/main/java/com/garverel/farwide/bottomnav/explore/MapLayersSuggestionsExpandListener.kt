package com.garverel.farwide.bottomnav.explore

import android.widget.ExpandableListView

/**
 * Expanding a map-layer group runs no extra work here.
 */
object MapLayersSuggestionsExpandListener : ExpandableListView.OnGroupExpandListener {
    override fun onGroupExpand(groupPosition: Int) {
    }
}
