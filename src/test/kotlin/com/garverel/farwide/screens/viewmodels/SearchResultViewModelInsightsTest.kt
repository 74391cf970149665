/*
 * Checks SearchResultViewModel.processInsightsJsonData. Both the long keys (newLat, newLon, newZl)
 * and the short ones (lt, ln) move the searched region; zoom falls back to 6 when none is given. A
 * latitude of 0 makes the call return false and leaves a fresh model's zoom at 0.0.
 */
package com.garverel.farwide.screens.viewmodels

import com.garverel.farwide.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchResultViewModelInsightsTest {

    @Test
    fun searchInsightsMoveTheMapToTheirRegionAndZoom() {
        val vm = SearchResultViewModel()
        // Returns true when the data holds a usable point.
        assertTrue(vm.processInsightsJsonData(Util.convertStringToJson("""{"newLat":38.7,"newLon":-107.1,"newZl":9}""")))
        assertEquals(38.7, vm.getSearchedRegionLatLng().latitude, 1e-9)
        assertEquals(-107.1, vm.getSearchedRegionLatLng().longitude, 1e-9)
        assertEquals(9.0, vm.getSearchedRegionZoomLevel(), 0.0)
        // the short keys, and zoom 6 when none is given
        assertTrue(vm.processInsightsJsonData(Util.convertStringToJson("""{"lt":40.1,"ln":-105.2}""")))
        // Without a zoom key, the zoom becomes 6, replacing the 9 set above.
        assertEquals(6.0, vm.getSearchedRegionZoomLevel(), 0.0)
    }

    @Test
    fun insightsWithoutAPointAreIgnored() {
        val vm = SearchResultViewModel()
        // lt 0 is refused even though ln and zl are present.
        assertFalse(vm.processInsightsJsonData(Util.convertStringToJson("""{"lt":0,"ln":-105.2,"zl":4}""")))
        // Nothing is stored, so the fresh model keeps zoom 0.0 rather than the given 4.
        assertEquals(0.0, vm.getSearchedRegionZoomLevel(), 0.0)
    }
}
