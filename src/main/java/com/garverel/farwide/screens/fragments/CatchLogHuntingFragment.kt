/*
 * Shows the hunting catch log as a vertical list, or as an empty-state message when there is
 * nothing to list. Each time its view is created, it asks the shared SolunarViewModel to fetch
 * catch data with the code "H", then observes catchLogHuntingData for as long as the view lives.
 * Each non-empty result is copied into catchDataList, and a fresh layout manager and
 * CatchDataRecyclerAdapter are built over it. An empty result shows the hunting label and image
 * and detaches the adapter. The item and options callbacks are empty, so tapping rows does nothing
 * here.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.screens.adapters.CatchDataRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.SolunarViewModel

import java.util.ArrayList

import kotlin.jvm.JvmStatic

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

private const val ARG_PARAM1 = "param1"

class CatchLogHuntingFragment : Fragment() {

    private var param1: String? = null
    private lateinit var solunarViewModel: SolunarViewModel
    private lateinit var appContext: Context
    private lateinit var catchDataRecyclerAdapter: CatchDataRecyclerAdapter
    /**
     * Holds the rows the adapter is built from. On each update the whole list is replaced, not
     * edited in place.
     */
    private var catchDataList = ArrayList<JsonObject>()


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


        // Scoped to the activity, so this is the same ViewModel instance CatchLogFragment gets,
        // and the data survives this fragment's view being destroyed.
        solunarViewModel = ViewModelProvider(requireActivity()).get(SolunarViewModel::class.java)


        // observers

        solunarViewModel.sendGetCatchLogDataRequestToServer("H")



        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and a
        // new one is added on the next onViewCreated. If the LiveData already holds a value, it is
        // delivered at once.
        solunarViewModel.catchLogHuntingData.observe(viewLifecycleOwner, Observer {
            if (it.size > 0) {
                view.findViewById<ConstraintLayout>(R.id.layoutNoCatchLog).visibility =
                    View.GONE
                // clear() empties the previous list object, which the current adapter was built
                // with, before the reference is swapped.
                catchDataList.clear()
                // After this, catchDataList holds its own copy of the list the LiveData delivered.
                catchDataList = ArrayList(it)
                // For example, a result of 3 entries hides the panel and builds an adapter over
                // those 3 rows.
                setUpAdapter()


            } else {

                view.findViewById<ConstraintLayout>(R.id.layoutNoCatchLog).visibility =
                    View.VISIBLE
                view.findViewById<TextView>(R.id.tvNoCatchLabel).text =
                    getString(R.string.add_your_hunting_first_catch)
                view.findViewById<ImageView>(R.id.ivNoCatchLog).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.hunting_vector3x, null))
                // Detaching the adapter keeps stale rows from an earlier non-empty result from
                // showing behind the empty state.
                view.findViewById<RecyclerView>(R.id.catchRecyclerview).adapter = null

            }
        })
    }

    private fun setUpAdapter() {
        // A new layout manager and adapter are made on every non-empty update, so the list's
        // scroll position starts over each time.
        var linearLayoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.catchRecyclerview).layoutManager =
            linearLayoutManager
        catchDataRecyclerAdapter = CatchDataRecyclerAdapter(requireContext(), catchDataList, catchItemClickCallback= {
        }, catchOptionsClickCallback= { _, _ ->
        })
        requireView().findViewById<RecyclerView>(R.id.catchRecyclerview).adapter =
            catchDataRecyclerAdapter
    }


    companion object {

        @JvmStatic
        fun newInstance(param1: String): CatchLogHuntingFragment =
            CatchLogHuntingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }


    /**
     * Works the same as in CatchLogFragment: it adds the fragment over the container's contents
     * under the tag "solunar" and puts it on the back stack. Nothing in this class calls it.
     */
    fun replaceFragment(fragment: Fragment) {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        transaction.add(androidx.navigation.ui.R.id.container, fragment, "solunar")
        transaction.addToBackStack(null)
        transaction.commit()
    }

}
