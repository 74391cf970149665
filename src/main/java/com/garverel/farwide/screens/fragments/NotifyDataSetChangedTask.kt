/*
 * Runnable that tells the feeds adapter, if one is set, that all items changed.
 */
package com.garverel.farwide.screens.fragments

class NotifyDataSetChangedTask(private val observer: RecentFeedsObserver) : Runnable {
    override fun run() {
        observer.fragment.feedsRecycler.adapter?.notifyDataSetChanged()
    }
}
