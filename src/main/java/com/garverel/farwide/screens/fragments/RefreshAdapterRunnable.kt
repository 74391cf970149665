/*
 * Runs a full adapter refresh for the observer's fragment when posted.
 */
package com.garverel.farwide.screens.fragments

class RefreshAdapterRunnable(private val observer: FeedsLoadObserver<*>): Runnable {
    override fun run() {
        observer.fragment.myFeedsRecycler.adapter?.notifyDataSetChanged()
    }
}
