/*
 * Turns a list of JSON search results into cards in a RecyclerView. onBindViewHolder fills the
 * shared fields: the favourite flag, the state code and the display name. It then picks one of
 * three fill methods from "sub_type": hunting, fishing, or a general overlay layout. Because
 * holders are recycled, each fill method sets the visibility of the views it depends on. The
 * hunting path builds a season table in code through createSeasonsView and addTableRow, first
 * removing rows left by an earlier binding. Clicks on the card and on the bookmark icon go to the
 * optional callbacks along with the card's JSON.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.TreeMap
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * A null list shows as zero items, and a null callback makes the matching click do nothing.
 */
class SearchResultRecyclerAdapter(
    private val context: Context,
    private val areaCardsList: ArrayList<JsonObject>?,
    private val itemClickCallback: ((JsonObject, View) -> Unit)?,
    private val itemFavClickCallback: ((JsonObject, Int, View) -> Unit)?
): RecyclerView.Adapter<SearchResultRecyclerAdapter.ViewHolder>() {

    /**
     * Looks up each child view once per inflated card, so rebinding only sets values; every id
     * must exist in search_result_card_item_layout or construction throws.
     */
    class ViewHolder(view: View):RecyclerView.ViewHolder(view){
        val ivFavorite: ImageView = view.findViewById(R.id.ivFavorite)
        val tvState: TextView = view.findViewById(R.id.tvState)
        val ivOverlayCategory: ImageView = view.findViewById(R.id.ivOverlayCategory)
        val tvCardType: TextView = view.findViewById(R.id.tvPOIType)
        val tvAreaName: TextView = view.findViewById(R.id.tvAreaName)
        val tvSubTitle1: TextView = view.findViewById(R.id.tvSubtitle1)
        val areaCardHeaderSeparator: View = view.findViewById(R.id.areaCardHeaderSeparator)

        val tvSubTitle2: TextView = view.findViewById(R.id.tvSubtitle2)
        val tvSubTitle3: TextView = view.findViewById(R.id.tvSubTitle3)
        /**
         * Rows are added at bind time by addTableRow and are cleared at the start of each hunting
         * bind.
         */
        val areaSeasonTable: TableLayout = view.findViewById(R.id.seasonsTable)
        val huntingSeasonsLayout: ConstraintLayout = view.findViewById(R.id.huntingSeasonsLayout)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.search_result_card_item_layout, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int =
        areaCardsList?.size?:0

    /**
     * A null or empty card is skipped entirely, so none of its views or listeners are set for that
     * position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cardData: JsonObject? = areaCardsList?.get(position)

        if(cardData != null && cardData.isNotEmpty()) {

            //area fav and state
            val isFavPoly = Util.getBooleanFromJsonObject(cardData, "isFav")
            // The filled bookmark drawable is used only when "isFav" reads true.
            if(isFavPoly) {
                holder.ivFavorite.setImageResource(R.drawable.bookmark_fill_1)
            } else {
                holder.ivFavorite.setImageResource(R.drawable.bookmark_1)
            }
            val curState = Util.getStringFromJsonObject(cardData, "stcd")
            holder.tvState.text = curState

            val subType = Util.getStringFromJsonObject(cardData, "sub_type")

            val areaName = Util.getStringFromJsonObject(cardData, "area_name")
            // The display name falls back in order from "area_name" to "title" to "station"; for
            // example, an empty area_name with title "Lake" shows "Lake".
            val strAreaName =if(areaName.isEmpty()) {
                Util.getStringFromJsonObject(cardData, "title")
            } else {
                areaName
            }
            holder.tvAreaName.text = if(strAreaName.isEmpty())
                            Util.getStringFromJsonObject(cardData, "station")
                        else
                            strAreaName

            //Based on cards category check whether to show hunting seasons / fish quality / or sub-title data
            if(subType == "H") {
                // Only "H" and "F" get dedicated layouts; any other value, including an empty one,
                // goes to the overlay layout, which also receives the type for its "U" case.
                populateHuntingCardData(holder, cardData)

            } else if(subType == "F") {
                populateFishingCardData(holder, cardData)

            } else {
                populateOverlayCardData(holder, cardData, subType)
            }

            //item clicks - card and favorite icon
            holder.itemView.setOnClickListener {
                // The listener is reassigned on every bind, so a recycled holder reports the card
                // it currently shows.
                itemClickCallback?.invoke(cardData, holder.itemView)
            }

            holder.ivFavorite.setOnClickListener {
                // The position passed here is the one captured at bind time, not read again when
                // the click happens.
                itemFavClickCallback?.invoke(cardData, position, holder.itemView)
            }

        }
    }

    /**
     * Overlay cards hide the state text and the season area and show a layer icon, with the header
     * taken straight from the "header" field.
     */
    private fun populateOverlayCardData(holder: ViewHolder, cardData: JsonObject, subType: String) {
        holder.tvCardType.setText(Util.getStringFromJsonObject(cardData, "header"))

        holder.tvState.visibility = View.GONE
        holder.ivOverlayCategory.visibility = View.VISIBLE
        val iconName = Util.getStringFromJsonObject(cardData, "layer")

        // An empty "layer" uses the public_land drawable, and only a positive resource id is
        // applied to the icon.
        val layerIcon = if(iconName.isNotEmpty())
            Util.getLayerIconFromLayerName(iconName)
        else
            R.drawable.public_land

        if(layerIcon > 0) {
            holder.ivOverlayCategory.setImageResource(layerIcon)
        }

        // For "U" the first subtitle shows "site_no" instead of "subtitle".
        if(subType == "U") {
            val siteNum = Util.getStringFromJsonObject(cardData, "site_no")
            if(siteNum.isNotEmpty()) {
                holder.tvSubTitle1.text = siteNum
                holder.tvSubTitle1.visibility = View.VISIBLE
            } else {
                holder.tvSubTitle1.visibility = View.GONE
            }
        } else {
            val subtitle1 = Util.getStringFromJsonObject(cardData, "subtitle")
            if (subtitle1.isEmpty()) {
                holder.tvSubTitle1.visibility = View.GONE
            } else {
                holder.tvSubTitle1.text = Util.getStringFromJsonObject(cardData, "subtitle")
                holder.tvSubTitle1.visibility = View.VISIBLE
            }
        }

        val subtitle2 = Util.getStringFromJsonObject(cardData, "subtitle_2")
        // The colour is set here because the hunting layout can leave this view green or red on a
        // recycled holder.
        holder.tvSubTitle2.setTextColor(ContextCompat.getColor(context, R.color.farwideTextColorDark))
        if (subtitle2.isEmpty()) {
            holder.tvSubTitle2.visibility = View.GONE
        } else {
            holder.tvSubTitle2.text = subtitle2
            holder.tvSubTitle2.visibility = View.VISIBLE
        }
        // These three views belong to the fishing and hunting layouts, so every overlay card hides
        // them.
        holder.tvSubTitle3.visibility = View.GONE
        holder.areaCardHeaderSeparator.visibility = View.GONE
        holder.huntingSeasonsLayout.visibility = View.GONE
    }

    /**
     * Fishing cards show the regulating authority as the first subtitle and, when "qualitative" is
     * present, a quality heading with one line per comma-separated value.
     */
    private fun populateFishingCardData(holder: ViewHolder, cardData: JsonObject) {
        holder.huntingSeasonsLayout.visibility = View.GONE
        holder.tvState.visibility = View.VISIBLE
        holder.ivOverlayCategory.visibility = View.GONE
        holder.tvCardType.setText(R.string.fw_str_fishing)
        val authority =
            Util.getStringFromJsonObject(cardData, "reg_authority")
        if (authority.isEmpty()) {
            holder.tvSubTitle1.visibility = View.GONE
        } else {
            holder.tvSubTitle1.text = authority
            holder.tvSubTitle1.visibility = View.VISIBLE
        }

        val qualitative = Util.getStringFromJsonObject(cardData, "qualitative")
        if (qualitative.isEmpty()) {
            holder.tvSubTitle2.visibility = View.GONE
            holder.tvSubTitle3.visibility = View.GONE
            holder.areaCardHeaderSeparator.visibility = View.GONE
        } else {
            holder.areaCardHeaderSeparator.visibility = View.VISIBLE
            holder.tvSubTitle2.visibility = View.VISIBLE
            holder.tvSubTitle2.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.farwideTextColorDark
                )
            )
            holder.tvSubTitle2.text = context.getString(R.string.fishing_quality)
            holder.tvSubTitle3.visibility = View.VISIBLE
            // For example, "Trout,Bass" becomes "Trout" and "Bass" on separate lines.
            holder.tvSubTitle3.text = qualitative.replace(",", "\n")
        }
    }

    /**
     * Hunting cards list "species" as the first subtitle, then show the open seasons, or the next
     * season when none are open, or neither.
     */
    private fun populateHuntingCardData(holder: ViewHolder, cardData: JsonObject) {
        holder.tvState.visibility = View.VISIBLE
        holder.ivOverlayCategory.visibility = View.GONE
        holder.tvCardType.setText(R.string.fw_str_hunting)

        holder.tvSubTitle1.text = Util.getStringFromJsonObject(cardData, "species")
        holder.tvSubTitle1.visibility = View.VISIBLE

        //Clear and recreate season's table with data
        holder.areaSeasonTable.removeAllViewsInLayout()

        // These are the defaults for the no-season case, and the branches below turn the views
        // back on only when they have data.
        holder.tvSubTitle3.visibility = View.GONE
        holder.huntingSeasonsLayout.visibility = View.GONE

        val openSeasonData = Util.getJsonObjectFromJsData(cardData, "openSeasons")
        val nextSeasonData = Util.getJsonObjectFromJsData(cardData, "nextOpenSeason")
        // Open seasons take precedence, so nextOpenSeason is ignored whenever openSeasons is
        // non-empty.
        if(openSeasonData.isNotEmpty()) {
            holder.tvSubTitle2.visibility = View.VISIBLE
            holder.areaCardHeaderSeparator.visibility = View.VISIBLE
            holder.tvSubTitle2.setText(R.string.str_season_open)
            holder.tvSubTitle2.setTextColor(ContextCompat.getColor(context, R.color.fw_green_color))
            holder.huntingSeasonsLayout.visibility = View.VISIBLE
            createSeasonsView(holder.areaSeasonTable, openSeasonData)

        } else if(nextSeasonData.isNotEmpty()){
            holder.tvSubTitle2.visibility = View.VISIBLE
            holder.areaCardHeaderSeparator.visibility = View.VISIBLE
            // Each entry rewrites the status text, colour and separator, so with several entries
            // the last one decides the header, while each entry whose dates parse adds its own
            // table row.
            for ((_, seasonItem) in nextSeasonData) {
                val seasonJsObject = seasonItem.jsonObject
                val seasonName = Util.getStringFromJsonObject(seasonJsObject, "season_name")
                val startDate = Util.getStringFromJsonObject(seasonJsObject, "start_date")
                val endDate = Util.getStringFromJsonObject(seasonJsObject, "end_date")

                // A named season that does not contain "coming soon" (case-insensitive) and has a
                // start date not beginning with "0000" shows as closed with a next-season row.
                if (seasonName.isNotEmpty()
                    && !seasonName.contains("coming soon", true)
                    && startDate.isNotEmpty()
                    && !startDate.startsWith("0000")){
                    holder.tvSubTitle2.setText(R.string.str_season_closed)
                    holder.tvSubTitle2.setTextColor(ContextCompat.getColor(context, R.color.farwideTextColorRed))
                    holder.tvSubTitle3.setText(R.string.str_season_next_season)
                    holder.tvSubTitle3.visibility = View.VISIBLE
                    try {
                        // LocalDate.parse expects ISO yyyy-MM-dd, and the output is an abbreviated
                        // month and two-digit day in the default locale.
                        val dtf: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM dd")
                        val startDateValue = LocalDate.parse(startDate)
                        val endDateValue = LocalDate.parse(endDate)
                        // The table is made visible only once both dates have parsed.
                        holder.huntingSeasonsLayout.visibility = View.VISIBLE

                        val date = startDateValue.format(dtf) + " - " + endDateValue.format(dtf)
                        addTableRow(holder.areaSeasonTable, seasonName , date)
                    } catch (e: java.lang.Exception) {
                        // On any parse failure the next-season label is hidden, and INVISIBLE
                        // keeps the separator's space in the layout.
                        Timber.e("Date Conversion Exception %s", e.message)
                        holder.tvSubTitle3.visibility = View.GONE
                        holder.areaCardHeaderSeparator.visibility = View.INVISIBLE
                    }

                } else if (startDate.startsWith("0000")) {
                    // A start date beginning with "0000" counts as closed and adds no date row.
                    holder.tvSubTitle2.setText(R.string.str_season_closed)
                    holder.tvSubTitle2.setTextColor(ContextCompat.getColor(context, R.color.farwideTextColorRed))
                    holder.tvSubTitle2.visibility = View.VISIBLE
                    holder.areaCardHeaderSeparator.visibility = View.GONE
                } else {
                    // An empty or "coming soon" name, or an empty start date, hides the status
                    // line.
                    holder.tvSubTitle2.visibility = View.GONE
                    holder.areaCardHeaderSeparator.visibility = View.INVISIBLE
                }
            }
        } else {
            // With neither open nor next seasons, the status line and separator are hidden.
            holder.tvSubTitle2.visibility = View.GONE
            holder.areaCardHeaderSeparator.visibility = View.GONE
        }
    }

    /**
     * Builds one table row per open season, ordered by start date. A season whose start or end
     * date does not parse gets no row.
     */
    private fun createSeasonsView(tableLayout: TableLayout, openSeasonsJs: JsonObject) {
        if (openSeasonsJs.isNotEmpty()) {
            val dtf: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM dd")
            var seasonsMap: MutableMap<String, JsonObject> = mutableMapOf()
            for ((seasonKey, seasonItem) in openSeasonsJs) {
                val startDate = Util.getStringFromJsonObject(seasonItem.jsonObject, "start_date")
                // ISO dates sort chronologically as plain text, and the season-key suffix stops
                // seasons that share a start date from overwriting each other in the map.
                seasonsMap.put("${startDate}${seasonKey}", seasonItem.jsonObject)
            }
            // Sorted by start date, then by season key
            val sortedMap: Map<String, JsonObject> = TreeMap(seasonsMap)
            for ((_, seasonItem) in sortedMap) {
                val seasonItemStartDate = Util.getStringFromJsonObject(seasonItem, "start_date")
                val seasonItemEndDate = Util.getStringFromJsonObject(seasonItem, "end_date")
                val seasonItemName = Util.getStringFromJsonObject(seasonItem, "season_name")

                try {
                    val startDate = LocalDate.parse(seasonItemStartDate)
                    val endDate = LocalDate.parse(seasonItemEndDate)
                    val date = startDate.format(dtf) + " - " + endDate.format(dtf)
                    addTableRow(tableLayout, seasonItemName, date)
                } catch (e: java.lang.Exception) {
                    Timber.e("Date Conversion Exception %s", e.message)
                }
            }
        }
    }

    /**
     * Adds a two-cell row, with the single-line season name on the left and its date range on the
     * right, both at 12sp.
     */
    private fun addTableRow(
        tableLayout: TableLayout,
        strSeasonName: String,
        strSeasonDate: String
    ) {
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val tableRow = TableRow(context)
        tableRow.layoutParams = lp
        val seasonsTextView = TextView(context)
        seasonsTextView.maxLines = 1
        seasonsTextView.text = strSeasonName
        seasonsTextView.textSize = 12f
        seasonsTextView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.farwideTextColorDark
            )
        )

        val datesTextView = TextView(context)
        datesTextView.text = strSeasonDate
        datesTextView.textSize = 12f
        datesTextView.setTextColor(ContextCompat.getColor(context, R.color.farwideTextColorGrey))

        // Margins here are plain pixels, so the spacing scales with screen density.
        val params = TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT)
        params.topMargin = 10
        params.gravity = Gravity.START
        seasonsTextView.layoutParams = params

        val layoutParams2 = TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT)
        layoutParams2.topMargin = 10
        layoutParams2.bottomMargin = 5
        // Gravity.RIGHT, unlike the START used for the name cell, does not flip in right-to-left
        // layouts.
        layoutParams2.gravity = Gravity.RIGHT
        datesTextView.layoutParams = layoutParams2

        tableRow.addView(seasonsTextView)
        tableRow.addView(datesTextView)


        tableLayout.addView(tableRow)
    }
}
