/*
 * Shows the full catch log as a vertical list and lets the user delete an entry. On view creation
 * it asks the activity-scoped SolunarViewModel for catch data and observes catchLogAllData,
 * rebuilding the adapter for each non-empty result or showing the no-catch placeholder otherwise.
 * A row's options button opens a bottom sheet whose Delete button sends a delete request with the
 * row's catch_seq and position. The ViewModel then signals through deleteCatchData, and this
 * fragment removes that row locally and asks for the affected type's list again.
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

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.CatchDataRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.SolunarViewModel

import java.util.ArrayList

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

private const val ARG_PARAM1 = "param1"

class CatchLogAllFragment : Fragment() {
    private var param1: String? = null
    private var appContext: Context? = null
    /**
     * Taken from the activity's ViewModelProvider in onViewCreated, so it is the same instance
     * other fragments of this activity get.
     */
    private lateinit var solunarViewModel: SolunarViewModel
    private lateinit var catchDataRecyclerAdapter: CatchDataRecyclerAdapter
    /**
     * Rows behind the adapter; replaced by the observed list on each non-empty result and shrunk
     * in place when a delete is confirmed.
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
        // Starts the fetch with an empty type argument; the answer arrives later through the
        // catchLogAllData observer below.
        solunarViewModel.sendGetCatchLogDataRequestToServer("")
        // Observing with viewLifecycleOwner ties both observers to this view, so they stop when
        // the view is destroyed and are registered again if it is recreated.
        solunarViewModel.catchLogAllData.observe(viewLifecycleOwner) { responseData: ArrayList<JsonObject> ->
            if (responseData.size > 0) {
                view.findViewById<ConstraintLayout>(R.id.layoutNoCatchLog).visibility = View.GONE
                // The identity check matters: if the same list object is emitted again, clearing
                // it first would wipe the rows about to be shown.
                if (catchDataList !== responseData) catchDataList.clear()
                catchDataList = responseData
                setUpAdapter()
            } else {
                view.findViewById<ConstraintLayout>(R.id.layoutNoCatchLog).visibility = View.VISIBLE
            }
        }
        solunarViewModel.deleteCatchData.observe(viewLifecycleOwner) { responseData: Boolean? ->
            if (responseData == true) {
                // Consumed at once (reset to null, which this observer ignores), so a log opened
                // later doesn't remove the position again.
                solunarViewModel.resetCatchDeleteFlag()
                // removeAt throws if getDeletedCatchPosition is not an index of catchDataList; the
                // removed object supplies catch_type for the refresh below.
                val deleted = catchDataList.removeAt(solunarViewModel.getDeletedCatchPosition())
                // Needs catchDataRecyclerAdapter to be set, which happens only after a non-empty
                // result reached setUpAdapter; before that the lateinit access throws.
                catchDataRecyclerAdapter.notifyDataSetChanged()
                // The deleted catch's own tab (Hunting or Fishing) fetches its list again, as after a save.
                solunarViewModel.sendGetCatchLogDataRequestToServer(Util.getStringFromJsonObject(deleted, "catch_type"))
            } else if (responseData == false) {
                // Only an explicit false shows the placeholder; null, as set by
                // resetCatchDeleteFlag, falls through both branches.
                view.findViewById<ConstraintLayout>(R.id.layoutNoCatchLog).visibility = View.VISIBLE
            }
        }


    }

    /**
     * Runs on every non-empty result, creating a new layout manager and a new adapter around the
     * current catchDataList rather than updating the old ones. Row taps do nothing; the options
     * callback passes the row's catch_seq and position to the delete sheet.
     */
    private fun setUpAdapter() {
        val linearLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.catchRecyclerview).layoutManager = linearLayoutManager
        catchDataRecyclerAdapter = CatchDataRecyclerAdapter(requireContext(),catchDataList,catchItemClickCallback={

        },
            catchOptionsClickCallback={ catchData, position ->
                showInfoBottomSheet(Util.getStringFromJsonObject(catchData, "catch_seq"),position)
            })
        requireView().findViewById<RecyclerView>(R.id.catchRecyclerview).adapter = catchDataRecyclerAdapter
    }


    /**
     * Calls add, not replace, so the new fragment is stacked over what R.id.container already
     * shows, tagged solunar, and the back stack entry lets Back remove it.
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
         * Puts param1 into the arguments Bundle, which the framework keeps across recreation, for
         * onCreate to read back.
         */
        @JvmStatic
        fun newInstance(param1: String) =
            CatchLogAllFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }

    /**
     * The sheet is not cancelable, so only Delete or Cancel closes it. Delete sends the request
     * and dismisses at once; the outcome comes back later through the deleteCatchData observer.
     */
    private fun showInfoBottomSheet(catchSeq:String,position:Int) {
        var customView = layoutInflater.inflate(R.layout.custom_delete_catch_bs,null)
        var bottomSheetDialog = BottomSheetDialog(requireContext(),R.style.BottomSheetDialog)
        bottomSheetDialog.setContentView(customView)

        customView.findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            solunarViewModel.sendDeleteCatchLogRequestToServer(catchSeq,position)
            bottomSheetDialog.dismiss()
        }
        customView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()

    }
}
