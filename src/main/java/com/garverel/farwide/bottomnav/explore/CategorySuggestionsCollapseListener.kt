/*
 * Ignores group collapses; the shared object keeps no state.
 */
package com.garverel.farwide.bottomnav.explore

import android.widget.ExpandableListView

object CategorySuggestionsCollapseListener : ExpandableListView.OnGroupCollapseListener {
    override fun onGroupCollapse(groupPosition: Int) {
    }
}
