/*
 * Binds a list of geocoding feature objects to location_suggestion_list_item rows, reading only
 * place_name for display. The list is held as given and read by position. A caller that changes it
 * must notify the adapter.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

/**
 * One row per geocoding suggestion, showing its place_name. A tap passes back the whole feature.
 */
class LocationSuggestionRecyclerAdapter(private val context: Context, private val suggestionList: List<JsonObject>,
                                        private val itemClickCallback: (JsonObject) -> Unit) :
    RecyclerView.Adapter<LocationSuggestionRecyclerAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.location_suggestion_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return suggestionList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val suggestion = suggestionList[position]
        // Only place_name is shown, but the whole feature object stays bound for the click.
        holder.tvPlaceName.text = Util.getStringFromJsonObject(suggestion, "place_name")
        holder.itemView.setOnClickListener {
            // Passes the object captured at bind time rather than re-reading the list, so the
            // callback gets the feature this row displayed.
            itemClickCallback.invoke(suggestion)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPlaceName = view.findViewById<TextView>(R.id.tvPlaceName)
    }
}
