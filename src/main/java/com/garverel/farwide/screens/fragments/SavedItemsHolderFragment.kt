/*
 * Shows a capped list of saved cards for one category tab, sharing activity-scoped view models
 * with the map and card screens. The tab label and the cap arrive as arguments. The list reloads
 * when the search view model flags this tab's label, or when a card of type H is added to
 * favorites and this is the hunting tab. Taps route each card to the map or card view model by the
 * keys it holds, and See more opens the full saved cards sheet for this category.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.CollectionDetailsRecyclerAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private const val ARG_PARAM1 = "category"
private const val ARG_PARAM2 = "count"

class SavedItemsHolderFragment : Fragment() {

    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var mapViewModel: MapViewModel
    /**
     * Compared with localized tab labels such as tab_hunting, so it must hold the displayed tab
     * text; an empty value matches no tab and loads nothing.
     */
    private var displayCategory: String = ""
    /**
     * Row cap; 0 or less shows every card.
     */
    private var listCount = 0
    private lateinit var tvNoDataFound: TextView
    private lateinit var savedItemsRecycler: RecyclerView
    private lateinit var tvSeeMore: TextView
    /**
     * The adapter holds this list by reference, so it is cleared and refilled in place and the
     * adapter is notified instead of being replaced.
     */
    private val cardsList = ArrayList<JsonObject>()

    companion object {
        @JvmStatic
        fun newInstance(displayCategory: String, listCount: Int) =
            SavedItemsHolderFragment().apply {
                arguments = Bundle().apply {
                    putString("category", displayCategory)
                    putInt("count", listCount)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults stay: an empty category and a cap of 0.
        arguments?.let {
            displayCategory = it.getString("category","")
            listCount = it.getInt("count",0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Scoped to the activity, so these are the same instances other fragments use;
        // MapViewModel is built through the injected factory.
        searchResultViewModel =
            ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        areaCardViewModel =
            ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        mapViewModel = ViewModelProvider(
            requireActivity(),
            Injection.provideViewModelFactory(requireActivity())
        ).get(MapViewModel::class.java)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_saved_items_holder, container, false)

        tvNoDataFound = view.findViewById<TextView>(R.id.tvNoDataFound)
        savedItemsRecycler = view.findViewById<RecyclerView>(R.id.savedItemsRecycler)
        tvSeeMore = view.findViewById<TextView>(R.id.tvSeeMore)

        savedItemsRecycler.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        // When the fragment is not attached, the layout is returned with no adapter, observers or
        // See more handler.
        if (!isAdded)
            return view

        // The adapter is made before the observers so populateSavedItems finds it and only
        // notifies it; the list starts visible with the no-data text hidden.
        setupRecycler()

        // Only the tab whose label equals the flagged category reloads; null or empty values do
        // nothing.
        searchResultViewModel.fetchMyFarwideSavedCardsFlag.observe(viewLifecycleOwner) { cat ->

            if (!cat.isNullOrEmpty()) {

                if (displayCategory == cat) {
                    populateSavedItems()
                }

            }

        }


        // Only type H triggers a reload here, and only on the hunting tab.
        areaCardViewModel.initTypeAddedToFav.observe(viewLifecycleOwner) { addedCardType ->

            if (!addedCardType.isNullOrEmpty()) {

                when (addedCardType) {

                    "H" -> {

                        if (displayCategory == resources.getString(R.string.tab_hunting))
                            populateSavedItems()
                    }

                }


            }


        }


        tvSeeMore.setOnClickListener {
            searchResultViewModel.setSavedCardsCategory(displayCategory)

            Util.showBottomSheet(
                Util.FarwideBottomSheets.ALL_SAVED_CARDS_BOTTOMSHEET.sheetName,
                1, BottomSheetBehavior.STATE_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED,
                Util.BottomSheetFlags.FALSE
            )


        }

        return view

    }

    /**
     * The click handler dispatches on key presence in a fixed order: pin_seq, then
     * custom_marker_seq, then sub_type, then activity. A card with none of these keys, or with a
     * type other than O, U, H or F, does nothing. For example, a card holding both pin_seq and
     * sub_type H is handled only as a pin.
     */
    private fun setupRecycler() {
        val context = requireContext()
        val onCardClick: (JsonObject) -> Unit = {

            if (it.containsKey("pin_seq")) {
                // Pins go to the map view model as serialized JSON text; other cards pass the
                // JsonObject itself.
                mapViewModel.setClickedPinData(it.toString())
            } else if (it.containsKey("custom_marker_seq")) {
                areaCardViewModel.setClickedCustomAreaJson(it)
            } else if (it.containsKey("sub_type")) {

                // O and U open as a point-of-interest card, and H and F both open as an area card.
                when (Util.getStringFromJsonObject(it, "sub_type")) {
                    "O", "U" -> {
                        areaCardViewModel.setClickedPOICardJson(it)
                    }

                    "H" -> {
                        areaCardViewModel.setClickedAreaCardInfo(it)
                    }

                    "F" -> {
                        areaCardViewModel.setClickedAreaCardInfo(it)
                    }
                }

            } else if (it.containsKey("activity")) {


                // Same mapping as sub_type, reached only when sub_type is absent.
                when (Util.getStringFromJsonObject(it, "activity")) {
                    "O", "U" -> {
                        areaCardViewModel.setClickedPOICardJson(it)
                    }

                    "H" -> {
                        areaCardViewModel.setClickedAreaCardInfo(it)
                    }

                    "F" -> {
                        areaCardViewModel.setClickedAreaCardInfo(it)
                    }
                }

            }
        }
        savedItemsRecycler.adapter = CollectionDetailsRecyclerAdapter(
            context, cardsList, onCardClick)
        savedItemsRecycler.visibility = View.VISIBLE
        tvNoDataFound.visibility = View.GONE
        tvSeeMore.visibility = View.VISIBLE
    }

    /**
     * Maps the tab label to a collection code (WP, F, H, POI, CA) and reads those cards from the
     * search view model; an unknown label gives an empty list. An empty list shows the no-data
     * message. Otherwise cardsList is refilled up to listCount and the adapter is notified, or
     * built if it is missing.
     */
    private fun populateSavedItems() {
        val list : List<JsonElement> =
        when {
            displayCategory == resources.getString(R.string.tab_waypoints) -> {
                val waypointCards = searchResultViewModel.getCollectionCardsByCardCategory("WP")
                Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",waypointCards.toString())
                waypointCards
            }
            displayCategory == resources.getString(R.string.tab_fishing) ->{
                searchResultViewModel.getCollectionCardsByCardCategory("F")
            }
            displayCategory == resources.getString(R.string.tab_hunting) ->{
                searchResultViewModel.getCollectionCardsByCardCategory("H")
            }
            displayCategory == resources.getString(R.string.tab_poi) ->{
                searchResultViewModel.getCollectionCardsByCardCategory("POI")
            }
            displayCategory == resources.getString(R.string.tab_custom_shapes) ->{
                searchResultViewModel.getCollectionCardsByCardCategory("CA")
            }
            else ->{
                emptyList()
            }
        }

        if (list.isEmpty()) {
            savedItemsRecycler.visibility = View.GONE
            tvNoDataFound.visibility = View.VISIBLE
            tvSeeMore.visibility = View.GONE
        } else {
            // Every element must be a JSON object; .jsonObject throws for any other element.
            var tempList = ArrayList(list.map { it.jsonObject})
            cardsList.clear()
            if (tempList.isNotEmpty()) {
                // Show at most listCount cards when a limit is set
                if (listCount > 0 && tempList.size > listCount) {
                    // With listCount 3 and 5 cards, indexes 0 to 2 are kept; with 5 cards and
                    // listCount 0, all 5 are kept through the else branch.
                    cardsList.addAll(tempList.subList(0, listCount))

                } else {
                    cardsList.addAll(tempList)
                }

                // Visibility is restored here because an earlier empty result may have hidden the
                // list.
                if (savedItemsRecycler.adapter != null) {
                    savedItemsRecycler.adapter?.notifyDataSetChanged()
                    savedItemsRecycler.visibility = View.VISIBLE
                    tvNoDataFound.visibility = View.GONE
                    tvSeeMore.visibility = View.VISIBLE
                } else {
                    // setupRecycler builds an adapter over the already-filled cardsList and shows
                    // the list.
                    setupRecycler()
                }

            }

        }

    }

    /**
     * Like populateSavedItems but with no listCount cap, and cardsList is cleared before the
     * lookup; if no adapter exists, the cards are loaded but not shown.
     */
    private fun populateSavedItemsOnUpdate() {

        cardsList.clear()


        val list =
            when {
                displayCategory == resources.getString(R.string.tab_waypoints) -> {
                    searchResultViewModel.getCollectionCardsByCardCategory("WP")
                }
                displayCategory == resources.getString(R.string.tab_fishing) -> {
                    searchResultViewModel.getCollectionCardsByCardCategory("F")
                }
                displayCategory == resources.getString(R.string.tab_hunting) -> {
                    searchResultViewModel.getCollectionCardsByCardCategory("H").apply {
                        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",this.size.toString())
                    }
                }
                displayCategory == resources.getString(R.string.tab_poi) -> {
                    searchResultViewModel.getCollectionCardsByCardCategory("POI")
                }
                displayCategory == resources.getString(R.string.tab_custom_shapes) -> {
                    searchResultViewModel.getCollectionCardsByCardCategory("CA")
                }
                else -> {
                    emptyList()
                }
            }

        if (list.isEmpty()) {
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa","if")
            savedItemsRecycler.visibility = View.GONE
            tvNoDataFound.visibility = View.VISIBLE
            tvSeeMore.visibility = View.GONE
        } else {
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa","else")
            val tempList = ArrayList(list.map { it.jsonObject})
            cardsList.addAll(tempList)
            if (savedItemsRecycler.adapter != null) {
                savedItemsRecycler.adapter?.notifyDataSetChanged()
                savedItemsRecycler.visibility = View.VISIBLE
                tvNoDataFound.visibility = View.GONE
                tvSeeMore.visibility = View.VISIBLE
            }


        }

    }
}
