/*
 * Keeps the app's process-wide state and helpers in one singleton. It holds constants for JSON
 * fields, preference files, registry keys and request codes, plus an untyped registry (globalsMap)
 * where views and bottom-sheet behaviors are stored under string keys. The sheet methods walk
 * FarwideBottomSheets and look each sheetName up in that registry. They expand the requested
 * sheet, hide every other registered one, then set the bottom navigation's visibility from the
 * same name. Their unchecked casts need the nav view, nav button, holder layout and sheets
 * registered first. JSON, SharedPreferences and date helpers mostly turn missing or malformed
 * input into empty values or defaults.
 */
package com.garverel.farwide

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.text.Html
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.GalleryPhotoVideoInfo
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Stack
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import org.json.JSONObject
import timber.log.Timber

/**
 * Being a Kotlin object, a single instance holds every mutable field below (registry, screen
 * stacks, like sets, media lists, location, flags) for the life of the process. Only what the
 * SharedPreferences helpers write survives a restart. None of the collections is guarded by a
 * lock, and the methods that touch views already have to run on the main thread.
 */
object Util : Application() {

    /**
     * Hides the keyboard only when the view accepts focus; if requestFocus returns false, nothing
     * happens. The window token ties the request to the view's window, so the view must be
     * attached, and flag 0 hides the keyboard however it was shown.
     */
    fun hideSoftKeyboard(context: Context, view: View) {
        if (view.requestFocus()) {
            val imm = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Writes the two private coordinate fields declared further down. They start at 0.0, so both
     * getters report 0.0, 0.0 until the first call, and each call replaces the pair together.
     */
    fun storeUserCurrentLocation(lat: Double, lon: Double) {
        userLocationLat = lat
        userLocationLon = lon
    }

    /**
     * Returns the last latitude passed to storeUserCurrentLocation, or 0.0 before any store.
     */
    fun getUserCurLocationLat(): Double {
        return userLocationLat
    }

    /**
     * Returns the last longitude passed to storeUserCurrentLocation, or 0.0 before any store.
     */
    fun getUserCurLocationLon(): Double {
        return userLocationLon
    }

    /**
     * One parser in Stable configuration serves all three convert methods below; parseJson throws
     * on malformed text, and each of them catches that.
     */
    val jsonParser = Json(JsonConfiguration.Stable)

    /**
     * Gives an empty JsonObject for null, empty or malformed text, and also for valid JSON whose
     * root is not an object. For "[1,2]" the jsonObject accessor throws and the catch returns {}.
     * Only a root object comes back as parsed.
     */
    fun convertStringToJson(jsonString: String?): JsonObject {

        if (jsonString.isNullOrEmpty()) return JsonObject(emptyMap())

        return try {
            jsonParser.parseJson(jsonString).jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
    }

    /**
     * Array counterpart of convertStringToJson: null, empty or malformed text, or an object root
     * such as "{}", all yield an empty JsonArray.
     */
    fun convertStringToJsonArray(jsonString: String?): JsonArray {

        if (jsonString.isNullOrEmpty()) return JsonArray(arrayListOf())

        return try {
            jsonParser.parseJson(jsonString).jsonArray
        } catch (e: Exception) {
            JsonArray(arrayListOf())
        }
    }

    /**
     * Returns whatever root the text has: object, array or primitive, so "42" gives a primitive.
     * Null, empty or malformed input gives an empty JsonObject rather than JsonNull, so a caller
     * cannot tell "{}" from bad input.
     */
    fun convertStringToJsonElement(jsonString: String?): JsonElement {

        if (jsonString.isNullOrEmpty()) return JsonObject(emptyMap())

        return try {
            jsonParser.parseJson(jsonString)
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
    }

    /**
     * Registry key strings. Of these, NAV_VIEW_KEY, MYFARWIDE_BOTTOMNAV_BUTTON and
     * SLIDING_FRAGMENTS_HOLDER_LAYOUT are the ones this object reads back, each with an unchecked
     * cast.
     */
    const val MAIN_ACTIVITY_CONTEXT: String = "mainActivityContext"
    const val MAIN_SLIDING_FRAGMENT: String = "slidingFragment"
    const val SHOW_SEARCH_BOTTOMSHEET: String = "showSearchBottomSheet"
    const val AREA_CARD_SLIDING_FRAGMENT_KEY: String = "areaCardSlidingFragment"
    /**
     * Read with getVal and cast to BottomNavigationView by hideAllBottomSheets,
     * setBottomNavSelectedItem, makeBottomNavVisibile and setBottomNavVisibility; if nothing is
     * registered under it, those casts throw.
     */
    const val NAV_VIEW_KEY: String = "NavView"
    /**
     * The registered value must be an ImageView. It is hidden and shown together with the
     * navigation view in each of the same methods.
     */
    const val MYFARWIDE_BOTTOMNAV_BUTTON: String = "myFarwideButton"
    const val MYFARWIDE_FRAGMENT: String = "myFarwideFragment"
    /**
     * Must map to a CoordinatorLayout. hideAllBottomSheets re-lays it out and showBottomSheet
     * casts it on every call, so it has to be registered before either runs.
     */
    const val SLIDING_FRAGMENTS_HOLDER_LAYOUT: String = "slidingFragmentLayout"
    const val OVERLAY_POPUP_FRAME_LAYOUT: String = "overlayPopupFrame"
    const val FEED_POPUP_LAYOUT: String = "feedPopupLayout"
    const val FEED_FAB_BUTTON_ID: String = "feedFabButtonId"
    const val LOCATION_KEY: String = "location_key"

    const val LAST_LOCATION_BB_SW: String = "BoundingBoxSW"
    const val LAST_LOCATION_BB_NE: String = "BoundingBoxNE"
    const val LAST_LOCATION_LATITUDE: String = "LastLocationLat"
    const val LAST_LOCATION_LONGITUDE: String = "LastLocationLon"
    const val LAST_LOCATION_CENTER: String = "center"
    const val CURRENTLY_SELECTED_PHOTOS_COUNT: String = "currentlySelectedPhotosCount"
    const val PHOTO_MULTI_SELECTION_ENABLED: String = "isMultiSelectionEnabled"
    /**
     * Used twice: as the SharedPreferences file name and as the boolean key inside it, in
     * setLoginStatus and getLoginStatus. getUnit reads TEMP_UNIT from this same file.
     */
    const val PREF_NAME: String = "login-status"
    const val PROFILE_PIC_POPUP_PREF: String = "profilePicPopupPref"
    const val FEED_NOTIFICATIONS_PREF_KEY: String = "feed-notifications"
    const val UNREAD_NOTIFICATIONS_COUNT_PREF_KEY: String = "unread-notification-count"
    const val RECENTLY_SEARCHED_PREF_NAME: String = "recently-searched-keywords"
    const val RECENTLY_VIEWED_PREF_NAME: String = "recently-viewed-areas"
    const val RECENTLY_VIEWED_MAX_LIMIT: Int = 50

    const val PRIVATE_LAND_DISCLAIMER_PREF_NAME: String = "private-land-disclaimer"
    const val PRIVATE_LAND_CLICK_DISCLAIMER_PREF_NAME: String = "private-land-opened-disclaimer"
    const val ACTIVE_MAP_STYLE_URL: String = "active_map_style"

    const val JSON_KEY_RELATED_CARDS: String = "relatedCards"
    const val JSON_KEY_EVENT_DATA: String = "event_data"
    const val JSON_KEY_EVENT_GEOJSON: String = "event_geojson"
    const val JSON_KEY_EVENT_CENTROIDS: String = "event_centroid"
    const val JSON_KEY_EVENT_MAP_SNAPSHOT: String = "event_map_snapshot"
    const val JSON_KEY_EVENT_BBOX: String = "event_bbox"
    const val JSON_KEY_EVENT_MAP_ID: String = "event_map_id"
    const val JSON_KEY_MEDIA_JSON: String = "media_json"
    const val JSON_KEY_MEDIA_CAPTION: String = "media_caption"
    const val JSON_KEY_MEDIA_URL: String = "media_url"
    const val JSON_KEY_CAPTION: String = "caption"

    const val JSON_KEY_SELECTED_EVENT_AREAS: String = "selected_event_areas"
    const val JSON_KEY_VIDEO_THUMBNAIL_URL_WITH_PLAY_BUTTON: String =
        "thumbnail_url_with_play_button"
    const val JSON_KEY_VIDEO_URL: String = "video_url"

    const val JSON_KEY_COLLECTION_SEQ: String = "collection_seq"
    const val JSON_KEY_MEMBER_INVITES: String = "member_invites"
    const val JSON_KEY_COLLECTION_NAME: String = "collection_name"
    const val JSON_KEY_USER_INFO: String = "user_info"
    const val JSON_KEY_AREA_INFO: String = "area_info"
    const val JSON_KEY_MEMBER_ID: String = "member_id"
    /**
     * Media-type codes compared as exact strings. The same "I" also appears as
     * JSON_KEY_TYPE_INVITATION_REQUEST, so equal values do not imply the same meaning.
     */
    const val JSON_VALUE_MEDIA_TYPE_IMAGE: String = "I"
    const val JSON_VALUE_MEDIA_TYPE_VIDEO: String = "V"
    const val JSON_KEY_ID: String = "_id"
    const val JSON_KEY_FNAME: String = "fname"
    const val JSON_KEY_LNAME: String = "lname"
    const val JSON_KEY_USER_MONGO_ID: String = "mongo_id"
    const val JSON_KEY_TOTAL_FOLLOWERS: String = "total_followers"
    const val JSON_KEY_TOTAL_FOLLOWING: String = "total_following"
    const val JSON_KEY_TOTAL_LIKES: String = "total_likes"
    const val JSON_KEY_TOTAL_COMMENTS: String = "total_comments"
    const val JSON_KEY_TITLE: String = "title"
    const val JSON_KEY_SUBTITLE: String = "subtitle"
    const val JSON_KEY_SUBTITLE2: String = "subtitle_2"
    const val JSON_KEY_THUMBNAIL_V: String = "thumbnail_v"
    const val JSON_KEY_AREAS_OVERLAPPING: String = "areas_overlapping"
    const val JSON_KEY_GROUP_DATA: String = "group_data"
    const val JSON_KEY_GROUP_INFO: String = "group_rec"
    const val JSON_KEY_JOINED_GROUPS: String = "joined_groups"
    const val JSON_KEY_OWNED_GROUPS: String = "owned_groups"
    const val JSON_KEY_MEMBER_GROUPS: String = "member_groups"
    const val JSON_KEY_PRIVATE_PHOTOS: String = "private_photos"
    const val JSON_KEY_GROUP_ID: String = "group_id"
    const val JSON_KEY_GROUP_NAME: String = "group_name"
    const val JSON_KEY_GROUP_TAGS: String = "group_tags"
    const val JSON_KEY_SHORT_CODE: String = "short_code"
    const val JSON_KEY_PROFILE_IMG: String = "profile_img"
    const val JSON_KEY_LAST_UPDATE_DATE: String = "last_update_date"
    const val JSON_KEY_ISADMIN: String = "isAdmin"
    const val JSON_KEY_ADMIN_GROUPS: String = "admin_groups"
    const val JSON_KEY_TOTAL_MEMBERS: String = "total_members"
    const val JSON_KEY_TOTAL_POSTS: String = "total_posts"
    const val JSON_KEY_LAST_WEEK_POSTS: String = "last_week_post"
    const val JSON_KEY_ISOWNER: String = "isOwner"
    /**
     * Same string as JSON_KEY_PROFILE_IMG, so both constants read and write the same JSON field.
     */
    const val JSON_KEY_GRPPROFPIC: String = "profile_img"
    const val JSON_KEY_GROUP_CONFIG: String = "group_config"
    const val JSON_KEY_DESC: String = "short_desc"
    const val JSON_KEY_GROUP_MEMBERS_REQ_COUNT: String = "member_request"

    const val SEARCH_KEYWORD: String = "searchKeyword"
    const val SEARCH_CATEGORY: String = "searchCategory"
    const val SELECTED_SUB_CATEGORY: String = "searchSubCategory"
    /**
     * Short category codes compared as exact, case-sensitive strings.
     */
    const val SEARCH_CATEGORY_OVERLAY: String = "O"
    const val SEARCH_CATEGORY_HUNTING: String = "H"
    const val SEARCH_CATEGORY_FISHING: String = "F"
    const val SEARCH_CATEGORY_USGS: String = "U"
    const val SEARCH_CATEGORY_WAYPOINT: String = "WP"
    const val SEARCH_CATEGORY_CUSTOM_AREA: String = "CA"
    const val SEARCH_CATEGORY_POI: String = "POI"
    const val ZERO_SEARCH_NOT_ACTIVE: Int = 0
    const val ZERO_SEARCH_CATEGORY_HUNTING: Int = 100
    const val ZERO_SEARCH_CATEGORY_FISHING: Int = 200
    const val ZERO_SEARCH_CATEGORY_MAPLAYERS: Int = 400
    const val SLIDING_LAYOUT_MARGIN: String = "sliding_layout_Margin"
    /**
     * BOTTOMSHEET_PEEK_HEIGHT and NAV_BOTTOM_SHEET_PEEK_HEIGHT are read by getPeekHeight through
     * toString().toInt(). The stored value may therefore be an Int or a numeric String; anything
     * else keeps the built-in default.
     */
    const val BOTTOMSHEET_PEEK_HEIGHT: String = "BottomSheetPeekHeight"
    const val NAV_BOTTOM_SHEET_PEEK_HEIGHT: String = "NavBottomSheetPeekHeight"
    const val BOTTOMNAV_SHEET_PEEK_HEIGHT: String = "BottomNavSheetPeekHeight"
    const val APP_SCREEN_WIDTH: String = "appScreenWidth"
    const val APP_SCREEN_HEIGHT: String = "appScreenHeight"
    const val BOTTOM_NAV_HEIGHT: String = "bottomNavigationBarHeight"

    const val BOTTOMSHEET_MARGIN: String = "BottomSheetMargin"
    const val SEARCH_LAYOUT_HEIGHT: String = "searchLayoutHeight"

    const val CARD_TYPE_OC: String = "OC"

    const val HIGH_PRIORITY_UPDATE: Int = 200


    const val _ADD_NOTE_REQUEST_CODE_: Int = 152
    const val _ADD_PHOTOS_REQUEST_CODE: Int = 153
    const val _ADDCUSTOMAREANOTEREQUESTCODE_: Int = 151
    const val _POI_ADD_NOTE_REQUEST_CODE_: Int = 150

    const val _FIND_LOCATION_REQUEST_CODE: Int = 155
    const val _EDITPROFILEREQUESTCODE: Int = 156
    const val _ADDWAYPOINTNOTEREQUESTCODE_: Int = 157
    const val _PICK_PHOTO_FOR_FEED_CODE_: Int = 158
    const val _PICK_LOCATION_FOR_FEED_CODE_: Int = 159
    const val _EDIT_PHOTO_FOR_FEED_CODE_: Int = 160
    const val _PICK_LOCATION_FOR_CREATE_GROUP_CODE_: Int = 161
    const val _PICK_IMAGE_FOR_CREATE_GROUP_CODE_: Int = 162
    const val _OFFLINE_MAPS_ACTIVITY: Int = 162

    const val IMAGE_PICK_CODE: Int = 154

    const val JSON_KEY_DISPLAY_NAME: String = "display_name"
    const val JSON_KEY_NUMBER: String = "number"
    const val JSON_KEY_AREASEQ: String = "area_seq"
    const val JSON_KEY_PRIVACY: String = "privacy"
    const val JSON_KEY_ACTIVITY: String = "activity"
    const val JSON_KEY_SUGGESTIONS: String = "suggestions"
    const val JSON_KEY_SPECIES_NAME: String = "species_name"
    const val JSON_KEY_REGION_NAME: String = "region_name"
    /**
     * Its value "lastUpdateDate" is a different field from the "last_update_date" held by
     * JSON_KEY_LAST_UPDATE_DATE; pick the constant by the payload being read.
     */
    const val JSOn_KEY_LAST_UPDATE_DATE: String = "lastUpdateDate"
    const val JSON_KEY_SUBTYPE: String = "sub_type"
    const val JSON_KEY_NOTES: String = "notes"
    const val JSON_KEY_NOTE: String = "note"

    const val JSON_KEY_ERROR_CODE: String = "errorCode"
    const val JSON_KEY_ERROR_MSG: String = "errorMsg"
    const val JSON_KEY_UPDATE_TITLE: String = "updateTitle"
    const val JSON_KEY_UPDATE_MSG: String = "updateMsg"
    const val JSON_KEY_PROF_TITLE: String = "profile_title"
    const val JSON_KEY_PROFILE_PIC: String = "profile_pic"
    const val JSON_KEY_LATEST_VERSION: String = "latestVersion"

    const val JSON_KEY_FOLDER_DATA: String = "folder_data"
    const val JSON_KEY_ACTIVITY_TYPE: String = "activity_type"
    const val JSON_KEY_NAME: String = "name"
    const val JSON_KEY_START_DATE: String = "start_date"
    const val JSON_KEY_END_DATE: String = "end_date"
    const val JSON_KEY_START_TIME: String = "start_time"
    const val JSON_KEY_END_TIME: String = "end_time"
    /**
     * Three coordinate key pairs exist: "lat_r"/"lon_r" here, with "lat"/"lon" and
     * "latitude"/"longitude" below. Each names a different field, so the constant must match the
     * payload being read.
     */
    const val JSON_KEY_LAT: String = "lat_r"
    const val JSON_KEY_LON: String = "lon_r"
    const val JSON_KEY_UID: String = "uid"
    const val JSON_KEY_REG_AUTH: String = "reg_authority"

    const val PHOTO_TYPE_LANDSCAPE = "l"
    const val PHOTO_TYPE_PORTRAIT = "p"

    const val JSON_KEY_LAT1: String = "lat"
    const val JSON_KEY_LON1: String = "lon"

    const val JSON_KEY_USER_SEQ: String = "user_seq"
    const val JSON_KEY_USER_ID: String = "user_id"
    const val JSON_KEY_ICON: String = "Icon"
    const val JSON_KEY_LATITUDE: String = "latitude"
    const val JSON_KEY_LONGITUDE: String = "longitude"

    const val JSON_KEY_GEOJSON: String = "geojson"
    const val JSON_KEY_FEATURES: String = "features"
    const val JSON_KEY_GEOMETRY: String = "geometry"
    /**
     * These values match GeoJSON geometry type names exactly, including case.
     */
    const val GEOMETRY_TYPE_POLYGON: String = "Polygon"
    const val GEOMETRY_TYPE_LINESTRING: String = "LineString"
    const val JSON_KEY_PROPERTIES: String = "properties"
    const val JSON_KEY_COORDINATES: String = "coordinates"
    const val JSON_KEY_CITY: String = "city"
    const val JSON_KEY_COUNT: String = "count"
    const val JSON_KEY_TOTAL_AREA: String = "total_area"
    const val JSON_KEY_REGION_CODE: String = "region_code"
    const val JSON_KEY_COUNTRY: String = "country"
    const val JSON_KEY_STATE_NAME: String = "state_name"
    const val JSON_KEY_STATE: String = "state"

    const val JSON_KEY_OVERLAYS: String = "overlays"
    const val JSON_KEY_LAYERID: String = "layerId"
    const val JSON_KEY_LAYER: String = "layer"

    const val JSON_KEY_DESCRIPTION: String = "description"
    const val JSON_KEY_RADIUS: String = "radius"
    const val JSON_KEY_SPECIES: String = "species"
    const val JSON_KEY_SEASONS: String = "seasons"
    const val JSON_KEY_SUMMARY: String = "summary"

    const val JSON_KEY_TIMEZONE: String = "timezone"
    const val JSON_KEY_AREANAME: String = "area_name"

    const val JSON_KEY_SEQ_CARD_ID: String = "seq_card_id"
    const val JSON_KEY_HOST: String = "host"
    const val JSON_KEY_COHOST: String = "cohosts"

    const val JSON_KEY_OVERLAY: String = "overlay"

    const val JSON_KEY_CONTEXT: String = "context"
    const val JSON_KEY_TYPE: String = "type"
    const val JSON_KEY_DATA: String = "data"

    const val JSON_KEY_MAXDISTANCE: String = "maxDistance"

    const val JSON_KEY_ACCESSPOINTS: String = "access_points_geojson"

    const val SELECTED_PHOTOS: String = "selectedPhotos"
    const val SELECTED_PHOTO_POS: String = "clickedPhotoPosition"
    /**
     * Same "type" string as JSON_KEY_TYPE.
     */
    const val PHOTO_PARENT_TYPE: String = "type"
    const val PHOTO_PARENT_AREA_CARD: String = "areaCard"
    const val PHOTO_PARENT_CUSTOM_AREA: String = "customArea"
    const val PHOTO_PARENT_WAYPOINT: String = "wayPoint"
    const val PHOTO_PARENT_ALBUM: String = "album"

    const val PHOTO_SELECTION_FOR_FEED: String = "selectPhotosForFeed"

    const val APP_UPDATE_REQUEST_CODE: Int = 500

    const val MX_POPUP_UPDATE_PROFILE_SHOW_COUNT: Int = 3

    /**
     * Process-wide flags with no persistence; they return to these values whenever the process
     * restarts.
     */
    var offlineModeFlag: Boolean = false
    var offlineModeAlertShownFlag: Boolean = false
    var newNotificationsCount: Int = 0
    var bottomNavVisibility: Boolean = true


    /**
     * Looked up by case-insensitive prefix in insertion order, which mapOf preserves, so the first
     * key a layer name starts with wins. "Public Hunting Units" matches "Public Hunting".
     * Licensing and Check Stations share one drawable, and "default" only matches names that
     * themselves begin with "default".
     */
    private val layerNameIconMapping: Map<String, Int> = mapOf(
        "Fishing & Boating Access" to R.drawable.fishing_boating_circle,
        "Regulatory" to R.drawable.regulatory_circle,
        "Public Hunting" to R.drawable.publichunting_circle,
        "Ecology" to R.drawable.publicland_circle,
        "Trails" to R.drawable.icon_6_circle,
        "Camping" to R.drawable.camping_circle,
        "Shooting" to R.drawable.shootingranges_circle,
        "Licensing" to R.drawable.licensing,
        "Check Stations" to R.drawable.licensing,
        "Public Land" to R.drawable.publicland_circle,
        "USGS" to R.drawable.watergauges_circle,
        "default" to R.drawable.icon_11_circle
    )

    /**
     * Same prefix lookup as the colored map but with no "default" entry, so an unmatched name
     * yields 0 from getLayerWhiteIconFromLayerName.
     */
    private val layerNameWhiteIconMapping: Map<String, Int> = mapOf(
        "Fishing & Boating Access" to R.drawable.and_water,
        "Regulatory" to R.drawable.and_regulatory,
        "Public Hunting" to R.drawable.and_game,
        "Ecology" to R.drawable.and_public_land,
        "Trails" to R.drawable.and_trail,
        "Camping" to R.drawable.and_campsite,
        "Shooting" to R.drawable.and_marker,
        "Licensing" to R.drawable.and_gas,
        "Check Stations" to R.drawable.and_gas,
        "Public Land" to R.drawable.and_public_land,
        "USGS" to R.drawable.usgs_white
    )


    /**
     * Prefix order matters: "game_sign" comes before "game", so "game_sign" resolves to its own
     * icon; with the two swapped it would match "game" first. The keys equal those in
     * wayPointIconsList, so any icon chosen from that list maps back here.
     */
    private val wayPointIconMapping: Map<String, Int> = mapOf(
        "access_point" to R.drawable.and_access_point,
        "boat_slip" to R.drawable.and_boat_slip,
        "campsite" to R.drawable.and_campsite,
        "default" to R.drawable.and_default,
        "fish_lunker" to R.drawable.and_fish_lunker,
        "fish_school" to R.drawable.and_fish_school,
        "game_sign" to R.drawable.and_game_sign,
        "game" to R.drawable.and_game,
        "gas" to R.drawable.and_gas,
        "great_spot" to R.drawable.and_great_spot,
        "hazard" to R.drawable.and_hazard,
        "marker" to R.drawable.and_marker,
        "note" to R.drawable.and_note,
        "parking" to R.drawable.and_parking,
        "picnic_area" to R.drawable.and_picnic_area,
        "public_land" to R.drawable.and_public_land,
        "warning" to R.drawable.and_regulatory,
        "shelter" to R.drawable.and_shelter,
        "structure" to R.drawable.and_structure,
        "trails" to R.drawable.and_trail,
        "water" to R.drawable.and_water
    )

    /**
     * Each entry pairs a drawable, the key that is stored and matched against wayPointIconMapping,
     * and a display label. Only the first entry passes two further arguments; the rest use
     * WayPointIcon's defaults for them.
     */
    val wayPointIconsList: List<WayPointIcon> = listOf(
        WayPointIcon(
            R.drawable.and_default,
            "default",
            "Default",
            0,
            true
        ),
        WayPointIcon(R.drawable.and_access_point, "access_point", "Access Point"),
        WayPointIcon(R.drawable.and_boat_slip, "boat_slip", "Boat Slip"),
        WayPointIcon(R.drawable.and_campsite, "campsite", "Campsite"),
        WayPointIcon(R.drawable.and_fish_lunker, "fish_lunker", "Fish (Lunker)"),
        WayPointIcon(R.drawable.and_fish_school, "fish_school", "Fish (school)"),
        WayPointIcon(R.drawable.and_game_sign, "game_sign", "Game Sign"),
        WayPointIcon(R.drawable.and_game, "game", "Game"),
        WayPointIcon(R.drawable.and_gas, "gas", "retail/ Gas"),
        WayPointIcon(R.drawable.and_great_spot, "great_spot", "Great Spot"),
        WayPointIcon(R.drawable.and_hazard, "hazard", "Hazard"),
        WayPointIcon(R.drawable.and_marker, "marker", "Marker"),
        WayPointIcon(R.drawable.and_note, "note", "Note"),
        WayPointIcon(R.drawable.and_parking, "parking", "Parking"),
        WayPointIcon(R.drawable.and_picnic_area, "picnic_area", "Picnic Area"),
        WayPointIcon(R.drawable.and_public_land, "public_land", "Public Land"),
        WayPointIcon(R.drawable.and_regulatory, "warning", "Warning"),
        WayPointIcon(R.drawable.and_shelter, "shelter", "Shelter"),
        WayPointIcon(R.drawable.and_structure, "structure", "Structure"),
        WayPointIcon(R.drawable.and_trail, "trails", "Trails"),
        WayPointIcon(R.drawable.and_water, "water", "Water")

    )

    /**
     * Only the first entry passes the third argument as true; the others take WayPointIconColor's
     * default.
     */
    val wayPointIconColorsList: List<WayPointIconColor> = listOf(
        WayPointIconColor(R.color.FarwideDarkGrey, "dark_grey", true),
        WayPointIconColor(R.color.farwideBorderColor, "light_grey"),
        WayPointIconColor(R.color.FarwideGreenPublicLand, "green_public"),
        WayPointIconColor(R.color.FarwideBlueLight, "light_blue"),
        WayPointIconColor(R.color.FarwidePurple, "purple"),
        WayPointIconColor(R.color.FarwideRed, "red"),
        WayPointIconColor(R.color.FarwideOrange, "orange"),
        WayPointIconColor(R.color.FarwideYellow, "yellow")
    )


    /**
     * Returns 0 when no key prefixes the name. Resource id 0 never names a drawable, so callers
     * must test for it before setting an image.
     */
    fun getLayerWhiteIconFromLayerName(layerName: String): Int {
        for ((key, value) in layerNameWhiteIconMapping) {
            if (layerName.startsWith(key, true)) {
                return value
            }
        }
        return 0
    }

    /**
     * Falls back to 0 the same way; the "default" entry is not a fallback here because it is only
     * matched as a prefix.
     */
    fun getLayerIconFromLayerName(layerName: String): Int {
        for ((key, value) in layerNameIconMapping) {
            if (layerName.startsWith(key, true)) {
                return value
            }
        }
        return 0
    }

    /**
     * Unlike the two layer lookups, this never returns 0: unmatched names fall back to
     * and_default.
     */
    fun getPinIconFromIconName(iconName: String): Int {

        for ((key, value) in wayPointIconMapping) {
            if (iconName.startsWith(key, true)) {
                return value
            }
        }
        return R.drawable.and_default
    }

    /**
     * Untyped registry behind putKeyVal, getVal and removeKey. Readers cast values with as, so a
     * key that is absent (null) or holds another type throws at the cast. Values are held
     * strongly, so registered views stay reachable until removed or replaced.
     */
    private val globalsMap: MutableMap<String, Any?> = mutableMapOf()


    /**
     * Two independent LIFO stacks of screen names. A name pushed on one can only be popped from
     * that same stack.
     */
    private val screenStack = Stack<String>()
    private val feedScreenStack = Stack<String>()

    /**
     * Returned by reference from getSelectedMediaUriArray, so every caller shares this one list.
     */
    private val feedMediaUrisList = ArrayList<String>()

    /**
     * Returned by reference from getSelectedPhotoVideosList, so every caller shares this one list.
     */
    private val feedSelectedPhotoVideoList = ArrayList<GalleryPhotoVideoInfo>()

    /**
     * sheetName is the registry key under which that sheet's object is stored. showBottomSheet,
     * showBottomSheetShowLittle and hideAllBottomSheets loop over values() in this declaration
     * order and skip names with nothing registered.
     */
    enum class FarwideBottomSheets(val sheetName: String) {
        EXPLORE_NAV_BOTTOMSHEET("exploreNavBottomSheet"),
        TOOLS_NAV_BOTTOMSHEET("toolsNavBottomSheet"),
        MYFARWIDE_NAV_BOTTOMSHEET("myFarWideNavBottomSheet"),
        FEEDS_NAV_BOTTOMSHEET("feedsNavBottomSheet"),
        MORE_NAV_BOTTOMSHEET("moreNavBottomSheet"),
        MAIN_SLIDING_BOTTOMSHEET("mainSlidingBottomSheet"),
        AREA_CARD_BOTTOMSHEET("areaCardBottomSheet"),
        POI_CARD_BOTTOMSHEET("poiCardBottomSheet"),
        OVERLAPPING_AREAS_BOTTOMSHEET("overlappingAreasBottomSheet"),
        ASSOCIATED_MAP_LAYERS_BOTTOMSHEET("associatedMapLayersBottomSheet"),
        ASSOCIATED_REGULATIONS_BOTTOMSHEET("associatedRegulationsBottomSheet"),
        LICENSING_BOTTOMSHEET("licensingBottomSheet"),
        SEARCH_RESULT_BOTTOMSHEET("searchResultBottomSheet"),
        CREATE_COLLECTION_BOTTOMSHEET("createCollectionBottomSheet"),
        COLLECTION_DETAILS_BOTTOMSHEET("collectionDetailsBottomSheet"),
        ADD_TO_COLLECTION_BOTTOMSHEET("addToCollectionBottomSheet"),
        SAVE_CARD_BOTTOMSHEET("saveCardAsFavorite"),
        PRIVATE_LAND_CARD_BOTTOMSHEET("privateLandCardBottomSheet"),
        ADD_WAY_POINT_CARD_BOTTOMSHEET("addWayPointCardBottomSheet"),
        ALL_SAVED_CARDS_BOTTOMSHEET("allSavedCardsBottomSheet"),
        CUSTOM_AREA_CARD_BOTTOMSHEET("customAreaBottomSheet"),
        FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET("followerFollowingContainerBottomSheet"),
        MY_FEED_POSTS_BOTTOMSHEET("myFeedPostsListBottomSheet"),
        FEED_CHILD_SCREENS_CONTAINER_BOTTOMSHEET("feedChildScreenContainerBottomSheet"),
        SOLUNAR_SCREENS_CONTAINER_BOTTOMSHEET("solunarScreensContainerBottomSheet"),
        ADD_NEW_POST_BOTTOMSHEET("addNewPostBottomSheet"),
        SEARCH_AREA_CARD_BOTTOMSHEET("searchAreaCardBottomSheet"),
        EVENTS_DETAILS_BOTTOMSHEET("eventsDetailsBottomSheet"),
        FEED_LIKES_LIST_BOTTOMSHEET("feedLikesListBottomSheet"),
        FEED_IMAGES_BOTTOMSHEET("feedImagesBottomSheet"),
        FEED_COMMENTS_BOTTOMSHEET("feedCommentsBottomSheet"),
        AREA_FEEDS_LIST_BOTTOMSHEET("areaFeedsListBottomSheet"),
        USER_FEEDS_BOTTOMSHEET("userFeedsBottomSheet"),
        FEED_NOTIFICATIONS_BOTTOMSHEET("feedNotificationsBottomSheet"),
        FEED_DETAIL_BOTTOMSHEET("feedDetailBottomSheet"),
        CREATE_GROUP_BOTTOMSHEET("createGroupBottomSheet"),
        FEED_GROUP_DISCOVER_GROUPS_BOTTOMSHEET("feedGroupDiscoverBottomSheet"),
        FEED_GROUP_DETAIL_BOTTOMSHEET("feedGroupDetailBottomSheet"),
        FEED_GROUP_ABOUT_BOTTOMSHEET("feedGroupAboutBottomSheet"),
        FEED_MY_GROUPS_BOTTOMSHEET("feedMyGroupsBottomSheet"),
        FEED_MY_JOINED_GROUPS_BOTTOMSHEET("feedMyJoinedGroupsBottomSheet"),
        FEED_MY_OWNED_GROUPS_BOTTOMSHEET("feedMyOwnedGroupsBottomSheet"),
        FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET("feedGroupInviteMembersBottomSheet"),
        EVENT_MEMBERS_BOTTOMSHEET("eventMembersBottomSheet"),
        CHOOSE_A_GROUP_BOTTOMSHEET("chooseGroupBottomSheet"),
        VIEW_ALL_INVITATIONS_BOTTOMSHEET("viewAllInvitationsBottomSheet"),
        FEED_GROUP_MEMBERS_BOTTOMSHEET("feedGroupMembersBottomSheet"),
        FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET("feedGroupMembersRequestsBottomSheet")
    }

    /**
     * Only EXPLORE_NAV_MENU is referenced in this object, as the initial value of
     * clickedMenuItemId.
     */
    enum class BottomNavigationMenuItemIds {
        EXPLORE_NAV_MENU,
        TOOLS_NAV_MENU,
        MY_FARWIDE_NAV_MENU,
        FEED_NAV_MENU,
        MORE_NAV_MENU
    }

    /**
     * Tri-state used by expandBottomSheet: TRUE and FALSE set the behavior property, while
     * UNCHANGED leaves whatever an earlier call set.
     */
    enum class BottomSheetFlags {
        TRUE,
        FALSE,
        UNCHANGED
    }

    /**
     * Compared as exact strings; NEW and FULL are upper case while the other phases are title
     * case.
     */
    const val MOON_PHASE_NEW = "NEW"
    const val MOON_PHASE_WAXING_CRESCENT = "Waxing Crescent"
    const val MOON_PHASE_FIRST_QUARTER = "First Quarter"
    const val MOON_PHASE_WAXING_GIBBOUS = "Waxing Gibbous"
    const val MOON_PHASE_FULL = "FULL"
    const val MOON_PHASE_WANING_GIBBOUS = "Waning Gibbous"
    const val MOON_PHASE_LAST_QUARTER = "Last Quarter"
    const val MOON_PHASE_WANING_CRESCENT = "Waning Crescent"
    const val EVENTS_CATEGORY = "category"
    const val Hunting_Areas = "Hunting Areas"
    const val Selected_Event_Hunting_Areas = "Selected Event Hunting Areas"

    const val USER_SEQ = "user-seq"
    const val FCM_TOPIC_USER_CREATED = "FARWIDE_COMMON"
    const val FCM_TOPIC_HUNTING_SEARCH = "HUNTING_SEARCH"
    const val FCM_TOPIC_FISHING_SEARCH = "FISHING_SEARCH"
    const val FCM_TOPIC_HUNTING_POST = "HUNTING_POST"
    const val FCM_TOPIC_FISHING_POST = "FISHING_POST"

    const val FCM_TOKEN_PREF = "fcm-token"
    const val USER_INFO_PREF = "user-info"
    const val TEMP_UNIT = "temp_unit"
    /**
     * Empty until assigned; getEmailBody copies its current value into the support email body.
     */
    var userSeq: String = ""
    var feedUserId: String = ""
    var userName: String = ""
    var editedPhotoUri: String = ""
    const val JSON_KEY_EMAIL = "email"
    const val JSON_KEY_ZIP = "zipcode"
    const val JSON_KEY_PLACE_NAME = "place_name"
    const val JSON_KEY_THUMBNAIL = "thumbnail"
    const val JSON_KEY_URL = "url"
    const val JSON_KEY_TYPE_REQUEST = "R"
    const val JSON_KEY_TYPE_INVITATION_REQUEST = "I"
    const val JSON_KEY_IS_ACCESS_POINT = "isAccessPoint"
    const val JSON_KEY_CUR_VERSION = "current_version"
    const val JSON_KEY_UPDATE_TYPE = "updateType"
    const val JSON_KEY_OPENSEASONS = "openSeasons"
    const val JSON_KEY_NEXTOPENSEASON = "nextOpenSeason"
    const val JSON_KEY_KEYWORD = "keyword"
    const val JSON_KEY_STCD = "stcd"

    //popupshowcount
    const val POP_UP_SHOW_COUNT = "pop-up-show-count"
    const val LAST_POP_UP_SHOW_TIMESTAMP = "last-pop-up-show-timestamp"
    /**
     * ARRAY_POPUP_TIME below has exactly MAX_POP_UP_SHOW_COUNT entries.
     */
    const val MAX_POP_UP_SHOW_COUNT = 4
    val ARRAY_POPUP_TIME = arrayOf(48, 144, 288, 576)
    const val MAX_FILES_ALLOWED_TO_UPLOAD = 8
    /**
     * (1024 * 1024) * 30 evaluates to 31,457,280.
     */
    const val MAX_VIDEO_SIZE = (1024 * 1024) * 30
    const val MAX_VIDEO_RECORDING_LENGTH = 30
    /**
     * Evaluates to 30,000, in milliseconds per the _MS suffix.
     */
    const val MAX_UPLOAD_VIDEO_LENGTH_MS = 30 * 1000
    const val JSON_KEY_MEDIA = "media"
    const val JSON_KEY_HEADER = "header"
    const val JSON_KEY_DISTANCE = "distance"
    const val JSON_VALUE_UPDATE_TYPE_MUST = "must"
    const val JSON_KEY_PHOTOS = "photos"
    const val JSON_KEY_INVITATIONS = "invitations"
    const val JSON_KEY_AREA_CARD_UID = "area_card_uid"
    const val JSON_KEY_USER_REC = "user_rec"
    const val JSON_KEY_DATE = "date"
    const val JSON_KEY_INVITE_INFO = "inviter_rec"
    const val JSON_KEY_EVENT_REC = "event_rec"
    const val JSON_KEY_EVENT_INFO = "event_info"
    const val JSON_KEY_META_INFO = "meta_info"
    const val JSON_KEY_EVENT_ACTIVITY = "event_activity"
    const val JSON_KEY_EVENT_ID = "event_id"
    const val STR_VIEW_ALL = "View All"
    const val JSON_KEY_STATION = "station"
    const val JSON_KEY_SITE_NO = "site_no"
    const val JSON_KEY_SKIP = "skip"
    const val JSON_KEY_CURRENT_WEEKLY = "currentWeekly"
    const val JSON_KEY_HISTORICAL_WEEKLY = "historicalWeekly"
    const val JSON_KEY_MOON_PHASE = "moonPhase"
    const val JSON_KEY_MOON_ILLUM = "illumination"
    const val JSON_KEY_MOON_RISE = "moonRise"
    const val JSON_KEY_MOON_SET = "moonSet"
    const val JSON_KEY_MOON_TRANSIT = "moonTransit"
    const val JSON_KEY_SUN_RISE = "sunRise"
    const val JSON_KEY_SUN_SET = "sunSet"
    const val JSON_KEY_SUN_TRANSIT = "sunTransit"
    const val JSON_KEY_MINOR_START1 = "minor1Start"
    const val JSON_KEY_MINOR_STOP1 = "minor1Stop"
    const val JSON_KEY_MINOR_START2 = "minor2Start"
    const val JSON_KEY_MINOR_STOP2 = "minor2Stop"
    const val JSON_KEY_MAJOR_STOP1 = "major1Stop"
    const val JSON_KEY_MAJOR_START1 = "major1Start"
    const val JSON_KEY_MAJOR_START2 = "major2Start"
    const val JSON_KEY_MAJOR_STOP2 = "major2Stop"

    const val JSON_KEY_MINIMUM = "Minimum"
    const val JSON_KEY_MAXIMUM = "Maximum"
    const val JSON_KEY_VALUE = "Value"
    const val JSON_KEY_UNIT = "Unit"
    const val JSON_KEY_SOLUNAR_DATA = "solunar_data"
    const val JSON_KEY_WEATHER_DATA = "weather_data"
    const val JSON_KEY_DISCHARGE_DATA = "dischargeData"
    const val JSON_KEY_TEMPERATURE_DATA = "temperatureData"
    const val JSON_KEY_USER_DATA = "userData"
    const val JSON_KEY_CFS_DATA = "cfsData"
    const val JSON_KEY_CONTENT = "content"
    const val JSON_KEY_FEED_CONFIG = "feed_config"
    const val JSON_KEY_SHARED_FEED = "shared_feed"
    const val JSON_KEY_LOGO = "logo"
    const val JSON_KEY_CARD_DATA = "card_data"
    const val JSON_KEY_ADMIN_INFO = "admin_info"
    const val JSON_KEY_FEED_IMG = "feed_img"
    const val JSON_KEY_COMMENTS = "comments"
    const val JSON_KEY_COMMENT = "comment"
    const val JSON_KEY_UPDATE_TIME = "update_time"
    const val JSON_KEY_FEED_ID = "feed_id"
    const val JSON_KEY_TOTAL_GOING = "total_going"
    const val JSON_KEY_TOTAL_INTEREST = "total_interest"
    const val JSON_KEY_TOTAL_SHARE = "total_share"
    const val JSON_KEY_FEED_PHOTO_URL = "feed_photo_url"
    const val JSON_KEY_CREATE_TIME = "create_time"
    const val JSON_KEY_VIDEO_THUMBNAILS = "video_thumbnails"
    const val JSON_KEY_SHORT_PHRASE = "ShortPhrase"
    const val JSON_KEY_ICON_PHRASE = "IconPhrase"
    const val JSON_KEY_VIDEOS = "videos"
    const val JSON_KEY_VIDEO_ID = "video_id"
    const val JSON_KEY_DAY_TITLE = "dayTitle"
    const val JSON_KEY_CARD_ID = "card_id"
    const val JSON_KEY_DAY_RATING_LABEL = "dayRatingLabel"
    const val JSON_KEY_DAY_RATING = "dayRating"
    const val JSON_KEY_DAY = "Day"
    const val JSON_KEY_FEED_MEDIA = "feed_media"
    const val JSON_KEY_COMMENT_ID = "comment_id"
    const val JSON_KEY_DISABLE_COMMENT = "disable_comments"
    const val JSON_KEY_CUSTOM_AREA = "custom_area"
    const val JSON_KEY_CATEGORIES = "categories"
    const val JSON_KEY_ALBUMS = "albums"
    const val JSON_KEY_ALBUM_NAME = "album_name"
    const val JSON_KEY_MIAN_IMAGE_URL = "main_img"
    const val JSON_KEY_IS_FAV = "isFav"
    const val JSON_KEY_TAGS = "tags"
    const val JSON_KEY_LENGTH = "length"
    const val JSON_KEY_TIMESTAMP = "timeStamp"
    const val JSON_KEY_PIN_COLOR = "pin_color"
    const val JSON_KEY_PIN_ICON = "pin_icon"
    const val JSON_KEY_POINTS = "points"
    const val JSON_KEY_CUSTOM_MARKER_NAME = "marker_name"
    const val JSON_KEY_CUSTOM_MARKER_TYPE = "marker_type"
    const val JSON_VAL_MARKER_TYPE_POLYGON = "polygon"
    const val JSON_VAL_MARKER_TYPE_LINE = "line"
    const val JSON_KEY_PIN_SEQ = "pin_seq"

    const val DEVICE_TYPE = "android"

    const val APP_CONF_PREF = "app-conf"
    const val CUSTOM_AREA_UNIT_PREFIX_FEET = "ft"
    const val CUSTOM_AREA_UNIT_PREFIX_MILE = "mi"
    const val CUSTOM_AREA_UNIT_PREFIX_SQUARE = "sq"
    const val CUSTOM_AREA_UNIT_PREFIX_YARD = "yd"
    const val DISCOVER_ALL_FEEDS_REQUEST = "discoverAllFeedsRequest"
    const val DISCOVER_FISHING_FEEDS_REQUEST = "discoverFishingFeedsRequest"
    const val DISCOVER_FW_TV_FEEDS_REQUEST = "discoverFwTvFeedsRequest"
    const val DISCOVER_HUNTING_FEEDS_REQUEST = "discoverHuntingFeedsRequest"
    const val DISCOVER_MY_FOLLOWS_FEEDS_REQUEST = "discoverMyFollowsFeedsRequest"
    const val DISCOVER_NEAR_ME_FEEDS_REQUEST = "discoverNearMeFeedsRequest"
    const val FEED_PHOTOS = "feedPhotos"
    const val HUNTING_SEARCH_RESULT = 1
    const val FISHING_SEARCH_RESULT = 2
    const val OVERLAY_SEARCH_RESULT = 3
    const val SHOW_ASSOCIATED_MAPLAYER = 1
    const val HIDE_ASSOCIATED_MAPLAYER = 2
    const val JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME"
    const val JSON_KEY_APP_STORE_URL = "appstoreUrl"
    const val JSON_KEY_BB = "bb"
    const val JSON_KEY_CARD_TYPE = "card_type"
    const val JSON_KEY_CFS_GRAPH_DATA = "cfsGraphData"
    const val JSON_KEY_CFS_HISTORICAL = "CFSHistorical"
    const val JSON_KEY_CFS_INSTANT = "CFSInstant"
    const val JSON_KEY_CLICK_URL = "click_url"
    const val JSON_KEY_CUSTOM_MARKER_SEQ = "custom_marker_seq"
    const val JSON_KEY_CUSTOM_PINS = "custom_pins"
    const val JSON_KEY_FAV = "fav"
    const val JSON_KEY_FEED_INFO = "feed_info"
    const val JSON_KEY_FOLDER_FILENAME_MAP = "folder_filename_map"
    const val JSON_KEY_G_ID = "id"
    const val JSON_KEY_LOCATION = "location"
    const val JSON_KEY_MEMBERS = "members"
    const val JSON_KEY_PARENT_SEQ = "parent_seq"
    const val JSON_KEY_PERCENTILE_50 = "percentile50"
    const val JSON_KEY_PICS_JSON = "pics_json"
    const val JSON_KEY_POI = "poi"
    const val JSON_KEY_QUALITATIVE = "qualitative"
    const val JSON_KEY_REF_FILE_DATA = "refFileData"
    const val JSON_KEY_SEASON_DETAILS = "season_details"
    const val JSON_KEY_SEASON_NAME = "season_name"
    const val JSON_KEY_TEMPERATURE = "Temperature"
    const val JSON_KEY_TEMPERATURE_GRAPH_DATA = "temperatureGraphData"
    const val JSON_KEY_WEBSITE = "website"
    const val MAIN_BOTTOM_SHEET_EXPANDED_OFFSET = 100
    const val MAPBOX_DATA_JSON_KEY_GID = "gid"
    const val MAPBOX_DATA_JSON_KEY_SUBTITLE = "subTitle"
    const val MAPBOX_DATA_JSON_KEY_TITLE = "title"
    const val MAX_NOTIFICATIONS_COUNT = 25
    const val MAX_TEXT_CONTENT_LENGTH = "maxTextContentLength"
    const val MEDIA_TYPE_IMAGE = 100
    const val MEDIA_TYPE_VIDEO = 101
    const val MEDIA_TYPE_THUMBNAIL = 102
    const val NOTIFICATION_TYPE_COMMENT_ON_COMMENT = "CC"
    const val NOTIFICATION_TYPE_COMMENT_ON_FEED = "CF"
    const val NOTIFICATION_TYPE_COMMENT_ON_INVITE_MEMBER_EVENT = "EIN"
    const val NOTIFICATION_TYPE_FOLLOW_USER = "FU"
    const val NOTIFICATION_TYPE_INVITE_USER = "IU"
    const val NOTIFICATION_TYPE_LIKE_COMMENT = "LC"
    const val NOTIFICATION_TYPE_LIKE_FEED = "LF"
    const val NOTIFICATION_TYPE_NEW_FEED = "NF"
    const val NOTIFICATION_TYPE_REQUEST_TO_JOIN_GRP = "JG"
    const val NOTIFICATION_TYPE_SHARE_FEED = "SF"
    const val PASSWORD_MAX_LENGTH = 8
    const val PASSWORD_MIN_LENGTH = 8
    /**
     * Equals Context.MODE_PRIVATE (0). It is the mode every preference helper below opens its file
     * with.
     */
    const val PRIVATE_MODE = 0
    /**
     * Splits a recently-viewed entry into uid and text at its first occurrence. Whole entries are
     * separated by "__|__", so neither uid nor text may contain "__|__", or one entry reads back
     * as two.
     */
    const val UID_JSON_SEPARATOR = "::|::"
    const val UPDATE_FOR_ALL_FEED_SCREENS = 10
    const val UPDATE_FOR_COMMENT_SCREEN = 11
    const val USER_APP_VISIT_COUNT = "app-visit-count"
    const val USER_APP_VISIT_DATE = "last-app-visit-date"
    const val USER_VISIT_DAYS_MIN_DIFFERENCE = 345600000

    const val EXPLORE = "EXPLORE"
    const val EXPLORE_FISHING = "EXPLORE_FISHING"
    const val EXPLORE_FISHING_REGION = "EXPLORE_FISHING_REGION"
    const val EXPLORE_HUNTING = "EXPLORE_HUNTING"
    const val EXPLORE_HUNTING_REGION = "EXPLORE_HUNTING_REGION"
    const val EXPLORE_MAPLAYERS = "EXPLORE_MAPLAYERS"
    const val EXPLORE_MAPLAYERS_REGION = "EXPLORE_MAPLAYERS_REGION"
    const val EXPLORE_COLLECTION = "EXPLORE_COLLECTION"
    const val EXPLORE_SEARCH = "EXPLORE_SEARCH"
    const val TOOLS = "TOOLS"
    const val TOOLS_DRAWCUSTOMLINE = "TOOLS_DRAWCUSTOMLINE"
    const val TOOLS_DRAWCUSTOMSHAPE = "TOOLS_DRAWCUSTOMSHAPE"
    const val TOOLS_OFFLINEMAPS = "TOOLS_OFFLINEMAPS"
    const val TOOLS_PRIVATELAND = "TOOLS_PRIVATELAND"
    const val TOOLS_WAYPOINT = "TOOLS_WAYPOINT"
    const val MYFARWIDE = "MYFARWIDE"
    const val MYFARWIDE_OFFLINEMAPS = "MYFARWIDE_OFFLINEMAPS"
    const val FEEDS = "FEEDS"
    const val MORE = "MORE"
    const val MORE_SAVED = "MORE_SAVED"
    const val MORE_OFFLINEMAPS = "MORE_OFFLINEMAPS"


    /**
     * Backing fields for the location accessors near the top; both stay 0.0 until
     * storeUserCurrentLocation runs.
     */
    private var userLocationLat = 0.0
    private var userLocationLon = 0.0

    /**
     * Starts at EXPLORE_NAV_MENU in each new process.
     */
    var clickedMenuItemId = BottomNavigationMenuItemIds.EXPLORE_NAV_MENU

    /**
     * Pushes onto screenStack only; feed screens use the separate feedScreenStack, so pops must
     * use the matching method.
     */
    fun pushScreen(screenName: String) {
        screenStack.push(screenName)
    }

    /**
     * An empty stack gives "" instead of an EmptyStackException, so a pushed "" cannot be told
     * apart from an empty stack.
     */
    fun popScreen(): String {
        return if (screenStack.empty()) ""
        else screenStack.pop()
    }

    /**
     * Feed-only stack, independent of screenStack.
     */
    fun pushFeedScreen(screenName: String) {
        feedScreenStack.push(screenName)
    }

    /**
     * Same empty-stack rule as popScreen: "" instead of an exception.
     */
    fun popFeedScreen(): String {
        return if (feedScreenStack.empty()) ""
        else feedScreenStack.pop()
    }


    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getLoginStatus sees the new value immediately.
     */
    fun setLoginStatus(context: Context, status: Boolean) {
        val sharedPref = context.getSharedPreferences(
            PREF_NAME, Context.MODE_PRIVATE
        )
        val editor = sharedPref.edit()
        editor.putBoolean(PREF_NAME, status)
        editor.apply()
    }

    /**
     * Returns false when the flag was never written.
     */
    fun getLoginStatus(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(
            PREF_NAME, Context.MODE_PRIVATE
        )
        return sharedPref.getBoolean(PREF_NAME, false)
    }

    /**
     * Checks only the mobile network first and Wi-Fi second, through per-type getNetworkInfo;
     * other transports are not consulted and report false. Any exception, such as a missing
     * network-state permission, is printed and also yields false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            if (mobileInfo != null && mobileInfo.state == NetworkInfo.State.CONNECTED) {
                true
            } else {
                val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                wifiInfo != null && wifiInfo.state == NetworkInfo.State.CONNECTED
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Overwrites any earlier value. Storing null keeps the key present with a null value, which
     * getVal cannot tell apart from an absent key.
     */
    fun putKeyVal(key: String, data: Any?) {
        globalsMap[key] = data
    }

    /**
     * Removing an absent key does nothing.
     */
    fun removeKey(key: String) {
        globalsMap.remove(key)
    }

    /**
     * Returns null both for absent keys and for keys stored with null.
     */
    fun getVal(key: String): Any? {
        return globalsMap[key]
    }

    // Returns true and stores the current time when the key is absent or older than timeDiff ms
    fun checkSetKeyTimeout(key: String, timeDiff: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        var isTimedOut = true
        if (globalsMap.containsKey(key)) {
            // The stored value must be a Long written here; a key reused through putKeyVal with
            // another type makes this cast throw. With timeDiff 5000 and a stored 1000: at now
            // 4000 the gap is 3000, which is at most 5000, so the result is false and the stamp
            // stays 1000. At now 7000 the gap is 6000, so the result is true and the stamp becomes
            // 7000.
            if (currentTime - (globalsMap[key] as Long) <= timeDiff) {
                isTimedOut = false
            }
        }
        if (isTimedOut) {
            globalsMap[key] = currentTime
        }
        return isTimedOut
    }

    /**
     * Anything containing '@' must match the platform email pattern in full; otherwise any
     * non-blank text passes. "bob" is valid, while "bob@" and "   " are not.
     */
    fun isUserNameValid(username: String): Boolean {
        return if (username.contains('@')) {
            Patterns.EMAIL_ADDRESS.matcher(username).matches()
        } else {
            username.isNotBlank()
        }
    }

    /**
     * Only length is checked, with PASSWORD_MIN_LENGTH as the lower bound: "abcdefgh" passes, and
     * a 7-character "abc1234" fails.
     */
    fun isPasswordValid(password: String): Boolean {
        return password.length >= PASSWORD_MIN_LENGTH
    }

    /**
     * Every registered sheet is cast to BottomSheetBehavior. When hideBottomNavFlag is true,
     * NAV_VIEW_KEY, MYFARWIDE_BOTTOMNAV_BUTTON and SLIDING_FRAGMENTS_HOLDER_LAYOUT must already be
     * registered, or the casts below throw.
     */
    fun hideAllBottomSheets(hideBottomNavFlag: Boolean = true) {
        if (hideBottomNavFlag) {
            val myBottomNavigationBarReference: BottomNavigationView =
                getVal(NAV_VIEW_KEY) as BottomNavigationView
            val myBottomNavigationBarButtonReference: ImageView =
                getVal(MYFARWIDE_BOTTOMNAV_BUTTON) as ImageView
            // Both go GONE, not INVISIBLE, so they give up their layout space, which the holder
            // relayout below depends on.
            myBottomNavigationBarReference.visibility = View.GONE
            myBottomNavigationBarButtonReference.visibility = View.GONE
            // The sheets' holder ends above the bar and grows to the screen's foot once laid out
            // again: the sheets settle out of sight after that layout, not at the holder's old foot.
            (getVal(SLIDING_FRAGMENTS_HOLDER_LAYOUT) as CoordinatorLayout).requestLayout()
        }
        // Every enum entry is visited; an unregistered sheet is only logged, and the loop
        // continues to the next.
        for (sheet in FarwideBottomSheets.values()) {
            val bottomSheet = getVal(sheet.sheetName)
            if (bottomSheet != null) {
                // The cast selects the private BottomSheetBehavior overload, so a registered value
                // of any other type throws here.
                hideBottomSheet(bottomSheet as BottomSheetBehavior<View>)
                Timber.e("%s hidden", sheet.sheetName)
            } else {
                Timber.e("Could not hide %s", sheet.sheetName)
            }
        }
    }

    fun roundOffToOneDecimalPoint(strNum: String): String {
        return try {
            val number = strNum.toDouble()
            val threeDecimals = String.format(Locale.ROOT, "%.3f", number).toDouble()
            val twoDecimals = String.format(Locale.ROOT, "%.2f", threeDecimals).toDouble()
            String.format("%.1f", twoDecimals)
        } catch (e: Exception) {
            "0.0"
        }
    }

    /**
     * Public entry point by name. A BottomSheetBehavior goes through the private overload, and a
     * CustomBottomSheet gets the same five calls directly. An absent or other value is ignored
     * without error.
     */
    fun hideBottomSheet(bottomSheetName: String) {
        val bottomSheet = getVal(bottomSheetName)
        if (bottomSheet is BottomSheetBehavior<*>) {
            hideBottomSheet(bottomSheet as BottomSheetBehavior<View>)
        } else if (bottomSheet is CustomBottomSheet) {
            bottomSheet.setHideable(true)
            bottomSheet.setSkipCollapsed(true)
            bottomSheet.setPeekHeight(0)
            bottomSheet.setGestureInsetBottomIgnored(true)
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN)
        }
    }

    /**
     * setHideable(true) must come before STATE_HIDDEN, because BottomSheetBehavior will not hide a
     * sheet that isn't hideable. Peek 0 with skipCollapsed keeps it from resting at a visible
     * peek. Ignoring the gesture inset stops the system inset being added onto that 0 peek. These
     * settings persist, so a later show must reset hideable and peek, as expandBottomSheet does.
     */
    private fun hideBottomSheet(bottomSheet: BottomSheetBehavior<View>) {
        bottomSheet.setHideable(true)
        bottomSheet.setSkipCollapsed(true)
        bottomSheet.setPeekHeight(0)
        bottomSheet.setGestureInsetBottomIgnored(true)
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    /**
     * Three groups decide the peek in pixels. Card-style sheets start at 220 and take
     * BOTTOMSHEET_PEEK_HEIGHT from the registry. The main sliding sheet, the five navigation
     * sheets and search results start at 320 and take NAV_BOTTOM_SHEET_PEEK_HEIGHT. Any other name
     * gets 0; FEED_GROUP_MEMBERS, VIEW_ALL_INVITATIONS and EVENT_MEMBERS are not in the first
     * group, so they land in that last branch.
     */
    private fun getPeekHeight(bottomSheetName: String): Int {
        var peekHeight: Int
        if (bottomSheetName == FarwideBottomSheets.ADD_TO_COLLECTION_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.CREATE_COLLECTION_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.LICENSING_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.PRIVATE_LAND_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.ADD_WAY_POINT_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.CUSTOM_AREA_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_CHILD_SCREENS_CONTAINER_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.SOLUNAR_SCREENS_CONTAINER_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_DISCOVER_GROUPS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_MY_JOINED_GROUPS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_MY_OWNED_GROUPS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_ABOUT_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_LIKES_LIST_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_IMAGES_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.ALL_SAVED_CARDS_BOTTOMSHEET.sheetName
        ) {
            peekHeight = 220
            try {
                // An absent key makes getVal return null, whose toString is "null", and toInt then
                // throws NumberFormatException; the empty catch keeps 220. A stored 450 or "450"
                // gives 450.
                peekHeight = getVal(BOTTOMSHEET_PEEK_HEIGHT).toString().toInt()
            } catch (e: Exception) {
            }
        } else if (bottomSheetName == FarwideBottomSheets.MAIN_SLIDING_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.SEARCH_RESULT_BOTTOMSHEET.sheetName
        ) {
            peekHeight = 320
            try {
                // Same fallback as above: 320 stays when the key is missing or does not hold an
                // integer.
                peekHeight = getVal(NAV_BOTTOM_SHEET_PEEK_HEIGHT).toString().toInt()
            } catch (e: Exception) {
            }
        } else {
            peekHeight = 0
        }
        return peekHeight
    }

    // The peekHeight argument is ignored; the height is taken from getPeekHeight
    fun showBottomSheet(
        bottomSheetName: String,
        peekHeight: Int,
        expandedState: Int,
        fitToContents: BottomSheetFlags,
        skipCollapsed: BottomSheetFlags
    ) {
        // The holder must be registered before any sheet is shown, or this cast throws.
        val slidingFragmentsHolder = getVal(SLIDING_FRAGMENTS_HOLDER_LAYOUT) as CoordinatorLayout
        // Computed once from the requested name and used by every branch except Explore, which
        // passes a fixed 300.
        val sheetPeekHeight = getPeekHeight(bottomSheetName)
        // Each registered sheet is either the requested one, which is expanded, or hidden. If the
        // requested name has nothing registered, every sheet is hidden and the navigation
        // visibility is left as it was.
        for (sheet in FarwideBottomSheets.values()) {
            val bottomSheet = getVal(sheet.sheetName)
            if (bottomSheet != null) {
                // The cast happens before the name test, so every registered object must be a
                // BottomSheetBehavior. For the four sheets in the CustomBottomSheet branch, the
                // same object must also pass that later cast.
                val behavior = bottomSheet as BottomSheetBehavior<View>
                if (bottomSheetName.contentEquals(sheet.sheetName)) {
                    // The MyFarwide, Feeds, More and Solunar containers skip expandBottomSheet.
                    // They open fully expanded with swiping disabled, and the expandedState and
                    // flag arguments do not affect them.
                    if (!bottomSheetName.contentEquals(FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName) &&
                        !bottomSheetName.contentEquals(FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName) &&
                        !bottomSheetName.contentEquals(FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName) &&
                        !bottomSheetName.contentEquals(FarwideBottomSheets.SOLUNAR_SCREENS_CONTAINER_BOTTOMSHEET.sheetName)
                    ) {
                        // Tools ignores the caller's expandedState and opens half expanded, using
                        // the navigation peek from getPeekHeight (320 unless overridden).
                        if (bottomSheetName.contentEquals(FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName)) {
                            expandBottomSheet(
                                behavior, sheetPeekHeight, BottomSheetBehavior.STATE_HALF_EXPANDED,
                                fitToContents, skipCollapsed
                            )
                        } else if (bottomSheetName.contentEquals(FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)) {
                            // Explore also opens half expanded, but with a fixed 300-pixel peek
                            // instead of getPeekHeight's value.
                            expandBottomSheet(
                                behavior, 300, BottomSheetBehavior.STATE_HALF_EXPANDED,
                                fitToContents, skipCollapsed
                            )
                        } else {
                            expandBottomSheet(
                                behavior, sheetPeekHeight, expandedState,
                                fitToContents, skipCollapsed
                            )
                        }
                    } else {
                        val customBottomSheet = bottomSheet as CustomBottomSheet
                        customBottomSheet.setSwipeEnabled(false)
                        customBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
                    }
                    // Runs in every branch after the sheet state is set, so the nav bar follows
                    // the sheet just shown.
                    setBottomNavVisibility(bottomSheetName)
                } else {
                    hideBottomSheet(behavior)
                }
            }
        }
    }

    /**
     * Same show-one, hide-the-rest loop as showBottomSheet, but with no per-sheet special cases
     * and no holder lookup; every shown sheet goes through expandBottomSheet with the caller's
     * expandedState and flags.
     */
    fun showBottomSheetShowLittle(
        bottomSheetName: String,
        peekHeight: Int,
        expandedState: Int,
        fitToContents: BottomSheetFlags,
        skipCollapsed: BottomSheetFlags,
        requireContext: Context
    ) {
        for (sheet in FarwideBottomSheets.values()) {
            val bottomSheet = getVal(sheet.sheetName)
            if (bottomSheet != null) {
                val behavior = bottomSheet as BottomSheetBehavior<View>
                if (bottomSheetName.contentEquals(sheet.sheetName)) {
                    // The peek is a fixed fraction of screen height: 2340 pixels / 5.6 = 417.86,
                    // which toInt truncates to 417.
                    val littlePeekHeight =
                        (requireContext.resources.displayMetrics.heightPixels / 5.6).toInt()
                    expandBottomSheet(
                        behavior, littlePeekHeight, expandedState,
                        fitToContents, skipCollapsed
                    )
                    setBottomNavVisibility(bottomSheetName)
                } else {
                    hideBottomSheet(behavior)
                }
            }
        }
    }

    /**
     * Setting selectedItemId behaves like a tap and runs the view's item-selected listener. Names
     * other than the five navigation sheets leave the selection unchanged.
     */
    private fun setBottomNavSelectedItem(bottomSheetName: String) {
        val myBottomNavigationBarReference: BottomNavigationView =
            getVal(NAV_VIEW_KEY) as BottomNavigationView
        if (bottomSheetName == FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName) {
            myBottomNavigationBarReference.selectedItemId = R.id.navigation_map
        } else if (bottomSheetName == FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName) {
            myBottomNavigationBarReference.selectedItemId = R.id.navigation_tools
        } else if (bottomSheetName == FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName) {
            myBottomNavigationBarReference.selectedItemId = R.id.navigation_myfarwide
        } else if (bottomSheetName == FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName) {
            myBottomNavigationBarReference.selectedItemId = R.id.navigation_feed
        } else if (bottomSheetName == FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName) {
            myBottomNavigationBarReference.selectedItemId = R.id.navigation_more
        }
    }

    /**
     * Shows only the bar and its button; unlike hideAllBottomSheets, it neither relays out the
     * sheets' holder nor touches any sheet.
     */
    fun makeBottomNavVisibile() {
        val myBottomNavigationBarReference: BottomNavigationView =
            getVal(NAV_VIEW_KEY) as BottomNavigationView
        val myBottomNavigationBarButtonReference: ImageView =
            getVal(MYFARWIDE_BOTTOMNAV_BUTTON) as ImageView
        myBottomNavigationBarReference.visibility = View.VISIBLE
        myBottomNavigationBarButtonReference.visibility = View.VISIBLE
    }


    /** On a report reason sheet, a tap on a row's radio reports as a tap on its row does. */
    fun passReportRadioTapsToRows(sheet: View) {
        // rows and radios are paired by index, seven each, so a radio's tap performs a click on
        // the row at the same position. The sheet must contain all fourteen ids: a missing radio
        // fails at setOnClickListener, and a missing row fails at tap time.
        val rows = listOf(R.id.reportReasonContainerLayout1, R.id.reportReasonContainerLayout2, R.id.reportReasonContainerLayout3, R.id.reportReasonContainerLayout4,
            R.id.reportReasonContainerLayout5, R.id.reportReasonContainerLayout6, R.id.reportReasonContainerLayout7)
        val radios = listOf(R.id.rbtnReportReason1, R.id.rbtnReportReason2, R.id.rbtnReportReason3, R.id.rbtnReportReason4,
            R.id.rbtnReportReason5, R.id.rbtnReportReason6, R.id.rbtnReportReason7)
        for (i in rows.indices) sheet.findViewById<View>(radios[i]).setOnClickListener { sheet.findViewById<View>(rows[i]).performClick() }
    }

    /**
     * Only names in the first list hide the bar and button. The navigation group and any other
     * name, unknown ones included, show them, since the last two branches do the same thing.
     */
    fun setBottomNavVisibility(bottomSheetName: String) {
        val myBottomNavigationBarReference: BottomNavigationView =
            Util.getVal(NAV_VIEW_KEY) as BottomNavigationView
        val myBottomNavigationBarButtonReference: ImageView =
            Util.getVal(MYFARWIDE_BOTTOMNAV_BUTTON) as ImageView

        if (bottomSheetName == FarwideBottomSheets.ADD_TO_COLLECTION_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.CREATE_COLLECTION_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.LICENSING_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.PRIVATE_LAND_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.ADD_WAY_POINT_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.CUSTOM_AREA_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_CHILD_SCREENS_CONTAINER_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.SOLUNAR_SCREENS_CONTAINER_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_DISCOVER_GROUPS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_MY_JOINED_GROUPS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_MY_OWNED_GROUPS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_ABOUT_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_LIKES_LIST_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_IMAGES_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.VIEW_ALL_INVITATIONS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.ALL_SAVED_CARDS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.EVENT_MEMBERS_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName
        ) {
            myBottomNavigationBarReference.visibility = View.GONE
            myBottomNavigationBarButtonReference.visibility = View.GONE
        } else if (bottomSheetName == FarwideBottomSheets.MAIN_SLIDING_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName ||
            bottomSheetName == FarwideBottomSheets.SEARCH_RESULT_BOTTOMSHEET.sheetName
        ) {
            myBottomNavigationBarReference.visibility = View.VISIBLE
            myBottomNavigationBarButtonReference.visibility = View.VISIBLE
        } else {
            myBottomNavigationBarReference.visibility = View.VISIBLE
            myBottomNavigationBarButtonReference.visibility = View.VISIBLE
        }
    }

    /**
     * Hideable is switched off and the peek set before the state change, then the optional flags
     * are applied. UNCHANGED keeps earlier values, including those left by hideBottomSheet.
     * Because that method sets skipCollapsed to true, a sheet shown with UNCHANGED after being
     * hidden still skips its collapsed state.
     */
    private fun expandBottomSheet(
        bottomSheet: BottomSheetBehavior<View>,
        peekHeight: Int,
        expandedState: Int,
        fitToContents: BottomSheetFlags,
        skipCollapsed: BottomSheetFlags
    ) {
        bottomSheet.setHideable(false)
        bottomSheet.setPeekHeight(peekHeight)
        bottomSheet.setState(expandedState)
        if (fitToContents == BottomSheetFlags.FALSE) {
            bottomSheet.setFitToContents(false)
        } else if (fitToContents == BottomSheetFlags.TRUE) {
            bottomSheet.setFitToContents(true)
        }
        if (skipCollapsed == BottomSheetFlags.TRUE) {
            bottomSheet.setSkipCollapsed(true)
        } else if (skipCollapsed == BottomSheetFlags.FALSE) {
            bottomSheet.setSkipCollapsed(false)
        }
    }

    /**
     * A missing key or a JSON null gives "", and a primitive gives its text without quotes, so 5
     * gives "5". An object or array under the key makes content throw, and that exception is not
     * caught here.
     */
    fun getStringFromJsonObject(jsonObject: JsonObject, key: String): String {
        val element = jsonObject.content[key]
        if (element == JsonNull) {
            return ""
        }
        return element?.content ?: ""
    }

    /**
     * Follows the key path through getJsonElementFromJsData; a missing path or anything other than
     * an array at its end gives an empty array.
     */
    fun getJsonArrayFromJsData(jsonData: JsonObject, keysArray: ArrayList<String>): JsonArray {
        val element = getJsonElementFromJsData(jsonData, keysArray)
        return if (element != null && element is JsonArray) {
            element.jsonArray
        } else {
            JsonArray(emptyList())
        }
    }

    /**
     * Reads a top-level key only: {"a":[1]} with "a" returns [1], while {"a":{}} returns an empty
     * array.
     */
    fun getJsonArrayFromJsData(jsonData: JsonObject, key: String): JsonArray {
        val element = if (jsonData.containsKey(key)) jsonData[key] else null
        return if (element != null && element is JsonArray) {
            element.jsonArray
        } else {
            JsonArray(emptyList())
        }
    }

    /**
     * Tags are removed and entities are decoded. For example, "<b>A &amp; B</b>" gives "A & B".
     */
    fun fromHtml(key: String): String {
        // Html.fromHtml with a mode flag needs API 24 or later. In legacy mode, block elements
        // such as <p> are separated by blank lines in the output, so the result may contain
        // newlines.
        return Html.fromHtml(key, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    /**
     * Path variant: a missing path or anything other than an object at the end yields {}, never
     * null.
     */
    fun getJsonObjectFromJsData(jsonData: JsonObject, keysArray: ArrayList<String>): JsonObject {
        val element = getJsonElementFromJsData(jsonData, keysArray)
        return if (element != null && element is JsonObject) {
            element.jsonObject
        } else {
            JsonObject(emptyMap())
        }
    }

    /**
     * Single-key variant with the same fallback to {}.
     */
    fun getJsonObjectFromJsData(jsonData: JsonObject, key: String): JsonObject {
        val element = if (jsonData.containsKey(key)) jsonData[key] else null
        return if (element != null && element is JsonObject) {
            element.jsonObject
        } else {
            JsonObject(emptyMap())
        }
    }

    /**
     * Unlike getStringFromJsonObject, a JSON null here gives "null" (JsonNull's content) rather
     * than the default. A missing path gives defVal, and an object or array at the end makes
     * content throw, which the catch turns into defVal. {"a":{"b":7}} with ["a","b"] gives "7".
     */
    fun getStringFromJsData(
        jsonData: JsonObject,
        keysArray: ArrayList<String>,
        defVal: String
    ): String {
        var result = defVal
        val element = getJsonElementFromJsData(jsonData, keysArray)
        if (element != null) {
            try {
                result = element.content
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * int parses the primitive's text, so 12 and "12" both give 12. A value of 12.5, true, or an
     * object falls back to defVal.
     */
    fun getIntFromJsData(jsonData: JsonObject, keysArray: ArrayList<String>, defVal: Int): Int {
        var result = defVal
        val element = getJsonElementFromJsData(jsonData, keysArray)
        if (element != null) {
            try {
                result = element.int
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Reads a top-level key as text, then parses it: "1700" and 1700 both work, while "", JSON
     * null or "17.5" give defVal. An object or array under the key throws inside
     * getStringFromJsonObject, which runs outside this try.
     */
    fun getLongFromJsData(jsonData: JsonObject, key: String, defVal: Long): Long {
        var result = defVal
        val value = getStringFromJsonObject(jsonData, key)
        try {
            result = value.toLong()
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Same text-then-parse route: 3, "3.5" and 1e2 parse, while a missing key, null or non-numeric
     * text gives defVal.
     */
    fun getDoubleFromJsData(jsonData: JsonObject, key: String, defVal: Double): Double {
        var result = defVal
        val value = getStringFromJsonObject(jsonData, key)
        try {
            result = value.toDouble()
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Top-level Int variant: "12" parses, but 12.0 fails toInt and returns defVal, as does a value
     * beyond Int's range.
     */
    fun getIntFromJsData(jsonData: JsonObject, key: String, defVal: Int): Int {
        var result = defVal
        val value = getStringFromJsonObject(jsonData, key)
        try {
            result = value.toInt()
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Float counterpart: "2.5" gives 2.5f, and anything unparsable gives defVal.
     */
    fun getFloatFromJsData(jsonData: JsonObject, key: String, defVal: Float): Float {
        var result = defVal
        val value = getStringFromJsonObject(jsonData, key)
        try {
            result = value.toFloat()
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Path variant using the primitive's float accessor; an object, array or non-numeric text at
     * the end falls back to defVal.
     */
    fun getFloatFromJsData(jsonData: JsonObject, keysArray: ArrayList<String>, defVal: Float): Float {
        var result = defVal
        val element = getJsonElementFromJsData(jsonData, keysArray)
        if (element != null) {
            try {
                result = element.float
            } catch (e: Exception) {
            }
        }
        return result
    }

    // Walks nested objects along keysArray and returns the element at the last key
    private fun getJsonElementFromJsData(
        jsonData: JsonObject,
        keysArray: ArrayList<String>
    ): JsonElement? {
        var element: JsonElement? = null
        var currentData: JsonObject? = jsonData
        if (jsonData.isNotEmpty()) {
            val size = keysArray.size
            var i = 0
            // Stops at the first missing key or non-object step. For {"a":{"b":5}}, ["a","b"]
            // steps into {"b":5} and returns 5, and ["a","c"] stops and returns null.
            // ["a","b","c"] gets null from getObjectOrNull on 5 and returns null. An empty
            // keysArray never enters the loop and returns null, and a JSON null at the last key
            // comes back as JsonNull.
            while (i < size && currentData != null && currentData.containsKey(keysArray[i])) {
                if (i == size - 1) {
                    element = currentData[keysArray[i]]
                } else {
                    currentData = currentData.getObjectOrNull(keysArray[i])
                }
                i++
            }
        }
        return element
    }

    /**
     * A case-insensitive "true" gives true. Everything else gives false: a missing key, JSON null,
     * 1, or an object, whose content throws.
     */
    fun getBooleanFromJsonObject(jsonObject: JsonObject, key: String): Boolean {
        val element = jsonObject.content[key]
        var result = false
        if (element != null) {
            try {
                result = element.content.toBoolean()
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Puts the trimmed term first and appends earlier entries except blanks and case-insensitive
     * matches, so terms never repeat. With "Deer__|__elk" saved, adding " Elk " stores
     * "Elk__|__Deer". Blank input changes nothing, prefKey names both the file and the key, and no
     * length limit is applied here.
     */
    fun addRecentStringToSharedPrefSet(fa: FragmentActivity, searchString: String, prefKey: String) {
        if (searchString.trim() != "") {
            val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
            val savedString = sharedPref.getString(prefKey, "")
            val savedList = savedString?.split("__|__")
            var newString = searchString.trim()
            if (savedList != null) {
                for (item in savedList) {
                    val trimmedItem = item.trim()
                    if (!trimmedItem.equals(searchString.trim(), true) && trimmedItem != "") {
                        newString = newString + "__|__" + trimmedItem
                    }
                }
            }
            val editor = sharedPref.edit()
            // The editor applies removals before puts whatever the call order, so the new string
            // is what remains stored.
            editor.remove(prefKey)
            editor.putString(prefKey, newString)
            editor.apply()
            editor.commit()
        }
    }

    /**
     * Entries are stored as uid + UID_JSON_SEPARATOR + text, newest first. Existing entries whose
     * text starts with uid + UID_JSON_SEPARATOR, ignoring case, are dropped before the rest are appended.
     */
    fun addRecentlyViewedCardToSharedPrefSet(
        fa: FragmentActivity,
        uid: String,
        searchString: String,
        prefKey: String
    ) {
        if (searchString.trim() != "") {
            val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
            val savedString = sharedPref.getString(prefKey, "")
            val savedList = savedString?.split("__|__")
            var newString = uid + UID_JSON_SEPARATOR + searchString.trim()
            if (savedList != null) {
                for (item in savedList) {
                    val trimmedItem = item.trim()
                    // With "u2::|::B__|__u1::|::A" saved, adding uid "u1" and text "C" stores
                    // "u1::|::C__|__u2::|::B", dropping the older u1 entry.
                    if (!trimmedItem.startsWith(uid + UID_JSON_SEPARATOR, true) && trimmedItem != "") {
                        newString = newString + "__|__" + trimmedItem
                    }
                }
            }
            val editor = sharedPref.edit()
            editor.remove(prefKey)
            editor.putString(prefKey, newString)
            editor.apply()
            editor.commit()
        }
    }

    /**
     * Returns the text part of each entry, newest first. replaceBefore cuts everything before the
     * first separator, and removePrefix drops the separator itself, so "u1::|::Park" gives "Park".
     * An entry with no separator is returned whole, because replaceBefore leaves it unchanged.
     */
    fun getRecentlyViewedCardsListFromSharedPrefSet(fa: FragmentActivity, prefKey: String): List<String> {
        val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
        val savedString = sharedPref.getString(prefKey, "")
        // Checked first because splitting an empty string would yield one empty entry rather than
        // none.
        if (savedString.isNullOrEmpty()) {
            return emptyList()
        }
        val savedList = savedString.split("__|__")
        val cardsList = ArrayList<String>()
        for (item in savedList) {
            cardsList.add(
                item.replaceBefore(UID_JSON_SEPARATOR, "").removePrefix(UID_JSON_SEPARATOR)
            )
        }
        return cardsList
    }

    /**
     * Returns the "__|__"-joined entries in stored order, which is newest first when they were
     * written by addRecentStringToSharedPrefSet; an absent or empty value gives an empty list.
     */
    fun getRecentStringsFromSharedPrefSet(fa: FragmentActivity, prefKey: String): List<String> {
        val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
        val savedString = sharedPref.getString(prefKey, "")
        if (savedString.isNullOrEmpty()) {
            return emptyList()
        }
        return savedString.split("__|__")
    }

    /**
     * Returns the stored set itself when it is non-empty; SharedPreferences requires that set not
     * be modified, so copy it before changing anything. An absent or empty set gives a new empty
     * mutable set.
     */
    fun getStringSetFromSharedPreferences(fa: FragmentActivity, prefKey: String): Set<String> {
        val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
        val stringSet = sharedPref.getStringSet(prefKey, mutableSetOf())
        return if (stringSet.isNullOrEmpty()) mutableSetOf() else stringSet
    }

    /**
     * An absent key gives "".
     */
    fun getStringFromSharedPreferences(fa: FragmentActivity, prefKey: String): String {
        val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
        val savedString = sharedPref.getString(prefKey, "")
        return if (savedString.isNullOrEmpty()) "" else savedString
    }

    /**
     * An absent key gives 0, and a key stored with another type makes getInt throw
     * ClassCastException.
     */
    fun getIntFromSharedPreferences(fa: FragmentActivity, prefKey: String): Int {
        val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
        return sharedPref.getInt(prefKey, 0)
    }

    /**
     * Accepts any Context, unlike its FragmentActivity siblings; both the file and the key are
     * prefKey.
     */
    fun addStringToSharedPref(fa: Context, prefKey: String, prefData: String) {
        val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
        val editor = sharedPref.edit()
        editor.putString(prefKey, prefData)
        editor.apply()
        editor.commit()
    }

    /**
     * Stores into the file named prefKey under the same key, which getIntFromSharedPreferences
     * reads back.
     */
    fun addIntToSharedPref(fa: FragmentActivity, prefKey: String, prefData: Int) {
        val sharedPref = fa.getSharedPreferences(prefKey, PRIVATE_MODE)
        val editor = sharedPref.edit()
        editor.putInt(prefKey, prefData)
        editor.apply()
        editor.commit()
    }

    /**
     * All values are read before the first put, so if getPackageInfo throws, nothing has been
     * added and the result is "{}". Otherwise it is an object with os, os_version, device and
     * app_version.
     */
    fun getDeviceInfoString(context: Context): String {
        val deviceInfoJS = JSONObject()
        try {
            val osVersion = Build.VERSION.RELEASE
            val model = Build.MODEL
            val versionName =
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            deviceInfoJS.put("os", "Android")
            deviceInfoJS.put("os_version", "Android " + osVersion)
            deviceInfoJS.put("device", model)
            deviceInfoJS.put("app_version", versionName)
        } catch (e: Exception) {
        }
        return deviceInfoJS.toString()
    }

    /**
     * Four leading CRLF pairs leave room above a dashed separator. Below it come the user id
     * (userSeq, possibly empty), app version, Build.DEVICE and Build.MODEL, each on its own line.
     * If the version lookup throws, the body is "".
     */
    fun getEmailBody(context: Context): String {
        var emailBody = ""
        try {
            val device = Build.DEVICE
            val model = Build.MODEL
            val versionName =
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            emailBody = "\r\n\r\n\r\n\r\n----------------------------------------\r\nUser ID: " + userSeq +
                    "\r\nApp Version:" + versionName + "\r\nDevice Info: " + device +
                    "\r\nModel: " + model + "\r\n"
        } catch (e: Exception) {
        }
        return emailBody
    }

    /**
     * Subject and body are percent-encoded with Uri.encode, so spaces become %20 and CRLF becomes
     * %0D%0A; emailId is inserted as given. ACTION_SENDTO with a mailto URI targets mail apps
     * only. When none is installed, the exception's message is shown in a long toast.
     */
    fun startEmailIntent(context: Context, emailId: String, subject: String) {
        val emailBody = getEmailBody(context)
        val mailTo = "mailto:" + emailId + "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(emailBody)
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse(mailTo)
        try {
            context.startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Full match against the platform email pattern, without the '@' check that isUserNameValid
     * makes first.
     */
    fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun firebaseLogger() {}

    /**
     * Builds initials from the first and last space-separated words, upper-cased with Locale.ROOT:
     * " mary ann smith " gives "MS", "bob" gives "B", and blank gives "". Trimming first
     * guarantees the first and last words are non-empty, so indexing [0] on them cannot fail.
     */
    fun getUserShortNameForProfilePicView(userName: String): String {
        val trimmedUserName = userName.trim()
        return if (trimmedUserName.isNotEmpty()) {
            val splittedName = trimmedUserName.split(" ")
            if (splittedName.isNotEmpty() && splittedName.size > 1) {
                val shortName = splittedName[0][0].toString() + splittedName.last()[0]
                shortName.toUpperCase(Locale.ROOT)
            } else {
                val shortName = splittedName[0][0].toString()
                shortName.toUpperCase(Locale.ROOT)
            }
        } else {
            ""
        }
    }

    /**
     * Both names must be non-blank, otherwise the result is ""; "ann" and "lee" give "AL".
     */
    fun getUserShortNameForProfilePicView(firstName: String, lastName: String): String {
        return if (firstName.trim().isNotEmpty() && lastName.trim().isNotEmpty()) {
            val shortName = firstName[0].toString() + lastName[0].toString()
            shortName.toUpperCase(Locale.ROOT)
        } else {
            ""
        }
    }

    /**
     * Input needs milliseconds and an offset such as Z or +05:30. Under 12 hours (43,200 s) the
     * caption is relative: 45 s gives "few seconds ago", 150 s gives "2 minutes ago", and 5,400 s
     * gives "1 hour ago". Older times show as "MMM dd, h:mm a" in the device's zone. A future time
     * truncates to 0 hours and under one minute, so it reads "few seconds ago". Unparsable input
     * is logged and returns "".
     */
    fun getFeedTimeCaption(feedUpdateDate: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH)
        val slotDateFormat = SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH)
        var outputDate = ""
        try {
            val currentDateTime = Calendar.getInstance().toInstant()
            val currentTime = currentDateTime.epochSecond
            val inputDate = simpleDateFormat.parse(feedUpdateDate)
            val eventTimeInSeconds = inputDate?.toInstant()?.epochSecond
            if (eventTimeInSeconds != null) {
                val timeDifference = currentTime.minus(eventTimeInSeconds)
                outputDate = if (timeDifference < (12 * 60 * 60)) {
                    //Show existing duration caption
                    val hours = (timeDifference / 3600)
                    if (hours < 1) {
                        val minutes = (timeDifference / 60)
                        if (minutes < 1) {
                            "few seconds ago"
                        } else {
                            "${minutes.toInt()} minutes ago"
                        }
                    } else {
                        if (hours.toInt() == 1) "${hours.toInt()} hour ago"
                        else "${hours.toInt()} hours ago"
                    }
                } else {
                    //  Show Slot time caption
                    slotDateFormat.format(inputDate)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return outputDate
    }

    /**
     * Formats as "MMM dd, h:mm a", or returns "" after logging when parsing fails.
     */
    fun getEventSlotTimeCaption(feedUpdateDate: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val slotDateFormat = SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH)
        var outputDate = ""
        try {
            // Every "Z" is removed and the rest is parsed with no zone, so the time is read in the
            // device's default zone, not UTC. parse(String) ignores trailing text, so fractional
            // seconds after the seconds field do not cause a failure.
            val inputDate = simpleDateFormat.parse(feedUpdateDate.replace("Z", ""))
            val eventTimeInSeconds = inputDate?.toInstant()?.epochSecond

            if (eventTimeInSeconds != null) {
                outputDate = slotDateFormat.format(inputDate)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return outputDate
    }

    /**
     * Expects a space between date and time, so a 'T'-separated timestamp fails to parse and gives
     * "". The output adds the year: "MMM dd, yyyy h:mm a".
     */
    fun getCatchTimeCaption(feedUpdateDate: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val slotDateFormat = SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.ENGLISH)
        var outputDate = ""
        try {
            val inputDate = simpleDateFormat.parse(feedUpdateDate.replace("Z", ""))
            val eventTimeInSeconds = inputDate?.toInstant()?.epochSecond

            if (eventTimeInSeconds != null) {
                outputDate = slotDateFormat.format(inputDate)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return outputDate
    }

    /**
     * The Z pattern letter reads an offset after the seconds; input with no zone part fails and
     * returns "". Only month and day are shown.
     */
    fun getEventSlotDateCaption(feedUpdateDate: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
        val slotDateFormat = SimpleDateFormat("MMM dd", Locale.ENGLISH)
        var outputDate = ""
        try {
            val inputDate = simpleDateFormat.parse(feedUpdateDate)
            val eventTimeInSeconds = inputDate?.toInstant()?.epochSecond
            if (eventTimeInSeconds != null) {
                outputDate = slotDateFormat.format(inputDate)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return outputDate
    }

    /**
     * The pattern has no zone, so trailing zone text is ignored and the time is taken in the
     * device's zone. The output is month and day only.
     */
    fun getEventTimeCaption(feedUpdateDate: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val slotDateFormat = SimpleDateFormat("MMM dd", Locale.ENGLISH)
        var outputDate = ""
        try {
            val currentDateTime = Calendar.getInstance().toInstant()
            val currentTime = currentDateTime.epochSecond
            val inputDate = simpleDateFormat.parse(feedUpdateDate)
            val eventTimeInSeconds = inputDate?.toInstant()?.epochSecond
            if (eventTimeInSeconds != null) {
                outputDate = slotDateFormat.format(inputDate)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return outputDate
    }

    /**
     * Zone-aware parse like getEventSlotDateCaption, formatted as weekday, day, month and year in
     * the device's zone. Near midnight the date shown can differ from the input's own date.
     */
    fun getWeatherTimeCaption(feedUpdateDate: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
        val slotDateFormat = SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH)
        var outputDate = ""
        try {
            val currentDateTime = Calendar.getInstance().toInstant()
            val currentTime = currentDateTime.epochSecond
            val inputDate = simpleDateFormat.parse(feedUpdateDate)
            val eventTimeInSeconds = inputDate?.toInstant()?.epochSecond
            if (eventTimeInSeconds != null) {
                outputDate = slotDateFormat.format(inputDate)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return outputDate
    }

    /**
     * Date-only input is parsed as local midnight and reformatted with its weekday, so the day
     * shown is the day given.
     */
    fun getTimeCaption(feedUpdateDate: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val slotDateFormat = SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH)
        var outputDate = ""
        try {
            val currentDateTime = Calendar.getInstance().toInstant()
            val currentTime = currentDateTime.epochSecond
            val inputDate = simpleDateFormat.parse(feedUpdateDate)
            val eventTimeInSeconds = inputDate?.toInstant()?.epochSecond
            if (eventTimeInSeconds != null) {
                outputDate = slotDateFormat.format(inputDate)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return outputDate
    }

    /**
     * Ids of liked feeds and comments, kept only in memory. Sets ignore duplicate adds, and
     * removing an absent id does nothing.
     */
    private val feedLikesList: MutableSet<String> = mutableSetOf()
    private val commentLikesList: MutableSet<String> = mutableSetOf()

    /**
     * Replaces the whole set. The elements are copied, so later changes to likesList do not affect
     * it.
     */
    fun setFeedLikesList(likesList: ArrayList<String>) {
        feedLikesList.clear()
        feedLikesList.addAll(likesList)
    }

    /**
     * True only for ids loaded by setFeedLikesList or added since, and not removed.
     */
    fun isFeedLiked(feedId: String): Boolean {
        return (if (feedLikesList.contains(feedId)) true else false)
    }

    /**
     * True only for ids loaded by setCommentLikesList or added since, and not removed.
     */
    fun isCommentLiked(commentId: String): Boolean {
        return (if (commentLikesList.contains(commentId)) true else false)
    }

    /**
     * Adding an id that is already present has no effect.
     */
    fun addFeedIdToLikesList(feedId: String) {
        feedLikesList.add(feedId)
    }

    fun addCommentIdToLikesList(commentId: String) {
        commentLikesList.add(commentId)
    }

    /**
     * Removing an id that is not present has no effect.
     */
    fun removeFeedIdFromLikesList(feedId: String) {
        feedLikesList.remove(feedId)
    }

    fun removeCommentIdFromLikesList(commentId: String) {
        commentLikesList.remove(commentId)
    }

    fun setCommentLikesList(likesList: ArrayList<String>) {
        commentLikesList.clear()
        commentLikesList.addAll(likesList)
    }

    /**
     * Reads the EXIF orientation from a stream over the uri, which use closes, and rotates by 90,
     * 180 or 270 degrees. Mirrored orientations and a missing tag return img unchanged. Opening
     * the stream may throw, and that propagates as declared. A rotated result is a new bitmap, and
     * img is not recycled. The InputStream ExifInterface constructor needs API 24 or later.
     */
    @Throws(IOException::class)
    fun rotateImageIfRequired(context: Context, img: Bitmap, selectedImage: Uri): Bitmap {
        val input = context.contentResolver.openInputStream(selectedImage)
        if (input != null) {
            val ei = input.use { ExifInterface(it) }
            val orientation =
                ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270f)
                else -> img
            }
        }
        return img
    }

    /**
     * filter = true smooths the resampled pixels. For 90 and 270 degrees, the result's width and
     * height are swapped relative to source.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Replaces the list's contents rather than the list, so references obtained earlier from
     * getSelectedMediaUriArray see the new items.
     */
    fun setSelectedMediaUriArray(urisArray: ArrayList<String>) {
        feedMediaUrisList.clear()
        feedMediaUrisList.addAll(urisArray)
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getSelectedMediaUriArray(): ArrayList<String> {
        return feedMediaUrisList
    }


    /**
     * Reads TEMP_UNIT from the preference file named by PREF_NAME, defaulting to "F" when it is
     * unset.
     */
    fun getUnit(requireContext: Context): String {
        val sharedPref = requireContext.getSharedPreferences(
            PREF_NAME, Context.MODE_PRIVATE
        )
        return sharedPref.getString(TEMP_UNIT, "F").toString()
    }

    /**
     * Clears in place, so every holder of a list returned earlier sees it empty.
     */
    fun clearSelectedMediaUriArray() {
        feedMediaUrisList.clear()
    }


    /**
     * Copies the elements into the shared list in place; later changes to selectedMediaList do not
     * reach it.
     */
    fun setSelectedPhotoVideosList(selectedMediaList: ArrayList<GalleryPhotoVideoInfo>) {
        feedSelectedPhotoVideoList.clear()
        feedSelectedPhotoVideoList.addAll(selectedMediaList)
    }

    /**
     * Returns the live shared list, not a copy.
     */
    fun getSelectedPhotoVideosList(): ArrayList<GalleryPhotoVideoInfo> {
        return feedSelectedPhotoVideoList
    }

    /**
     * Clears in place, so lists returned earlier by getSelectedPhotoVideosList become empty too.
     */
    fun clearSelectedPhotoVideosList() {
        feedSelectedPhotoVideoList.clear()
    }

}
