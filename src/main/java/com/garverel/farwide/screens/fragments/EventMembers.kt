/*
 * Shows an event's members in a two-tab pager (going and interested) together with a shareable
 * event link. Activity-scoped view models drive the screen. The name and id observers rebuild the
 * link text. An attach flag builds the two tab fragments and the pager adapter, then attachAllTabs
 * titles the tabs from a count string and handleBackPressed routes back presses to
 * closeCurrentScreen. The interested list is fetched only when a non-first tab is first selected,
 * guarded by interestedCalled, which closeCurrentScreen resets along with the pager, the pending
 * requests and the back callback.
 */
package com.garverel.farwide.screens.fragments

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.ClipboardManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.FeedTabsAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

class EventMembers : Fragment() {

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * Clamped to zero or more by the counts observer in attachAllTabs and read whenever the tab
     * titles are configured.
     */
    var goingCount = 0
    var interestedCount = 0
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    /**
     * Id and name arrive from different observers, so they are kept separately; each observer
     * rebuilds the link from both current values.
     */
    var eventId = ""
    var eventName = ""
    lateinit var eventsMembersTabLayout : TabLayout
    lateinit var eventsViewPager : ViewPager2
    lateinit var ivBackButton : ImageView
    lateinit var overlayViewGoing : View
    /**
     * Holds the going fragment at index 0 and the interested fragment at index 1, which is why tab
     * position 0 is treated as going everywhere else.
     */
    val fragmentList = ArrayList<Fragment>()
    private lateinit var backPressedCallback: OnBackPressedCallback
    lateinit var ivCopy : ImageView
    lateinit var ivShare : ImageView
    lateinit var tvLink : TextView
    /**
     * Set on the first selection of the interested tab so that request is sent once per opening;
     * closeCurrentScreen resets it.
     */
    var interestedCalled = false
    /**
     * Kept so the previous mediator can be detached before a new one is attached when the counts
     * change.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.fragment_event_members, container, false)

        // Both view models are scoped to the activity, so values posted from other screens reach
        // these observers.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        eventsMembersTabLayout = v.findViewById(R.id.eventsMembersTabLayout)
        eventsViewPager = v.findViewById(R.id.eventsViewPager)
        ivBackButton = v.findViewById(R.id.ivBackButton)
        ivCopy = v.findViewById(R.id.ivCopy)
        tvLink = v.findViewById(R.id.tvLink)
        overlayViewGoing = v.findViewById(R.id.overlayViewGoing)
        ivShare = v.findViewById(R.id.ivShare)
        searchResultViewModel.getInitFromEventName().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(str: String?) {
                if (str!!.length > 0) {
                    eventName = str.toString()
                    // Only spaces in the name are escaped; e.g. id 42 and name Trail Run give the
                    // base url followed by 42/Trail%20Run.
                    tvLink.setText(resources.getString(R.string.str_event_base_url) + eventId + "/" + eventName.replace(" ","%20"))
                }
            }
        })

        // A non-empty id from event details replaces eventId and rebuilds the link with whatever
        // name is current.
        searchResultViewModel.getInitFromEventsDetailsID().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(str: String?) {
                if (str!!.length > 0) {
                    eventId = str.toString()
                    tvLink.setText(resources.getString(R.string.str_event_base_url) + eventId + "/" + eventName.replace(" ","%20"))
                }
            }
        })

        feedViewModel.attachEventMemAdapter.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(flag: Boolean?) {
                // Each true value rebuilds the fragment list and adapter from scratch,
                // re-registers the counts observer and replaces the back callback, so repeated
                // attaches don't stack observers or callbacks.
                if (flag!!){
                    // The overlay covers the pager while it is rebuilt and is hidden 1800 ms later
                    // by the posted runnable.
                    overlayViewGoing.visibility = View.VISIBLE
                    fragmentList.clear()
                    fragmentList.add(EventGoingFragment.newInstance())
                    fragmentList.add(EventInterestedFragment.newInstance())
                    eventsViewPager.adapter = FeedTabsAdapter(requireActivity(), fragmentList)
                    attachAllTabs()
                    handleBackPressed()
                    // Keep the overlay up briefly while the pager settles
                    val handler = Handler()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            overlayViewGoing.visibility = View.GONE
                        }
                    }, 1800)
                }
            }
        })

        // Handles ids for events opened from the map the same way as the details observer;
        // whichever fires last decides eventId.
        searchResultViewModel.getInitFromEventsFromMap().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(str: String?) {
                if (str!!.length > 0) {
                    eventId = str.toString()
                    tvLink.setText(resources.getString(R.string.str_event_base_url) + eventId + "/" + eventName.replace(" ","%20"))
                }
            }
        })

        ivCopy.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

                // Below HONEYCOMB only the older text clipboard is used; newer versions set a
                // plain-text ClipData as the primary clip. Both copy the link text currently
                // shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.text = tvLink.text.toString()
                    Toast.makeText(requireContext(),"Url Copied !!",Toast.LENGTH_SHORT).show()
                } else {
                    val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    val clip = ClipData.newPlainText("Copied Text", tvLink.text.toString())
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(requireContext(),"Url Copied !!",Toast.LENGTH_SHORT).show()
                }
            }
        })

        ivShare.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Shares the text currently in the link view through the system chooser, so the
                // shared link is the one built by the observers above.
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                    putExtra(Intent.EXTRA_SUBJECT, "Farwide")
                    putExtra(Intent.EXTRA_TEXT, tvLink.text.toString())
                }
                val shareIntent = Intent.createChooser(sendIntent, "Share link!")
                startActivity(shareIntent)
            }
        })

        eventsMembersTabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The interested list is requested only once, on first visit of that tab
                if (tab!=null && tab.text != null && tab.text!!.isNotEmpty()){
                    if (tab.position!=0){
                        if (!interestedCalled){
                            interestedCalled = true
                            // Uses the eventId current at the moment of selection.
                            feedViewModel.sendGetEventMembersInterestedRequestToServer(eventId)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        ivBackButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                closeCurrentScreen()
            }
        })

        return v
    }

    /**
     * Tears the screen down: calls the view model's reset and setEnableMembersButton(true),
     * empties the pager, asks the controller to cancel both member-list requests by name, allows
     * the interested request again, drops the back callback and hides the bottom sheet.
     */
    private fun closeCurrentScreen(){
        feedViewModel.resetInterestedAndgoingEvent()
        feedViewModel.setEnableMembersButton(true)
        fragmentList.clear()
        eventsViewPager.adapter?.notifyDataSetChanged()
        apiController.cancelRequest("getRecentGoingListOfEvent")
        apiController.cancelRequest("getRecentInterestsOfEvent")
        interestedCalled = false
        // If no attach has happened yet, backPressedCallback is still uninitialized, and reading
        // it throws; that exception is swallowed so closing still completes.
        try {
            backPressedCallback.remove()
        } catch (exception: Exception) {
        }
        Util.hideBottomSheet(Util.FarwideBottomSheets.EVENT_MEMBERS_BOTTOMSHEET.sheetName)
    }

    /**
     * Removes any earlier callback before registering a new one tied to the view lifecycle, so
     * only one callback from this fragment handles back presses.
     */
    internal fun handleBackPressed() {
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
        }
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    /**
     * Replaces any counts observer registered for this view lifecycle, then, for each valid
     * going,interested string, clamps negatives to zero and rebuilds the tab titles.
     */
    internal fun attachAllTabs() {
        // Counts arrive as "going,interested"
        feedViewModel.getEventGoingInterestedCounts().removeObservers(viewLifecycleOwner)
        feedViewModel.getEventGoingInterestedCounts().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(str: String?) {
                // Strings without a comma are ignored; e.g. 5,-1 gives goingCount 5 and
                // interestedCount 0.
                if (str != null && str.isNotEmpty() && str.contains(",")) {
                    val counts = str.split(",")
                    goingCount = Integer.parseInt(counts[0].toString())
                    if (goingCount < 0) {
                        goingCount = 0
                    }
                    interestedCount = Integer.parseInt(counts[1].toString())
                    if (interestedCount < 0) {
                        interestedCount = 0
                    }
                    // The old mediator is detached and a fresh one is attached, which re-runs
                    // onConfigureTab for every tab with the new counts, e.g. Going - 5 and
                    // Interested - 0.
                    tabLayoutMediator?.detach()
                    tabLayoutMediator = TabLayoutMediator(eventsMembersTabLayout,eventsViewPager,object : TabLayoutMediator.TabConfigurationStrategy{
                        override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                            if (position!=0){
                                tab.setText("Interested - " + interestedCount)
                            }else{
                                tab.setText("Going - " + goingCount)
                            }
                        }
                    })
                    tabLayoutMediator?.attach()
                }
            }
        })
    }
}
