/*
 * Shows a two-column grid of discover feeds filtered by a row of chips, with pull-to-refresh and
 * scroll-triggered paging of older items. Requests go out through the activity-scoped
 * FeedViewModel. Each filter has a recent and an older completion flag, and each observer acts
 * only when its request type equals selectedFilter, so responses for a chip that is no longer
 * selected are dropped. Recent responses replace feedsList through addRecentFeeds, while older
 * pages are appended through updateOlderFeedsInRecyclerView and addOlderFeeds. A trailing null in
 * feedsList marks a page in flight, and recentFeedId and oldestFeedId carry the cursor ids between
 * calls.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.customviews.CustomGridLayoutManager
import com.garverel.farwide.screens.adapters.MyFeedPreviewRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

class FeedDiscoverFragment : Fragment() {
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var chipDiscoverFishing: Chip
    private lateinit var chipDiscoverHunting: Chip
    private lateinit var chipDiscoverMyFollows: Chip
    private lateinit var chipDiscoverNearMe: Chip
    private lateinit var chipDiscoverFwTv: Chip
    private lateinit var chipDiscoverAll: Chip
    private lateinit var discoverFeedChoicesContainer: ChipGroup
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var feedsRecycler: RecyclerView
    private lateinit var feedsContainer: SwipeRefreshLayout
    private lateinit var discoverFeedsRecyclerAdapter: MyFeedPreviewRecyclerAdapter
    /**
     * Request type for the checked chip. Every observer compares against it, and it is also sent
     * back to the ViewModel for refresh and older-page requests. An empty value, as returned for
     * an unknown chip label, matches no observer.
     */
    private var selectedFilter: String = ""
    private lateinit var discoverFeedsRecyclerManager: CustomGridLayoutManager
    /**
     * Backing list for the grid. Real items are JsonObjects. A null is appended only by
     * fetchOlderFeeds as a placeholder while an older page loads, and it is removed when that page
     * arrives or comes back empty.
     */
    private var feedsList = ArrayList<JsonObject?>()
    private lateinit var noDiscoverFeedsFoundView: ConstraintLayout
    /**
     * The _id of the first item of the last non-empty recent response, sent with pull-to-refresh
     * requests.
     */
    private var recentFeedId: String = ""
    /**
     * The _id of the last item loaded, set by both recent and older responses, and sent as the
     * cursor for the next older page.
     */
    private var oldestFeedId: String = ""
    /**
     * Set when an older page is requested and cleared in addOlderFeeds, so the scroll listener
     * sends one older request at a time.
     */
    private var isFetchingOlderFeeds: Boolean = false
    /**
     * Set when an older request returns nothing. It stops further paging until a non-empty recent
     * response or a chip change clears it.
     */
    private var isEndOfFeedsReached: Boolean = false
    private lateinit var progressBar: FrameLayout
    lateinit var ivLoader:ImageView

    companion object {
        fun newInstance(): FeedDiscoverFragment {
            return FeedDiscoverFragment()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feed_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both ViewModels are scoped to the host activity, so their request state and lists
        // outlive this view and are shared with anything else in the same activity.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        searchResultViewModel =
            ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]
        feedsRecycler = view.findViewById(R.id.discoverFeedsRecycler)
        chipDiscoverAll = view.findViewById(R.id.chipDiscoverAll)
        ivLoader = view.findViewById(R.id.ivLoader)
        chipDiscoverFishing = view.findViewById(R.id.chipDiscoverFishing)
        chipDiscoverHunting = view.findViewById(R.id.chipDiscoverHunting)
        chipDiscoverFwTv = view.findViewById(R.id.chipDiscoverFwTv)
        chipDiscoverMyFollows = view.findViewById(R.id.chipDiscoverMyFollows)
        chipDiscoverNearMe = view.findViewById(R.id.chipDiscoverNearMe)
        discoverFeedChoicesContainer = view.findViewById(R.id.discoverFeedChoicesContainer)
        feedsContainer = view.findViewById(R.id.feedsContainer)
        noDiscoverFeedsFoundView = view.findViewById(R.id.noDiscoverFeedsFoundView)
        progressBar = view.findViewById(R.id.progressBar)



        Glide.with(requireContext())
            .load(R.drawable.loader)
            .into(ivLoader)

        discoverFeedsRecyclerManager = CustomGridLayoutManager(requireContext(), 2)

        // Repeating pattern of grid span sizes for the feed items
        val spanSizes = listOf(
            1, 1, 2,
            1, 1, 1, 1,
            1, 1, 2, 1,
            1, 1, 1, 2,
            1, 1, 1, 1,
            1, 1, 1, 1, 2
        )

        val totalItems = spanSizes.size
        discoverFeedsRecyclerManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The pattern repeats every totalItems positions. A span of 2 fills a whole row
                // and a span of 1 takes half of it. For example, positions 0 and 1 share the first
                // row and position 2 fills the next one; position 33 gives 33 % 24 = 9, which is a
                // full-width item.
                return spanSizes[position % totalItems]
            }
        }

        // On every view creation, the All chip is checked and its request is sent before the
        // observers are attached. The progress view stays visible until a matching response
        // arrives.
        chipDiscoverAll.isChecked = true
        selectedFilter = "discoverAllFeedsRequest"
        feedViewModel.sendGetDiscoverFeedsRequestToServer("discoverAllFeedsRequest", "")
        feedsContainer.visibility = View.GONE
        noDiscoverFeedsFoundView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        feedsRecycler.layoutManager = discoverFeedsRecyclerManager
        discoverFeedsRecyclerAdapter =
            MyFeedPreviewRecyclerAdapter(requireContext(), feedsList) {
                try {
                    // A click opens the details sheet only for a non-null, non-empty item. The
                    // null placeholder row is ignored, and an out-of-range index is swallowed by
                    // the catch.
                    if (feedsList[it]?.isNullOrEmpty() == false) {
                        showUserFeedsListBottomSheet(it)
                    }
                } catch (e: Exception) {
                }
            }
        feedsRecycler.adapter = discoverFeedsRecyclerAdapter
        // Each recent-flag observer hides the progress view and replaces the list. It does this
        // only when the flag is true and its request type is the selected one.
        feedViewModel.discoverAllFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverAllFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverAllFeedsList = feedViewModel.getDiscoverAllFeedsList()
                addRecentFeeds(discoverAllFeedsList)
            }
        }
        feedViewModel.discoverFwTvFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverFwTvFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverFwTvFeedsList = feedViewModel.getDiscoverFwTvFeedsList()
                addRecentFeeds(discoverFwTvFeedsList)
            }
        }
        feedViewModel.discoverMyFollowsFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverMyFollowsFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverMyFollowsFeedsList = feedViewModel.getDiscoverMyFollowsFeedsList()
                addRecentFeeds(discoverMyFollowsFeedsList)
            }
        }
        feedViewModel.discoverHuntingFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverHuntingFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverHuntingFeedsList = feedViewModel.getDiscoverHuntingFeedsList()
                addRecentFeeds(discoverHuntingFeedsList)
            }
        }
        feedViewModel.discoverFishingFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverFishingFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverFishingFeedsList = feedViewModel.getDiscoverFishingFeedsList()
                addRecentFeeds(discoverFishingFeedsList)
            }
        }
        feedViewModel.discoverNearMeFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverNearMeFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverNearMeFeedsList = feedViewModel.getDiscoverNearMeFeedsList()
                addRecentFeeds(discoverNearMeFeedsList)
            }
        }
        // The older-page observers use the same filter check, but they append through
        // updateOlderFeedsInRecyclerView instead of replacing the list.
        feedViewModel.discoverAllOlderFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverAllFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverAllOlderFeedsList = feedViewModel.getDiscoverAllOlderFeedsList()
                updateOlderFeedsInRecyclerView(discoverAllOlderFeedsList)
            }
        }
        feedViewModel.discoverFwTvOlderFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverFwTvFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverFwTvOlderFeedsList = feedViewModel.getDiscoverFwTvOlderFeedsList()
                updateOlderFeedsInRecyclerView(discoverFwTvOlderFeedsList)
            }
        }
        feedViewModel.discoverNearMeOlderFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverNearMeFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverNearMeOlderFeedsList =
                    feedViewModel.getDiscoverNearMeOlderFeedsList()
                updateOlderFeedsInRecyclerView(discoverNearMeOlderFeedsList)
            }
        }
        feedViewModel.discoverHuntingOlderFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverHuntingFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverHuntingOlderFeedsList =
                    feedViewModel.getDiscoverHuntingOlderFeedsList()
                updateOlderFeedsInRecyclerView(discoverHuntingOlderFeedsList)
            }
        }
        feedViewModel.discoverFishingOlderFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverFishingFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverFishingOlderFeedsList =
                    feedViewModel.getDiscoverFishingOlderFeedsList()
                updateOlderFeedsInRecyclerView(discoverFishingOlderFeedsList)
            }
        }
        feedViewModel.discoverMyFollowsOlderFeedsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it && selectedFilter.contentEquals("discoverMyFollowsFeedsRequest")) {
                progressBar.visibility = View.GONE
                val discoverMyFollowsOlderFeedsList =
                    feedViewModel.getDiscoverMyFollowsOlderFeedsList()
                updateOlderFeedsInRecyclerView(discoverMyFollowsOlderFeedsList)
            }
        }
        discoverFeedChoicesContainer.setOnCheckedChangeListener { _, selectedChipId ->
            try {
                val selectedChip = view.findViewById<Chip>(selectedChipId)
                // If no chip is found for the reported id, the current list and paging state are
                // kept and no request is sent.
                if (selectedChip != null) {
                    // The list and both cursor ids are cleared before the request. This way the
                    // response for the new chip starts a fresh list, and older paging restarts
                    // from that response's last item.
                    feedsList.clear()
                    discoverFeedsRecyclerAdapter.notifyDataSetChanged()
                    recentFeedId = ""
                    oldestFeedId = ""
                    isFetchingOlderFeeds = false
                    // The request type comes from the chip's visible text, so it relies on the
                    // label matching one of the strings checked in getRequestTypeString.
                    selectedFilter = getRequestTypeString(selectedChip.text.toString())
                    feedViewModel.sendGetDiscoverFeedsRequestToServer(selectedFilter, "")
                    feedsContainer.visibility = View.GONE
                    noDiscoverFeedsFoundView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                    isEndOfFeedsReached = false
                }
            } catch (_: Exception) {
            }
        }
        feedsContainer.setOnRefreshListener {
            // Refresh reuses the recent request with recentFeedId. Its response goes through the
            // same recent-flag observer, so addRecentFeeds handles the result and stops the
            // refresh spinner.
            feedViewModel.sendGetDiscoverFeedsRequestToServer(selectedFilter, recentFeedId)
        }
        initFeedScrollDownListener()
    }

    /**
     * Routes an older-page response. Items are appended; an empty page marks the end of the feeds
     * and drops the trailing null placeholder. If feedsList is empty, last() throws and the catch
     * ends the call.
     */
    private fun updateOlderFeedsInRecyclerView(olderFeedsList: ArrayList<JsonObject>) {
        try {
            if (olderFeedsList.isNotEmpty()) {
                addOlderFeeds(olderFeedsList)
            } else {
                isEndOfFeedsReached = true
                if (feedsList.last() == null) {
                    feedsList.remove(feedsList.last())
                    discoverFeedsRecyclerAdapter.notifyDataSetChanged()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun showNoFeedsFoundView() {
        feedsContainer.visibility = View.GONE
        noDiscoverFeedsFoundView.visibility = View.VISIBLE
    }

    private fun showFeedsAvailableView() {
        feedsContainer.visibility = View.VISIBLE
        noDiscoverFeedsFoundView.visibility = View.GONE
    }

    /**
     * Maps a chip label to its request type by comparing it against localized strings. For
     * example, the str_hunting text gives discoverHuntingFeedsRequest. A label that matches none
     * of them returns an empty string.
     */
    private fun getRequestTypeString(chipLabel: String): String {
        if (chipLabel.contentEquals(getString(R.string.str_all)))
            return "discoverAllFeedsRequest"
        else if (chipLabel.contentEquals(getString(R.string.str_farwide_tv)))
            return "discoverFwTvFeedsRequest"
        else if (chipLabel.contentEquals(getString(R.string.str_hunting)))
            return "discoverHuntingFeedsRequest"
        else if (chipLabel.contentEquals(getString(R.string.fw_str_fishing)))
            return "discoverFishingFeedsRequest"
        else if (chipLabel.contentEquals(getString(R.string.str_my_follows)))
            return "discoverMyFollowsFeedsRequest"
        else if (chipLabel.contentEquals(getString(R.string.str_near_me)))
            return "discoverNearMeFeedsRequest"
        return ""
    }

    private fun initFeedScrollDownListener() {
        feedsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Paging starts when the last fully visible position reaches the second-to-last
                // index. With 20 items, position 18 satisfies 18 >= 20 - 2. The two flags stop it
                // from firing while a page is loading or after the end has been reached.
                if (discoverFeedsRecyclerManager.findLastCompletelyVisibleItemPosition() >= (feedsList.size - 2) && !isFetchingOlderFeeds && !isEndOfFeedsReached) {
                    fetchOlderFeeds()
                }
            }
        })
    }

    private fun fetchOlderFeeds() {
        try {
            // The null item gives the adapter a loading row at the end. The insert notification is
            // posted because this runs from onScrolled, and RecyclerView rejects adapter updates
            // during a scroll callback.
            feedsList.add(null)
            feedsRecycler.post { discoverFeedsRecyclerAdapter.notifyItemInserted(feedsList.size - 1) }
            isFetchingOlderFeeds = true
            // oldestFeedId is the cursor. The response is picked up by the older-flag observer
            // that matches selectedFilter.
            feedViewModel.sendGetDiscoverOlderFeedsRequestToServer(
                oldestFeedId,
                selectedFilter
            )
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }


    /**
     * Replaces the list with the latest response. recentFeedId takes the first item's id.
     * oldestFeedId takes the last item's id, so older pages continue after the replaced list.
     */
    private fun addRecentFeeds(newFeedsList: ArrayList<JsonObject>) {
        // Returns early when the fragment is not added, because the later steps update views.
        if (!isAdded) return
        try {
            val tempFeedList = ArrayList<JsonObject?>()
            // An empty response leaves feedsList and both ids as they were, so a refresh that
            // brings nothing keeps the current items. The no-feeds view is shown only if the list
            // is already empty.
            if (newFeedsList.isNotEmpty()) {
                val latestFeedId =
                    newFeedsList[0].let { Util.getStringFromJsonObject(it, "_id") }
                recentFeedId = latestFeedId
                oldestFeedId =
                    Util.getStringFromJsonObject(newFeedsList.last(), "_id")
                isEndOfFeedsReached = false
                tempFeedList.addAll(newFeedsList)
                feedsList.clear()
                feedsList.addAll(tempFeedList)
                feedsRecycler.post {
                    discoverFeedsRecyclerAdapter.notifyItemRangeChanged(
                        0,
                        feedsList.size
                    )
                }
            }
            if (isAdded) {
                feedsRecycler.post { discoverFeedsRecyclerAdapter.notifyDataSetChanged() }
                if (feedsList.isEmpty()) {
                    showNoFeedsFoundView()
                } else {
                    showFeedsAvailableView()
                }
            }
        } catch (_: Exception) {
        }
        // This sits outside the try, so the swipe spinner stops even if an update above throws.
        feedsContainer.isRefreshing = false
    }

    /**
     * Removes the trailing placeholder, appends the page, moves oldestFeedId to the page's last
     * item and clears isFetchingOlderFeeds. For example, 20 items plus a placeholder and a page of
     * 10 become 30 items, with oldestFeedId taken from the tenth new item.
     */
    private fun addOlderFeeds(olderFeedsList: ArrayList<JsonObject>) {
        if (!isAdded) return
        try {
            // The placeholder is checked rather than assumed, because it is present only when this
            // page was started by fetchOlderFeeds.
            if (feedsList.last() == null) {
                val size = feedsList.size
                feedsList.removeAt(size - 1)
                if (isAdded) discoverFeedsRecyclerAdapter.notifyItemRemoved(size - 1)
            }
            if (olderFeedsList.isNotEmpty()) {
                oldestFeedId = Util.getStringFromJsonObject(olderFeedsList.last(), "_id")
                Timber.e("Oldest feed id = %s", oldestFeedId)
                feedsList.addAll(feedsList.size, olderFeedsList)
                Timber.e("updated notifydatasetchanged called3")
            }
            if (isAdded) feedsRecycler.post {
                discoverFeedsRecyclerAdapter.notifyItemRangeChanged(
                    0,
                    feedsList.size
                )
            }
            // Reached only when nothing above throws. Otherwise the catch leaves the flag set and
            // the scroll listener sends no further older requests.
            isFetchingOlderFeeds = false
        } catch (_: Exception) {
        }
    }

    /**
     * Opens the feed details sheet, fetched from Util by its sheet name, in the expanded state
     * with swipe disabled. It hands the ViewModel the feeds without null entries plus the tapped
     * index. The index still lines up because null entries only ever sit at the end of feedsList.
     * Nothing happens if Util.getVal returns null.
     */
    private fun showUserFeedsListBottomSheet(pos: Int) {
        val bottomSheet =
            Util.getVal(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName) as CustomBottomSheet?
        bottomSheet?.apply {
            setSwipeEnabled(false)
            setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)
            feedViewModel.setDiscoverFeedsListForFeedDetailsPage(ArrayList(feedsList.filterNotNull()), pos)
        }
    }

}
