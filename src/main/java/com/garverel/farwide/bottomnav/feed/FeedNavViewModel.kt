/*
 * Holds one fixed caption for the feed screen in a MutableLiveData and exposes it only as
 * read-only LiveData.
 */
package com.garverel.farwide.bottomnav.feed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FeedNavViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is Feed Fragment"
    }
    val text: LiveData<String> = _text
}
