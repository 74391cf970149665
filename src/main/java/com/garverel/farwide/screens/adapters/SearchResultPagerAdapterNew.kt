/*
 * Builds one search result page per tab for a ViewPager, inflating a fresh view in instantiateItem
 * and removing it in destroyItem. Each page looks up its tab's categoryName in the shared result
 * map and reads sub_type from the first result. "F" marks fishing results, and for those the "View
 * All" tab swaps to a layout with an expandable list of filter suggestions. Any non-empty result
 * list is shown in a vertical RecyclerView through SearchResultRecyclerAdapter. Taps on items,
 * favourites and suggestions go out through the constructor callbacks.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.garverel.farwide.R
import com.garverel.farwide.customviews.CustomExactHeightExpandableListView
import com.garverel.farwide.screens.viewmodels.LeftRail
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

/**
 * Keys of searchResultDataMap must equal the tabs' categoryName values, or those pages stay empty.
 */
class SearchResultPagerAdapterNew(private val context: Context,
                                  private val tabTitlesList: ArrayList<LeftRail>,
                                  private val searchResultDataMap: Map<String, ArrayList<JsonObject>>?,
                                  private val fishingFilterCategoriesMap: HashMap<String, List<String>>?,
                                  private val itemClickCallback: ((area: JsonObject, rootView: View) -> Unit)?,
                                  private val itemFavClickCallback: ((area: JsonObject, position: Int, rootView: View) -> Unit)?,
                                  private val fishingSuggestionClickCallback : ((selectedChild : String) -> Unit)?
) : PagerAdapter() {

    /**
     * Reassigned on every instantiateItem call, so it only holds the inflater used for the latest
     * page.
     */
    private var inflater: LayoutInflater? = null

    override fun getCount(): Int {
        return tabTitlesList.size
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // The position comes from ViewPager and must be below getCount, which is the tab list
        // size.
        val categoryName = tabTitlesList[position].categoryName
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var rootView = inflater!!.inflate(R.layout.fragment_search_result_tab_item_layout, null)
        if (!searchResultDataMap.isNullOrEmpty()) {
            val categoryResultsList = searchResultDataMap[categoryName]
            // Only the first result is read for sub_type and region_name, so a missing or empty
            // category leaves both null and the page shows the bare layout.
            val subType = categoryResultsList?.firstOrNull()?.get("sub_type")?.content
            val regionName = categoryResultsList?.firstOrNull()?.get("region_name")?.content

            // The result list is only attached inside this block, so results whose first item has
            // no sub_type get no RecyclerView adapter.
            if (!subType.isNullOrEmpty()) {
                if (subType.contentEquals("F")) {
                    val separatorLine = rootView.findViewById<View>(R.id.separator2)
                    separatorLine.visibility = View.VISIBLE
                    if (!fishingFilterCategoriesMap.isNullOrEmpty()) {
                        // The "View All" fishing tab uses its own layout with the filter suggestions
                        if (categoryName == "View All") {
                            // Replacing rootView discards the separator set above, so this layout
                            // must also contain areaCardsRecycler for the list attached below.
                            rootView = inflater!!.inflate(R.layout.fragment_search_result_fishing_view_all_tab_layout, null)
                            val fishingExpandableListView = rootView.findViewById<CustomExactHeightExpandableListView>(R.id.fishingExpandableListView)
                            populateFishingSuggestionsList(fishingExpandableListView, fishingFilterCategoriesMap)
                            rootView.findViewById<TextView>(R.id.tvFishingFiltersTitle).text = "Showing Filters for $regionName"
                            rootView.findViewById<TextView>(R.id.tvFishingFiltersTitle).visibility = View.VISIBLE
                            rootView.findViewById<CustomExactHeightExpandableListView>(R.id.fishingExpandableListView).visibility = View.VISIBLE
                            rootView.findViewById<View>(R.id.separator1).visibility = View.VISIBLE
                            rootView.findViewById<View>(R.id.separator2).visibility = View.VISIBLE
                        }
                    }
                } else {
                    val line2 = rootView.findViewById<View>(R.id.separator2)
                    line2.visibility = View.GONE
                }


                // Uses whichever layout rootView now holds, the fishing "View All" one or the
                // default.
                if (!categoryResultsList.isNullOrEmpty()) {
                    val llm = LinearLayoutManager(context)
                    llm.orientation = LinearLayoutManager.VERTICAL
                    rootView.findViewById<RecyclerView>(R.id.areaCardsRecycler).layoutManager = llm
                    rootView.findViewById<RecyclerView>(R.id.areaCardsRecycler).adapter = SearchResultRecyclerAdapter(context, categoryResultsList, itemClickCallback,itemFavClickCallback)
                }
            }
        }

        (container as ViewPager).addView(rootView, 0)

        return rootView
    }

    private fun populateFishingSuggestionsList(fishingExpandableListView : CustomExactHeightExpandableListView, fishingCategories: HashMap<String, List<String>>) {
        // The group order follows the HashMap's key order, and the same list maps groupPosition
        // back to a key in the click listener, so the shown groups and the clicked child stay in
        // step.
        val fishingTitleList = ArrayList<String>(fishingCategories.keys)
        val applicationContext = context.applicationContext
        val fishingExpandableListAdapter = CustomExpandableListAdapter(applicationContext, fishingTitleList, fishingCategories)

        fishingExpandableListView.setAdapter(fishingExpandableListAdapter)

        fishingExpandableListView.setOnGroupExpandListener { }
        fishingExpandableListView.setOnGroupCollapseListener { }
        // For example, a tap on group 1, child 2 sends the third string stored under the second
        // title to the callback.
        fishingExpandableListView.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->

            fishingSuggestionClickCallback?.invoke(fishingCategories[fishingTitleList[groupPosition]]!![childPosition])

            // Returning false reports the click as unhandled, leaving the list's default handling
            // in place.
            return@setOnChildClickListener false
        }
    }

    /**
     * The object is the root view that instantiateItem returned, so it can be removed directly.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }

    /**
     * Tab titles are the category names, which also act as the keys into the result map.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitlesList[position].categoryName
    }

    /**
     * A page matches only its own root view, by reference.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

}
