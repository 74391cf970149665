/*
 * Builds one text page per season entry. Each entry's start/end pairs are merged into a single
 * line of MM/dd/yy ranges joined by " | ". When no usable range exists, a season type label is
 * shown. Page titles come from each entry's seasonName, and pages are inflated per call and
 * removed on destroy.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.garverel.farwide.R
import com.garverel.farwide.screens.viewmodels.AreaSeasonInfo

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.HashMap

class AreaSeasonsSliderAdapter(private val context: Context, private val areaSeasonsData:ArrayList<AreaSeasonInfo>): PagerAdapter() {

    private var inflater: LayoutInflater? = null

    override fun getCount(): Int {
        return areaSeasonsData.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView: View = inflater!!.inflate(R.layout.text_slider_item, null)

        val dtFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yy")
        // Source dates must look like "yyyy-MM-dd HH:mm:ss"; LocalDate.parse keeps only the date
        // part and throws DateTimeParseException on any other shape.
        val sFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val curSeasonDates:ArrayList<HashMap<String, String>>? = areaSeasonsData[position].seasonDates
        var mergedDateStr:String? = ""
        // This holds the label from the last entry whose start is missing or has a zero year. It
        // is not the seasonName used for the page title.
        var seasonName:String? = ""
        if(curSeasonDates!=null) {
            for (curDate in curSeasonDates) {
                if (curDate.containsKey("start")) {
                    val sDateStr:String? = curDate["start"]
                    // A start that is null, empty or begins with "0000" carries no real date, so
                    // the entry only supplies the fallback label and adds no range.
                    if (sDateStr.isNullOrEmpty() || sDateStr.startsWith("0000", true)) {
                        seasonName = curDate["seasonTypeText"]
                        if (seasonName == null) {
                            seasonName = ""
                        }
                        continue
                    }
                    val sStartDate = LocalDate.parse(sDateStr, sFormatter)
                    val sEndDate: String? = curDate["end"]
                    // a date range is only added when an end date is present
                    if (!sEndDate.isNullOrEmpty()) {
                        val sEndDate = LocalDate.parse(sEndDate, sFormatter)
                        // Each pair appends "start - end | " in MM/dd/yy form; the trailing
                        // separator is stripped below.
                        mergedDateStr += sStartDate.format(dtFormatter) + " - " +

                                sEndDate.format(dtFormatter) + " | "

                    }//if

                }//if
            }//for
        }//if
        // With no ranges collected, the fallback label is shown, and it may be empty. Otherwise
        // the last " | " is removed, so two ranges read "A - B | C - D".
        if(mergedDateStr.isNullOrEmpty()){
            itemView.findViewById<TextView>(R.id.tvDate).text = seasonName
        }else {
            val sSeasonDates: String = mergedDateStr.removeSuffix(" | ")
            itemView.findViewById<TextView>(R.id.tvDate).text = sSeasonDates
        }
        (container as ViewPager).addView(itemView, 0)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return  areaSeasonsData[position].seasonName
    }

}
