/*
 * Shows one search-result tab. It reads a category and an activity type from its arguments, then
 * inflates its layout with an animated loader image. It also adds and removes saved favorites
 * through the backend. Each favorite call builds a command map and posts it through apiController.
 * The callback checks errorCode, updates searchResultViewModel on success or toasts errorMsg
 * otherwise, then hides progressBar. A fishing category map can be shown in the expandable list,
 * with toasts on group expand and collapse. onCreateView must run before any method that touches
 * progressBar.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.customviews.CustomExactHeightExpandableListView
import com.garverel.farwide.screens.adapters.CustomExpandableListAdapter
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import org.json.JSONObject

/**
 * Argument keys shared by onCreate and newInstance; newInstance stores its first parameter under
 * the category key and its second under the activity type key.
 */
private const val ARG_PARAM1 = "category"
private const val ARG_PARAM2 = "activity_type"

class SearchResultTabItemFragment : Fragment() {
    lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var areaCardViewModel: AreaCardHolderViewModel
    private var mContext: Context? = null

    lateinit var ivLoader: ImageView
    lateinit var searchResultRecycler: RecyclerView
    lateinit var fishingCategoriesViewLayout: ConstraintLayout
    lateinit var progressBar: FrameLayout
    lateinit var fishingExpandableListView: CustomExactHeightExpandableListView
    /**
     * Holds the category; stays empty when the fragment has no arguments, since onCreate assigns
     * it only inside arguments?.let.
     */
    var strCat: String = ""

    private var activityType: String = ""
    private val service        = BackendApiHandler()
    private val apiController  = BackendAPIController(service)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The defaults apply only when the key is absent or mapped to null, so a fragment
            // built by newInstance keeps whatever strings were passed, even empty ones.
            strCat = it.getString(ARG_PARAM1, "View All")
            activityType = it.getString(ARG_PARAM2, "H")

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search_result_tab_item, container, false)
        progressBar = view.findViewById(R.id.progressBar)

        ivLoader = view.findViewById(R.id.ivLoader)

        // Glide ties the request to this fragment's context and loads the loader drawable into
        // ivLoader.
        val imageRequestBuilder: RequestBuilder<Drawable> =
            Glide.with(requireContext()).load(R.drawable.loader)

        imageRequestBuilder.into(ivLoader)

        return view
    }

    /**
     * Asks the backend to add cardId to the user's collection at sequence 0; progressBar is shown
     * before the request and hidden in the callback.
     */
    private fun saveCardAsFavorite(uid: String, cardId: String): Boolean {
        var isSuccess = false
        progressBar.visibility = View.VISIBLE
        val reqBody = mutableMapOf(
            "cmd" to "makeFavorite",
            "unique_id" to uid,
            "card_id" to cardId,
            "collection_seq" to "0"
        )

        apiController.post("api", reqBody, "addToCollection") {
            // A null or empty reply becomes an empty JSONObject with no errorCode, so the lookup
            // below throws JSONException; a non-Int value fails the cast.
            val reply: JSONObject = if (it.isNullOrEmpty()) JSONObject() else JSONObject(it)

            val errorCode = reply["errorCode"] as Int

            if (errorCode == 0) {
                isSuccess = true
                searchResultViewModel.updateUserSavedItemsUidMap(uid)

            } else {
                Toast.makeText(
                    context,
                    reply.getString("errorMsg"),
                    Toast.LENGTH_SHORT
                ).show()
            }

            progressBar.visibility = View.GONE
        }
        // Returns isSuccess as it stands when post returns, so it reads true only if the callback
        // has already run by then.
        return isSuccess
    }


    /**
     * The activityType parameter shadows the fragment's property and is sent as card_type; unlike
     * saveCardAsFavorite, this does not make progressBar visible first.
     */
    private fun removeFromFavorites (uid: String, activityType: String): Boolean {
        var isSuccess = false
        val reqBody = mutableMapOf(
            "cmd" to "deleteFavorite",
            "unique_id" to uid,
            "collection_seq" to "0",
            "card_type" to activityType
        )

        apiController.post("api", reqBody, "deleteFavorite") {
            val reply: JSONObject = if (it.isNullOrEmpty()) JSONObject() else JSONObject(it)

            // A missing or non-Int errorCode maps to -1 instead of throwing, which sends the reply
            // to the error toast branch.
            val errorCode: Int = try {
                reply["errorCode"] as Int
            } catch (e: Exception) {
                -1
            }

            if (errorCode == 0) {
                isSuccess = true
                searchResultViewModel.removeUidFromSavedItems(uid)

            } else {
                Toast.makeText(
                    context,
                    reply.getString("errorMsg"),
                    Toast.LENGTH_SHORT
                ).show()
            }

            progressBar.visibility = View.GONE
        }
        return isSuccess
    }

    // converting the hash map returned from api into expandable list view
    private fun populateFishingSuggestionsList(fishingCategories: HashMap<String, List<String>>) {

        // Group order follows HashMap key iteration, which is unspecified; the same list goes to
        // the adapter, so groupPosition indexes both consistently.
        val fishingTitleList = ArrayList<String>(fishingCategories.keys)
        fishingExpandableListView.setAdapter(CustomExpandableListAdapter(requireContext(), fishingTitleList, fishingCategories))

        /*listening to single list item expand click*/
        fishingExpandableListView.setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
            override fun onGroupExpand(groupPosition: Int) {
                Toast.makeText(requireContext(), fishingTitleList[groupPosition] + " List Expanded.", Toast.LENGTH_SHORT).show()
            }
        })

        /*listening to single list item collapse click*/
        fishingExpandableListView.setOnGroupCollapseListener(object : ExpandableListView.OnGroupCollapseListener {
            override fun onGroupCollapse(groupPosition: Int) {
                Toast.makeText(requireContext(), fishingTitleList[groupPosition] + " List Collapsed.", Toast.LENGTH_SHORT).show()
            }
        })

        /*listening to single list child item click*/
        fishingExpandableListView.setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(
                parent: ExpandableListView,
                v: View,
                groupPosition: Int,
                childPosition: Int,
                id: Long
            ): Boolean {
                // Returning false leaves the child click unconsumed, so ExpandableListView's
                // default handling still runs.
                return false
            }
        })

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SearchResultTabItemFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SearchResultTabItemFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)

                }
            }
    }
}
