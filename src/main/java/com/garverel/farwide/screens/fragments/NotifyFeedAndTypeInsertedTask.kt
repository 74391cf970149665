/*
 * Runnable that notifies insertions at the last index of feedsList, then of typeList, reading both
 * sizes when it runs.
 */
package com.garverel.farwide.screens.fragments

class NotifyFeedAndTypeInsertedTask(private val observer: RecentFeedsObserver) : Runnable {
    override fun run() {
        observer.fragment.feedsRecycler.adapter?.notifyItemInserted(observer.fragment.feedsList.size - 1)
        observer.fragment.feedsRecycler.adapter?.notifyItemInserted(observer.fragment.typeList.size - 1)
    }
}
