package com.garverel.farwide.bottomnav.explore

import com.garverel.farwide.Util

class EventDeepLinkRunnable(private val clickCallback: EventClickCallback, private val eventId: String, private val eventName: String): Runnable {
    override fun run() {
        // All deep-link fields are set before the details sheet opens at peek 800. Its last flag
        // is FALSE, unlike the other sheets here.
        clickCallback.fragment.mapViewModel.setRefreshWayPointLayerFlag(true)
        clickCallback.fragment.searchResultViewModel.sourcefromDeepLinkEvent = true
        clickCallback.fragment.searchResultViewModel.initFromEvents = eventId
        clickCallback.fragment.searchResultViewModel.initFromEventName= eventName

        Util.showBottomSheet(
            Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName,
            800,
            3,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.FALSE
        )
    }
}
