/*
 * Shows the fishing catch list, using the same layout and adapter as the all-catches list but
 * without delete handling. On view creation it requests type F from the activity-scoped
 * SolunarViewModel and observes catchLogFishingData. A non-empty result replaces the local list
 * with a copy and rebuilds the adapter. An empty one shows the placeholder with fishing wording
 * and detaches the adapter.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.screens.adapters.CatchDataRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.SolunarViewModel

import java.util.ArrayList

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

private const val ARG_PARAM1 = "param1"

class CatchLogFishingFragment : Fragment() {
    /**
     * Read from arguments in onCreate and only logged.
     */
    private var param1: String? = null
    private var appContext: Context? = null
    private lateinit var solunarViewModel: SolunarViewModel
    private lateinit var catchDataRecyclerAdapter: CatchDataRecyclerAdapter
    /**
     * Holds a private copy of the last non-empty result, so later changes to the observed list
     * object do not alter the rows here.
     */
    private var catchDataList = arrayListOf<JsonObject>()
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
        return inflater.inflate(R.layout.catch_log_data_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appContext = requireActivity().applicationContext
        solunarViewModel =
            ViewModelProvider(requireActivity()).get(SolunarViewModel::class.java)
        // Requests only type F; the answer arrives through catchLogFishingData, which a refetch of
        // that type from elsewhere also updates.
        solunarViewModel.sendGetCatchLogDataRequestToServer("F")
        solunarViewModel.catchLogFishingData.observe(viewLifecycleOwner) { responseData: ArrayList<JsonObject> ->
            if (responseData.size > 0) {
                view.findViewById<ConstraintLayout>(R.id.layoutNoCatchLog).visibility = View.GONE
                // Empties the old list object before the new copy takes its place; setUpAdapter
                // then hands the copy, not responseData, to the adapter.
                catchDataList.clear()
                // catchDataList now holds a copy of the list the observer received.
                catchDataList = ArrayList(responseData)
                setUpAdapter()
            } else {
                view.findViewById<ConstraintLayout>(R.id.layoutNoCatchLog).visibility = View.VISIBLE
                // An empty result also swaps the placeholder text for the fishing-specific prompt,
                // and drops the rows of an earlier result (a deleted last catch).
                view.findViewById<TextView>(R.id.tvNoCatchLabel).text = getString(R.string.add_your_fishing_first_catch)
                view.findViewById<RecyclerView>(R.id.catchRecyclerview).adapter = null
            }
        }
    }

    /**
     * Builds a fresh layout manager and adapter on each non-empty result. Both callbacks are
     * empty, so rows here have no tap action and open no delete sheet.
     */
    private fun setUpAdapter() {
        requireView().findViewById<RecyclerView>(R.id.catchRecyclerview).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        catchDataRecyclerAdapter = CatchDataRecyclerAdapter(requireContext(), catchDataList, catchItemClickCallback= {
        }, catchOptionsClickCallback= { _, _ ->
        })
        requireView().findViewById<RecyclerView>(R.id.catchRecyclerview).adapter = catchDataRecyclerAdapter
    }


    /**
     * Adds rather than replaces: the given fragment is stacked in R.id.container under the tag
     * solunar, and the back stack entry lets Back pop it.
     */
    fun replaceFragment(fragment: Fragment) {
        val fm = requireActivity().supportFragmentManager
        val ft = fm.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        ft.add(R.id.container, fragment, "solunar")
        ft.addToBackStack(null)
        ft.commit()
    }

    companion object {
        /**
         * Stores param1 in arguments so onCreate can read it back, including after the framework
         * recreates the fragment.
         */
        @JvmStatic
        fun newInstance(param1: String) =
            CatchLogFishingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }
}
