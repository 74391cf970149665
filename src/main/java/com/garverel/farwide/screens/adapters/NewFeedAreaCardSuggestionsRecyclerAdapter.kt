/*
 * Binds a list of JSON suggestion objects to rows inflated from a shared list-item layout, one row
 * per element in list order. Each bind first clears the row. Then, only for non-empty objects that
 * have a "sub_type" key, it fills a state badge, heading and subheading whose colours and source
 * keys depend on that sub-type. Every row passes clicks, with its JSON object and the clicked
 * view, to the callback given at construction.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonElement

/**
 * The list is only read by index here; the adapter does not track changes made to it.
 */
class NewFeedAreaCardSuggestionsRecyclerAdapter(private val context: Context, private val areCardSuggestionsList: List<JsonElement>, private val itemClickCallback: ((JsonElement, View) -> Unit)?): RecyclerView.Adapter<NewFeedAreaCardSuggestionsRecyclerAdapter.ViewHolder>() {

    /**
     * Looks up the five row views once per inflated row, so binding does not search the view
     * hierarchy again.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val ivAddToCollection: ImageView = view.findViewById(R.id.ivAddToCollection)
        val ivOverlayIcon: ImageView = view.findViewById(R.id.ivOverlayType)
        val tvState: TextView = view.findViewById(R.id.tvState)
        val tvHeading: TextView = view.findViewById(R.id.tvHeading)
        val tvSubHeading: TextView = view.findViewById(R.id.tvSubHeading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false leaves attaching the row to the RecyclerView, which adds adapter-created
        // views itself.
        val view = LayoutInflater.from(context).inflate(R.layout.recently_viewed_list_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return areCardSuggestionsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val suggestionItemJson = areCardSuggestionsList[position].jsonObject

        // Rows are recycled, so the badge, overlay icon and texts are cleared first. Otherwise a
        // reused row would keep the previous item's values when the new object is empty or lacks
        // "sub_type".
        holder.tvState.visibility = View.GONE
        holder.ivOverlayIcon.visibility = View.GONE
        holder.tvHeading.text = ""
        holder.tvSubHeading.text = ""
        if(suggestionItemJson.isNotEmpty()) {
            if(suggestionItemJson.containsKey("sub_type")) {
                val subType = Util.getStringFromJsonObject(suggestionItemJson, "sub_type")

                // The add-to-collection icon is hidden only on this path; rows without "sub_type"
                // keep whatever visibility it last had.
                holder.ivAddToCollection.visibility = View.GONE

                // fall back to alternative keys when the preferred one is empty
                var stateName = Util.getStringFromJsonObject(suggestionItemJson, "region_code")
                // For example, an empty region_code and an stcd of "CO" give the badge text "CO".
                if(stateName.isEmpty()) {
                    stateName = Util.getStringFromJsonObject(suggestionItemJson, "stcd")
                }

                // The heading tries area_name, then title, then station. With area_name empty and
                // title "Lake Loop", the heading is "Lake Loop" and station is never read.
                var heading = Util.getStringFromJsonObject(suggestionItemJson, "area_name")
                if(heading.isEmpty()) {
                    heading = Util.getStringFromJsonObject(suggestionItemJson, "title")
                }
                if(heading.isEmpty()) {
                    heading = Util.getStringFromJsonObject(suggestionItemJson, "station")
                }

                // Sub-types "H" and "F" both show the tinted state badge and hide the overlay
                // icon. They differ only in the tint and in the key used for the subheading.
                if(subType == "H") {
                    holder.tvState.visibility = View.VISIBLE
                    holder.tvState.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.fw_green_color))
                    holder.tvState.text = stateName

                    holder.tvHeading.text = heading
                    holder.tvSubHeading.text = Util.getStringFromJsonObject(suggestionItemJson, "display_name")

                    holder.ivOverlayIcon.visibility = View.GONE
                } else if(subType == "F") {
                    holder.tvState.visibility = View.VISIBLE
                    holder.tvState.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.fishingThemeColor))
                    holder.tvState.text = stateName

                    holder.tvHeading.text = heading
                    holder.tvSubHeading.text = Util.getStringFromJsonObject(suggestionItemJson, "reg_authority")

                    holder.ivOverlayIcon.visibility = View.GONE
                } else {
                    // Any other sub-type, including an empty string, hides the badge and shows an
                    // overlay icon chosen from the "layer" key.
                    holder.tvState.visibility = View.GONE
                    holder.ivOverlayIcon.visibility = View.VISIBLE

                    holder.tvHeading.text = heading
                    holder.tvSubHeading.text = Util.getStringFromJsonObject(suggestionItemJson, "header")

                    val layerName = Util.getStringFromJsonObject(suggestionItemJson, "layer")
                    // An empty layer name uses the default circle icon instead of asking Util for
                    // a layer-specific one.
                    val icon = if (layerName.isEmpty()) {
                        R.drawable.icon_11_circle
                    } else {
                        Util.getLayerIconFromLayerName(layerName)
                    }

                    holder.ivOverlayIcon.setImageResource(icon)
                }
            }
        }

        // The listener is replaced on every bind, so a click always reports the object the row
        // currently shows.
        holder.itemView.setOnClickListener {
            itemClickCallback!!(suggestionItemJson, it)
        }
    }
}
