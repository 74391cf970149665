/*
 * Runnable that notifies an insertion at typeList's last index, using the size at the time it
 * runs.
 */
package com.garverel.farwide.screens.fragments

class NotifyLastTypeInsertedTask(private val observer: RecentFeedsObserver) : Runnable {
    override fun run() {
        observer.fragment.feedsRecycler.adapter?.notifyItemInserted(observer.fragment.typeList.size - 1)
    }
}
