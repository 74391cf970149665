/*
 * Notifies the observer's fragment's feed recycler adapter, if one is set, that all its data
 * changed.
 */
package com.garverel.farwide.screens.fragments

class FeedsRefreshRunnable(private val observer: FeedsObserver) : Runnable {
    override fun run() {
        observer.fragment.feedsRecycler.adapter?.notifyDataSetChanged()
    }
}
