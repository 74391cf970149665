package com.garverel.farwide.screens.fragments

/**
 * Posted by UserFeedsOlderFeedsObserver to redraw every row after older feeds are appended.
 */
class OlderFeedsNotifyRunnable(private val owner : UserFeedsOlderFeedsObserver) : Runnable {
    override fun run() {
        owner.fragment.userFeedsRecycler.adapter?.notifyDataSetChanged()
    }
}
