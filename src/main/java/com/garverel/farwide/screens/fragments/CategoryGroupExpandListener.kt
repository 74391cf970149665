/*
 * Expand listener for an expandable list; expanding a group does nothing.
 */
package com.garverel.farwide.screens.fragments

import android.widget.ExpandableListView

internal object CategoryGroupExpandListener : ExpandableListView.OnGroupExpandListener {
    override fun onGroupExpand(groupPosition: Int) {

    }
}
