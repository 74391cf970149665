package com.garverel.farwide.screens.viewmodels

import com.garverel.farwide.Util
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class FeedViewModelLocationTest {

    @Test
    fun geocoderSuggestionGivesLocationJsonAndAddress() {
        val vm = FeedViewModel()
        val suggestion = Util.convertStringToJson(
            """{"place_name":"Panaji, North Goa, Goa, India","center":[73.83,15.49],"context":[
               {"id":"postcode.1","text":"403001"},{"id":"place.2","text":"Panaji"},
               {"id":"district.3","text":"North Goa"},{"id":"region.4","text":"Goa"},
               {"id":"country.5","text":"India"}]}"""
        )
        val loc = JSONObject(vm.createLocationJsonForNewFeed(suggestion))
        assertEquals(15.49, loc.getDouble("lat"), 1e-9)
        assertEquals(73.83, loc.getDouble("lon"), 1e-9)
        assertEquals("North Goa", loc.getString("city"))
        assertEquals("Goa", loc.getString("state"))
        assertEquals("India", loc.getString("country"))
        assertEquals("403001", loc.getString("zipcode"))
        // the empty locality leaves a leading comma, which is trimmed away
        assertEquals("Panaji, North Goa, Goa, India", vm.getNewFeedLocationString())
    }

    @Test
    fun singleNonRegionContextTakesRegionFromPlaceName() {
        val vm = FeedViewModel()
        val suggestion = Util.convertStringToJson(
            """{"place_name":"Goa, India","center":[],"context":[{"id":"country.5","text":"India"}]}"""
        )
        val loc = JSONObject(vm.createLocationJsonForNewFeed(suggestion))
        assertEquals("Goa", loc.getString("state"))
        assertEquals(0.0, loc.getDouble("lat"), 0.0)
    }

    @Test
    fun areaInfoFieldsFollowSubType() {
        val vm = FeedViewModel()
        val poi = JSONObject(vm.createAreaInfoJson(Util.convertStringToJson(
            """{"uid":"u9","stcd":"PA","sub_type":"O","title":"Boat ramp","header":"Access","layer":"POI"}"""
        )))
        assertEquals("Boat ramp", poi.getString("title"))
        assertEquals("Access", poi.getString("subtitle"))
        assertEquals("POI", poi.getString("layer"))
        val unknown = JSONObject(vm.createAreaInfoJson(Util.convertStringToJson(
            """{"uid":"u1","stcd":"PA","sub_type":"X","area_name":"Game Land 12"}"""
        )))
        assertEquals("", unknown.getString("title"))
        assertEquals("u1", unknown.getString("area_card_uid"))
    }
}
