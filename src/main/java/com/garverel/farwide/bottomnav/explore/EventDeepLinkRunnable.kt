/*
 * Prepares the fragment's view models for a deep-linked event, reached through the observer, and
 * opens the event details sheet expanded with peek height 800 and the last flag FALSE.
 */
package com.garverel.farwide.bottomnav.explore

import com.garverel.farwide.Util
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class EventDeepLinkRunnable(private val observer: SearchPathObserver<*>, private val eventId: String, private val eventName: String): Runnable {
    override fun run() {
        // The event id and name are stored before showBottomSheet is called, so both are set when
        // the sheet opens.
        observer.fragment.mapViewModel.setRefreshWayPointLayerFlag(true)
        observer.fragment.searchResultViewModel.sourcefromDeepLinkEvent = true
        observer.fragment.searchResultViewModel.setInitFromEvents(eventId)
        observer.fragment.searchResultViewModel.setInitFromEventName(eventName)

        Util.showBottomSheet(
            Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName,
            800,
            BottomSheetBehavior.STATE_EXPANDED,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.FALSE
        )
    }
}
