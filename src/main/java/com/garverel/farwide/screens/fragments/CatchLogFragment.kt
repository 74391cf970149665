/*
 * Shows the catch log screen. It inflates a container layout, wires the header and add buttons,
 * and builds a three-label tab strip over a ViewPager2 whose pages come from
 * CatchViewPagerAdapter. All setup runs in onViewCreated, and setupTabViewPager must run from
 * there because it reads requireView(). The SolunarViewModel is taken from the activity, so the
 * page fragments can get the same instance.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.garverel.farwide.R
import com.garverel.farwide.screens.adapters.CatchViewPagerAdapter
import com.garverel.farwide.screens.viewmodels.SolunarViewModel

import kotlin.jvm.JvmStatic

import timber.log.Timber

private const val ARG_PARAM1 = "param1"

class CatchLogFragment : Fragment() {

    private var param1: String? = null
    private lateinit var solunarViewModel: SolunarViewModel
    private lateinit var appContext: Context
    /**
     * These are the tab labels, indexed by pager position. TabLayoutMediator reads this array for
     * every position the adapter reports, so a position of 3 or more would throw.
     */
    val tabsArray = arrayOf(
        "All",
        "Hunting",
        "Fishing"
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)

        }
        Timber.e("paramss %s", param1)


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.catch_log_container_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appContext = requireActivity().applicationContext

        // Makes this layout's empty-state panel visible. Nothing in this class hides it again.
        view.findViewById<ConstraintLayout>(R.id.layoutNoCatchLog).visibility =
            View.VISIBLE


        // Scoped to the activity rather than this fragment, so the instance outlives this
        // fragment's view and is shared with other fragments of the same activity.
        solunarViewModel = ViewModelProvider(requireActivity()).get(SolunarViewModel::class.java)


        view.findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {

            activity?.onBackPressed()
        }
        view.findViewById<ImageView>(R.id.ivSettings).setOnClickListener {

            activity?.onBackPressed()
        }
        view.findViewById<FloatingActionButton>(R.id.fabAddCatch).setOnClickListener {
            // Opens the add screen with an empty argument through replaceFragment, so it is
            // stacked over this screen and Back returns here.
            replaceFragment(CatchAddFragment.newInstance(""))
        }


        setupTabViewPager()
    }

    private fun setupTabViewPager() {

        // for viewpager
        val adapter = CatchViewPagerAdapter(childFragmentManager, lifecycle)
        // The adapter gets childFragmentManager and this fragment's lifecycle, so page fragments
        // are owned by this fragment and end with it.
        val viewPager: ViewPager2 = requireView().findViewById(R.id.catchLogTabsViewPager)
        viewPager.adapter = adapter

        val tabLayout: TabLayout = requireView().findViewById(R.id.catchLogTabLayout)
        val viewPager2: ViewPager2 = requireView().findViewById(R.id.catchLogTabsViewPager)

        // For example, position 1 gets the tab text "Hunting". attach() must come after the
        // adapter is set, because the mediator builds the tabs from it and refuses a pager without
        // one.
        TabLayoutMediator(tabLayout, viewPager2, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            // set separate tab text here
            tab.text = tabsArray[position]
        }).attach()

    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String): CatchLogFragment =
            CatchLogFragment().apply {
                // Stores the argument under ARG_PARAM1, which onCreate reads back, so it survives
                // the fragment being recreated from its arguments.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }


    fun replaceFragment(fragment: Fragment) {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        // add places the new fragment over the container's current contents instead of removing
        // them, and tags it "solunar". addToBackStack(null) lets Back undo the whole transaction.
        transaction.add(androidx.navigation.ui.R.id.container, fragment, "solunar")
        transaction.addToBackStack(null)
        transaction.commit()
    }

}
