/*
 * Renders recently viewed places, where each list entry is a JSON object string. Parsing picks a
 * type from the first key found among sub_type, activity and subType, then fills the state badge,
 * heading and subheading from alternative key names. Type "H" and type "F" rows show a tinted
 * state badge, and all other types show a layer icon instead. When the add-to-collection mode is
 * on, the row's uid is looked up in collectionsUIDs to choose the icon. Entries that fail to parse
 * are blanked, and taps forward the raw string and the clicked view.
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
import org.json.JSONObject

/**
 * collectionsUIDs holds the uids already saved to a collection. isViewTypeAddToCollection decides
 * whether the collection icon is shown at all.
 */
class RecentlyViewedRecyclerAdapter(
    private val context: Context,
    private val recentlyViewedItemsList: List<String>,
    private val collectionsUIDs:Set<String>,
    private var isViewTypeAddToCollection :Boolean=true,
    private val itemClickCallback: ((String,View) -> Unit)?
) :
    RecyclerView.Adapter<RecentlyViewedRecyclerAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.recently_viewed_list_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return recentlyViewedItemsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recentItem = recentlyViewedItemsList[position]

        // An empty string skips parsing and all view updates; only the click listener is set.
        if(recentItem.isNotEmpty()) {
            // JSONObject throws on malformed text, and getString throws when a key is absent (for
            // example a missing uid). Both cases end in the catch block.
            try {
                val recentItemJsonObj = JSONObject(recentItem)
                // An object with none of the three type keys leaves every view untouched by this
                // block.
                if (recentItemJsonObj.has("sub_type") || recentItemJsonObj.has("activity") || recentItemJsonObj.has(
                        "subType"
                    )
                ) {
                    // Earlier keys win: {"sub_type":"H","activity":"F"} yields "H".
                    val itemType =
                        if (recentItemJsonObj.has("sub_type"))
                            recentItemJsonObj.getString("sub_type")
                        else if (recentItemJsonObj.has("activity"))
                            recentItemJsonObj.getString("activity")
                        else if (recentItemJsonObj.has("subType"))
                            recentItemJsonObj.getString("subType")
                        else ""


                    if (isViewTypeAddToCollection) {
                        // A uid that is in the set gets the "add" drawable, and one that is not
                        // gets "plus".
                        if (recentItemJsonObj.getString("uid") in collectionsUIDs)
                            holder.ivAddToCollection.setImageResource(R.drawable.add)
                        else
                            holder.ivAddToCollection.setImageResource(R.drawable.plus)
                    } else
                        holder.ivAddToCollection.visibility = View.GONE

                    // Falls back through region_code, stcd and stateCode; the badge stays empty if
                    // none is present.
                    var stateName = ""
                    if (recentItemJsonObj.has("region_code"))
                        stateName = recentItemJsonObj.getString("region_code")
                    else if (recentItemJsonObj.has("stcd"))
                        stateName = recentItemJsonObj.getString("stcd")
                    else if (recentItemJsonObj.has("stateCode"))
                        stateName = recentItemJsonObj.getString("stateCode")


                    // The first match among area_name, station, title and areaName becomes the
                    // heading.
                    var headerName = ""
                    if (recentItemJsonObj.has("area_name"))
                        headerName = recentItemJsonObj.getString("area_name")
                    else if (recentItemJsonObj.has("station"))
                        headerName = recentItemJsonObj.getString("station")
                    else if (recentItemJsonObj.has("title"))
                        headerName = recentItemJsonObj.getString("title")
                    else if (recentItemJsonObj.has("areaName"))
                        headerName = recentItemJsonObj.getString("areaName")

                    var subHeaderName = ""
                    if (recentItemJsonObj.has("display_name"))
                        subHeaderName = recentItemJsonObj.getString("display_name")
                    else if (recentItemJsonObj.has("displayName"))
                        subHeaderName = recentItemJsonObj.getString("displayName")


                    // The comparison is exact and case-sensitive, so "h" falls through to the
                    // non-H branches.
                    if (itemType.isNotEmpty() && itemType.contentEquals("H")) {
                        holder.tvState.backgroundTintList =
                            ColorStateList.valueOf(context.getColor(R.color.fw_green_color))
                        holder.tvState.text = stateName
                        holder.tvHeading.text = headerName
                        holder.tvSubHeading.text = subHeaderName
                        holder.ivOverlayIcon.visibility = View.INVISIBLE
                        holder.tvState.visibility = View.VISIBLE
                    } else {

                        // regAuthority is shown only for "F" rows, and header only for the
                        // remaining types.
                        var regAuthority = ""
                        if (recentItemJsonObj.has("reg_authority"))
                            regAuthority = recentItemJsonObj.getString("reg_authority")
                        else if (recentItemJsonObj.has("regAuthority"))
                            regAuthority = recentItemJsonObj.getString("regAuthority")

                        var header = ""
                        if (recentItemJsonObj.has("header"))
                            header = recentItemJsonObj.getString("header")

                        var layerName = ""
                        if (recentItemJsonObj.has("layer"))
                            layerName = recentItemJsonObj.getString("layer")
                        else if (recentItemJsonObj.has("layerName"))
                            layerName = recentItemJsonObj.getString("layerName")

                        // Same layout as "H" but with a fishing tint, and with the regulating
                        // authority in place of the display name.
                        if (itemType.isNotEmpty() && itemType.contentEquals("F")) {
                            holder.tvState.backgroundTintList =
                                ColorStateList.valueOf(context.getColor(R.color.fishingThemeColor))
                            holder.tvState.text = stateName
                            holder.tvHeading.text = headerName
                            holder.tvSubHeading.text = regAuthority
                            holder.ivOverlayIcon.visibility = View.INVISIBLE
                            holder.tvState.visibility = View.VISIBLE
                        } else {
                            // Any other type hides the state badge and shows a layer icon chosen
                            // from the layer name.
                            holder.tvState.visibility = View.INVISIBLE
                            holder.ivOverlayIcon.visibility = View.VISIBLE
                            holder.tvHeading.text = headerName
                            holder.tvSubHeading.text = header

                            var layerIconResource =
                                Util.getLayerIconFromLayerName(layerName)
                            // A resource id of zero or less is treated as having no icon for that
                            // layer, so a generic circle icon is used.
                            if (layerIconResource<=0)
                                layerIconResource = R.drawable.icon_11_circle

                            holder.ivOverlayIcon.setImageResource(layerIconResource)
                        }
                    }
                }
            }catch (exception:Exception){
                // Entries that can't be read are shown as a blank row
                holder.tvState.text = ""
                // Text and visibility are reset because recycled holders keep whatever the
                // previous row set.
                holder.tvHeading.text = ""
                holder.tvSubHeading.text = ""
                holder.tvState.visibility = View.INVISIBLE
                holder.ivOverlayIcon.visibility = View.INVISIBLE
                // The icon is reset to "plus" only in add-to-collection mode.
                if (isViewTypeAddToCollection)
                    holder.ivAddToCollection.setImageResource(R.drawable.plus)
            }
        }

        // The raw JSON string is passed, including for empty or unreadable entries, together with
        // the tapped row view.
        holder.itemView.setOnClickListener {
            itemClickCallback?.invoke(recentItem,it)
        }
    }

    /**
     * Looks up each row view once per holder, so binds reuse the references.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAddToCollection = view.findViewById<ImageView>(R.id.ivAddToCollection)
        val ivOverlayIcon = view.findViewById<ImageView>(R.id.ivOverlayType)
        val tvState = view.findViewById<TextView>(R.id.tvState)
        val tvHeading = view.findViewById<TextView>(R.id.tvHeading)
        val tvSubHeading = view.findViewById<TextView>(R.id.tvSubHeading)
    }
}
