/*
 * Renders up to ten per-day solunar JSON records as selectable day cards in a RecyclerView. Each
 * bind reads the rating, rating label, day title, moon phase and illumination from the record
 * through Util helpers. It colours the rating by band, marks the card whose date equals
 * currentDate with a filled circle, and picks a moon image from the phase name and illumination
 * percent. The mutable index holds the selected position: a tap reports the record to
 * clickCallback, moves index, and rebinds every row so only the selected card gets the dark
 * background. ViewHolder looks up the card's views once per inflation so binds only go through its
 * fields.
 */
package com.garverel.farwide.screens.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Records are indexed directly, so list positions and adapter positions are the same. currentDate
 * is compared, as its ISO yyyy-MM-dd text, with each record's date field. clickCallback may be
 * null, and then a tap only moves the selection.
 */
class Solunar10DaysDataAdapter(
    private val context: Context,
    private val solunarDataList: ArrayList<JsonObject>,

    private val currentDate: LocalDate,
    private val clickCallback: ((JsonObject, Int) -> Unit)?
) : RecyclerView.Adapter<Solunar10DaysDataAdapter.ViewHolder>() {
    // Position of the currently selected day
    var index :Int=0


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates without attaching, since RecyclerView adds the card to parent itself when it
        // lays out the row.
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.solunar_home_date_item, parent, false)
        return ViewHolder(itemView)
    }

    // Shows at most 10 days
    override fun getItemCount(): Int {

        // Uses the list size when there are ten or fewer records and caps at 10 otherwise; for
        // example 14 records give 10 rows, so records past the tenth are never bound.
        return when {
            solunarDataList.size <= 10 -> {
                solunarDataList.size
            }

            solunarDataList.size <= 10 -> {
                0
            }

            else -> {
                10
            }
        }
    }

    /**
     * The click listener below captures the bind-time position, which this lint check would flag;
     * the full rebind after each tap gives every row a fresh listener with its current position.
     */
    @SuppressLint("RecyclerView")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position is always below getItemCount, and so below both the list size and 10.
        val solunarDataItem = solunarDataList[position]
        if (solunarDataItem != null) {

            val moonPhase = Util.getStringFromJsonObject(solunarDataItem, "moonPhase")
            // If these reads give 0, the day falls in the lowest rating band and a NEW phase shows
            // n_1.
            val illumination = Util.getIntFromJsData(solunarDataItem, "illumination", 0)
            val dayRating = Util.getIntFromJsData(solunarDataItem, "dayRating", 0)

            // Pads the rating to at least two digits, so 7 shows as 07 while 10 stays 10.
            holder.tvRatingNumber.text = String.format("%02d", dayRating)
            // The label text comes straight from the record; only its colour depends on the
            // numeric rating below.
            holder.tvRatingText.text =
                Util.getStringFromJsonObject(solunarDataItem, "dayRatingLabel")

            // Splits the day title on single spaces and expects at least two words. For "sat 9"
            // the first word becomes "SAT" in the default locale and the second is shown as the
            // day number. A title with no space has no index 1, and that lookup throws.
            val dayTitleParts = Util.getStringFromJsonObject(solunarDataItem, "dayTitle").split(" ")
            holder.tvDay.text = dayTitleParts[0].uppercase(Locale.getDefault())
            holder.tvDayDate.text = dayTitleParts[1]

            // Picks one of three colour bands by comparing the Int rating with 7.5 as a double. So
            // 8 and above is green, 5 to 7 uses solunar_rating_good, and anything lower, including
            // negatives, uses solunar_rating_fair.
            if (dayRating >= 7.5) {
                holder.tvRatingText.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.fw_green_color
                    )
                )
                // A card whose date text equals currentDate's ISO form gets a filled circle tinted
                // in the band colour, with white digits. Every other card gets an outlined circle
                // and digits in the band colour. The same test repeats in each band.
                if (currentDate.toString() == (Util.getStringFromJsonObject(
                        solunarDataItem, "date"
                    ))

                ) {
                    holder.tvRatingNumber.setBackgroundResource(R.drawable.circle_filled_solunar)
                    // setBackgroundResource runs first so the tint is applied to the filled circle
                    // just set rather than to the background the recycled view had before.
                    holder.tvRatingNumber.background.setTint(
                        ContextCompat.getColor(
                            context, R.color.fw_green_color
                        )
                    )
                    holder.tvRatingNumber.setTextColor(
                        ContextCompat.getColor(
                            context, R.color.white
                        )
                    )
                } else {
                    // Each branch sets both background and text colour, so a recycled holder never
                    // keeps the look of the day it showed before.
                    holder.tvRatingNumber.setBackgroundResource(R.drawable.circle_border_solunar_green)
                    holder.tvRatingNumber.setTextColor(
                        ContextCompat.getColor(
                            context, R.color.fw_green_color
                        )
                    )
                }


            } else if (dayRating >= 5) {
                holder.tvRatingText.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.solunar_rating_good
                    )
                )

                // Same today test as the green band, using the good colour and the orange outline
                // for other days.
                if (currentDate.toString() == (Util.getStringFromJsonObject(
                        solunarDataItem, "date"
                    ))

                ) {
                    holder.tvRatingNumber.setBackgroundResource(R.drawable.circle_filled_solunar)
                    holder.tvRatingNumber.background.setTint(
                        ContextCompat.getColor(
                            context, R.color.solunar_rating_good
                        )
                    )
                    holder.tvRatingNumber.setTextColor(
                        ContextCompat.getColor(
                            context, R.color.white
                        )
                    )
                } else {
                    holder.tvRatingNumber.setBackgroundResource(R.drawable.circle_border_solunar_orange)
                    holder.tvRatingNumber.setTextColor(
                        ContextCompat.getColor(
                            context, R.color.solunar_rating_good
                        )
                    )
                }

            } else {
                holder.tvRatingText.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.solunar_rating_fair
                    )
                )

                // Same today test again, with the fair colour and the red outline for other days.
                if (currentDate.toString() == (Util.getStringFromJsonObject(
                        solunarDataItem, "date"
                    ))

                ) {
                    holder.tvRatingNumber.setBackgroundResource(R.drawable.circle_filled_solunar)
                    holder.tvRatingNumber.background.setTint(
                        ContextCompat.getColor(
                            context, R.color.solunar_rating_fair
                        )
                    )
                    holder.tvRatingNumber.setTextColor(
                        ContextCompat.getColor(
                            context, R.color.white
                        )
                    )
                } else {
                    holder.tvRatingNumber.setBackgroundResource(R.drawable.circle_border_solunar_red)
                    holder.tvRatingNumber.setTextColor(
                        ContextCompat.getColor(
                            context, R.color.solunar_rating_fair
                        )
                    )
                }

            }

            // Matches the phase text exactly and case-sensitively, with NEW and FULL in capitals
            // and the other six phases in title case. A phase outside these eight names sets no
            // image, so the view keeps whatever it showed last.
            when (moonPhase) {
                "NEW" -> {
                    // Below 1 percent shows n_1; any higher illumination shows n_2, the first
                    // crescent image.
                    if (illumination < 1) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_1
                            )
                        )
                    } else {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_2
                            )
                        )
                    }
                }

                "Waxing Crescent" -> {
                    // Walks the crescent through rising illumination bands, from n_2 at 1 to 3
                    // percent up to n_8 at 42 to 49. The ranges do not overlap, so at most one
                    // assignment runs; 25 percent lands only in 22..31 and shows n_6. Values
                    // outside 1..49 set no image.
                    if (illumination in 1..3) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_2
                            )
                        )
                    }
                    if (illumination in 4..7) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_3
                            )
                        )
                    }
                    if (illumination in 8..13) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_4
                            )
                        )
                    }
                    if (illumination in 14..21) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_5
                            )
                        )
                    }
                    if (illumination in 22..31) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_6
                            )
                        )
                    }
                    if (illumination in 32..41) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_7
                            )
                        )
                    }
                    if (illumination in 42..49) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_8
                            )
                        )
                    }
                }

                "First Quarter" -> {
                    // 49 to 51 percent counts as the exact quarter and shows n_9; any other value
                    // shows n_10, the same image the waxing gibbous bands start with.
                    if (illumination in 49..51) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_9
                            )
                        )
                    } else {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_10
                            )
                        )
                    }
                }

                "Waxing Gibbous" -> {
                    // Continues the waxing sequence with non-overlapping bands, from n_10 at 51 to
                    // 60 through n_15 at 93 to 98. For example, 80 percent falls in 76..84 and
                    // shows n_13. Values outside 51..98 set no image.
                    if (illumination in 51..60) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_10
                            )
                        )
                    }
                    if (illumination in 61..70) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_11
                            )
                        )
                    }
                    if (illumination in 71..75) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_12
                            )
                        )
                    }
                    if (illumination in 76..84) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_13
                            )
                        )
                    }
                    if (illumination in 85..92) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_14
                            )
                        )
                    }
                    if (illumination in 93..98) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_15
                            )
                        )
                    }
                }

                "FULL" -> {
                    // 99 percent or more shows the full disc. Lower values show f_2, the first
                    // image past full.
                    if (illumination >= 99) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.n_16
                            )
                        )
                    } else {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_2
                            )
                        )
                    }
                }

                "Waning Gibbous" -> {
                    // Uses the same percent bands as the waxing gibbous branch. Each band shows
                    // the waning image f_(18-k) that mirrors the waxing band's n_k, so the image
                    // nearest the quarter is f_8 and the one nearest full is f_3.
                    if (illumination in 51..60) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_8
                            )
                        )
                    }
                    if (illumination in 61..70) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_7
                            )
                        )
                    }
                    if (illumination in 71..75) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_6
                            )
                        )
                    }
                    if (illumination in 76..84) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_5
                            )
                        )
                    }
                    if (illumination in 85..92) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_4
                            )
                        )
                    }
                    if (illumination in 93..98) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_3
                            )
                        )
                    }
                }

                "Last Quarter" -> {
                    // Mirrors First Quarter: 49 to 51 percent shows f_9 and anything else shows
                    // f_10, which the waning crescent's top band also uses.
                    if (illumination in 49..51) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_9
                            )
                        )
                    } else {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_10
                            )
                        )
                    }
                }

                "Waning Crescent" -> {
                    // Mirrors the waxing crescent bands the same way: f_10 follows the quarter and
                    // f_16 comes just before new moon.
                    if (illumination in 1..3) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_16
                            )
                        )
                    }
                    if (illumination in 4..7) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_15
                            )
                        )
                    }
                    if (illumination in 8..13) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_14
                            )
                        )
                    }
                    if (illumination in 14..21) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_13
                            )
                        )
                    }
                    if (illumination in 22..31) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_12
                            )
                        )
                    }
                    if (illumination in 32..41) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_11
                            )
                        )
                    }
                    if (illumination in 42..49) {
                        holder.ivMoonPhase.setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.f_10
                            )
                        )
                    }
                }
            }

            // Sets a fresh listener on every bind, replacing the one left from the holder's
            // earlier row.
            holder.layout.setOnClickListener {

                // Reports the record and position before moving the selection, so while the
                // callback runs, index still points at the previously selected day.
                clickCallback?.invoke(solunarDataList[position], position)
                index=position
                // Rebinds all rows, because index is already overwritten and the old position is
                // no longer known. Each rebind runs the check below, which clears the old
                // highlight.
                notifyDataSetChanged()
            }
            // Both backgrounds are set explicitly so a recycled holder drops a stale highlight.
            // Because index starts at 0, the first day shows as selected before any tap.
            if(position == index){
                holder.layout.setBackgroundResource(R.drawable.rounded_corner_square_dark_white_bg)
            }else{
                holder.layout.setBackgroundResource(R.drawable.rounded_corner_square_white_bg)
            }
        }

    }

    /**
     * Looks up the six child views once when the holder is created. Each id must exist in
     * solunar_home_date_item; otherwise the field holds null and the first bind that uses it
     * fails.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivMoonPhase = view.findViewById<ImageView>(R.id.ivMoonPhase)
        val tvDay = view.findViewById<TextView>(R.id.tvDay)
        val tvDayDate = view.findViewById<TextView>(R.id.tvDayDate)
        val tvRatingText = view.findViewById<TextView>(R.id.tvRatingText)
        val tvRatingNumber = view.findViewById<TextView>(R.id.tvRatingNumber)
        /**
         * The card's root container, which carries both the click listener and the selected or
         * unselected background.
         */
        val layout = view.findViewById<ConstraintLayout>(R.id.layout)
    }
}
