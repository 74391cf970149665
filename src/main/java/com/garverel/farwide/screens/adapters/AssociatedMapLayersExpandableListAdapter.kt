/*
 * Feeds a grouped, expandable list in which each group is a title from titleList and its children
 * are the JSON entries stored under that same title in the map. The group view shows the title in
 * bold with an icon chosen from the title, and each child view shows the entry's file name. Both
 * view methods reuse the convertView they are given and inflate a new one only when it is null.
 * Ids are plain positions, and hasStableIds reports false.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.content

class AssociatedMapLayersExpandableListAdapter(
    private val context: Context,
    private val titleList: List<String>,
    private val expandableListDataMap: HashMap<String, List<JsonElement>>
) : BaseExpandableListAdapter() {

    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        // Every title in titleList must have a list in the map, and the index must fall inside
        // that list, or this throws.
        return expandableListDataMap[titleList[listPosition]]!![expandedListPosition]
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return expandedListPosition.toLong()
    }

    override fun getChildView(
        listPosition: Int, expandedListPosition: Int,
        isLastChild: Boolean, convertView: View?,
        parent: ViewGroup
    ): View {
        var convertView = convertView
        if (convertView == null) {
            val layoutInflater = (context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            convertView = layoutInflater
                .inflate(R.layout.associated_map_layers_list_item_layout, null)
        }
        // If either collection is empty, the child view is returned without its text being set.
        if (titleList.isNotEmpty() && expandableListDataMap.isNotEmpty()){
            val child = getChild(listPosition, expandedListPosition) as JsonElement
            val mapLayerData = child.jsonObject

            val expandedListTextView = convertView!!
                .findViewById<View>(R.id.mapLayerListItem) as TextView


            val overLayType = mapLayerData["file_name"]
            // Each child entry must be a JSON object with a file_name field, and a missing key
            // throws here.
            expandedListTextView.text = overLayType!!.content
        }

        return (convertView)!!
    }

    override fun getChildrenCount(listPosition: Int): Int {
        // Uses the same lookup as getChild, so a title missing from the map throws instead of
        // giving 0.
        return expandableListDataMap[titleList[listPosition]]!!.size
    } //get the size of list data

    override fun getGroup(listPosition: Int): Any {
        return titleList[listPosition]
    }

    override fun getGroupCount(): Int {
        return titleList.size
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupView(
        listPosition: Int, isExpanded: Boolean,
        convertView: View?, parent: ViewGroup
    ): View {
        val listTitle = getGroup(listPosition) as String
        var convertView = convertView
        if (convertView == null) {
            val layoutInflater = (context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            convertView = layoutInflater
                .inflate(R.layout.maplayers_expandable_list_title, null)
        }
        val listTitleTextView = convertView!!
            .findViewById<View>(R.id.mapLayersListGroupTitle) as TextView
        listTitleTextView.setTypeface(null, Typeface.BOLD)
        listTitleTextView.text = listTitle


        val titleIcon  = Util.getLayerIconFromLayerName(listTitle)
        // When no icon matches the title, the lookup gives 0 and the ImageView is left unchanged.
        if (titleIcon != 0) convertView.findViewById<ImageView>(R.id.titleIcon).setImageResource(titleIcon)

        return convertView
    }

    override fun hasStableIds(): Boolean {
        // Ids are positions, so they change whenever the data changes.
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }
}
