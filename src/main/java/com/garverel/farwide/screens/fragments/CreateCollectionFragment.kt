/*
 * Sends the trimmed name to api_v2 with cmd createCollection through its own BackendAPIController.
 * On errorCode 0 it records the new collection in the activity-scoped SearchResultViewModel and
 * raises that ViewModel's new-collection flag. closeSheet pops the previous screen name from Util
 * and shows that sheet half expanded, falling back to the explore sheet when the popped name is
 * empty.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

/**
 * The create-collection sheet opened by CreateCollectionClickListener and SaveCardFragment: a name,
 * sent as a top-level collection (parent_seq 0); the new collection is added to the cached names
 * list and the sheet that opened this one is shown again.
 */
class CreateCollectionFragment : Fragment() {
    /**
     * Each instance of this fragment builds its own handler and controller.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var etCollectionName: EditText
    private lateinit var progressBar: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoping the ViewModel to the activity gives every fragment of that activity the same
        // instance.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_create_collection, container, false)
        etCollectionName = root.findViewById(R.id.etCollectionName)
        progressBar = root.findViewById(R.id.progressBar)
        root.findViewById<ImageView>(R.id.ivCloseCreateCollection).setOnClickListener { closeSheet() }
        root.findViewById<TextView>(R.id.tvCreateCollection).setOnClickListener { createCollection() }
        return root
    }

    private fun createCollection() {
        // Surrounding spaces are dropped before the name is sent and before it is cached.
        val collectionName = etCollectionName.text.toString().trim()
        progressBar.visibility = View.VISIBLE
        val params = mutableMapOf("cmd" to "createCollection", "collection_name" to collectionName, "parent_seq" to "0")
        apiController.post("api_v2", params, "createCollection") { result ->
            progressBar.visibility = View.GONE
            val json = Util.convertStringToJson(result)
            if (Util.getIntFromJsData(json, "errorCode", -1) == 0) {
                // The reply's data field carries the new collection's seq, read as -1 when absent.
                val collectionSeq = Util.getIntFromJsData(json, "data", -1)
                // The cached entry uses the same trimmed name that was sent, with the returned
                // seq.
                searchResultViewModel.addNewCollectionToCollectionNamesList(CollectionNameInfo(collectionName, collectionSeq, 0))
                searchResultViewModel.setNewCollectionAddedFlag(true)
                // The field is cleared so the next time the sheet is opened it starts empty.
                etCollectionName.setText("")
                closeSheet()
            } else if (isAdded) {
                var errorMsg = Util.getStringFromJsonObject(json, "errorMsg")
                // An empty server message falls back to a fixed text.
                if (errorMsg.isEmpty()) errorMsg = "Unexpected Error"
                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun closeSheet() {
        // popScreen removes the previous screen name, so each close steps back one sheet.
        val prevScreen = Util.popScreen()
        Util.showBottomSheet(
            if (prevScreen.isEmpty()) Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName else prevScreen,
            1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED
        )
    }
}
