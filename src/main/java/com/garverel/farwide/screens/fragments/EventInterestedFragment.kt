/*
 * Shows an event's interested members in a paged vertical list, fed by a FeedViewModel shared with
 * the host activity. onCreateView binds the views and builds the adapter over membersList, then
 * adds a scroll listener and two LiveData observers. The first observer replaces the list with the
 * first page and the second appends an older page. Scrolling near the end adds a null loading row
 * and requests the page after the last recorded activityId. isFetchingOlderMembers blocks repeat
 * requests, and a page shorter than 20 entries stops paging for good.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.EventMembersInterestedAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class EventInterestedFragment : Fragment() {

    companion object {
        fun newInstance(): EventInterestedFragment = EventInterestedFragment()
    }

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var eventsMembersMembersAdapter: EventMembersInterestedAdapter

    lateinit var membersRecycler : RecyclerView
    lateinit var progressBar : FrameLayout
    lateinit var tvNoResultFoundMembers : TextView
    /**
     * Counts onResume calls, so only the first resume resets the progress and empty-result views.
     */
    var firstTime = 0
    lateinit var overlayViewInterested : View
    private lateinit var membersRecyclerLayoutManager: LinearLayoutManager

    /**
     * The adapter receives this same list instance, so it is changed in place and followed by
     * notifyDataSetChanged. A trailing null entry is the loading row.
     */
    private val membersList = ArrayList<JsonObject?>()
    var handler = Handler()
    /**
     * activityId and eventId are overwritten for every member handled, so after a page they hold
     * the last member's values. They are the cursor for the next older-page request.
     */
    var activityId = ""
    var eventId = ""
    /**
     * True while an older page is in flight, and also once the last page has been reached. Either
     * way the scroll listener will not request another page.
     */
    private var isFetchingOlderMembers = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_event_interested, container, false)

        membersRecycler = view.findViewById(R.id.membersRecycler)
        progressBar = view.findViewById(R.id.progressBar)
        tvNoResultFoundMembers = view.findViewById(R.id.tvNoResultFoundMembers)
        overlayViewInterested = view.findViewById(R.id.overlayViewInterested)
        // Scoped to the activity, so the view model instance and its flags are shared beyond this
        // fragment.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        progressBar.visibility = View.VISIBLE
        tvNoResultFoundMembers.visibility = View.GONE

        // The adapter must exist before the observers are registered, because an observer can fire
        // with an already-set value as soon as the view becomes active.
        setUpAdapter()
        initMembersScrollDownListener()
        getEventInterestedMembers()
        return view
    }



    private fun getEventInterestedMembers(){
        feedViewModel.interestedEventMembersFlag.observe(viewLifecycleOwner) { fetchResponse ->
            if (fetchResponse) {
                progressBar.visibility = View.VISIBLE
                tvNoResultFoundMembers.visibility = View.GONE

                // The list is cleared first, so each true value of the flag replaces the shown
                // members instead of appending to them.
                membersList.clear()
                membersRecycler.removeAllViews()
                membersRecycler.removeAllViewsInLayout()
                eventsMembersMembersAdapter.notifyDataSetChanged()
                try {
                    val tempMembersAdapterList = feedViewModel.eventInterestedMembersList
                    if (tempMembersAdapterList.isNotEmpty()) {
                        tvNoResultFoundMembers.visibility = View.GONE

                        isFetchingOlderMembers = false
                        // For example, a first page of 12 members marks the end and no paging
                        // follows, while a page of exactly 20 leaves paging open.
                        if (tempMembersAdapterList.size < 20)
                            isFetchingOlderMembers = true

                        for (i in 0 until tempMembersAdapterList.size) {
                            activityId = Util.getStringFromJsData(tempMembersAdapterList[i], arrayListOf("_id"), "")
                            // Reads event_rec then event_id from the member object, falling back
                            // to the given default when the path is absent.
                            eventId = Util.getStringFromJsData(
                                tempMembersAdapterList[i],
                                arrayListOf("event_rec", "event_id"), ""
                            )
                            membersList.add(tempMembersAdapterList[i])
                            // The adapter is notified and the progress views are hidden only once,
                            // after the last member has been added.
                            if (i == tempMembersAdapterList.size - 1) {
                                eventsMembersMembersAdapter.notifyDataSetChanged()
                                progressBar.visibility = View.GONE
                                overlayViewInterested.visibility = View.GONE
                                tvNoResultFoundMembers.visibility = View.GONE

                            }
                        }
                    } else {
                        eventsMembersMembersAdapter.notifyDataSetChanged()

                        tvNoResultFoundMembers.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        overlayViewInterested.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    // Any exception while reading the page is shown the same way as an empty
                    // result.
                    tvNoResultFoundMembers.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    overlayViewInterested.visibility = View.GONE
                }
            }
        }

        feedViewModel.goingInterestedEventMembersFlag.observe(viewLifecycleOwner) { fetchResponse ->
            if (fetchResponse) {
                // Cleared before the page is checked. If the loading row is missing, the page is
                // ignored, but scrolling can request again.
                isFetchingOlderMembers = false
                try {
                    val tempOlderMembersAdapterList = feedViewModel.eventInterestedOlderMembersList
                    // drop the null placeholder added while the older page was loading
                    if(membersList.last()== null) {
                        // remove(null) removes the first null in the list, which here is the
                        // trailing loading row.
                        membersList.remove(membersList.last())
                        if (tempOlderMembersAdapterList.isNotEmpty()) {

                            // Same 20-entry rule as the first page: a short older page ends
                            // paging.
                            if (tempOlderMembersAdapterList.size < 20)
                                isFetchingOlderMembers = true

                            for (i in 0 until tempOlderMembersAdapterList.size) {
                                activityId = Util.getStringFromJsData(
                                    tempOlderMembersAdapterList[i],
                                    arrayListOf("_id"), ""
                                )
                                membersList.add(tempOlderMembersAdapterList[i])
                            }
                            eventsMembersMembersAdapter.notifyDataSetChanged()
                        }
                        else{
                            progressBar.visibility = View.GONE
                            overlayViewInterested.visibility = View.GONE
                            // An empty older page also ends paging. The loading row has already
                            // been removed above.
                            isFetchingOlderMembers = true

                            eventsMembersMembersAdapter.notifyDataSetChanged()

                        }
                    }
                }catch (e:Exception){
                    progressBar.visibility = View.GONE
                    overlayViewInterested.visibility = View.GONE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume, the spinner is shown in place of the empty text until the first
        // page arrives.
        if(firstTime == 0){
            firstTime++
            tvNoResultFoundMembers.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }
    }

    private fun initMembersScrollDownListener() {
        membersRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    super.onScrolled(recyclerView, dx, dy)
                    // With 20 members at indices 0 to 19, a fetch starts once index 18 or later is
                    // the last visible item.
                    val pastVisibleItem: Int = membersRecyclerLayoutManager.findLastVisibleItemPosition()

                    if (membersList.isNotEmpty() && pastVisibleItem >= membersList.size - 2) {
                        if(!isFetchingOlderMembers) {
                            fetchOlderMembers()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    private fun fetchOlderMembers(){
        try {
            // Handler() binds to the looper of the thread that creates it. Posting puts the
            // adapter change on that looper's queue, outside the running onScrolled call.
            handler.post {
                // a null entry at the end stands for the loading row
                if(membersList.isNotEmpty()) {
                    if(membersList.last()!=null) {
                        membersList.add(null)
                        eventsMembersMembersAdapter.notifyDataSetChanged()
                    }
                }
            }
            // Set right away, before the posted block runs, so later scroll events do not send a
            // duplicate request.
            isFetchingOlderMembers = true

            // The request carries the eventId and activityId taken from the last member loaded so
            // far.
            feedViewModel.sendGetEventInterestedOlderMembersRequestToServer(eventId, activityId)
        } catch (e: Exception) {
            Timber.e("%s",e.message)
        }
    }

    // recycler view
    private fun setUpAdapter() {
        membersRecyclerLayoutManager = LinearLayoutManager(requireContext())
        membersRecyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        membersRecycler.layoutManager = membersRecyclerLayoutManager
        // The first callback passes a tapped member's data to the view model.
        eventsMembersMembersAdapter = EventMembersInterestedAdapter(requireContext(), membersList,
            { membersData ->
                feedViewModel.setClickedUserFeedJsonForEventMembers(membersData)
            },
            {
                    groupData, tvMemberPosition ->

            })
        membersRecycler.adapter = eventsMembersMembersAdapter
    }
}
