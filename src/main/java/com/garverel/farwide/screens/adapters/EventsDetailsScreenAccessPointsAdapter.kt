/*
 * Renders an event's access points as rows with a title, an optional description and a type icon.
 * Entries come in three shapes: one with a "title" key, a flat one with "caption" and "type", and
 * a feature whose texts sit under "properties" and whose type sits under "geometry". The type
 * string picks the icon. Both the map-style names ("symbol", "line", "fill") and the GeoJSON
 * geometry names ("Point", "LineString", "Polygon") map to the same place, line and area
 * drawables. A tap on any row passes its entry to itemClick.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

class EventsDetailsScreenAccessPointsAdapter(
    private val context: Context,
    private val accessPointsList: ArrayList<JsonObject>,
    private val itemClick: (feedData: JsonObject) -> Unit
) :
    RecyclerView.Adapter<EventsDetailsScreenAccessPointsAdapter.ViewHolder>() {

    /**
     * Caches the row's title, description, icon and the container that wraps them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAddresspoint: TextView
        val tvAddressPointDesc: TextView
        val ivLogo: ImageView
        val llParent: LinearLayout

        init {
            tvAddresspoint = view.findViewById(R.id.tvAddresspoint)
            tvAddressPointDesc = view.findViewById(R.id.tvAddressPointDesc)
            ivLogo = view.findViewById(R.id.ivLogo)
            llParent = view.findViewById(R.id.llParent)
        }
    }

    /**
     * A distinct view type per position keeps a recycled holder tied to the position that created
     * it.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.custom_accesspoints_events_details, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return accessPointsList.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val accessPointsData = accessPointsList[position]


        // RecyclerView.LayoutParams extends MarginLayoutParams, so the cast holds for rows created
        // by RecyclerView. The margins are raw pixels, not dp.
        val layoutParams: ViewGroup.MarginLayoutParams =
            holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(2, 2, 2, 2)





        // Assigning the params back makes the view request a new layout with the changed margins.
        holder.itemView.layoutParams = layoutParams
        holder.itemView.setOnClickListener { itemClick(accessPointsData) }

        // Both texts are cleared first, so an entry that yields no description shows an empty line
        // instead of stale text.
        holder.tvAddresspoint.text = ""
        holder.tvAddressPointDesc.text = ""

        // The "title" shape always gets the note icon and never changes llParent's visibility.
        if (accessPointsData.containsKey("title")) {

            var addressTitle = Util.getStringFromJsData(accessPointsData, arrayListOf("title"), "")
            var addressDesc =
                Util.getStringFromJsData(accessPointsData, arrayListOf("description"), "")


            holder.tvAddresspoint.text = addressTitle
            holder.tvAddressPointDesc.text = addressDesc
            holder.ivLogo.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_baseline_note_add_24
                )
            )


        } else {


            var addressTitle: String
            var addressDesc: String
            var addressType: String

            // A "caption" key marks the flat shape. Entries with neither "title" nor "caption" are
            // read as features.
            if (accessPointsData.containsKey("caption")) {

                addressTitle = Util.getStringFromJsData(accessPointsData, arrayListOf("caption"), "")
                addressDesc =
                    Util.getStringFromJsData(accessPointsData, arrayListOf("description"), "")
                addressType =
                    Util.getStringFromJsData(accessPointsData, arrayListOf("type"), "")

            } else {
                // Drawn features keep their texts under "properties" and their type under "geometry"

                var properties: JsonObject =
                    Util.getJsonObjectFromJsData(accessPointsData, "properties")

                var geometry: JsonObject =
                    Util.getJsonObjectFromJsData(accessPointsData, "geometry")


                // Missing keys in the feature shape default to "", so such an entry falls into the
                // empty-text check below.
                addressTitle = Util.getStringFromJsData(properties, arrayListOf("caption"), "")
                addressDesc =
                    Util.getStringFromJsData(properties, arrayListOf("description"), "")
                addressType =
                    Util.getStringFromJsData(geometry, arrayListOf("type"), "")


            }




            holder.tvAddresspoint.text = addressTitle

            // Example: caption "" and description "" hide the whole container. Caption "Gate" with
            // description "" leaves llParent's visibility unchanged and the description text ""
            // from the earlier clear.
            if (addressTitle.length == 0 && addressDesc.length == 0) {

                holder.llParent.visibility = View.GONE

            } else {

                // Only a non-empty description makes the container and the description visible
                // again, which undoes a GONE set while binding another entry.
                if (addressDesc.length != 0) {
                    holder.llParent.visibility = View.VISIBLE
                    holder.tvAddressPointDesc.visibility = View.VISIBLE
                    holder.tvAddressPointDesc.text = addressDesc
                }

            }



            // Matching is exact and case-sensitive. A type outside these six strings, including
            // "", leaves the icon the holder already had.
            when (addressType) {
                "symbol" -> {

                    ContextCompat.getDrawable(context, R.drawable.ic_place)

                    holder.ivLogo.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_place
                        )
                    )

                }
                "line" -> {

                    holder.ivLogo.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.draw_line_grey
                        )
                    )

                }
                "fill" -> {

                    holder.ivLogo.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.draw_area_grey
                        )
                    )

                }
                "Point" -> {

                    ContextCompat.getDrawable(context, R.drawable.ic_place)

                    holder.ivLogo.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_place
                        )
                    )

                }
                "Polygon" -> {

                    holder.ivLogo.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.draw_area_grey
                        )
                    )

                }
                "LineString" -> {

                    holder.ivLogo.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.draw_line_grey
                        )
                    )

                }

            }


        }


    }
}
