/*
 * Runnable that notifies the feeds adapter, if any, of an insertion at position 0.
 */
package com.garverel.farwide.screens.fragments

class NotifyFirstItemInsertedTask(private val observer: RecentFeedsObserver) : Runnable {
    override fun run() {
        observer.fragment.feedsRecycler.adapter?.notifyItemInserted(0)
    }
}
