/*
 * Holds the feed as LiveData wrapping a list of JSON objects that starts empty.
 */
package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.serialization.json.JsonObject

class FeedHomeViewModel() : ViewModel() {

    private val _feedsList = MutableLiveData<ArrayList<JsonObject>>(ArrayList())
    private fun setFeedsData(feedsList: ArrayList<JsonObject>){
        // Clears and refills the held list in place rather than assigning a new value, so LiveData
        // observers are not notified.
        _feedsList.value?.clear()
        _feedsList.value?.addAll(feedsList)
    }
    private fun getFeedsData(): MutableLiveData<ArrayList<JsonObject>>{
        return _feedsList
    }
}
