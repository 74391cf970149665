/*
 * Backs a RecyclerView of colour swatches from a list of WayPointIconColor. Each row's swatch is
 * tinted from the item's colour resource, and its check mark follows the item's isSelected flag.
 * The adapter only reports clicks and never changes isSelected itself. The caller must update the
 * flags and notify the adapter for the check mark to move.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.WayPointIconColor

/**
 * Lists the waypoint colours as swatches; the selected one shows a check mark. A click hands back
 * the position.
 */
class CustomWayPointIconColorsRecyclerAdapter(private val context: Context, private val colorsList: List<WayPointIconColor>, private val itemClickCallback: ((position: Int) -> Unit)?) : RecyclerView.Adapter<CustomWayPointIconColorsRecyclerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivColorItem = view.findViewById(R.id.ivColorItem) as ImageView
        val ivColorSelected = view.findViewById(R.id.ivColorSelected) as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemsListItem = LayoutInflater.from(context).inflate(R.layout.waypoint_icon_colors_list_item, parent, false)
        return ViewHolder(itemsListItem)
    }

    override fun getItemCount(): Int {
        return colorsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val colorItem = colorsList[position]
        // colorId is a colour resource id, resolved against the context at bind time and applied
        // as a background tint.
        holder.ivColorItem.backgroundTintList = ColorStateList.valueOf(context.getColor(colorItem.colorId))
        // The colour name becomes the swatch's accessibility description.
        holder.ivColorItem.contentDescription = colorItem.colorName
        holder.ivColorSelected.visibility = if (colorItem.isSelected) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // Reads the holder's position at click time rather than the bound position, so a row
            // that moved since binding reports where it is now.
            itemClickCallback?.invoke(holder.adapterPosition)
        }
    }
}
