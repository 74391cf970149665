package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import org.json.JSONObject
import timber.log.Timber

/**
 * Holds feed screen state shared across screens: like and comment lists, one-shot result flags,
 * and the feeds whose delete or comment toggle the server confirmed. LiveData is written with
 * .value, which Android allows only on the main thread, so request callbacks must be delivered
 * there.
 */
class FeedViewModel:ViewModel()
{
    private val apiController: BackendAPIController
    private val _allLikesListRequestCompletedFlag: MutableLiveData<Boolean>
    private val _feedIdForLikesList:MutableLiveData<String>
    private val _feedLikesList:MutableLiveData<ArrayList<JsonObject>>
    private val _attachEventMemAdapter: MutableLiveData<Boolean>
    private val _resetEventMemData: MutableLiveData<Boolean>

    private val _getFeedCommentsRequestCompletedFlag:MutableLiveData<Boolean>

    private val _feedCommentData:ArrayList<JsonObject> = arrayListOf()



    /*
    Listener to update likes count on other screens when likes count is updated on home screen
    * */
    private val _updateLikesCountonOtherScreensFromHomeScreen:MutableLiveData<JsonObject>

    private var _feedJsonForViewComments:JsonObject
    private var _newFeedLocationString:String? = null

    private val _feedToDelete: MutableLiveData<JsonObject>
    private val _feedToDisableComments: MutableLiveData<JsonObject>
    private val _feedToEnableComments: MutableLiveData<JsonObject>

    init{
        apiController = BackendAPIController.getApiControllerInstance()
        _getFeedCommentsRequestCompletedFlag = MutableLiveData()
        _allLikesListRequestCompletedFlag = MutableLiveData()
        _feedIdForLikesList = MutableLiveData()
        _feedLikesList = MutableLiveData()
        _attachEventMemAdapter = MutableLiveData()
        _resetEventMemData = MutableLiveData()
        _feedToDelete = MutableLiveData<JsonObject>()
        _feedToDisableComments =  MutableLiveData<JsonObject>()
        _feedToEnableComments = MutableLiveData<JsonObject>()

        _updateLikesCountonOtherScreensFromHomeScreen = MutableLiveData()

        // Starts as an empty object rather than null, so readers never need a null check before a
        // feed is chosen.
        _feedJsonForViewComments = JsonObject(mapOf())

        _newFeedLocationString = null
    }

    fun createAreaInfoJson(areaCardJson: JsonObject): String {
        val areaCarUid = Util.getStringFromJsonObject(areaCardJson, "uid")
        val stcd = Util.getStringFromJsonObject(areaCardJson, "stcd")
        var title = ""
        var subtitle = ""
        var subTypeStr = ""
        var layer = ""

        subTypeStr = Util.getStringFromJsonObject(areaCardJson, "sub_type")
        // sub_type decides which keys fill title, subtitle and layer. Any other value, or a
        // missing one, leaves all three empty, but uid, sub_type and stcd are still written.
        if (subTypeStr.contentEquals("H")) {
            title = Util.getStringFromJsonObject(
                areaCardJson,
                "area_name"
            )
            layer = ""
            subtitle = Util.getStringFromJsonObject(
                areaCardJson,
                "display_name"
            )

        } else if (subTypeStr.contentEquals("F")) {
            title = Util.getStringFromJsonObject(
                areaCardJson,
                "area_name"
            )
            layer = ""
            subtitle = Util.getStringFromJsonObject(
                areaCardJson,
                "reg_authority"
            )
        } else if (subTypeStr.contentEquals("U")) {
            title = Util.getStringFromJsonObject(
                areaCardJson,
                "station"
            )
            subtitle = Util.getStringFromJsonObject(
                areaCardJson,
                "header"
            )
            layer = Util.getStringFromJsonObject(
                areaCardJson,
                "layer"
            )

        } else if (subTypeStr.contentEquals("O")) {
            title = Util.getStringFromJsonObject(
                areaCardJson,
                "title"
            )
            subtitle = Util.getStringFromJsonObject(
                areaCardJson,
                "header"
            )
            layer = Util.getStringFromJsonObject(
                areaCardJson,
                "layer"
            )

        }

        val finalJson = JSONObject()
        finalJson.put("area_card_uid", areaCarUid)
        finalJson.put("title", title)
        finalJson.put("subtitle", subtitle)
        finalJson.put("sub_type", subTypeStr)
        finalJson.put("stcd", stcd)
        finalJson.put("layer", layer)

        return finalJson.toString()
    }

    // Builds the location json of a new feed from a clicked geocoder suggestion
    // and keeps a readable address string for it.
    fun createLocationJsonForNewFeed(
        clickedSuggestion: JsonObject
    ): String
    {
        val clickedSuggestionContext = Util.getJsonArrayFromJsData(clickedSuggestion, "context")


        var district = ""
        var region = ""
        var country = ""
        var postcodeTemp = ""
        var localityTemp = ""
        var placeTemp = ""

        // Each context entry is matched by its id prefix. If two entries share a prefix, the later
        // one wins.
        for(i in clickedSuggestionContext) {
            val iObj = i.jsonObject
            val id =  Util.getStringFromJsonObject(iObj, "id")

            if (id.startsWith("postcode.")) {
                postcodeTemp = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("locality.")) {
                localityTemp = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("place.")) {
                placeTemp = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("district.")) {
                district = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("region.")) {
                region = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("country.")) {
                country = Util.getStringFromJsonObject(iObj, "text")
            }
        }

        // When the only context entry is not a region, the region falls back to the first comma
        // part of place_name. For example, "Goa, India" gives "Goa". A place_name without a comma
        // gives no region.
        if (clickedSuggestionContext.size == 1 && region.isEmpty()) {
            val addTemp = Util.getStringFromJsonObject(clickedSuggestion, "place_name").split(",")
            if (addTemp.size > 1) {
                region = addTemp[0]
            }
        }

        var latitude = 0.0
        var longitude = 0.0

        val centerObj = Util.getJsonArrayFromJsData(clickedSuggestion, "center")
        if (centerObj.isNotEmpty() && centerObj.size == 2) {
            longitude = centerObj[0].content.toDouble()
            latitude = centerObj[1].content.toDouble()
        }

        val locaObj = JSONObject()
        locaObj.put("lat", latitude)
        locaObj.put("lon", longitude)
        locaObj.put("city", district)
        locaObj.put("state", region)
        locaObj.put("country", country)
        locaObj.put("zipcode", postcodeTemp)


        // trim(',') drops only leading commas, and trim() then drops the space. For example, an
        // empty locality gives ", Panaji, North Goa, Goa, India", which becomes "Panaji, North
        // Goa, Goa, India".
        val addressJoined = localityTemp+", "+placeTemp+", "+district+", "+region+", "+country
        val addressTrimmed = addressJoined.trim(',').trim()

        // Returns through getNewFeedLocationString(). That value is null until this method first
        // runs and always reflects the last suggestion built.
        _newFeedLocationString = addressTrimmed


        return locaObj.toString()
    }

    fun getNewFeedLocationString(): String?
    {
        return _newFeedLocationString
    }

    fun setAttachEventMemAdapter(flag: Boolean)
    {
        _attachEventMemAdapter.value = flag
    }

    fun setResetEventMemData(flag: Boolean) {
        _resetEventMemData.value = flag
    }

    fun setLikeCountOnOtherScreensFromHomeScreens(flag: JsonObject)
    {
        _updateLikesCountonOtherScreensFromHomeScreen.value = flag
    }


    fun fetchAllLikesOfUserFromServer(userId: String) {

        val feedLikesListTemp = arrayListOf<String>()
        val commentLikesListTemp = arrayListOf<String>()

        apiController.postFeedRequest("", mutableMapOf("cmd" to "getAllLikesOfUser", "user_id" to userId ), "getAllLikesOfUser"){jsString ->
            val jsObj = Util.convertStringToJson(jsString)
            // A missing or unreadable errorCode reads as -1 and is treated as a failure.
            val errCode = Util.getIntFromJsData(jsObj, "errorCode", -1)

            if (errCode == 0) {

                val feedLikesArr = Util.getJsonArrayFromJsData(jsObj, arrayListOf("data", "feed_likes"))
                for (i in feedLikesArr) {
                    feedLikesListTemp.add(i.content)
                }
                // The shared like lists in Util are replaced only on success. On failure they keep
                // their earlier contents.
                Util.setFeedLikesList(feedLikesListTemp)

                val commentsLikesArr = Util.getJsonArrayFromJsData(jsObj, arrayListOf("data", "comment_likes"))
                for (i in commentsLikesArr) {
                    commentLikesListTemp.add(i.content)
                }
                Util.setCommentLikesList(commentLikesListTemp)

            }

            // Set on both success and failure, so observers cannot assume the lists were
            // refreshed.
            _allLikesListRequestCompletedFlag.value = true
        }
    }

    fun fetchFeedLikesListFromServer(feedId: String) {

        val feedllikesList: ArrayList<JsonObject> = arrayListOf()

        apiController.postFeedRequest("", mutableMapOf("cmd" to "getRecentFeedLikes", "feed_id" to feedId), "getAllLikesOfFeed") { jsString ->

            val jsObj = Util.convertStringToJson(jsString)
            val errCode = Util.getIntFromJsData(jsObj, "errorCode", -1)

            if (errCode == 0) {
                val likesArr = Util.getJsonArrayFromJsData(jsObj, "data")
                for (i in likesArr) {
                    feedllikesList.add(i.jsonObject)
                }
                // On failure nothing is posted and observers keep the previous list.
                _feedLikesList.value = feedllikesList
            }

        }
    }

    fun fetchCommentLikesListFromServer(feedId: String, parentId: String, commentId: String) {

        val commentllikesList: ArrayList<JsonObject> = arrayListOf()

        // Set before the request, so the feed id is known even if the request fails.
        _feedIdForLikesList.value = feedId

        apiController.postFeedRequest(
            "",
            mutableMapOf("cmd" to "getRecentCommentLikes", "feed_id" to feedId, "comment_id" to commentId, "parent_id" to parentId),
            "getRecentCommentLikes") { jsString ->

            val jsObj = Util.convertStringToJson(jsString)
            val errCode = Util.getIntFromJsData(jsObj, "errorCode", -1)

            if (errCode == 0) {
                val likesArr = Util.getJsonArrayFromJsData(jsObj, "data")
                for (i in likesArr) {
                    commentllikesList.add(i.jsonObject)
                }
                // Comment likes go to the same LiveData as feed likes, so one observer serves both
                // lists.
                _feedLikesList.value = commentllikesList
            }

        }
    }

    fun getFeedLikesList(): MutableLiveData<ArrayList<JsonObject>> {
        return _feedLikesList
    }

    var feedJsonForViewComments: JsonObject
        get() = _feedJsonForViewComments
        set(feedJson) {
            _feedJsonForViewComments = feedJson
        }

    fun getRecentCommentsForFeed(feedId: String) {
        // Cleared before the request so a failed response leaves no stale comments. It is cleared
        // again when the response arrives, so overlapping requests do not stack their results.
        _feedCommentData.clear()
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getRecentFeedComments", "feed_id" to feedId), "getRecentFeedComments") { jsString ->
            val respObj: JsonObject = Util.convertStringToJson(jsString)
            Timber.e("getRecentFeedComments api response => %s", jsString)
            val statusCode = Util.getIntFromJsData(respObj, "errorCode", -1)
            if (statusCode == 0) {
                _feedCommentData.clear()
                val commentsArr: JsonArray = Util.getJsonArrayFromJsData(respObj, "data")
                for (i in commentsArr) {
                    val iObj = i.jsonObject
                    _feedCommentData.add(iObj)
                }
            }

            // Signals completion on failure too. In that case getFeedCommentData() returns an
            // empty list.
            _getFeedCommentsRequestCompletedFlag.value = true
        }
    }

    fun sendDeleteFeedRequestToServer(feedId: String, feedJson: JsonObject) {
        apiController.postFeedRequest(
            baseUrl = "",
            postData = mutableMapOf("cmd" to "deleteFeed", "feed_id" to feedId),
            postType = "deleteFeed") { jsString ->
            val respObj: JsonObject = Util.convertStringToJson(jsString)
            val statusCode = Util.getIntFromJsData(respObj, "errorCode", -1)
            if (statusCode == 0) {
                // Posts the caller's feedJson, not the response, and only when the server reports
                // success.
                _feedToDelete.value = feedJson
            }
        }
    }

    fun sendDisableCommentsRequestToServer(feedId: String, feedJson: JsonObject) {
        apiController.postFeedRequest(
            baseUrl = "",
            postData = mutableMapOf("cmd" to "disableComments", "feed_id" to feedId),
            postType = "disableComments") { jsString ->
            val respObj: JsonObject = Util.convertStringToJson(jsString)
            val statusCode = Util.getIntFromJsData(respObj, "errorCode", -1)
            if (statusCode == 0) {
                _feedToDisableComments.value = feedJson
            }
        }
    }

    fun sendEnableCommentsRequestToServer(feedId: String, feedJson: JsonObject) {
        apiController.postFeedRequest(
            baseUrl = "",
            postData = mutableMapOf("cmd" to "enableComments", "feed_id" to feedId),
            postType = "enableComments") { jsString ->
            val respObj: JsonObject = Util.convertStringToJson(jsString)
            val statusCode = Util.getIntFromJsData(respObj, "errorCode", -1)
            if (statusCode == 0) {
                _feedToEnableComments.value = feedJson
            }
        }
    }

    /**
     * Returns the same list instance this class clears and refills, so its contents change on the
     * next getRecentCommentsForFeed call.
     */
    fun getFeedCommentData(): ArrayList<JsonObject> {
        return _feedCommentData
    }

}
