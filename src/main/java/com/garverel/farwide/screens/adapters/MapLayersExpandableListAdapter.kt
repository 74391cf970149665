package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.OverlayInfo

import java.util.HashMap

/**
 * Groups follow titleList order. Each group's children are looked up in expandableListDataMap by
 * its title, so every title must have a map entry or getChild and getChildrenCount throw.
 */
class MapLayersExpandableListAdapter(
    private val context: Context, private val titleList: List<String>,
    private val expandableListDataMap: HashMap<String, List<OverlayInfo>>,
    private val toggleStateChangedCallback: ((isChecked: Boolean, groupPosition: Int, childPosition: Int) -> Unit)?
) : BaseExpandableListAdapter() {

    /*Getting the child data  by group position(listPosition) and child position(expandedListPosition)*/
    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        return expandableListDataMap[titleList[listPosition]]!![expandedListPosition]
    }

    /*Get the ID for the child by group position(listPosition) and child position(expandedListPosition)*/
    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        // This id is only unique within a group: the first child of every group gets id 0.
        return expandedListPosition.toLong()
    }

    /*Setting the view for specific child view on group position(listPosition) and child position(expandedListPosition)*/
    override fun getChildView(
        listPosition: Int, expandedListPosition: Int,
        isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {
        //Get the child data
        val overlayInfo = getChild(listPosition, expandedListPosition) as OverlayInfo
        // Rows are reused by the list; a new row is inflated only when there is no convertView.
        val view = convertView ?: run {
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            layoutInflater.inflate(R.layout.maplayer_list_item_layout, null)
        }
        val expandedListTextView = view.findViewById<TextView>(R.id.mapLayerListItem)
        val mapLayerSwitch = view.findViewById<Switch>(R.id.mapLayerItemSwitch)
        expandedListTextView.text = overlayInfo.overlayName

        // A recycled row still carries the listener from the row it last showed, so it is cleared
        // before the state is set and then replaced with one bound to this row's positions.
        mapLayerSwitch.setOnCheckedChangeListener(null)

        // isChecked is an Int flag. Only 1 turns the switch on; any other value shows it off.
        mapLayerSwitch.isChecked = overlayInfo.isChecked == 1
        mapLayerSwitch.setOnCheckedChangeListener { _, isChecked ->
            toggleStateChangedCallback!!(isChecked, listPosition, expandedListPosition)
        }
        return view
    }

    /*Get the number of child ( list of strings )  for each group title  on group position(listPosition)*/
    override fun getChildrenCount(listPosition: Int): Int {
        return expandableListDataMap[titleList[listPosition]]!!.size
    }

    /*Get the group data by group position(listPosition)*/
    override fun getGroup(listPosition: Int): Any {
        return titleList[listPosition]
    }

    /*Get number of groups( list of titles ) in a list*/
    override fun getGroupCount(): Int {
        return titleList.size
    }

    /*Get the ID for the group at the position specified(listPosition)*/
    override fun getGroupId(listPosition: Int): Long {
        // The id is the position, so it changes whenever titleList is reordered.
        return listPosition.toLong()
    }

    /*Setting the view for specific group (listTitle)*/
    override fun getGroupView(
        listPosition: Int, isExpanded: Boolean,
        convertView: View?, parent: ViewGroup
    ): View {
//Get the header data listHeaderTitle
        val listHeaderTitle = getGroup(listPosition) as String

        // Get the current view
        val view = convertView ?: run {
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            layoutInflater.inflate(R.layout.maplayers_expandable_list_title, null)
        }

        val listTitleTextView = view.findViewById<TextView>(R.id.mapLayersListGroupTitle)
        listTitleTextView.setTypeface(null, Typeface.BOLD)
        listTitleTextView.text = listHeaderTitle
        val layerIcon = Util.getLayerIconFromLayerName(listHeaderTitle)
        // 0 means no icon for this layer
        if (layerIcon != 0) view.findViewById<ImageView>(R.id.titleIcon).setImageResource(layerIcon)
        else view.findViewById<ImageView>(R.id.titleIcon).setImageDrawable(null)
        return view
    }

    /*To know whether the ids are stable*/
    override fun hasStableIds(): Boolean {
        // Ids come from positions, not from the data, so they are not reported as stable.
        return false
    }

    /*To know whether child is selectable*/
    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }

}
