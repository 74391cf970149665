/*
 * Shows a list of event JSON objects as cards in a RecyclerView, with a loading state for entries
 * that are empty objects. onCreateViewHolder inflates the card layout, and ViewHolder caches its
 * views plus two strings built during binding. onBindViewHolder reads each event's fields through
 * Util helpers and fills in the name, counts, type labels, date range and an address line. The
 * address line is built from a notes title, access point features and selected areas. A tap on the
 * card passes the event, the card view and the strings gathered during the latest bind to the
 * itemClick callback.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.garverel.farwide.R
import com.garverel.farwide.Util

import java.util.Locale

import kotlinx.serialization.json.JsonObject

/**
 * itemClick receives the event object, the tapped card, the comma-joined access point captions and
 * the notes title, in that order.
 */
class EventsTabsClickAdapter(private val context: Context,
                             private val eventsList: ArrayList<JsonObject>,
                             private val itemClick
                             : (JsonObject, CardView, String, String) -> Unit) : RecyclerView.Adapter<EventsTabsClickAdapter.ViewHolder>() {

    /**
     * acesPoints and notes are per-holder state. onBindViewHolder resets them on every bind, and
     * the click listener reads them only when a tap happens.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvEventType = view.findViewById<TextView>(R.id.tvEventType)
        val tvEventName = view.findViewById<TextView>(R.id.tvEventName)
        val rlEventAdd = view.findViewById<RelativeLayout>(R.id.rlEventAdd)
        val tvEventAddress = view.findViewById<TextView>(R.id.tvEventAddress)
        val tvDate = view.findViewById<TextView>(R.id.tvDate)
        val tvGoingCount = view.findViewById<TextView>(R.id.tvGoingCount)
        val tvInterestedCount = view.findViewById<TextView>(R.id.tvInterestedCount)
        val tvSharedCount = view.findViewById<TextView>(R.id.tvSharedCount)
        val cvParent = view.findViewById<CardView>(R.id.cvParent)

        val areaCardHeader = view.findViewById<ConstraintLayout>(R.id.areaCardHeader)
        val progressBar = view.findViewById<FrameLayout>(R.id.progressBarE)
        val ivLoader = view.findViewById<ImageView>(R.id.ivLoader)
        val clParent = view.findViewById<ConstraintLayout>(R.id.clParent)
        /**
         * Holds the access point feature captions joined with ", ". Captions from
         * selected_event_areas are not added here.
         */
        var acesPoints: String = ""
        var notes: String = ""

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.custom_events_card, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return eventsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = eventsList.get(position)

        // An empty JSON object acts as a placeholder that shows the progress frame instead of the
        // card content.
        if (data.isNotEmpty()) {
            holder.clParent.visibility = View.VISIBLE
            // Holders are reused, and later steps append to whatever text is already present.
            // Clearing these first stops a previous event's address or captions from carrying over
            // into this card.
            holder.tvEventAddress.text = ""
            holder.acesPoints = ""
            holder.notes = ""

            Glide.with(context).load(R.drawable.loader).into(holder.ivLoader)

            // These two lines undo the placeholder state, which a recycled holder may still show
            // from the else branch.
            holder.areaCardHeader.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE

            // Each lookup passes a fallback as its last argument, such as an empty string for text
            // or 0 for counts.
            var eventName = Util.fromHtml(Util.getStringFromJsData(data,
                arrayListOf("name"), ""))
            var totalGoingcount = Util.getIntFromJsData(data, "total_going", 0)
            var totalShareCount = Util.getIntFromJsData(data, "total_share", 0)
            var totalInterestedCount = Util.getIntFromJsData(data,
                "total_interest", 0)
            var caterory =
                Util.getStringFromJsData(data, arrayListOf("category"), "")
            var eventTypeJsonArray = Util.getJsonArrayFromJsData(data, arrayListOf("type"))
            var eventStartTime = Util.getStringFromJsData(data,
                arrayListOf("start_time"), "")
            var eventsEndTime =
                Util.getStringFromJsData(data, arrayListOf("end_time"), "")
            var access_points_geojson = Util.getJsonObjectFromJsData(data, "access_points_geojson")
            var access_points_properties = Util.getJsonObjectFromJsData(access_points_geojson, "properties")
            var access_points_caption = Util.getStringFromJsData(access_points_properties, arrayListOf("caption"), "")
            var notes_obj = Util.getJsonObjectFromJsData(data, "notes")
            var selected_event_areas = Util.getJsonArrayFromJsData(data, "selected_event_areas")

            // The address was cleared above, so the notes title, when present, always becomes the
            // first entry. holder.notes stays empty when notes has no title.
            if (notes_obj.isNotEmpty()) {
                if (notes_obj.containsKey("title")) {
                    var notes_title = Util.getStringFromJsData(notes_obj,
                        arrayListOf("title"), "")

                    if (holder.tvEventAddress.text.isEmpty()) {
                        holder.tvEventAddress.text = notes_title
                        holder.notes = notes_title
                    }
                }
            }

            // Negative counts are shown as 0, so a total_going of -3 is displayed as "0".
            if (totalGoingcount < 0) {
                totalGoingcount = 0
            }
            if (totalInterestedCount < 0) {
                totalInterestedCount = 0
            }
            if (totalShareCount < 0) {
                totalShareCount = 0
            }

            holder.tvEventName.text = eventName
            holder.tvGoingCount.text = totalGoingcount.toString()
            holder.tvSharedCount.text = totalShareCount.toString()
            holder.tvInterestedCount.text = totalInterestedCount.toString()

            // Event type codes are mapped to a comma-separated list of labels
            holder.tvEventType.text = ""
            for (eventType in eventTypeJsonArray) {
                // Removing the quotes turns a JSON string element printed as "C" with quotes into
                // plain C. For example, ["C","H"] produces "Camping, Hunting".
                var type = eventType.toString().replace("\"", "")

                // Codes other than C, F, H and O add no label.
                when (type) {
                    "C" -> if (holder.tvEventType.text.isEmpty()) holder.tvEventType.text =
                        "Camping" else holder.tvEventType.text =
                        holder.tvEventType.text.toString() + ", Camping"
                    "F" -> if (holder.tvEventType.text.isEmpty()) holder.tvEventType.text =
                        "Fishing" else holder.tvEventType.text =
                        holder.tvEventType.text.toString() + ", Fishing"
                    "H" -> if (holder.tvEventType.text.isEmpty()) holder.tvEventType.text =
                        "Hunting" else holder.tvEventType.text =
                        holder.tvEventType.text.toString() + ", Hunting"
                    "O" -> if (holder.tvEventType.text.isEmpty()) holder.tvEventType.text =
                        "Others" else holder.tvEventType.text =
                        holder.tvEventType.text.toString() + ", Others"
                }
            }

            // Start and end captions are joined with " - ". Locale.ROOT keeps the uppercasing the
            // same whatever the device language is.
            var date = Util.getEventTimeCaption(eventStartTime) + " - " + Util.getEventTimeCaption(eventsEndTime)
            date = date.toUpperCase(Locale.ROOT)
            holder.tvDate.text = date

            // The lambda reads holder.acesPoints and holder.notes when tapped, not now. It
            // therefore sees the captions that the loop below adds later in this bind.
            holder.cvParent.setOnClickListener {
                itemClick(data, holder.cvParent, holder.acesPoints, holder.notes)
            }

            // Walks the features of event_geojson, reading each feature's geometry and properties
            // objects.
            var eventAreasFeatureGeojson = Util.getJsonObjectFromJsData(data, "event_geojson")

            val featuresArray = Util.getJsonArrayFromJsData(eventAreasFeatureGeojson, "features")
            val size = featuresArray.size
            for (i in 0 until size) {
                var geometryObject =
                    Util.getJsonObjectFromJsData(featuresArray[i].jsonObject, "geometry")
                var propertiesObject =
                    Util.getJsonObjectFromJsData(featuresArray[i].jsonObject, "properties")

                var isAccessPoint =
                    Util.getBooleanFromJsonObject(propertiesObject, "isAccessPoint")

                var caption =
                    Util.getStringFromJsData(propertiesObject, arrayListOf("caption"), "")
                var type = Util.getStringFromJsData(geometryObject, arrayListOf("type"), "")
                var pointsArray = Util.getJsonArrayFromJsData(geometryObject, "coordinates")

                // Only point features flagged as access points are listed
                if (type.equals("Point") && isAccessPoint) {
                    // Each matching caption is appended to both acesPoints and the address. For
                    // example, a notes title "Meet" and points "North Gate" and "Lot B" give the
                    // address "Meet, North Gate, Lot B" and acesPoints "North Gate, Lot B".
                    if (holder.acesPoints.isEmpty()) {
                        holder.acesPoints = caption
                    } else {
                        holder.acesPoints = holder.acesPoints + ", " + caption
                    }

                    if (holder.tvEventAddress.text.isEmpty()) {
                        holder.tvEventAddress.text = caption
                    } else {
                        holder.tvEventAddress.text =
                            holder.tvEventAddress.text.toString() + ", " + caption
                    }
                }
            }

            // Selected areas add to the address only, and only when their caption is non-empty and
            // flagged isAccessPoint.
            if (selected_event_areas.size > 0) {
                for (item in selected_event_areas) {

                    var is_access_points =
                        Util.getBooleanFromJsonObject(item.jsonObject, "isAccessPoint")
                    var caption =
                        Util.getStringFromJsData(item.jsonObject, arrayListOf("caption"), "")

                    if (!caption.isEmpty() && is_access_points) {
                        if (holder.tvEventAddress.text.isEmpty()) {
                            holder.tvEventAddress.text = caption
                        } else {
                            holder.tvEventAddress.text =
                                holder.tvEventAddress.text.toString() + ", " + caption
                        }
                    }
                }
            }
            // The address row shows only when a notes title or caption filled it.
            holder.rlEventAdd.visibility = if (holder.tvEventAddress.text.isNotEmpty()) View.VISIBLE else View.GONE

        } else {
            // Placeholder state: the card content is hidden and the progress frame is shown until
            // real data is bound here.
            holder.clParent.visibility = View.GONE
            holder.progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Returning the position gives each position its own view type, so RecyclerView does not reuse
     * a holder across different positions' view types.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
