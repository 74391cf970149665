/*
 * Handles a click on a recently viewed card. It parses the card's JSON string and, when both uid
 * and card_id are non-empty, posts a makeFavorite request that adds the card to the fragment's
 * selected collection. On an errorCode of 0, the card's icon changes, the fragment is flagged as
 * changed, and the view model records the card under the collection's sequence number. The
 * progress bar is shown first and hidden when the reply arrives or when an exception is caught.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.ImageView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import timber.log.Timber

internal class RecentlyViewedCardClick(private val fragment: AddToCollectionFragment) : (String, View) -> Unit {
    override fun invoke(clickedCardData: String, itemView: View) {
        try {
            fragment.progressBar.visibility = View.VISIBLE
            val clickedItem = Util.convertStringToJson(clickedCardData)
            val uniqueId = Util.getStringFromJsonObject(clickedItem, "uid")
            val cardId = Util.getStringFromJsonObject(clickedItem, "card_id")

            if (uniqueId.isNotEmpty() && cardId.isNotEmpty()) {
                val queryMap = mutableMapOf("cmd" to "makeFavorite").apply {
                    put("unique_id", uniqueId)
                    put("card_id", cardId)
                    put("collection_seq", fragment.clickedCollectionInfo.collectionSeq.toString())
                }
                fragment.apiController.post("api",
                    queryMap,"addToCollection") { response ->
                    val updateResponse = Util.convertStringToJson(response)
                    // A missing errorCode gives -1, so only an explicit 0 counts as success;
                    // otherwise the icon and stored data stay unchanged.
                    val status = Util.getIntFromJsData(updateResponse, "errorCode", -1)
                    if (status == 0) {
                        val ivAddToCollection = itemView.findViewById<ImageView>(R.id.ivAddToCollection)
                        ivAddToCollection.setImageResource(R.drawable.add)
                        fragment.collectionDataChangedFlag = true
                        fragment.searchResultViewModel.updateCollectionDataMap(
                            fragment.clickedCollectionInfo.collectionSeq,
                            uniqueId,
                            clickedItem
                        )
                        fragment.searchResultViewModel
                            .setCollectionDataChangedSeq(fragment.clickedCollectionInfo.collectionSeq)
                    }
                    fragment.progressBar.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            fragment.progressBar.visibility = View.GONE
            Timber.e("%s", e.message)
        }
    }
}
