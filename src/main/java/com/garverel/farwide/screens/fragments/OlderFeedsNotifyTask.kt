/*
 * Runnable that tells the older-feeds observer's recycler adapter, when one is set, that all data
 * changed.
 */
package com.garverel.farwide.screens.fragments

class OlderFeedsNotifyTask(private val observer: OlderFeedsObserver) : Runnable {
    override fun run() {
        observer.fragment.feedsRecycler.adapter?.notifyDataSetChanged()
    }
}
