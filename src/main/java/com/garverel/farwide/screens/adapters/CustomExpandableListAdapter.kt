/*
 * Backs an ExpandableListView from a title list and a map keyed by those titles. Each group
 * position picks a title, and that title then looks up its child names in the map. Group and child
 * rows reuse recycled views and show the strings that getGroup and getChild return.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.garverel.farwide.R

// Category titles as groups, the names under each title as children (species, fishing filters).
class CustomExpandableListAdapter(
    private val context: Context,
    private val titleList: List<String>,
    private val dataList: Map<String, List<String>>
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = titleList.size

    /**
     * A title with no entry in the map reports zero children instead of failing, so that group
     * expands empty.
     */
    override fun getChildrenCount(groupPosition: Int): Int = dataList[titleList[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): Any = titleList[groupPosition]

    /**
     * Reached only for child positions below getChildrenCount, which is zero when the title has no
     * map entry.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any = dataList[titleList[groupPosition]]!![childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids repeat across groups, so child 0 of every group has id 0. hasStableIds returns
     * false, so the list does not rely on them.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.category_list_group_layout, parent, false)
        view.findViewById<TextView>(R.id.listTitle).text = getGroup(groupPosition) as String
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.category_list_item_layout, parent, false)
        // The child string comes from the map list of the group's title at childPosition.
        view.findViewById<TextView>(R.id.expandedListItem).text = getChild(groupPosition, childPosition) as String
        return view
    }
}
