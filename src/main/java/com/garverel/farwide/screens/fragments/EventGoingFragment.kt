/*
 * Shows the members going to an event, taken from the activity-scoped FeedViewModel, and loads
 * older pages as the user scrolls. onCreateView binds the views, builds the adapter over
 * membersList, adds the scroll listener and registers two observers. The first observer replaces
 * the list with a fresh page, and the second appends older pages. isFetchingOlderMembers controls
 * paging: it is set while a request is pending and stays set once a page comes back with fewer
 * than 20 entries. A null appended while fetching is removed when the older page arrives.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.EventMembersAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class EventGoingFragment : Fragment() {

    private lateinit var feedViewModel: FeedViewModel

    //events members list
    lateinit var membersRecycler: RecyclerView
    private lateinit var membersRecyclerLayoutManager: LinearLayoutManager
    /**
     * When true, the scroll listener sends no request. It stays true after a short page, so a
     * reply of 12 entries stops paging until the first observer reloads the list.
     */
    private var isFetchingOlderMembers = false
    /**
     * Passed to the adapter in setUpAdapter. Each change here is followed by notifyDataSetChanged
     * so the adapter redraws.
     */
    private val membersList = ArrayList<JsonObject?>()
    private lateinit var eventsMembersMembersAdapter: EventMembersAdapter

    /**
     * Overwritten for every member parsed, so these end up holding the last item's values. They
     * are the arguments of the older-members request.
     */
    var activityId = ""
    var eventId = ""
    var handler = Handler()

    lateinit var progressBar: FrameLayout
    lateinit var overlayViewGoing: View
    lateinit var tvNoResultFoundMembers: TextView

    companion object {
        fun newInstance() = EventGoingFragment()
    }

    /**
     * Counts resumes so onResume resets the loading state only the first time.
     */
    var firstTime = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_event_going, container, false)

        membersRecycler = view.findViewById(R.id.membersRecycler)
        progressBar = view.findViewById(R.id.progressBar)
        tvNoResultFoundMembers = view.findViewById(R.id.tvNoResultFoundMembers)
        overlayViewGoing = view.findViewById(R.id.overlayViewGoing)
        // Scoped to the activity, so the same instance is shared with other fragments of that
        // activity.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        progressBar.visibility = View.VISIBLE
        // A true value shows the spinner and hides the empty message before new data arrives.
        feedViewModel.resetEventMemData.observe(viewLifecycleOwner, { it ->
            if (it) {
                progressBar.visibility = View.VISIBLE
                tvNoResultFoundMembers.visibility = View.GONE
            }
        })

        // Runs before the listener and observers because they use the lateinit adapter and layout
        // manager.
        setUpAdapter()
        initMembersScrollDownListener()
        getEventGoingMembers()
        return view
    }


    private fun getEventGoingMembers() {
        feedViewModel.goingEventMembersFlag.observe(viewLifecycleOwner, Observer { it ->
            if (it) {
                progressBar.visibility = View.VISIBLE
                // Clears the old rows before the new page is copied in, so a reload never mixes
                // two lists.
                membersList.clear()
                membersRecycler.removeAllViews()
                membersRecycler.removeAllViewsInLayout()
                eventsMembersMembersAdapter.notifyDataSetChanged()
                try {
                    val eventGoingMembersList = feedViewModel.eventGoingMembersList
                    if (eventGoingMembersList.isNotEmpty()) {
                        tvNoResultFoundMembers.visibility = View.GONE
                        isFetchingOlderMembers = false
                        // A page of fewer than 20 is taken as the final one, and older pages are
                        // not requested.
                        if (eventGoingMembersList.size < 20) {
                            isFetchingOlderMembers = true
                        }
                        for (i in eventGoingMembersList.indices) {
                            activityId = Util.getStringFromJsData(
                                eventGoingMembersList[i], arrayListOf("_id"), ""
                            )
                            eventId = Util.getStringFromJsData(
                                eventGoingMembersList[i],
                                arrayListOf("event_rec", "event_id"), ""
                            )

                            membersList.add(eventGoingMembersList[i])
                            // On the last index the spinner and overlay are hidden and the adapter
                            // is refreshed once.
                            if (i == eventGoingMembersList.size - 1) {
                                progressBar.visibility = View.GONE
                                overlayViewGoing.visibility = View.GONE
                                tvNoResultFoundMembers.visibility = View.GONE
                                eventsMembersMembersAdapter.notifyDataSetChanged()
                            }
                        }
                    } else {
                        eventsMembersMembersAdapter.notifyDataSetChanged()
                        tvNoResultFoundMembers.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        overlayViewGoing.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    tvNoResultFoundMembers.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    overlayViewGoing.visibility = View.GONE
                }
            }
        })
        feedViewModel.goingOlderEventMembersFlag.observe(viewLifecycleOwner, { it ->
            if (it) {
                isFetchingOlderMembers = false
                try {
                    val eventGoingOlderMembersList = feedViewModel.eventGoingOlderMembersList

                    // a trailing null marks the loading row added while fetching
                    if (membersList.last() == null) {
                        membersList.remove(membersList.last())
                        if (eventGoingOlderMembersList.isNotEmpty()) {
                            if (eventGoingOlderMembersList.size < 20) {
                                isFetchingOlderMembers = true
                            }
                            for (index in eventGoingOlderMembersList.indices) {
                                activityId = Util.getStringFromJsData(
                                    eventGoingOlderMembersList[index], arrayListOf("_id"), ""
                                )
                                membersList.add(eventGoingOlderMembersList[index])
                            }
                            eventsMembersMembersAdapter.notifyDataSetChanged()
                        } else {
                            // An empty older page also ends paging.
                            isFetchingOlderMembers = true
                            eventsMembersMembersAdapter.notifyDataSetChanged()
                        }
                    }
                } catch (e: Exception) {
                    progressBar.visibility = View.GONE
                    overlayViewGoing.visibility = View.GONE
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (firstTime == 0) {
            firstTime += 1
            tvNoResultFoundMembers.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }
    }


    private fun initMembersScrollDownListener() {
        membersRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    super.onScrolled(recyclerView, dx, dy)
                    // Fetches when the last visible position is within two of the end. For
                    // example, with 20 rows, position 18 gives 18 >= 18 and sends a request.
                    if (membersList.isNotEmpty() && membersRecyclerLayoutManager.findLastVisibleItemPosition() >= membersList.size - 2 && !isFetchingOlderMembers) {
                        fetchOlderMembers()
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    private fun fetchOlderMembers() {
        try {
            // The null row is posted through the handler so the adapter is not changed inside the
            // scroll callback. It is added only when the list is non-empty and the last row is not
            // already null.
            val runnableRequest = object : Runnable {
                override fun run() {
                    if (membersList.isNotEmpty() && membersList.last() != null) {
                        membersList.add(null)
                        eventsMembersMembersAdapter.notifyDataSetChanged()
                    }
                }
            }
            handler.post(runnableRequest)
            // Set right away, before the posted runnable runs, so further scroll events send no
            // second request.
            isFetchingOlderMembers = true
            // Uses the ids of the last parsed member as the position to page from. eventId is set
            // only by the first observer.
            feedViewModel.sendGetEventGoingOlderMembersRequestToServer(eventId, activityId)
        } catch (e: java.lang.Exception) {
            Timber.e("%s", e.message)
        }
    }

    private fun setUpAdapter() {

        membersRecyclerLayoutManager = LinearLayoutManager(requireContext())
        membersRecyclerLayoutManager.orientation = RecyclerView.VERTICAL
        membersRecycler.layoutManager = membersRecyclerLayoutManager

        eventsMembersMembersAdapter =
            EventMembersAdapter(requireContext(),
                membersList,
                memberClickCallback = { membersData ->
                    feedViewModel.setClickedUserFeedJsonForEventMembers(membersData)
                },
                optionClickCallback = { membersData, tvMemberPosition ->
                })
        membersRecycler.adapter = eventsMembersMembersAdapter
    }
}
