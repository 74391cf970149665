/*
 * Shows offline map packs as a list, one row per pack with its name and size, and reports a tapped
 * row by pack name to the callback given at construction. RecyclerView calls onCreateViewHolder to
 * inflate a row, onBindViewHolder to fill it, and getItemCount to size the list.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.screens.mapview.OfflineMapPackInfo

import java.util.ArrayList

class OfflineMapsListRecyclerAdapter(
    private val context: Context,
    private val offlineMapsList: ArrayList<OfflineMapPackInfo>?,
    private val itemClickCallback: ((offlineMapName: String) -> Unit)?): RecyclerView.Adapter<OfflineMapsListRecyclerAdapter.ViewHolder>() {

    /**
     * Looks up the two text views once per inflated row, so binding does not search the view tree
     * again.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val tvOfflineMapPackName: TextView = view.findViewById(R.id.tvMapPackName)
        val tvOfflineMapPackSize: TextView = view.findViewById(R.id.tvMapPackSize)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = LayoutInflater.from(context).inflate(
            R.layout.offline_maps_list_item_layout, parent, false)
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val offlineMapData = offlineMapsList?.get(position)

        if(offlineMapData != null){
            holder.tvOfflineMapPackName.text = offlineMapData.offlinePackName
            // packSize is shown in its plain toString form, with no unit formatting.
            holder.tvOfflineMapPackSize.text = offlineMapData.packSize.toString()

            holder.itemView.setOnClickListener {
                itemClickCallback!!.invoke(offlineMapData.offlinePackName)
            }
        }
    }

    /**
     * A null list counts as empty, so no rows are created or bound.
     */
    override fun getItemCount(): Int = offlineMapsList?.size ?: 0


}
