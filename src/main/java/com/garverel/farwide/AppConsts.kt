/*
 * Holds the app's fixed network settings as compile-time constants: request timeouts and retry
 * counts, the backend, map-style, feed and terms endpoints, and social page links.
 */
package com.garverel.farwide

import android.app.Application

object AppConsts: Application() {
    /**
     * Timeouts rise with the kind of request the names give: plain, then post, then file.
     */
    const val REQUEST_TIMEOUT = 5000
    const val REQUEST_POST_TIMEOUT = 10000
    const val REQUEST_FILE_TIMEOUT = 30000

    const val REQUEST_POST_RETRY = 0
    const val REQUEST_FILE_RETRY = 0

    const val APP_CONF_URL = "https://api.trailmaps.example/user/m-services/appConfigData"

    const val FARWIDE_BASE_URL = "https://www.trailmaps.example/user/services/"
    const val FARWIDE_APP_BASE_URL = "https://api.trailmaps.example/user/m-services/"
    const val BASE_MAP_URL = "https://data.trailmaps.example/g/dev-geojson/prod_style_v5.json"
    const val SATELLITE_MAP_URL = "https://data.trailmaps.example/g/dev-geojson/prod_style_sat_v5.json"
    const val HYBRID_MAP_URL = "https://demo.trailmaps.example/geojson/mobile_sat_style.json"

    const val FARWIDE_URL = "https://search.trailmaps.example/"
    /**
     * Ends in an open query parameter, so the value is appended to form the link; the profile-pic
     * and report URLs below follow the same pattern.
     */
    const val FARWIDE_FEED_SHARE_URL = "https://search.trailmaps.example/user/feeds?feed_id="
    const val FARWIDE_FEED_PROFILE_PIC_URL = "https://search.trailmaps.example/profilePic?mseq="
    const val FARWIDE_TERMS_URL = "https://api.trailmaps.example/user/m-services/terms"

    const val FARWIDE_FB_URL = "https://www.facebook.com/example-outdoors-page/"
    const val FARWIDE_INSTAGRAM_URL = "https://www.instagram.com/example_outdoors_page/"
    const val FARWIDE_TWITTER_URL = "https://twitter.com/example_outdoors"
    const val REPORT_ALL_URL = "https://cdn-query-rau.trailmaps.example/0/query?where=robust_id="


    /**
     * The uid parameter comes last and is left open for a value to be appended.
     */
    const val FARWIDE_AD_URL = "https://search.trailmaps.example/rd?aid=AD_ID_PLACEHOLDER&uid="

    const val FARWIDE_FEEDS_URL = "https://feeds.trailmaps.example:8080/"


}
