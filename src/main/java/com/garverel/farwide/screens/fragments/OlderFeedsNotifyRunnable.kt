package com.garverel.farwide.screens.fragments

/**
 * Posted by OlderFeedsObserver to redraw every row after older feeds are appended.
 */
class OlderFeedsNotifyRunnable(private val owner : OlderFeedsObserver) : Runnable {
    override fun run() {
        owner.fragment.userFeedsRecycler.adapter?.notifyDataSetChanged()
    }
}
