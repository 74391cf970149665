/*
 * Holds the state behind area and point-of-interest cards. It parses hunting or fishing area card
 * JSON, plus a photos JSON, into features, seasons, harvest statistics, thumbnails, article text
 * and related cards, and callers feed it licensing and regulation rows one at a time.
 * processAreaCardJson picks the hunting or fishing parser from the card's activity field, and both
 * parsers start with clearOldData. Every parse therefore empties the shared lists in place, and
 * callers holding those lists see the new content. Screens exchange clicks, deep-link requests and
 * favourites through MutableLiveData values that are set here and observed elsewhere. Licensing
 * rows build three filter maps of licence seqs that fetchLicences intersects, and
 * areaCardShareableUrl builds a share title and URL from whichever card is current.
 */
package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mapbox.mapboxsdk.geometry.LatLng
import com.garverel.farwide.Util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

import timber.log.Timber
import java.util.Locale

/**
 * As a ViewModel it outlives configuration changes. The collections below are reused from card to
 * card and are emptied by clearOldData rather than replaced.
 */
class AreaCardHolderViewModel : ViewModel() {
    /**
     * Harvest statistics keyed first by county_name, then by the species key of the harvest JSON.
     * processHarvestDataJson fills it and clearOldData empties it.
     */
    private var _harvestDataMap = mutableMapOf<String, MutableMap<String, HuntingHarvestData>>()
    private var _overlappingViewActive: Boolean = false
    /**
     * area_seq of the last parsed card. It stays 0 until storeAreaNameSeqUid succeeds, and it
     * keeps the previous card's value when area_seq is not an integer.
     */
    private var _selectedAreaSeq: Int = 0
    private var _selectedAreaName: String = ""
    private var _selectedSubType: String = ""
    private var _selectedCardUID: String = ""
    private var _aboutArea: String = ""
    private var _areaArticles: String = ""
    private var _areaNote: String = ""
    /**
     * Current area card. It starts as an empty object, which areaCardShareableUrl treats as absent
     * and falls back from; clearOldData never resets it.
     */
    private var _areaCardJson = JsonObject(mapOf())
    /**
     * setAreaLatLng changes this instance in place, so anyone holding areaLatLng sees later
     * changes.
     */
    private var _areaLatLng = LatLng(0.0, 0.0)
    /**
     * Backing value for clickedAreaCardInfo. As with most pairs here, the getter hands out the
     * mutable object, so observers can also write to it.
     */
    private var _clickedCardDetail = MutableLiveData<JsonObject>()
    private var _areaCardJsonForMap = MutableLiveData<JsonObject>()
    val areaCardJsonForMap: LiveData<JsonObject> = _areaCardJsonForMap
    /**
     * Maps a primary category to secondary headings, each holding a list whose first entry carries
     * all the HTML built up for that heading by addRegulations.
     */
    private var _regulationsDataMap = mutableMapOf<String, HashMap<String, List<String>>>()
    /**
     * Ordered headings per primary category. addRegulations does not touch it and clearOldData
     * does not clear it.
     */
    private var _regulationsHeadingsMap = mutableMapOf<String, ArrayList<String>>()

    /**
     * HTML fragments spliced into regulation and about-area strings.
     */
    private val html_bold_open_tag = "<b>"
    private val html_bold_close_tag = "</b>"
    private val html_line_break_tag = "<br/>"
    private val html_heading_open_tag = "<b style=\"font-size:18px\">"

    /**
     * Licence details keyed by licence seq, in insertion order. A repeated seq overwrites the
     * earlier detail and keeps its original position.
     */
    private var _licensingData = LinkedHashMap<Int, LicensingOptionDetail>()
    private var _licensingMapping = LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, MutableSet<Int>>>>()
    private var _fishingLicensingMapping = LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, MutableSet<Int>>>>()
    /**
     * Each maps a filter value to the set of licence seqs carrying it: the first by residency, the
     * second by values passed to addSecondLicensingFilter, the third by section. clearOldData does
     * not reset them, so seqs pile up across cards.
     */
    private var _licencesFirstFilter = LinkedHashMap<String, MutableSet<Int>>()
    private var _licencesSecondFilter = LinkedHashMap<String, MutableSet<Int>>()
    private var _licencesThirdFilter = LinkedHashMap<String, MutableSet<Int>>()
    /**
     * Nested map from residency to category1 to a set of category2 strings, built by
     * updateLicenseFilterStrings.
     */
    private var _licencesFilterStrings = LinkedHashMap<String, MutableMap<String, MutableSet<String>>>()
    private val _areaCardJsonForSaveToCollection = MutableLiveData<JsonObject>()
    private val _poiCardJsonForSaveToCollection = MutableLiveData<JsonObject>()

    //Collection FLAGS
    private var _isPoiFavorite = MutableLiveData<Boolean>()
    /**
     * Set from userData.isFav by both card parsers and never reset between cards.
     */
    private var _isFavorite = MutableLiveData<Boolean>()

    //FLAGS
    private var _privateLandRobustId = MutableLiveData<String>()
    private var _showSourceFromDeepLinkMapLayers =MutableLiveData<Boolean>()
    private var _showAssociatedMapLayers =MutableLiveData<Boolean>()
    private var _showDirections = MutableLiveData<Boolean>()
    private val _isAreaClickedOnMap = MutableLiveData<Boolean>()
    private val _isPoiClickedOnMap = MutableLiveData<Boolean>()
    private val _huntingRawDataReceivedFlag = MutableLiveData<Boolean>()
    private val _fishingRawDataReceivedFlag = MutableLiveData<Boolean>()
    private val _poiRawDataReceivedFlag = MutableLiveData<Boolean>()
    private val _regulationsDataReadyFlag = MutableLiveData<Boolean>()
    private val _licensingDataReadyFlag = MutableLiveData<Boolean>()
    private val _poiClickedOnMap = MutableLiveData<JsonObject>()
    private val _sourcefromListToPOIFlag = MutableLiveData<Boolean>()
    private val _resetmapHighlightedArea = MutableLiveData<Boolean>()
    private val _clickedPoiCardJson = MutableLiveData<JsonObject>()
    private val _clickedPoiCardJsonFromColl = MutableLiveData<JsonObject>()
    private val _clickedPoiCardJsonForMap = MutableLiveData<JsonObject>()
    private val _customAreaJson = MutableLiveData<JsonObject>()
    /**
     * Starts as an empty string, so a new observer receives "" at once instead of waiting for a
     * set.
     */
    private var _initSourecFromExploreDeepLinkFlag = MutableLiveData<String>("")
    val initSourecFromExploreDeepLinkFlag: LiveData<String> = _initSourecFromExploreDeepLinkFlag

    /**
     * Uses setValue, like every LiveData setter in this class, so it must be called on the main
     * thread; setValue throws on a background thread.
     */
    fun setInitSourcefromexploreDeepLinkFlag(flag: String) {
        _initSourecFromExploreDeepLinkFlag.value = flag
    }



    private val _initSaveToCollection = MutableLiveData<Boolean>()
    /**
     * Holds exactly the card at index 0 and the photo JSON at index 1 after setClickedPOIData.
     * areaCardShareableUrl reads index 0 as its last fallback.
     */
    private var _poiCardDataList = ArrayList<JsonObject>()
    /**
     * Declared val and only cleared and refilled, so the list handed out by
     * fetchRelatedAreaCardsList always reflects the current card.
     */
    private val _relatedAreaCards: java.util.ArrayList<JsonObject> = java.util.ArrayList()
    private var _areaFeaturesList = ArrayList<AreaFeature>()
    private var _areaSeasonsList = ArrayList<AreaSeasonInfo>()
    private var _photoVideoList = ArrayList<PhotoVideoThumbNail>()
    private val _profileData = MutableLiveData<JsonObject>()

    /**
     * Starts false, and that value is delivered to observers when they subscribe.
     */
    private val _initAreaCardDeepLinkFlag = MutableLiveData<Boolean>(false)
    val initAreaCardDeepLinkFlag: LiveData<Boolean> = _initAreaCardDeepLinkFlag

    private val _initFishingDeepLinkTypeFlag = MutableLiveData<JsonObject>()
    val initFishingDeepLinkTypeFlag: LiveData<JsonObject> = _initFishingDeepLinkTypeFlag

    private val _initTypeAddedToFav = MutableLiveData<String>()
    val initTypeAddedToFav: LiveData<String> = _initTypeAddedToFav

    private val _initMapLayerOCDeepLinkTypeFlag = MutableLiveData<JsonObject>()
    val initMapLayerOCDeepLinkTypeFlag: LiveData<JsonObject> = _initMapLayerOCDeepLinkTypeFlag


    fun get_harvestDataMap(): MutableMap<String, MutableMap<String, HuntingHarvestData>> = _harvestDataMap
    /**
     * Replaces the map reference. Later harvest parsing and clearOldData then add to and clear the
     * caller's own map object.
     */
    fun set_harvestDataMap(value: MutableMap<String, MutableMap<String, HuntingHarvestData>>) {
        _harvestDataMap = value
    }
    fun setAreaCardJsonForMap(areaCardJs: JsonObject) {
        _areaCardJsonForMap.value = areaCardJs
    }

    /**
     * A plain field, not LiveData, so no observer is told of the change, and clearOldData leaves
     * it as set.
     */
    fun setAreaCardJson(areaCardJs: JsonObject) {
        _areaCardJson = areaCardJs
    }

    fun setPoiClickedOnMapFlag(flag: Boolean) {
        _isPoiClickedOnMap.value = flag
    }

    fun setInitFishingDeepLinkTypeFlag(type: JsonObject){
        _initFishingDeepLinkTypeFlag.value=type
    }

    fun setInitTypeAddedToFavFlag(type: String){
        _initTypeAddedToFav.value=type
    }

    fun setInitMaplayerOCDeepLinkTypeFlag(type: JsonObject){
        _initMapLayerOCDeepLinkTypeFlag.value=type
    }


    val poiClickedOnMapFlag : MutableLiveData<Boolean> get() = _isPoiClickedOnMap

     fun setClickedCustomAreaJson(cardData: JsonObject) {
        _customAreaJson.value = cardData
    }

    fun getClickedCustomAreaJson() : MutableLiveData<JsonObject> = _customAreaJson


    fun setProfileData(profileJson: JsonObject) {
        _profileData.value = profileJson
    }

    fun getProfileData() : MutableLiveData<JsonObject> = _profileData



    fun setInitAreaCardDeepLinkFlag(flag: Boolean) {
        _initAreaCardDeepLinkFlag.value = flag
    }

    fun setPoiCardJsonForSaveToCollection(cardJs: JsonObject) {
        _poiCardJsonForSaveToCollection.value = cardJs
    }

    val poiCardJsonForSaveToCollection : MutableLiveData<JsonObject> get() = _poiCardJsonForSaveToCollection

    fun setAreaCardJsonForSaveToCollection(cardJs: JsonObject) {
        _areaCardJsonForSaveToCollection.value = cardJs
    }

    fun getAreaCardJsonForSaveToCollection() : MutableLiveData<JsonObject> = _areaCardJsonForSaveToCollection

    fun getAreaCardJson(): JsonObject = _areaCardJson

    fun setClickedPOICardJson(js: JsonObject) {
        _clickedPoiCardJson.value = js
    }

    fun setClickedPOICardJsonFromColl(js: JsonObject) {
        _clickedPoiCardJsonFromColl.value = js
    }

    fun setClickedPOICardJsonForMap(js: JsonObject) {
        _clickedPoiCardJsonForMap.value = js
    }

    val pOICardDetailsFromClickedCardJson: MutableLiveData<JsonObject> get() {
        return _clickedPoiCardJson
    }

    val pOICardDetailsFromClickedCardJsonFromColl: MutableLiveData<JsonObject> get() {
        return _clickedPoiCardJsonFromColl
    }

    val pOICardDetailsFromClickedCardJsonForMap: MutableLiveData<JsonObject> get() {
        return _clickedPoiCardJsonForMap
    }

    fun setAssociatedMapLayersFlag(flag:Boolean){
        _showAssociatedMapLayers.value = flag
    }

    fun getAreaName():String{
        return _selectedAreaName
    }

    val associatedMapLayersFlag : MutableLiveData<Boolean> get() = _showAssociatedMapLayers

    fun setSourecFromDeepLinkMapLayerOCCardFlag(flag:Boolean){
        _showSourceFromDeepLinkMapLayers.value = flag
    }


    val sourecFromDeepLinkMapLayerOCCardFlag : MutableLiveData<Boolean> get() = _showSourceFromDeepLinkMapLayers

    /**
     * Longitude is assigned before latitude is parsed, and any parse error is swallowed. For
     * example, ("x", "12.5") sets longitude 12.5 and leaves the old latitude.
     */
    fun setAreaLatLng(lat: String, lon: String) {
        try {
            _areaLatLng.longitude = lon.toDouble()
            _areaLatLng.latitude = lat.toDouble()
        } catch (e: Exception) {

        }
    }

    /**
     * Returns the same LatLng instance that setAreaLatLng changes, not a snapshot.
     */
    val areaLatLng get() = _areaLatLng

    fun setPrivateLandRobustId(robustId: String) {
        _privateLandRobustId.value = robustId
    }

    val privateLandRobustId : MutableLiveData<String> get() = _privateLandRobustId

    fun setGetDirectionsFlag(flag:Boolean){
        _showDirections.value = flag
    }

    val directionsFlag : MutableLiveData<Boolean> get() = _showDirections

    fun setAreaClickedOnMapFlag(flag: Boolean) {
        _isAreaClickedOnMap.value = flag
    }

    fun setResetMapHighlightedArea(flag: Boolean) {
        _resetmapHighlightedArea.value = flag
    }

    val resetMapHighlightedArea: MutableLiveData<Boolean> get() = _resetmapHighlightedArea

    fun isAreaClickedOnMap() : MutableLiveData<Boolean> = _isAreaClickedOnMap

    fun setFeatureDataForPoiClickedOnMap(cardData: JsonObject) {
        _poiClickedOnMap.value = cardData
    }

    /**
     * Resets all card collections first, then stores the card at index 0 and the photo JSON at
     * index 1, the order areaCardShareableUrl relies on.
     */
    fun setClickedPOIData(cardData: JsonObject, photoData: JsonObject) {
        clearOldData()
        _poiCardDataList.clear()
        _poiCardDataList.add(cardData)
        _poiCardDataList.add(photoData)
    }

    fun getPOIJsonDataList(): ArrayList<JsonObject> {
        return _poiCardDataList;
    }

    val featureDataForPoiClickedOnMap : MutableLiveData<JsonObject> get() = _poiClickedOnMap

    fun setInitSavesToCollectionFlag(flag: Boolean) {
        _initSaveToCollection.value = flag
    }

    val initSaveToCollectionFlag : MutableLiveData<Boolean> get() = _initSaveToCollection

    fun isOverlappingAreasViewActive(): Boolean = _overlappingViewActive

    //Faovrite
    fun setIsPoiFavorite(flag: Boolean) {
        _isPoiFavorite.value = flag
    }

    val isPoiFavorite: MutableLiveData<Boolean> get() {
        return _isPoiFavorite
    }

    fun setIsFavorite(flag: Boolean) {
        _isFavorite.value = flag
    }

    fun getIsFavorite(): MutableLiveData<Boolean> {
        return _isFavorite
    }

    fun setOverlappingAreasViewFlag(flag: Boolean) {
        _overlappingViewActive = flag
    }

    fun setClickedAreaCardInfo(areaCardJs: JsonObject) {
        _clickedCardDetail.value = areaCardJs
    }

    val clickedAreaCardInfo : MutableLiveData<JsonObject> get() = _clickedCardDetail

    fun getCardAreaSeq() : Int = _selectedAreaSeq

    fun setSelectedCardUid(uid: String) {
        _selectedCardUID = uid
    }

    fun getSelectedCardUid() : String = _selectedCardUID

    fun getSubType():String = _selectedSubType

    fun isHuntingRawDataReceived():MutableLiveData<Boolean> = _huntingRawDataReceivedFlag

    fun isFishingRawDataReceived():MutableLiveData<Boolean> = _fishingRawDataReceivedFlag

    fun isPOIRawDataReceived():MutableLiveData<Boolean> = _poiRawDataReceivedFlag

    val sourceFromLIST:MutableLiveData<Boolean> get() = _sourcefromListToPOIFlag

    fun setSourceFromLIST(flag: Boolean){
        _sourcefromListToPOIFlag.value = flag
    }



    /**
     * Empties every per-card collection in place, which are the same instances callers got from
     * the fetch methods, and sets the save-to-collection flag to false. Licence details are
     * cleared but the three filter maps and filter strings are not, so fetchLicences may meet seqs
     * whose details are gone and skips them. Text fields, _areaCardJson, regulation headings and
     * the selected name, seq and uid are left alone.
     */
    fun clearOldData() {
        _harvestDataMap.clear()
        _regulationsDataMap.clear()
        _photoVideoList.clear()
        _licensingData.clear()
        _relatedAreaCards.clear()
        _areaFeaturesList.clear()
        _areaSeasonsList.clear()
        _photoVideoList.clear()
        _poiCardDataList.clear()

        // Because of this setValue, every parse entry point that calls clearOldData must run on
        // the main thread.
        _initSaveToCollection.value = false

    }

    /**
     * Returns userData.note.note_txt as plain text. It returns "" when note is missing or not an
     * object, when note_txt is empty, or when any exception occurs; for example
     * {note:{note_txt:"Gate locked"}} gives "Gate locked".
     */
    fun processAreaNoteJson(userData: JsonObject):String{
        var areaNote = ""
        try {
            if(userData.containsKey("note") && userData.get("note") is JsonObject){
                val noteData = userData["note"]?.jsonObject
                if(noteData != null && noteData.containsKey("note_txt")) {
                    val noteTxt = noteData["note_txt"]?.content
                    if(!noteTxt.isNullOrEmpty()){
                        areaNote = noteTxt
                    }
                }
            }
        } catch (e:Exception){

        }
        return areaNote
    }

    private fun processAreaNote(userData: JsonObject):String{
        if(userData.containsKey("note") && (userData.get("note")) is JsonObject){
            val noteData = userData.get("note")
            if( noteData is JsonObject && noteData.containsKey("note_txt")) {
                return noteData["note_txt"].toString()
            }
        }
        return ""
    }

    val areaNote:String get() {
        return _areaNote
    }

    fun setAreaNote(strNote:String){
        _areaNote=strNote
    }

    private val _poiNoteFlag = MutableLiveData<Boolean>()
    private val _areaNoteFlag = MutableLiveData<Boolean>()


    val poiNoteFlag: MutableLiveData<Boolean> get() = _poiNoteFlag

    fun getAreaNoteFlag(): MutableLiveData<Boolean> = _areaNoteFlag


    /**
     * Dispatches on the card's activity field: "H" goes to the hunting parser and any other
     * non-empty value goes to the fishing parser. An empty card or empty activity returns right
     * after clearOldData, leaving every collection empty.
     */
    fun processAreaCardJson(areaCardData: JsonObject, areaPhotosData:JsonObject) {
        clearOldData()
        if (areaCardData.isEmpty())
            return

        val activityType: String = Util.getStringFromJsonObject(areaCardData, "activity")
        if (activityType.isEmpty())
            return

        if (activityType == "H") parseAndStoreHuntingAreaCardData(areaCardData, areaPhotosData) else  parseAndStoreFishingAreaCardData(areaCardData, areaPhotosData)

    }

    /**
     * Fishing path: it fills features, articles, related cards, photos and the favourite flag, but
     * it does not handle harvest, seasons or the area note. An empty card returns before anything
     * is cleared.
     */
    fun parseAndStoreFishingAreaCardData(areaCardData: JsonObject, areaPhotosData: JsonObject) {
        if (areaCardData.isEmpty())
            return

        clearOldData()
        storeAreaNameSeqUid(areaCardData)
        // Stored after clearOldData; the order does not matter because clearOldData never touches
        // it.
        _areaCardJson = areaCardData

        //pull area_info and process
        val areaInfo = Util.getJsonObjectFromJsData(areaCardData, "area_info")
        if(areaInfo.isNotEmpty()){
            processAreaInfoJson(areaInfo)
        }

        //pull refFileData Json and process
        val refFileData = Util.getJsonArrayFromJsData(areaCardData, "refFileData")
        // Reset before parsing, so a missing or unparseable refFileData leaves no article from the
        // previous card. Only the first refFileData element is used.
        _areaArticles = ""
        if(refFileData.isNotEmpty()) {
            try {
                val refFileJson = refFileData[0].jsonObject
                _areaArticles = processAreaArticlesJson(refFileJson)
            } catch (e: Exception){

            }
        }

        //pullRelatedCards and process
        _relatedAreaCards.clear()
        // Each related card is taken as a JsonObject; a non-object element makes jsonObject throw,
        // and nothing here catches it.
        val relatedCards = Util.getJsonArrayFromJsData(areaCardData, "relatedCards")
        if(relatedCards.isNotEmpty()){
            _relatedAreaCards.addAll(relatedCards.map { it.jsonObject })
        }

        // Unlike the hunting path, an exception from photo parsing propagates out of this method.
        processAreaPhotosJsonData(areaPhotosData)

        //pull the userData and process

        val userData = Util.getJsonObjectFromJsData(areaCardData, "userData")
        if(userData.isNotEmpty()){
            // isFav is applied only when userData exists, so a card without userData keeps the
            // previous card's favourite value.
            _isFavorite.value = Util.getBooleanFromJsonObject(userData,"isFav")
        }
    }

    /**
     * All fields are assigned in order inside one try. A non-integer area_seq throws before uid,
     * activity and name are read, so the previous card's values stay; area_seq "42" gives 42.
     */
    private fun storeAreaNameSeqUid(areaCardData: JsonObject) {
        try{
            _selectedAreaSeq = Util.getStringFromJsonObject(areaCardData, "area_seq").toInt()
            _selectedCardUID = Util.getStringFromJsonObject(areaCardData, "uid")
            _selectedSubType = Util.getStringFromJsonObject(areaCardData, "activity")

            //area name is taken from area_info when present, otherwise from the card itself
            val areaInfo = Util.getJsonObjectFromJsData(areaCardData, "area_info")
            if(areaInfo.isNotEmpty()){
                _selectedAreaName = Util.getStringFromJsonObject(areaInfo, "area_name")
            } else {
                _selectedAreaName = Util.getStringFromJsonObject(areaCardData, "area_name")
            }

        } catch ( e: java.lang.Exception){

        }
    }

    /**
     * Hunting path: it assigns _areaCardJson before clearOldData, which does not reset it. On top
     * of what the fishing path does, it handles harvest, seasons and the area note, and it logs
     * photo errors instead of propagating them.
     */
    fun parseAndStoreHuntingAreaCardData(areaCardData: JsonObject, areaPhotosData: JsonObject) {
        _areaCardJson = areaCardData
        clearOldData()
        storeAreaNameSeqUid(areaCardData)


        //pull harvest and process
        val harvestData = Util.getJsonObjectFromJsData(areaCardData, "harvest")

        if(harvestData.isNotEmpty()){
            processHarvestDataJson(harvestData)
        }

        //pull season data
        val seasonData = Util.getJsonArrayFromJsData(areaCardData, "seasons")
        // Seasons are appended, not replaced; only the clearOldData call above empties the list.
        if(seasonData.isNotEmpty()) processSeasonDataJson(seasonData)


        //pull area_info and process
        val areaInfo = Util.getJsonObjectFromJsData(areaCardData, "area_info")
        if(areaInfo.isNotEmpty()){
            processAreaInfoJson(areaInfo)
        } else {
            // Without area_info the name comes from the card's own area_name, the same fallback
            // storeAreaNameSeqUid applies. processAreaInfoJson never sets the name.
            _selectedAreaName = Util.getStringFromJsonObject(areaCardData, "area_name")
        }

        //pull refFileData Json and process
        val refFileData = Util.getJsonArrayFromJsData(areaCardData, "refFileData")
        _areaArticles = ""
        if(refFileData.isNotEmpty()) {
            try {
                val refFileJson = refFileData[0].jsonObject
                _areaArticles = processAreaArticlesJson(refFileJson)
            } catch (e: Exception){

            }
        }

        //pullRelatedCards and process
        _relatedAreaCards.clear()
        val relatedCards = Util.getJsonArrayFromJsData(areaCardData, "relatedCards")


        if(relatedCards.isNotEmpty()){
            _relatedAreaCards.addAll(relatedCards.map { it.jsonObject })
        }



        //pull from processAreaPhotosData(areaPhotosData)

        try{
            // Photo errors are logged through Timber, and the user data below is still parsed.
            processAreaPhotosJsonData(areaPhotosData)

        } catch (e: Exception){
            Timber.e("%s", e.message)
        }



        //pull the userData and process

        val userData = Util.getJsonObjectFromJsData(areaCardData, "userData")
        if(userData.isNotEmpty()){
            // Only the hunting path reads the note. A card without userData keeps the previous
            // _areaNote and favourite value.
            _areaNote = processAreaNoteJson(userData)
            _isFavorite.value = Util.getBooleanFromJsonObject(userData,"isFav")
        }

    }

    /**
     * Builds thumbnails from areaPhotosData.data. Only errorCode 0 is processed, and a missing
     * errorCode reads as -1. Each element's data_json list string is flattened to comma-separated
     * URLs, so ["a.jpg","b.jpg"] becomes a.jpg,b.jpg and then two thumbnails.
     */
    fun processAreaPhotosJsonData(areaPhotosData: JsonObject) {
        // Read once per call. A photo counts as uploaded by this user when its user_seq string
        // equals this value, and that result becomes the thumbnail's allowDelete.
        val strUserSeq = Util.userSeq
        if(areaPhotosData.isEmpty())
            return
        val errorCode = Util.getIntFromJsData(areaPhotosData, "errorCode", -1)
        if(errorCode != 0) {

        }
        else{
            val photoData = Util.getJsonArrayFromJsData(areaPhotosData,"data")
            var uploadedByMe = false
            // The list is cleared only on the errorCode 0 path; any other code leaves it as
            // clearOldData or the previous call left it.
            _photoVideoList.clear()
            for( element in photoData) {
                val pjs= element.jsonObject
                val strUser=Util.getStringFromJsonObject(pjs,"user_seq")
                uploadedByMe = strUser == strUserSeq
                addPhotoVideoThumbNails(0, readStringFromJsonObject(pjs,"data_json").replace("[", "").replace("]","").replace("\"", ""), uploadedByMe)
            }
        }
    }

    fun setRegulationsDataReadyFlag(flag:Boolean){
        _regulationsDataReadyFlag.value = flag
    }
    fun setLicensingDataReadyFlag(flag:Boolean){
        _licensingDataReadyFlag.value = flag
    }

    fun isRegulationsDataReady() : MutableLiveData<Boolean> = _regulationsDataReadyFlag
    fun isLicensingDataReady() : MutableLiveData<Boolean> = _licensingDataReadyFlag

    /**
     * Returns the field's content as a string, or "" when the field is absent.
     */
    private fun readStringFromJsonObject(cardJson: JsonObject, field: String): String {
        var retVal = ""
        (cardJson.content[field] as? JsonElement)?.let{
            retVal = it.content
        }
        return retVal
    }

    /**
     * data_json holds a JSON document stored as a string, and it is parsed with the stable
     * configuration. The result is the title in a large bold tag, a line break, then
     * article_content with every double backslash removed and only the first p and /p tags
     * dropped. Empty data_json returns "". Malformed data_json throws out of here; both card
     * parsers catch that and leave the articles empty.
     */
    fun processAreaArticlesJson(articleJsonObject: JsonObject): String {
        var articleString = ""

        var dataJsonStr = ""
        dataJsonStr = readStringFromJsonObject(articleJsonObject, "data_json")
        if(dataJsonStr.isEmpty())
            return articleString

        val articleJson =  Json(JsonConfiguration.Stable).parseJson(dataJsonStr).jsonObject
        articleString ="<b style='font-size:18px;'>" + Util.getStringFromJsonObject(articleJson, "article_title") +  "</b>" + "<br/>"  + Util.getStringFromJsonObject(articleJson, "article_content")
            .replace("\\\\", "")
            .replaceFirst("<p>", "")
            .replaceFirst("</p>", "")

        return articleString
    }

    /**
     * Rounds in three steps, to three, two and then one decimal: "1234.56" becomes 1234.560, then
     * 1234.56, then "1234.6". The last step uses the default locale, so the separator may be a
     * comma. Non-numeric input throws NumberFormatException.
     */
    private fun roundOffToOneDecimalPoint(strNum: String): String {
        val bigValue =
            "%.3f".format(Locale.ROOT, strNum.toDouble()).toDouble()
        val twoDecimalValue =
            "%.2f".format(Locale.ROOT, bigValue).toDouble()
        return "%.1f".format(twoDecimalValue)
    }

    /**
     * Appends feature rows in a fixed order: total area, total length, public area, percent
     * public, elevation range. Empty or "0" values are skipped. One try covers everything, so the
     * first non-numeric value stops all later rows and the about-area text.
     */
    private fun processAreaInfoJson(areaInfoJson: JsonObject) {
        try {
            var areaSize = ""
            var areaLength = ""
            var areaPublic = ""
            var percentPublic = "0"

            areaSize = readStringFromJsonObject(areaInfoJson, "area_size")
            if(areaSize.isNotEmpty() && areaSize != "0") addAreaFeatures("Total Area", "<span>" + roundOffToOneDecimalPoint(areaSize) + " mi<sup>2</sup></span>")

            areaLength = readStringFromJsonObject(areaInfoJson, "area_length")
            // area_length is divided by 1760 before rounding, so "3520" becomes 2.0 and then "2.0
            // mi".
            if(areaLength.isNotEmpty() && areaLength != "0") addAreaFeatures("Total Length",roundOffToOneDecimalPoint((areaLength.toDouble() / 1760).toString()) + " mi")

            areaPublic = readStringFromJsonObject(areaInfoJson, "area_public")
            if(areaPublic.isNotEmpty() && areaPublic != "0") addAreaFeatures("Public Land Area", "<span>" + roundOffToOneDecimalPoint(areaPublic) + " mi<sup>2</sup></span>")

            percentPublic = readStringFromJsonObject(areaInfoJson, "percent_public")
            if(percentPublic.isNotEmpty() && percentPublic != "0") addAreaFeatures( "Percent of Public Land",  roundOffToOneDecimalPoint(percentPublic) + " %")

            // Needs both elev_min and elev_max keys. Each bound is rounded separately, so "100"
            // and "2500.44" give "100.0 - 2500.4 ft".
            if(areaInfoJson.containsKey("elev_min") && areaInfoJson.contains("elev_max") )addAreaFeatures("Elevation Range", roundOffToOneDecimalPoint( Util.getStringFromJsonObject(areaInfoJson, "elev_min") ) + " - " + roundOffToOneDecimalPoint(Util.getStringFromJsonObject(areaInfoJson, "elev_max")) + " ft")

            // percent_public is read a second time. A value longer than one character becomes the
            // about-area text behind a bold label, so "45" qualifies and "7" does not.
            percentPublic = readStringFromJsonObject(areaInfoJson, "percent_public")
            if(percentPublic.isNotEmpty() && percentPublic.length > 1){
                setAboutAreaContent(html_bold_open_tag + "Area Boundaries: " + html_bold_close_tag + percentPublic)
            }

        } catch (e: Exception){

        }

    }

    /**
     * Each season element becomes one AreaSeasonInfo appended to _areaSeasonsList. Its
     * season_details rows become maps with the keys start, end, seasonType and seasonTypeText. A
     * season without details still gets an entry with an empty date list.
     */
    private fun processSeasonDataJson(seasonsRawData: JsonArray) {
        seasonsRawData.forEach { element ->
            var jsObj = element.jsonObject
            val seasonName = readStringFromJsonObject(jsObj, "season_name")
            val seasonSeq = readStringFromJsonObject(jsObj, "season_seq")
            val regUrl = readStringFromJsonObject(jsObj, "regulation_url")
            val licUrl = readStringFromJsonObject(jsObj, "license_url")
            val seasonDates = ArrayList<HashMap<String, String>>()
            var seasonDetailsJa = Util.getJsonArrayFromJsData(jsObj, "season_details")

            if(seasonDetailsJa.isNotEmpty()) {
                seasonDetailsJa.forEach { element ->
                    val seasonDetailsJo = element.jsonObject
                    val startDate = Util.getStringFromJsonObject(seasonDetailsJo, "start")
                    val endDate = Util.getStringFromJsonObject(seasonDetailsJo, "end")
                    val seasonType = Util.getStringFromJsonObject(seasonDetailsJo, "season_type")
                    val seasonTypeText = Util.getStringFromJsonObject(seasonDetailsJo, "season_type_txt")
                    seasonDates.add(hashMapOf("start" to startDate, "end" to endDate, "seasonType" to seasonType, "seasonTypeText" to seasonTypeText))
                }
            }
            _areaSeasonsList.add(AreaSeasonInfo(seasonSeq, seasonName, licUrl, regUrl, seasonDates))
        }
    }

    /**
     * Returns the live list, which the next parse clears in place.
     */
    fun getAreaSeasonList(): java.util.ArrayList<AreaSeasonInfo> {
        return _areaSeasonsList
    }

    /**
     * Walks harvest, then species key, then entry, then county object. The years and species
     * arrays become sets and each data row becomes a FloatArray, and the result is filed under
     * county name and species key.
     */
    private fun processHarvestDataJson(harvestRawData: JsonObject) {

        for ((species: String, harvestInfo: JsonElement) in harvestRawData) {
            // Captured before the inner loop, because the name species is reused there for the
            // county's species array.
            val speciesAbbrv = species
            val harvestJs = harvestInfo.jsonObject

            for((key: String, countyData:JsonElement) in harvestJs) {
                val harvestCountyData = countyData.jsonObject
                val countyName = Util.getStringFromJsonObject(harvestCountyData,"county_name")
                val disclaimer = Util.getStringFromJsonObject(harvestCountyData, "disclaimer")
                val seasonDisclaimer = Util.getStringFromJsonObject(harvestCountyData, "season_disclaimer")
                // A missing field yields null, so the matching set or row list simply stays empty.
                val years = harvestCountyData.getArrayOrNull("years")
                val species = harvestCountyData.getArrayOrNull("species")
                val hunterRawData = harvestCountyData.getArrayOrNull("data")

                // Sets drop repeated years or species and keep first-seen order.
                val harvestDataYears = mutableSetOf<String>()
                years?.let {
                    it.forEach{ eachYearJe ->
                        harvestDataYears.add(eachYearJe.content)
                    }
                }

                val huntingSpeies = mutableSetOf<String>()
                species?.let {
                    it.forEach{ eachSpeciesJe ->
                        huntingSpeies.add(eachSpeciesJe.content)
                    }
                }

                val dataSet = arrayListOf<FloatArray>()
                hunterRawData?.let {
                    it.forEach{eachRowData ->
                        if(eachRowData is JsonArray) {
                            val hunetersDataArray = eachRowData.jsonArray
                            val hunterCountByYear = mutableListOf<Float>()

                            hunetersDataArray.forEach{ eachHunterCount ->
                                eachHunterCount.content.let {
                                    if(it.isNotEmpty()) {
                                        val parsedCount = it.toFloatOrNull()
                                        if (parsedCount == null) {
                                            hunterCountByYear.add(0.0f)
                                        } else {
                                            hunterCountByYear.add(parsedCount)
                                        }
                                    }

                                }
                            }
                            dataSet.add(hunterCountByYear.toFloatArray())
                        }
                    }
                }

                val finalHarvestData = HuntingHarvestData(seasonDisclaimer, disclaimer, harvestDataYears,huntingSpeies, dataSet)

                // An existing county map is reused so several species collect under one county. A
                // repeated county and species pair keeps the later entry.
                var countyData = _harvestDataMap.get(countyName)
                if(countyData.isNullOrEmpty() ) {
                    countyData = mutableMapOf<String, HuntingHarvestData>()
                }
                countyData[speciesAbbrv] = finalHarvestData
                _harvestDataMap[countyName] = countyData
            }
        }
    }

    /**
     * Stores the detail, then indexes its seq in the first filter under residency and in the third
     * under section. The second filter is fed only through addSecondLicensingFilter.
     */
    fun addLicensingData(licenseSeq: Int, licenseName: String, seasonSeq: Int, regionSeq: Int, price: String, residency: String, section: String, licenseDetails:String) {
        _licensingData.put(licenseSeq, LicensingOptionDetail(licenseSeq, licenseName, seasonSeq, regionSeq, price, residency, section, licenseDetails))
        updateResidencyLicenseSeqMap(residency, licenseSeq)
        updateLicensingSectionLicenceSeqenceMap(section, licenseSeq)
    }

    /**
     * Creates each level on first use. ("R","Hunt","Deer") followed by ("R","Hunt","Elk") gives R
     * mapped to Hunt mapped to {Deer, Elk}.
     */
    fun updateLicenseFilterStrings(strResidency: String, strCategory1:String, strCategory2:String) {
        var category1Map: MutableMap<String, MutableSet<String>> = LinkedHashMap<String, MutableSet<String>>()
        var cat2Set = mutableSetOf<String>()
        if(_licencesFilterStrings.containsKey(strResidency)) {
            category1Map = _licencesFilterStrings.getValue(strResidency)
            if(category1Map.containsKey(strCategory1)) {
                cat2Set = category1Map.getValue(strCategory1)
            }
        }
        cat2Set.add(strCategory2)
        category1Map.put(strCategory1, cat2Set)
        _licencesFilterStrings.put(strResidency, category1Map)
    }

    fun fetchLicenseFilterStringCategoryMap():  MutableMap<String, MutableMap<String, MutableSet<String>>>{
        return _licencesFilterStrings
    }

    /**
     * getValue throws NoSuchElementException for a residency never passed to
     * updateLicenseFilterStrings.
     */
    fun fetchLicenseFilterStringCategory1(strResidency: String): MutableMap<String, MutableSet<String>>{
        return _licencesFilterStrings.getValue(strResidency)
    }


    fun updateResidencyLicenseSeqMap(filterName: String, licenseSeq: Int){
        updateFilterMap(1,filterName,licenseSeq)
    }

    fun addSecondLicensingFilter(filterName: String, licenseSeq: Int){
        updateFilterMap(2,filterName,licenseSeq)
    }

    fun updateLicensingSectionLicenceSeqenceMap(filterName: String, licenseSeq: Int){
        updateFilterMap(3,filterName,licenseSeq)
    }

    /**
     * Starts from the first filter's set for strFilter1, which must exist or the !! throws
     * NullPointerException. With all three values non-empty it returns the seqs found in all three
     * sets, and with the first two it returns those in both. Otherwise it returns the first set
     * alone, so a third value without a second is ignored. Seqs with no stored detail are skipped.
     */
    fun fetchLicences(strFilter1: String, strFilter2: String, strFilter3: String): ArrayList<LicensingOptionDetail> {

        val filteredLicence = ArrayList<LicensingOptionDetail>()

        var licenceSeqList: Set<Int> = _licencesFirstFilter.get(strFilter1)!!

        when{
            ((!strFilter1.isEmpty()) && (!strFilter2.isEmpty()) && (!strFilter3.isEmpty())) ->{

                // Every requested value must already have a set in its filter map; otherwise the
                // !! throws.
                var firstList = _licencesFirstFilter.get(strFilter1)!!
                var secondlist = _licencesSecondFilter.get(strFilter2)!!
                var thridlist = _licencesThirdFilter.get(strFilter3)!!
                var commonLsit = firstList intersect secondlist
                // intersect keeps its receiver's order, so here the third set orders the result,
                // and the first set does in the two-filter case. {1,2,3}, {2,3} and {3,4} give
                // [3].
                licenceSeqList  = thridlist intersect commonLsit
            }

            (!strFilter1.isEmpty() && !strFilter2.isEmpty()) ->{
                var firstList = _licencesFirstFilter.get(strFilter1)!!
                var secondlist = _licencesSecondFilter.get(strFilter2)!!
                licenceSeqList  = firstList intersect secondlist

            }
        }


        licenceSeqList.forEach{
            val licenceDetail = _licensingData.get(it)
            if(licenceDetail != null) filteredLicence.add(licenceDetail)
        }

        return filteredLicence
    }

    private fun addHuntingRegulations(seasonName: String, seasonEditorial: ArrayList<MutableMap<String,String>>) {
        var seasonRegulationsMap = HashMap<String, List<String>>()
        var headingsList = ArrayList<String>()

        if(_regulationsDataMap.containsKey(seasonName))
            seasonRegulationsMap = _regulationsDataMap.get(seasonName)!!

        if(_regulationsHeadingsMap.containsKey(seasonName))
            headingsList = _regulationsHeadingsMap.get(seasonName)!!


        seasonEditorial.forEach {
            var heading = if(it.containsKey("heading")) it["heading"]!! else ""
            var data = if(it.containsKey("content")) it["content"]!! else ""

            data = data.replace("<p>", html_line_break_tag).replace("</p>", html_line_break_tag)

            var seasonRegData = mutableListOf<String>(data)

            seasonRegulationsMap.put(heading, seasonRegData)
            headingsList.add(heading)

        }
        _regulationsDataMap.put(seasonName, seasonRegulationsMap)
        _regulationsHeadingsMap.put(seasonName, headingsList)
    }

    private fun addFishingRegulations(speciesDisplayName: String, seasonEditorial: ArrayList<MutableMap<String,String>>) {
        var seasonRegulationsMap = HashMap<String, List<String>>()
        var headingsList = ArrayList<String>()
        if(_regulationsDataMap.containsKey(speciesDisplayName))
            seasonRegulationsMap = _regulationsDataMap.get(speciesDisplayName)!!

        if(_regulationsHeadingsMap.containsKey(speciesDisplayName))
            headingsList = _regulationsHeadingsMap.get(speciesDisplayName)!!

        seasonEditorial.forEach {
            var heading = if(it.containsKey("heading")) it["heading"]!! else ""
            var data = if(it.containsKey("content")) it["content"]!! else ""

            data = data.replace("<p>", html_line_break_tag).replace("</p>", html_line_break_tag)

            var seasonRegData = mutableListOf<String>(data)

            seasonRegulationsMap.put(heading, seasonRegData)
            headingsList.add(heading)

        }

        _regulationsDataMap.put(speciesDisplayName, seasonRegulationsMap)
        _regulationsHeadingsMap.put(speciesDisplayName, headingsList)
    }

    /**
     * Keeps one HTML string per primary and secondary category. Each call takes the previous text
     * and appends the bold tertiary label and the data. ("Deer","Bag","Limit","2") then
     * ("Deer","Bag","Note","x") leaves a single entry, "<b>Limit</b>2<b>Note</b>x". Headings are
     * not recorded here.
     */
    fun addRegulations(primaryCategory:String, secondaryCategory:String, tertiaryCategory:String, regulationData:String){
        var primarYCategoryMap = HashMap<String, List<String>>()
        var secondaryCategoryList:MutableList<String> = ArrayList<String>()
        var firstValue = ""
        if(_regulationsDataMap.containsKey(primaryCategory)) {
            primarYCategoryMap = _regulationsDataMap.get(primaryCategory)!!
            if(_regulationsDataMap.get(primaryCategory)!!.containsKey(secondaryCategory)) {
                // The stored list is cast, cleared and refilled in place, so it must be mutable;
                // lists created by this method are ArrayLists.
                secondaryCategoryList = _regulationsDataMap.get(primaryCategory)?.get(secondaryCategory)!! as MutableList<String>
                firstValue = secondaryCategoryList[0]
                secondaryCategoryList.clear()
            }
        }
        secondaryCategoryList.add(0, firstValue + html_bold_open_tag + tertiaryCategory + html_bold_close_tag + regulationData)
        primarYCategoryMap[secondaryCategory] = secondaryCategoryList
        _regulationsDataMap[primaryCategory] = primarYCategoryMap
    }

    /**
     * The !! throws NullPointerException for a category with no regulations; fetchRegulationsMap
     * lets callers check first.
     */
    fun fetchRegulations(primaryCategory: String): HashMap<String, List<String>>{
        return _regulationsDataMap.get(primaryCategory)!!
    }

    fun fetchRegulationsMap(): MutableMap<String, HashMap<String, List<String>>> {
        return _regulationsDataMap
    }

    fun fetchRegulationHeadingsMap(): MutableMap<String, ArrayList<String>> {
        return _regulationsHeadingsMap
    }

    /**
     * Id 1 picks the first filter, 2 the second, and any other id the third. getOrPut creates the
     * set on first use, and adding a seq already present changes nothing.
     */
    private fun updateFilterMap(filterMapId: Int, filterName: String, licenseSeq: Int){
        val filterMap = when {
            (filterMapId == 1) -> _licencesFirstFilter
            (filterMapId == 2)-> _licencesSecondFilter
            else -> _licencesThirdFilter
        }

        filterMap.getOrPut(filterName) {
            mutableSetOf()
        }.add(licenseSeq)

    }

    /**
     * Returns [title, url]. POI subtypes O, U and OC read the clicked POI card, and other subtypes
     * read the area card on screen. An empty choice falls back to the map-clicked POI, then to the
     * first element of _poiCardDataList, which throws IndexOutOfBoundsException when that list is
     * empty.
     */
    fun areaCardShareableUrl(subType: String): ArrayList<String>{
        var strTitle = ""
        var strUrl = ""
        var areaCardData: JsonObject? = null

        if(subType == "O" || subType == "U" || subType == "OC"){
            areaCardData = _clickedPoiCardJson.value
        } else {
            areaCardData = _areaCardJson
        }

        if(areaCardData == null || areaCardData.isEmpty())

            areaCardData = _poiClickedOnMap.value

        if(areaCardData == null || areaCardData.isEmpty())

            areaCardData = _poiCardDataList[0]


        if(areaCardData != null && areaCardData.isNotEmpty()){
            // area_info supplies the name when present, otherwise the card itself does. The name
            // falls back from area_name to title to station, and the uid falls back to gid.
            val areaInfoJson = if(areaCardData.containsKey("area_info")) Util.getJsonObjectFromJsData(areaCardData, "area_info") else areaCardData
            var areaName = Util.getStringFromJsonObject(areaInfoJson, "area_name")

            if(areaName.isEmpty())
                areaName = Util.getStringFromJsonObject(areaInfoJson, "title")

            if(areaName.isEmpty())
                areaName = Util.getStringFromJsonObject(areaInfoJson, "station")



            var speciesName = Util.getStringFromJsonObject(areaCardData, "display_name")
            var regionName = Util.getStringFromJsonObject(areaCardData, "region_name")

            var areaUID = Util.getStringFromJsonObject(areaCardData, "uid")
            if(areaUID.isEmpty())  areaUID = Util.getStringFromJsonObject(areaCardData, "gid") //For POI



            val header = Util.getStringFromJsonObject(areaCardData, "header")
            var reqAuthority = Util.getStringFromJsonObject(areaCardData, "card_type")

            // Only F, H, O, U and OC build a title and path. Any other subtype returns an empty
            // title and the bare base URL.
            when(subType){
                "F" -> {
                    reqAuthority = Util.getStringFromJsonObject(areaCardData, "reg_authority")
                    // For F the title uses reg_authority in place of card_type. uid u1 gives the
                    // path ?uid=u1&card_type=F.
                    strTitle = areaName + ", " + reqAuthority + ", " + regionName
                    strUrl = "?uid=" + areaUID + "&card_type=" + subType

                }

                "H" -> {
                    strTitle = areaName + ", " + speciesName + ", " + regionName
                    strUrl = "?uid=" + areaUID + "&card_type=" + subType
                }

                "O", "U", "OC" -> {
                    strUrl = "?uid=" + areaUID + "&card_type="+ subType
                    strTitle = areaName + ", " + header + ", " + regionName
                }
            }

            // Only an empty middle field collapses: "Lake, , North" becomes "Lake, North", while
            // an empty last field leaves a trailing comma and space.
            strTitle = strTitle.replace(", ,", ",") //remove extra commas left by empty fields
            strUrl = "https://search.outdoors.example/search" + strUrl


        }
        return arrayListOf(strTitle,strUrl)
    }

    /**
     * Set only from processAreaInfoJson and never reset by clearOldData. A card whose
     * percent_public is one character or less keeps the previous card's text.
     */
    private fun setAboutAreaContent(aboutArea: String) {
        _aboutArea = aboutArea
    }

    val aboutAreaContent: String get()  = _aboutArea

    fun setAreaArticlesContent(areaArticles: String) {
        _areaArticles = areaArticles
    }

    val areaArticlesContent: String get()  = _areaArticles

    fun fetchRelatedAreaCardsList() : ArrayList<JsonObject> {
        return _relatedAreaCards
    }

    private fun addAreaFeatures(featureName: String, featureValue: String) {
        _areaFeaturesList.add(AreaFeature(featureName, featureValue))
    }

    /**
     * Splits imageUrl on commas and strips backslashes from each piece, so "a.jpg,b.jpg" adds two
     * URL thumbnails with id 0. An empty string adds an id-only thumbnail only when imageId is
     * non-zero, and processAreaPhotosJsonData always passes 0.
     */
    private fun addPhotoVideoThumbNails(imageId: Int, imageUrl: String, allowDelete: Boolean) {

        for (imgurl in imageUrl.split(',')) {
            val fixedUrl = imgurl.replace("\\","")

            if (imageUrl.isNotEmpty()) {
                _photoVideoList.add(PhotoVideoThumbNail(0,fixedUrl,null, allowDelete))

            } else if(imageId != 0) {
                _photoVideoList.add(PhotoVideoThumbNail(imageId, "", null, allowDelete))
            }
        }
    }

    /**
     * Returns the live list that clearOldData and the photo parser clear in place.
     */
    fun fetchPhotoVideoList() : ArrayList<PhotoVideoThumbNail> {
        return _photoVideoList
    }

    /**
     * Returns the live list, filled by processAreaInfoJson and emptied in place by clearOldData.
     */
    fun fetchAreaFeatures() : ArrayList<AreaFeature> {
        return _areaFeaturesList
    }

}
