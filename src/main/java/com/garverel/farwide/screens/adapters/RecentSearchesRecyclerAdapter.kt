/*
 * Lists recent search strings, showing each one with its first letter capitalised, and passes the
 * original text to the callback when a row is tapped.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R

class RecentSearchesRecyclerAdapter (private val context: Context,private val recentlyViewedItemsSet:List<String>,
                                     private val itemClickCallback:((String)-> Unit)?):
    RecyclerView.Adapter<RecentSearchesRecyclerAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view=LayoutInflater.from(context).inflate(R.layout.recent_searches_list_item_layout,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return recentlyViewedItemsSet.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recentItem=recentlyViewedItemsSet[position]
        // Only the displayed text changes: "lake tahoe" is shown as "Lake tahoe", but the callback
        // still receives "lake tahoe".
        holder.tvHeading.text=recentItem.capitalize()

        holder.itemView.setOnClickListener{
            // The callback is force-unwrapped, so it must be non-null whenever rows can be tapped.
            itemClickCallback!!.invoke(recentItem)
        }
    }

    class ViewHolder(view:View): RecyclerView.ViewHolder(view){
        val tvHeading=view.findViewById<TextView>(R.id.tvHeading)
    }
}
