package com.garverel.farwide.bottomnav.explore

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.util.Stack
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

// This file shows the last part of ExploreNavFragment: the favorites save and removal handling,
// the add and delete collection API calls, and the dialog that confirms removal from all collections.
// Members used here but declared in other parts of the class:
//   private val service: BackendApiHandler
//   fun logFirebaseEvent(keyName: String, value: String)
//   private fun showZeroSearchLayout()
//   private fun closeEventsSuggestionsView()
class ExploreNavFragment : Fragment() {

    internal val apiController = BackendAPIController(service as BackendServiceInterface)

    lateinit var progressBar: FrameLayout

    private lateinit var searchResultViewModel: SearchResultViewModel

    lateinit var eventsCategoryList: ConstraintLayout

    lateinit var eventsOnCLicktabLayout: LinearLayout

    lateinit var searchEditText: EditText

    private var currentBottomSheet: BottomSheetBehavior<View>? = null

    internal var cardFavoritesChanged = false

    internal var searchKeywordStack = Stack<String>()

    override fun onResume() {
        super.onResume()
        // Null when the fragment or its view is missing. clearScreenOnResume then leaves the sheet
        // state unchanged.
        currentBottomSheet = requireActivity().let { fragActivity ->
            val fragment =
                fragActivity.supportFragmentManager.findFragmentById(R.id.exploreNavFragment)
            fragment?.view?.let {
                BottomSheetBehavior.from(it)
            }
        }
        logFirebaseEvent("EXPLORE", "1")
    }

    fun clearScreenOnResume() {
        hideSoftKeyboard(searchEditText)
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_search_graphite,
            0,
            0,
            0
        )
        searchEditText.text.clear()
        // Focus is cleared after hiding, because hideSoftKeyboard has just requested focus.
        searchEditText.clearFocus()
        searchKeywordStack.clear()
        eventsCategoryList.visibility = View.GONE
        eventsOnCLicktabLayout.visibility = View.GONE
        closeEventsSuggestionsView()
        searchResultViewModel.setZeroSearchActiveFlag(false)
        searchResultViewModel.setCurrentActiveZeroSearchType(0)
        showZeroSearchLayout()
        currentBottomSheet?.let {
            currentBottomSheet?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
    }

    private fun hideSoftKeyboard(view: View) {
        // The keyboard is only hidden if the view can take focus.
        if (view.requestFocus()) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    internal fun saveCardAsFavorite(
        cardJs: JsonObject,
        uid: String,
        activityType: String,
        cardId: String,
        parent: RecyclerView
    ) {
        progressBar.visibility = View.VISIBLE
        val params = mutableMapOf<String, String>()
        params["cmd"] = "makeFavorite"
        params["unique_id"] = uid
        params["card_id"] = cardId
        // New favorites always go to collection 0. The single-collection delete below removes from
        // that same collection.
        params["collection_seq"] = "0"

        apiController.post(
            "api",
            params,
            "addToCollection"
        ) {
            // A null or empty reply becomes an empty object, which leaves errorCode at -1 and
            // shows the error toast.
            val js = if (!it.isNullOrEmpty()) {
                JSONObject(it)
            } else JSONObject()
            // Stays -1 when "errorCode" is absent or not parsed as an Int, so any unexpected reply
            // takes the error branch.
            var errorCode: Int = -1;
            try {
                errorCode = js.get("errorCode") as Int
            } catch (e: Exception) {

            }
            if (errorCode != 0) {
                val errorMsg = js.getString("errorMsg")
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            } else {
                // Set only when the server confirms the change.
                cardFavoritesChanged = true
                searchResultViewModel.updateUidFavStatus(cardJs, uid, true)
                parent.adapter?.notifyDataSetChanged()
                searchResultViewModel.setFetchMyFarwideSavedCardsFlag("Hunting")
            }
            // Hidden on both success and error, so the spinner never stays up after a reply.
            progressBar.visibility = View.GONE
        }
    }

    private fun showAlertDialog(
        cardJs: JsonObject,
        uid: String,
        activityType: String,
        parent: RecyclerView,
        collectionSeqSet: MutableSet<Int>
    ) {
        // requireActivity() throws once the fragment is detached, so the dialog is skipped then.
        if (!isAdded) return;
        val builder = AlertDialog.Builder(requireActivity() as Context)
        builder.setTitle("Remove from collections")
        builder.setMessage("This card will be removed from all the collections. Do you want to continue?")
        builder.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
            performDeleteFavoriteApi(
                cardJs,
                uid,
                activityType,
                parent,
                deleteFromAll = true,
                collectionSeqSet
            )
        }
        builder.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }

        val dialog = builder.create()
        // Back press and outside taps do not close the dialog, so only Yes or Cancel ends it.
        dialog.setCancelable(false)
        dialog.setOnShowListener { dial ->
            val context = this.requireContext()
            val dialog = dial as AlertDialog
            dialog.window
            val cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes pixels, so this spacing is not scaled for screen density.
            layoutParams.setMargins(20, 0, 20, 0)
            cancelButton.layoutParams = layoutParams
        }
        dialog.show()
    }

    internal fun removeFromFavorites(
        cardJs: JsonObject,
        uid: String,
        activityType: String,
        parent: RecyclerView
    ) {
        val collectionSeqSet = searchResultViewModel.getUidCollectionsSet(uid)
        // A card held only in collection 0, or in no collection, is deleted straight away; any
        // other collection needs confirmation first. For example, {0} deletes directly, while {0,
        // 3} or {3} opens the dialog.
        if (collectionSeqSet.size > 1 || (collectionSeqSet.size == 1 && !collectionSeqSet.contains(
                0
            ))
        ) {
            showAlertDialog(cardJs, uid, activityType, parent, collectionSeqSet)
        } else {
            performDeleteFavoriteApi(
                cardJs,
                uid,
                activityType,
                parent,
                deleteFromAll = false,
                collectionSeqSet
            )
        }
    }

    private fun performDeleteFavoriteApi(
        cardJs: JsonObject,
        uid: String,
        activityType: String,
        parent: RecyclerView,
        deleteFromAll: Boolean,
        collectionSeqSet: MutableSet<Int>
    ) {
        val changedCardJs = JSONObject(cardJs.toString())
        changedCardJs.put("isFav", false)

        // Removing from all collections sends delete_from_all in place of collection_seq, so
        // exactly one of the two is ever sent.
        val params = if (deleteFromAll) {
            mutableMapOf<String, String>(
                "cmd" to "deleteFavorite",
                "unique_id" to uid,
                "delete_from_all" to "true",
                "card_type" to activityType
            )
        } else {
            mutableMapOf<String, String>(
                "cmd" to "deleteFavorite",
                "unique_id" to uid,
                "collection_seq" to "0",
                "card_type" to activityType
            )
        }

        apiController.post(
            "api",
            params,
            "deleteFavorite"
        ) {
            val js = JSONObject(it)
            // Stays -1 when "errorCode" is absent or not parsed as an Int, so any unexpected reply
            // takes the error branch.
            var errorCode: Int = -1;
            try {
                errorCode = js.get("errorCode") as Int
            } catch (e: Exception) {

            }
            if (errorCode != 0) {
                val errorMsg = js.getString("errorMsg")
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            } else {
                // Set only when the server confirms the change.
                cardFavoritesChanged = true
                searchResultViewModel.updateUidFavStatus(cardJs, uid, false)
                // The local collection cache is updated the same way as the request: every
                // collection, or only collection 0.
                if (deleteFromAll) {
                    searchResultViewModel.removeUidFromAllCollections(uid)
                } else {
                    searchResultViewModel.removeCardFromCollectionHash(0, uid)
                }
                parent.adapter?.notifyDataSetChanged()
                searchResultViewModel.setFetchMyFarwideSavedCardsFlag("Hunting")
            }
            // Hidden on both success and error, so the spinner never stays up after a reply.
            progressBar.visibility = View.GONE
        }
    }

}
