/*
 * Runnable that notifies insertions at the last index of typeList, then of feedsList; the sizes
 * are read when it runs, not when it is posted.
 */
package com.garverel.farwide.screens.fragments

class NotifyTypeAndFeedInsertedTask(private val observer: RecentFeedsObserver) : Runnable {
    override fun run() {
        observer.fragment.feedsRecycler.adapter?.notifyItemInserted(observer.fragment.typeList.size - 1)
        observer.fragment.feedsRecycler.adapter?.notifyItemInserted(observer.fragment.feedsList.size - 1)
    }
}
