/*
 * Binds a list of JSON card objects to rows of a RecyclerView, choosing how each row looks from
 * the keys present in its card. The ViewHolder looks up the row's child views once when the row is
 * inflated. onBindViewHolder then sorts the card into one of three kinds: a typed card (with H and
 * F as a special case), a pin, or a custom marker. For each kind it sets text, icons and view
 * visibility. Rows are recycled, so the bind path sets the visibility of the views it relies on. A
 * click on any row passes that row's JSON object, unchanged, to the optional callback.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

import timber.log.Timber

/**
 * The adapter reads collectionCardList by position and does not change it. A null
 * itemClickCallback turns row clicks into no-ops.
 */
class CollectionDetailsRecyclerAdapter(
    private val context: Context,
    private val collectionCardList: ArrayList<JsonObject>,
    private val itemClickCallback: ((JsonObject) -> (Unit))?
) :
    RecyclerView.Adapter<CollectionDetailsRecyclerAdapter.ViewHolder>() {
    /**
     * Holds references from findViewById so binding does not search the view tree on every scroll.
     * Each ID must exist in collection_details_recycler_item_layout, or the cast field gets null
     * and fails at construction.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvState: TextView = view.findViewById(R.id.tvState)
        val ivCardIcon: ImageView = view.findViewById(R.id.ivOverlayType)
        val tvHeading: TextView = view.findViewById(R.id.tvHeading)
        val tvSubHeading: TextView = view.findViewById(R.id.tvSubHeading)
        val wayPointFrame: FrameLayout = view.findViewById(R.id.wayPointFrame)
        val ivWayPointIcon: ImageView = view.findViewById(R.id.ivWayPointIcon)
        val cardCircularViewHolder: FrameLayout = view.findViewById(R.id.cardCircularViewHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.collection_details_recycler_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return collectionCardList.size
    }

    /**
     * Classification order matters: a card resolves to a type first, and only cards with no type
     * are checked for pin_seq and then custom_marker_seq. A card matching none of these gets only
     * the click listener.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val collectionCardJson = collectionCardList[position]
        Timber.e("Card json %s", collectionCardJson)
        // The type comes from sub_type, then activity, then the literal POI. For example,
        // {"poi":"Lake"} with no sub_type or activity gets the type POI. {"activity":"H"} gets the
        // type H.
        var cardType: String = Util.getStringFromJsonObject(collectionCardJson, "sub_type")
        if (cardType.isEmpty()) {
            cardType = Util.getStringFromJsonObject(collectionCardJson, "activity")
        }
        if (cardType.isEmpty() && (collectionCardJson.containsKey("poi") || collectionCardJson.containsKey(
                "overlay"
            ))
        ) {
            cardType = "POI"
        }
        if (cardType.isNotEmpty()) {
            // card data may be nested in the area_info json, reading that part when present
            var areaInfoJsonObject: JsonObject? = collectionCardJson
            if (collectionCardJson.containsKey("area_info")) {
                areaInfoJsonObject =
                    collectionCardJson["area_info"]?.jsonObject
            }
            // If area_info is present but not an object, or is an empty object, nothing in the row
            // is rebound.
            if (areaInfoJsonObject != null && areaInfoJsonObject.isNotEmpty()) {
                // The heading falls back through area_name, title, station and poi, stopping at
                // the first non-empty value. A card with only station and poi shows the station.
                var mainText: String = Util.getStringFromJsonObject(areaInfoJsonObject, "area_name")
                if (mainText.isEmpty()) {
                    mainText =
                        Util.getStringFromJsonObject(areaInfoJsonObject, "title")
                }
                if (mainText.isEmpty()) {
                    mainText = Util.getStringFromJsonObject(
                        areaInfoJsonObject,
                        "station"
                    )
                }
                if (mainText.isEmpty()) {
                    mainText = Util.getStringFromJsonObject(
                        areaInfoJsonObject,
                        "poi"
                    )
                }
                Timber.e(
                    "Total cards->%s, Populating data, Subtype -> %s Area Name-> %s",
                    collectionCardList.size,
                    cardType,
                    mainText
                )
                // H and F cards show a tinted state badge instead of an icon: green for H, the
                // fishing colour for F.
                if (cardType == "F" || cardType == "H") {
                    val colorResourceId =
                        if (cardType == "H") R.color.fw_green_color else R.color.fishingThemeColor
                    holder.tvState.setBackgroundTintList(
                        ColorStateList.valueOf(
                            context.getColor(
                                colorResourceId
                            )
                        )
                    )
                    // The state code is read from the outer card, not from area_info, even when
                    // area_info holds the heading.
                    var stateCode: String = Util.getStringFromJsonObject(
                        collectionCardJson,
                        "stcd"
                    )
                    if (stateCode.isEmpty()) {
                        stateCode =
                            Util.getStringFromJsonObject(collectionCardJson, "region_code")
                    }
                    holder.tvState.text = stateCode
                    holder.tvHeading.text = mainText
                    // The sub-heading source depends on the type: display_name for H and
                    // reg_authority for F. The row is hidden when that source is empty, so no
                    // blank line takes up space.
                    val subHeading: String = if (cardType == "H") {
                        Util.getStringFromJsonObject(collectionCardJson, "display_name")
                    } else {
                        Util.getStringFromJsonObject(collectionCardJson, "reg_authority")
                    }
                    if (subHeading.isNotEmpty()) {
                        holder.tvSubHeading.text = subHeading
                        holder.tvSubHeading.visibility = View.VISIBLE
                    } else {
                        holder.tvSubHeading.visibility = View.GONE
                    }
                    holder.ivCardIcon.visibility = View.GONE
                    holder.wayPointFrame.visibility = View.GONE
                    holder.tvState.visibility = View.VISIBLE
                } else {
                    holder.tvState.visibility = View.GONE
                    var imageResource = R.drawable.icon_11_circle
                    val layerName: String =
                        Util.getStringFromJsonObject(collectionCardJson, "layer")
                    if (layerName.isNotEmpty()) {
                        imageResource = Util.getLayerIconFromLayerName(layerName)
                    }
                    holder.ivCardIcon.setImageResource(imageResource)
                    holder.ivCardIcon.visibility = View.VISIBLE
                    holder.tvHeading.visibility = View.VISIBLE
                    // The header value is preferred. The overlay value is used only when header is
                    // empty.
                    var subHeading: String =
                        Util.getStringFromJsonObject(collectionCardJson, "header")
                    if (subHeading.isEmpty()) {
                        subHeading = Util.getStringFromJsonObject(
                            collectionCardJson,
                            "overlay"
                        )
                    }
                    holder.tvHeading.text = mainText
                    holder.tvSubHeading.text = subHeading
                    holder.tvSubHeading.visibility = View.VISIBLE
                    holder.wayPointFrame.visibility = View.GONE
                }
            }
        } else if (collectionCardJson.containsKey("pin_seq")) {
            holder.tvState.visibility = View.GONE
            holder.ivCardIcon.visibility = View.GONE
            holder.wayPointFrame.visibility = View.VISIBLE
            val pinMarkerColorCode: Int
            // If pin_color is missing, empty or fails to parse as a colour, the fixed orange
            // fallback is used. The catch also covers a value such as "orange-ish" that
            // Color.parseColor rejects.
            pinMarkerColorCode = try {
                val pinColorString =
                    collectionCardJson["pin_color"]?.content
                if (collectionCardJson.containsKey("pin_color") && !pinColorString.isNullOrEmpty()) {
                    Color.parseColor(pinColorString)
                } else {
                    Color.parseColor("#ff8800")
                }
            } catch (e: Exception) {
                Color.parseColor("#ff8800")
            }
            holder.wayPointFrame.setBackgroundTintList(ColorStateList.valueOf(pinMarkerColorCode))
            // The default pin drawable stays in place unless pin_icon has a non-empty value.
            var pinMarkerDrawableId = R.drawable.and_default
            if (collectionCardJson.containsKey("pin_icon")) {
                val pinMarkerIconString =
                    collectionCardJson["pin_icon"]?.content
                if (!pinMarkerIconString.isNullOrEmpty()) {
                    pinMarkerDrawableId = Util.getPinIconFromIconName(pinMarkerIconString)
                }
            }
            holder.ivWayPointIcon.setImageResource(pinMarkerDrawableId)
            // The pin name goes through Util.fromHtml before it is shown as the heading.
            val pinMarkerName = Util.fromHtml(
                Util.getStringFromJsonObject(collectionCardJson, "name")
            )
            holder.tvHeading.text = pinMarkerName
            holder.tvSubHeading.visibility = View.GONE
            Timber.e(
                "Total cards -> %s, Populating data, Pin -> %s",
                collectionCardList.size,
                pinMarkerName
            )
            // Constraining the heading's top and bottom to the circular holder centres it
            // vertically beside the icon, because these rows have no sub-heading. The params
            // object is changed in place and is not assigned back to the view.
            val layoutParams = holder.tvHeading.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToTop = holder.cardCircularViewHolder.id
            layoutParams.bottomToBottom = holder.cardCircularViewHolder.id
        } else if (collectionCardJson.containsKey("custom_marker_seq")) {
            holder.tvState.visibility = View.GONE
            holder.ivCardIcon.visibility = View.VISIBLE
            holder.wayPointFrame.visibility = View.GONE
            // line markers get the line icon, all other shapes the shape icon
            val shapeType: String = Util.getStringFromJsonObject(collectionCardJson, "marker_type")
            if (shapeType == "line") {
                holder.ivCardIcon.setImageResource(R.drawable.drawline)
            } else {
                holder.ivCardIcon.setImageResource(R.drawable.draw_shape)
            }
            val shapeName: String =
                Util.getStringFromJsonObject(collectionCardJson, "marker_name")
            holder.tvHeading.text = shapeName
            holder.tvSubHeading.visibility = View.GONE
            // This is the same vertical centring as for pins, since the marker row also hides its
            // sub-heading.
            val layoutParams = holder.tvHeading.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToTop = holder.cardCircularViewHolder.id
            layoutParams.bottomToBottom = holder.cardCircularViewHolder.id
        }
        // The listener captures this bind's JSON object. When a recycled row is bound again, the
        // new listener replaces the old one, so a click always reports the card currently shown.
        holder.itemView.setOnClickListener {
            itemClickCallback?.invoke(collectionCardJson)
        }
    }
}
