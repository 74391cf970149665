/*
 * Collapse listener for an expandable list; collapsing a group does nothing.
 */
package com.garverel.farwide.screens.fragments

import android.widget.ExpandableListView

internal object CategoryGroupCollapseListener : ExpandableListView.OnGroupCollapseListener {
    override fun onGroupCollapse(groupPosition: Int) {

    }
}
