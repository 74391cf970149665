/*
 * Ignores group expansions; the shared object keeps no state.
 */
package com.garverel.farwide.bottomnav.explore

import android.widget.ExpandableListView

object CategorySuggestionsExpandListener : ExpandableListView.OnGroupExpandListener {
    override fun onGroupExpand(groupPosition: Int) {
    }
}
