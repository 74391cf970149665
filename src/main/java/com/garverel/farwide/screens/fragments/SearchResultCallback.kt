/*
 * Handles a search reply for the add-to-collection screen. An empty "data" array shows the
 * zero-results layout; otherwise the results are bound to a vertical list whose adapter also
 * receives the fragment's collectionUIDs. Clicking a result posts a makeFavorite request for its
 * uid and card_id into the selected collection. On an errorCode of 0, the item's icon changes, a
 * toast confirms the add, and the view model records the card under the collection's sequence
 * number.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.CollectionSuggestionsRecyclerAdapter

internal class SearchResultCallback(private val fragment: AddToCollectionFragment) : (String) -> Unit {
    override fun invoke(searchResponse: String) {
        val searchResponseJson = Util.convertStringToJson(searchResponse)
        val searchResultArr = Util.getJsonArrayFromJsData(searchResponseJson, "data")
        if (searchResultArr.isEmpty()) {
            fragment.progressBar.visibility = View.GONE
            fragment.zeroSearchLayout.visibility = View.VISIBLE
            return
        }
        val layoutManager = LinearLayoutManager(fragment.context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        fragment.collectionSuggestionsRecycler.layoutManager = layoutManager
        // A new adapter is built for each reply, so earlier results and their click handlers are
        // replaced rather than merged.
        fragment.collectionSuggestionsRecycler.adapter =
            CollectionSuggestionsRecyclerAdapter(fragment.requireContext(),
                searchResultArr.toList(),
                fragment.collectionUIDs,

                { clickedItem, itemView ->
                    val clickedItemJson = clickedItem.jsonObject
                    // An item without either key is ignored and sends no request.
                    if (clickedItemJson.containsKey("uid")
                        && clickedItemJson.containsKey("card_id")
                    ) {
                        val uid = Util.getStringFromJsonObject(clickedItemJson, "uid")
                        val cardId = Util.getStringFromJsonObject(clickedItemJson, "card_id")

                        val queryMap = mutableMapOf("cmd" to "makeFavorite").apply {
                            put("unique_id", uid)
                            put("card_id", cardId)
                            put("collection_seq", fragment.clickedCollectionInfo.collectionSeq.toString())
                        }

                        fragment.apiController.post("api", queryMap, "addToCollection"
                        ) { addToCollectionResponse ->
                            val addToCollectionResponseJson = Util.convertStringToJson(addToCollectionResponse)
                            // -1 is the fallback when errorCode is missing, so only an explicit 0
                            // is treated as success.
                            val status = Util.getIntFromJsData(addToCollectionResponseJson, "errorCode", -1)
                            if (status == 0) {
                                val ivAddToCollection = itemView.findViewById<ImageView>(R.id.ivAddToCollection)
                                ivAddToCollection.setImageResource(R.drawable.add)
                                Toast.makeText(fragment.context, "Card added to collection", Toast.LENGTH_SHORT).show()
                                fragment.collectionDataChangedFlag = true
                                fragment.searchResultViewModel.updateCollectionDataMap(
                                    fragment.clickedCollectionInfo.collectionSeq,
                                    uid,
                                    clickedItemJson)
                                fragment.searchResultViewModel
                                    .setCollectionDataChangedSeq(fragment.clickedCollectionInfo.collectionSeq)
                            }
                            fragment.progressBar.visibility = View.GONE
                        }
                    }
                })

        fragment.collectionSuggestionsRecycler.visibility = View.VISIBLE
        fragment.progressBar.visibility = View.GONE
        // Cleared only here, after the results are bound and shown.
        fragment.isLoadingSearch = false
    }
}
