/*
 * Holds the search, collection, saved-media, map-layer and deep-link state that several screens
 * share, and turns server JSON into the in-memory maps those screens read. Search responses go
 * through processSearchResultJsonData or processOverlappingAreasJsonData, which add season dates
 * and an isFav mark to each card before storing it; the isFav mark comes from
 * _uidCollectionSeqMap. Collection responses go through processAndStoreCollectionsData, which
 * rebuilds _collectionDataMap and _uidCollectionSeqMap together. The favourite and removal methods
 * then keep those two maps in step as cards are saved or dropped. Most other members are signals:
 * a screen writes a value through a setter, and observers of the matching LiveData react to it.
 */
package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mapbox.mapboxsdk.geometry.LatLng
import com.garverel.farwide.DeepLinkCustomAreaData
import com.garverel.farwide.DeepLinkPointData
import com.garverel.farwide.Util
import com.garverel.farwide.screens.CollectionNameInfo

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonLiteral
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Every setter that writes a LiveData assigns value, which LiveData allows only on the main
 * thread. Assigning value notifies observers even when the new value equals the old one, so a flag
 * set to true twice fires twice. Most getters hand out the MutableLiveData or the mutable
 * collection itself, so callers can change stored state without going through this class.
 */
class SearchResultViewModel : ViewModel() {

    /**
     * This field and the uploading flag below start with no value, so an observer gets no callback
     * until a setter runs. Fields built with a starting value, such as MutableLiveData(false),
     * call a newly attached observer back with that value at once.
     */
    private val _profilePictureUpdatedFlag = MutableLiveData<Int>()
    val profilePictureUpdatedFlag: LiveData<Int> = _profilePictureUpdatedFlag

    private val _profilePictureUploadingFlag = MutableLiveData<Int>()
    val profilePictureUploadingFlag: LiveData<Int> = _profilePictureUploadingFlag

    fun setProfilePictureUploadingFlag(
        flagVal: Int
    ){
        _profilePictureUploadingFlag.value = flagVal
    }
    fun setProfilePictureUpdatedFlag(
        flagVal: Int
    ){
        _profilePictureUpdatedFlag.value = flagVal
    }

    /**
     * Holds the category last passed to setFetchMyFarwideSavedCardsFlag. It is exposed below as a
     * MutableLiveData rather than a read-only LiveData, so observers can also write the category
     * directly.
     */
    private val _fetchMyFarwideSavedCards = MutableLiveData<String>()

    fun setFetchMyFarwideSavedCardsFlag(
        category: String
    ){
        _fetchMyFarwideSavedCards.value = category
    }

    val fetchMyFarwideSavedCardsFlag : MutableLiveData<String>
    get() =_fetchMyFarwideSavedCards
    private val _updateProfileDataFlag = MutableLiveData<Boolean>()
    private val _setFirstLaunchFlag = MutableLiveData<Boolean>()

    fun setUpdateProfileDataChangedFlag(flag : Boolean){
        _updateProfileDataFlag.value = flag
    }

    fun setFirstLaunchFlag(flag : Boolean){
        _setFirstLaunchFlag.value = flag
    }

    /**
     * Returns the mutable LiveData, so a screen can both observe and set it. The
     * updateProfileDataChangedFlag property at the end of the class returns this same object.
     */
    fun getUpdateProfileDataChangedFlag(): MutableLiveData<Boolean>{
        return _updateProfileDataFlag
    }

    fun getAppFirstLaunchFlag(): MutableLiveData<Boolean>{
        return _setFirstLaunchFlag
    }

    private val _initWayPointDeepLinkFlag = MutableLiveData(false)
    val initWayPointDeepLinkFlag : LiveData<Boolean>
        get() =_initWayPointDeepLinkFlag

    /**
     * Starts with a DeepLinkPointData built from LatLng() and an empty string. An observer
     * attached before any deep link is handled is therefore called back once with that starting
     * value and has to tell it apart from a real link.
     */
    private val _initAreaShapeDeepLinkFlag = MutableLiveData(DeepLinkPointData(LatLng(),""))
    val initAreaShapeDeepLinkFlag : LiveData<DeepLinkPointData>
        get() =_initAreaShapeDeepLinkFlag

    /**
     * This field and _initLineDeepLinkFlagInNav start from separate DeepLinkCustomAreaData objects
     * and each has its own setter, so setting one never notifies observers of the other.
     */
    private val _initLineDeepLinkFlag = MutableLiveData(DeepLinkCustomAreaData("","","","",""))
    val initLineDeepLinkFlag : LiveData<DeepLinkCustomAreaData>
        get() =_initLineDeepLinkFlag

    private val _initLineDeepLinkFlagInNav = MutableLiveData(DeepLinkCustomAreaData("","","","",""))
    val initLineDeepLinkFlagInNav : LiveData<DeepLinkCustomAreaData>
        get() =_initLineDeepLinkFlagInNav

    private val _initAreaCardDeepLinkFlag = MutableLiveData(false)
    val initAreaCardDeepLinkFlag : LiveData<Boolean>
        get() =_initAreaCardDeepLinkFlag

    /**
     * Both event fields here are exposed only through getInitEventHashmap and
     * getInitEventLinesPolygons, which return the mutable LiveData. They have no starting value,
     * so observers stay silent until a setter runs.
     */
    private val _initGetEventsLayersHashmap = MutableLiveData<HashMap<String, ArrayList<String>>>()
    private val _initGetEventsLayersLinesPolygons = MutableLiveData<JsonArray>()

    /**
     * Starts as an empty string, which a newly attached observer of initDeepLinkTypeFlag receives
     * at once.
     */
    private val _initDeepLinkTypeFlag = MutableLiveData("")
    val initDeepLinkTypeFlag : LiveData<String>
        get() =_initDeepLinkTypeFlag

    fun setInitWayPointDeepLinkFlag(flag : Boolean){
        _initWayPointDeepLinkFlag.value = flag
    }
    fun setInitAreaShapeDeepLinkFlag(flag : DeepLinkPointData){
        _initAreaShapeDeepLinkFlag.value = flag
    }

    fun setInitLineDeepLinkFlag(flag : DeepLinkCustomAreaData){
        _initLineDeepLinkFlag.value = flag
    }
    fun setInitLineDeepLinkFlagInNav(flag : DeepLinkCustomAreaData){
        _initLineDeepLinkFlagInNav.value = flag
    }
    fun setInitAreaCardDeepLinkFlag(flag : Boolean){
        _initAreaCardDeepLinkFlag.value = flag
    }

    fun setInitDeepLinkTypeFlag(type : String){
        _initDeepLinkTypeFlag.value = type
    }

    private val _searchDataReadyFlag = MutableLiveData<Int>()
    private val _tabTitlesReadyFlag = MutableLiveData<Boolean>()
    private val _subCatDataReadyFlag = MutableLiveData<Boolean>()
    private val _uidFavStatusChangedFlag = MutableLiveData<Boolean>()
    private val _overLappingAreaUidFavStatusChangedFlag = MutableLiveData<Boolean>()
    private val _addToCollectionFlag = MutableLiveData<Boolean>()
    private val _newCollectionAddedFlag = MutableLiveData<Boolean>()
    private val _newRefreshCollectionAddedFlag = MutableLiveData<Boolean>()
    private val _refreshAlbumDataFlag = MutableLiveData<Boolean>()
    private val _refreshMapLayerDataFlag = MutableLiveData<Boolean>()
    private val _refreshCollectionDataFlag = MutableLiveData<Boolean>()
    private val _moveMapToSelectedRegionFlag = MutableLiveData<Boolean>()
    /**
     * Starts at 0, so observers of getShowHideAssociateMapLayerFlag get 0 when they attach, before
     * setShowHideAssociateMapLayerFlag is ever called.
     */
    private val _associateMapLayerDataReadyFlag = MutableLiveData(0)
    private val _allSavedCardsDisplayCategory = MutableLiveData("")
    /**
     * _collectionDataChangedSeq carries the seq of the collection whose data changed. It has no
     * starting value, so it notifies observers only once set.
     */
    private val _collectionDataChangedSeq   = MutableLiveData<Int>()
    private val _clickedOverlappingCardJson   = MutableLiveData<JsonObject>()
    private val _collectionDataReadyFlag    = MutableLiveData<Boolean>()
    /**
     * Written by setHuntingSearchResultRawDataMap and read back by
     * getHuntingSearchResultRawDataMap; the fishing map two lines down works the same way. This
     * class only stores these raw maps and never parses them.
     */
    private val _searchResultRawDataMap   = MutableLiveData<Map<String,String>>()
    private val _searchResultJson   = MutableLiveData<JsonObject>()
    private val _fishingSearchResultRawDataMap  = MutableLiveData<Map<String,String>>()
    /**
     * Result cards keyed by tab name, in the order each tab was first filled. The LinkedHashMap
     * keeps that order for anyone iterating getSearchResultDataMap. processSearchResultJsonData
     * clears the map on a new search; otherwise it appends to one tab's list.
     */
    private val _searchResultMap : MutableMap<String,ArrayList<JsonObject>> = LinkedHashMap()
    // The result tabs whose list has been asked for in the current search, so each is asked once.
    val askedSearchCategories = mutableSetOf<String>()
    /**
     * Cards from the last processOverlappingAreasJsonData call. While this list is non-empty,
     * getClickedAreaJsonFromSearchResult searches it instead of the search tabs.
     */
    private val _overlappingAreasList : ArrayList<JsonObject> = arrayListOf<JsonObject>()
    //<Collection Seq ,<Collection Type ,<Uid  ,Uid's JsonObject>>>
    private val _collectionDataMap: MutableMap<Int, MutableMap<String, MutableMap<String,JsonObject>>> = LinkedHashMap()
    /**
     * Rebuilt by processAndStoreCollectionsData with a seq-0 My Collection entry first. The
     * setters change this list in place, so lists obtained from getCollectionNamesList follow
     * those changes.
     */
    private val _collectionNamesList: ArrayList<CollectionNameInfo> = arrayListOf()
    /**
     * Filled only on a new search, from the suggestions categories array. Each key maps to the
     * string contents of its array value.
     */
    private val _fishingSearchCategories: MutableMap<String, List<String>> = LinkedHashMap()
    // Create a Map with category name as the key and objects as the values
    private val overlaysDataMap = HashMap<String, List<OverlayInfo>>()
    /**
     * Holds the left-rail entries of the current search. clearOldData, clearPreviousSearchData,
     * resetAll and every new search clear it.
     */
    private val _leftRailList : ArrayList<LeftRail> = arrayListOf<LeftRail>()
    private var _associatedMapLayerSearchResultList = arrayListOf<JsonElement>()
    //<Uid ,<Collection Seq>>
    private val _uidCollectionSeqMap: MutableMap<String, MutableSet<Int>> = LinkedHashMap()
    private var _currentSubCategory = ""
    private var _currentSearchCategory = ""
    private var _currentActiveCollectionSearchType = 0
    private var _isAddToCollectionSearchActive = false
    /**
     * Starts at Util.ZERO_SEARCH_NOT_ACTIVE. Only setCurrentActiveZeroSearchType changes it,
     * independently of _isZeroSearchActive.
     */
    private var _currentActiveZeroSearchType = Util.ZERO_SEARCH_NOT_ACTIVE
    private var _isZeroSearchActive = false
    private var _enableBackButton = false
    private var _currentStateCode = ""
    private var _searchKeyword = ""
    /**
     * Starts true, so the first processSearchResultJsonData call rebuilds the tabs even if
     * setSearchParameters was never called.
     */
    private var _isNewSearch: Boolean = true
    private var _searchedStateZoomLevel: Double = 0.0
    private var _lastClickedTabPos: Int = 0
    /**
     * One LocationInfo instance that setLastLocationValues reuses on every call. The object handed
     * out by getLastLocationValues changes with later calls rather than staying a snapshot.
     */
    private val _lastLocationInfo = LocationInfo()
    private val _locationLiveData  = MutableLiveData<LocationInfo>()
    private val _hasMapMoved   = MutableLiveData<Boolean>()
    private val _notifyMapMovedToCollectionView   = MutableLiveData<Boolean>()
    private var _searchedStateLatLng: LatLng = LatLng()
    private val _clickedCollectionData   = MutableLiveData<CollectionNameInfo>()

    private var _userSavedPhotosList = arrayListOf<JsonElement>()
    /**
     * Maps album name to that album's photo elements. processAndStoreUserSavedCardMediaAndPoiData
     * rebuilds it, and setSavedPhotosMap replaces its whole contents.
     */
    private var _userSavedPhotosMap: MutableMap<String,ArrayList<JsonElement>> = mutableMapOf()
    private var _userSavedAlbumsList = arrayListOf<JsonElement>()

    /**
     * The event fields from here on start with an empty string or false, so a newly attached
     * observer is called back at once with that value. _initFromAccessPoint and
     * _initEventIDForEventList have no starting value and stay silent until set.
     */
    private val _initFromEvents = MutableLiveData("")
    val initFromEvents: LiveData<String>
        get() = _initFromEvents

    private val _eventDetailsFromSource = MutableLiveData<String>("")
    val eventDetailsFromSource: LiveData<String>
        get() = _eventDetailsFromSource

    private val _initFromEventsDetailsID = MutableLiveData("")
    val initFromEventsDetailsID: LiveData<String>
        get() = _initFromEventsDetailsID

    private val _initFromEventName= MutableLiveData("")
    val initFromEventName: LiveData<String>
        get() = _initFromEventName

    private val _initFromAccessPoint= MutableLiveData<JsonObject>()

    fun setInitFromAccessPoint(flag: JsonObject) {
        _initFromAccessPoint.value = flag
    }

    fun getInitFromAccessPoint(): MutableLiveData<JsonObject>{
        return _initFromAccessPoint
    }

    private val _initFromEventsFromMap= MutableLiveData("")
    val initFromEventsFromMap: LiveData<String>
        get() = _initFromEventsFromMap

    private val _sourceFromEventsFlag= MutableLiveData(false)
    val sourceFromEventsFlag: LiveData<Boolean>
        get() = _sourceFromEventsFlag

    private val _initResetEventMapPoints= MutableLiveData("")
    val initResetEventMapPoints: LiveData<String>
        get() = _initResetEventMapPoints

    private val _initEventIDForEventList= MutableLiveData<JsonObject>()

    fun getInitSetEventIDForEventList(): MutableLiveData<JsonObject>{
        return _initEventIDForEventList
    }


    private val _initExploreHideEventIconOnClick= MutableLiveData("")
    val initExploreHideEventIconOnClick : LiveData<String>
        get() = _initExploreHideEventIconOnClick

    fun setInitFromEvents(flag : String){
        _initFromEvents.value = flag
    }

    /**
     * Writes _sharedOfflineMapURI, which is declared further down. This works because the method
     * can only run after construction has finished, when every property is initialized.
     */
    fun setSharedOfflineMapURIData(sharedMap : String){
        _sharedOfflineMapURI.value = sharedMap
    }

    fun seteventDetailsScreenSource(flag : String){
        _eventDetailsFromSource.value = flag
    }

    fun setInitFromEventsDetailsID(flag : String){
        _initFromEventsDetailsID.value = flag
    }

    private val _attachEventMemAdapter= MutableLiveData(false)
    val attachEventMemAdapter: LiveData<Boolean>
        get() = _attachEventMemAdapter

    private val _sourceFromDeepLinkEventsFlag= MutableLiveData(false)
    val sourceFromDeepLinkEventsFlag: LiveData<Boolean>
        get() = _sourceFromDeepLinkEventsFlag

    fun setSourcefromDeepLinkEvent(flag : Boolean){
        _sourceFromDeepLinkEventsFlag.value = flag
    }
    fun setInitFromEventName(flag : String){
        _initFromEventName.value = flag
    }
    fun setInitFromEventsFromMap(flag : String){
        _initFromEventsFromMap.value = flag
    }

    fun setInitSourcefromEvents(flag : Boolean){
        _sourceFromEventsFlag.value = flag
    }

    fun setInitResetMapEventPoints(flag : String){
        _initResetEventMapPoints.value = flag
    }

    fun setInitExploreHideEventIconOnClick(flag : String){
        _initExploreHideEventIconOnClick.value = flag
    }

    /**
     * Returns the current value rather than the LiveData. The field starts at false, so this reads
     * false until set, even though the return type is nullable.
     */
    fun getInitSourceFromEvents(): Boolean? {
        return _sourceFromEventsFlag.value
    }

    private val _sourceFromEventsDeepLink= MutableLiveData("")
    val sourceFromEventsDeepLink: LiveData<String>
        get() = _sourceFromEventsDeepLink

    fun setInitSourcefromEventsDeepLink(flag : String){
        _sourceFromEventsDeepLink.value = flag
    }

    private val _sharedOfflineMapURI= MutableLiveData("")
    val sharedOfflineMapURI: LiveData<String>
        get() = _sharedOfflineMapURI

    private val _sourceFromToEvent= MutableLiveData(false)
    val sourceFromToEvent: LiveData<Boolean>
        get() = _sourceFromToEvent

    fun setInitSourcefromToEvent(flag : Boolean){
        _sourceFromToEvent.value = flag
    }

    fun setCurrentActiveZeroSearchType(type : Int){
        _currentActiveZeroSearchType = type
    }

    fun getCurrentActiveCollectionSearchType() : Int{
        return _currentActiveCollectionSearchType
    }

    fun setCollectionSearchActiveFlag(flag : Boolean){
        _isAddToCollectionSearchActive = flag
    }

    fun getCollectionSearchActiveFlag() : Boolean{
        return _isAddToCollectionSearchActive
    }

    fun getCurrentActiveZeroSearchType() : Int{
        return _currentActiveZeroSearchType
    }

    /**
     * The zero-search and collection-search state are plain fields, not LiveData. Changing them
     * notifies no one, so readers have to call the getters.
     */
    fun setZeroSearchActiveFlag(flag : Boolean){
        _isZeroSearchActive = flag
    }

    fun getZeroSearchActiveFlag() : Boolean{
        return _isZeroSearchActive
    }

    fun setCurrentStateCode(stateCode : String){
        _currentStateCode = stateCode
    }

    fun getCurrentStateCode() : String{
        return _currentStateCode
    }

    fun getMapLayersData() : HashMap<String, List<OverlayInfo>>{
        return overlaysDataMap
    }

    fun getRefreshedMapLayerDataFlag(): MutableLiveData<Boolean> {
        return _refreshMapLayerDataFlag
    }

    fun setRefreshMapLayerDataFlag(
            flag: Boolean
    ){
        _refreshMapLayerDataFlag.value = flag
    }

    fun setRefreshAlbumDataFlag(
            flag: Boolean
    ){
        _refreshAlbumDataFlag.value = flag
    }

    fun getRefreshAlbumDataFlag(): MutableLiveData<Boolean> {
        return _refreshAlbumDataFlag
    }

    /**
     * Empties the result, collection, names and saved-media holders. It leaves
     * _uidCollectionSeqMap, askedSearchCategories, overlaysDataMap, the search strings and every
     * LiveData untouched. Cards parsed afterwards can therefore still be marked isFav from the old
     * index, and no observer learns of the clear.
     */
    fun clearOldData(){
        _overlappingAreasList.clear()
        _searchResultMap.clear()
        _fishingSearchCategories.clear()
        _leftRailList.clear()
        _collectionDataMap.clear()
        _userSavedPhotosList.clear()
        _userSavedPhotosMap.clear()
        _userSavedAlbumsList.clear()
        _collectionNamesList.clear()
    }

    /**
     * Copies into the existing list instead of replacing it, so lists obtained earlier from
     * getCollectionNamesList show the new contents. The argument list itself is not kept.
     */
    fun setCollectionNamesList(collectionData : ArrayList<CollectionNameInfo>){
        _collectionNamesList.clear()
        _collectionNamesList.addAll(collectionData)
    }
    fun addNewCollectionToCollectionNamesList(collectionData : CollectionNameInfo){
        _collectionNamesList.add(collectionData)
    }

    fun getCollectionNamesList() :  ArrayList<CollectionNameInfo> {
        return _collectionNamesList
    }

    /**
     * Clears the stored map, then copies the entries in, so the caller's map is not kept. The
     * photo lists inside the entries are the caller's own list objects, though, and remain shared.
     */
    fun setSavedPhotosMap(photosMap : Map<String,ArrayList<JsonElement>>){
        _userSavedPhotosMap.clear()
        _userSavedPhotosMap.putAll(photosMap)
    }

    /**
     * For an existing album this returns the stored list itself. A missing album returns a new
     * empty list that is never stored, so adding to that list changes nothing here.
     */
    fun getSavedPhotosList(albumName : String) : ArrayList<JsonElement>{
        return if(_userSavedPhotosMap.containsKey(albumName)){
            _userSavedPhotosMap[albumName] ?: ArrayList()
        }else{
            ArrayList()
        }
    }

    /**
     * Looks up the album by the element's album_name and removes the first photo equal to json
     * from that album. An unknown album does nothing.
     */
    fun removePhotoDataFromAlbumMap(json: JsonElement){

        val albumName: String = Util.getStringFromJsonObject(
                json.jsonObject,
                "album_name"
        )
        if (_userSavedPhotosMap.containsKey(albumName)) {
                _userSavedPhotosMap[albumName]?.remove(json)
        }
    }

    /**
     * Drops the whole album from the photo map. The album's entry in _userSavedAlbumsList stays
     * until processAndStoreUserSavedCardMediaAndPoiData or setSavedAlbumsList replaces that list.
     */
    fun removeAlbumDataFromAlbumMap(json: JsonElement){

        val albumName: String = Util.getStringFromJsonObject(
                json.jsonObject,
                "album_name"
        )
        if (_userSavedPhotosMap.containsKey(albumName)) {
            _userSavedPhotosMap.remove(albumName)
        }
    }


    fun getSavedPhotosMap() : Map<String,ArrayList<JsonElement>>{
        return _userSavedPhotosMap
    }

    fun setSavedAlbumsList(albumsList : ArrayList<JsonElement>){
        _userSavedAlbumsList.clear()
        _userSavedAlbumsList.addAll(albumsList)
    }

    fun getSavedAlbumsList() : ArrayList<JsonElement>{
        return _userSavedAlbumsList
    }

    /**
     * Plain field; the backButtonFlag property at the end of the class reads and writes the same
     * value.
     */
    fun setBackButtonFlag(flag : Boolean){
        _enableBackButton = flag
    }

    fun isBackButtonFlagEnabled() : Boolean{
        return _enableBackButton
    }

    /**
     * Returns the union of the ids in every category of one collection, the same result as
     * getCollectionUidsSet. An unknown seq gives an empty set.
     */
    fun getCollectionUIDsByCollectionSeq(collectionSeq:Int) : Set<String>{
        val collectionUIDsSet: MutableSet<String> = mutableSetOf()
        if (_collectionDataMap.containsKey(collectionSeq)) {
             _collectionDataMap[collectionSeq]?.entries?.forEach { innerMap ->
                collectionUIDsSet.addAll(innerMap.value.keys)
            }
        }else{
            return mutableSetOf()
        }
        return collectionUIDsSet
    }

    fun setAddToCollectionFlag(
            flag: Boolean
    ){
        _addToCollectionFlag.value = flag
    }

    fun getAddToCollectionFlag(): MutableLiveData<Boolean>{
         return _addToCollectionFlag
    }

    fun setInitEventHashmap(
            eventLayersMap: HashMap<String, ArrayList<String>>
    ){
        _initGetEventsLayersHashmap.value = eventLayersMap
    }

    fun getInitEventHashmap(): MutableLiveData<HashMap<String, ArrayList<String>>>{
        return _initGetEventsLayersHashmap
    }

    fun setInitEventLinesPolygons(
            linesPolygons: JsonArray
    ){
        _initGetEventsLayersLinesPolygons.value = linesPolygons
    }

    fun getInitEventLinesPolygons(): MutableLiveData<JsonArray>{
        return _initGetEventsLayersLinesPolygons
    }

    /**
     * Setting the same seq again still notifies observers, since LiveData does not compare values.
     */
    fun setCollectionDataChangedSeq(
            collectionSeq: Int
    ){
        _collectionDataChangedSeq.value = collectionSeq
    }

    fun getCollectionDataChangedSeq(): MutableLiveData<Int>{
        return _collectionDataChangedSeq
    }

    fun setNewCollectionAddedFlag(
            flag: Boolean
    ){
        _newCollectionAddedFlag.value = flag
    }

    fun getNewCollectionAddedFlag(): MutableLiveData<Boolean>{
        return _newCollectionAddedFlag
    }

    fun setRefreshCollectionAddedFlag(
            flag: Boolean
    ){
        _newRefreshCollectionAddedFlag.value = flag
    }

    fun getRefreshCollectionAddedFlag(): MutableLiveData<Boolean>{
        return _newRefreshCollectionAddedFlag
    }

    /**
     * Removes uid from every category of that collection, then removeUidFromSavedItems drops the
     * seq from uid's index entry. If the seq has no entry in _collectionDataMap, nothing happens,
     * even when the uid index lists that seq.
     */
    fun removeCardFromCollectionHash(collectionSeq:Int, uid:String){
        if (_collectionDataMap.containsKey(collectionSeq)){
           _collectionDataMap[collectionSeq]?.entries?.forEach {
                it.value.remove(uid)
            }
            removeUidFromSavedItems(uid,collectionSeq)
        }
    }

    private fun removeUidFromCollection(uid: String, collection: ArrayList<JsonElement>){
        var idxOfCollection = -1
        collection.forEachIndexed{ index, cardJson ->
            if (cardJson.jsonObject["uid"]!!.content.contentEquals(uid)) {
                idxOfCollection = index
            }
        }
        if (idxOfCollection >= 0){
            collection.removeAt(idxOfCollection)
        }
    }

    fun setClickedCollectionInfo(clickedCollectionData : CollectionNameInfo){
        _clickedCollectionData.value = clickedCollectionData
    }

    fun getClickedCollectionInfo(): MutableLiveData<CollectionNameInfo> {
        return _clickedCollectionData
    }

    fun setClickedOverlappingCardInfo(huntingAreaCardData : JsonObject){
        _clickedOverlappingCardJson.value = huntingAreaCardData
    }

    fun getClickedOverlappingCardInfo(): MutableLiveData<JsonObject> {
        return _clickedOverlappingCardJson
    }

    fun setLastClickedTabPos(pos : Int){
        _lastClickedTabPos = pos
    }

    fun getLastClickedTabPos() : Int{
        return _lastClickedTabPos
    }
    /**
     * Clears only the keyword and the left rail; the tab lists and _isNewSearch keep their state.
     */
    fun clearPreviousSearchData(){
        _searchKeyword = ""
        _leftRailList.clear()
    }

    fun setSearchKeyword(kw : String){
        _searchKeyword = kw
    }

    fun getSearchKeyword() : String{
        return _searchKeyword
    }

    /**
     * Empties _currentSubCategory. processSearchResultJsonData then reads it as View All when no
     * catName is given, while getClickedAreaJsonFromSearchResult and updateUidFavStatus skip the
     * search tabs while it is empty.
     */
    fun resetAll(){
        _currentSubCategory = ""
        _leftRailList.clear()
    }

    fun setSubCategoryDataReadyFlag( flag : Boolean ){
        _subCatDataReadyFlag.value = flag
    }

    fun getSubCategoryDataReadyFlag(): LiveData<Boolean> {
        return _subCatDataReadyFlag
    }

    /**
     * Stores the tab context that processSearchResultJsonData reads. An empty searchCat keeps the
     * previous category, and an empty subCat becomes View All, so after this call
     * _currentSubCategory is never empty. Call it before processing a response, because
     * isNewSearch decides whether the tabs are rebuilt or appended to.
     */
    fun setSearchParameters(searchCat : String, subCat : String, isNewSearch : Boolean){
        if(searchCat.isNotEmpty()){
            _currentSearchCategory = searchCat
        }
        _currentSubCategory = if(subCat.isEmpty()) {
            "View All"
        } else {
            subCat
        }
        _isNewSearch = isNewSearch
    }

    fun isNewSearch() : Boolean {
        return _isNewSearch
    }

    fun getSearchSubCategory() : String{
        return _currentSubCategory
    }

    fun getSearchCategory() : String{
        return _currentSearchCategory
    }

    /**
     * processSearchResultJsonData also sets this flag, with 1, 2 or 3.
     */
    fun setSearchResultDataReadyForMapFlag(flag : Int){
        _searchDataReadyFlag.value = flag
    }

    fun getSearchResultDataReadyForMapFlag(): MutableLiveData<Int> {
        return _searchDataReadyFlag
    }

    fun setSearchResultTabTitlesFlag(flag : Boolean){
        _tabTitlesReadyFlag.value = flag
    }

    fun getSearchResultTabTitlesFlag(): MutableLiveData<Boolean> {
        return _tabTitlesReadyFlag
    }

    fun setHuntingSearchResultRawDataMap(dataMap : Map<String,String>){
        _searchResultRawDataMap.value = dataMap
    }
    /**
     * Overwrites the fields of the one shared LocationInfo and then sets it as the LiveData value.
     * Observers therefore receive the same object on every call, with new field values.
     */
    fun setLastLocationValues(ne : LatLng, sw : LatLng, center: LatLng, zoomLevel : Double){
        _lastLocationInfo.neBBLatLng=ne
        _lastLocationInfo.swBBLatLng=sw
        _lastLocationInfo.curCenter=center
        _lastLocationInfo.zoomLevel = zoomLevel
        _locationLiveData.value  = _lastLocationInfo
    }

    fun getLastLocationValues(): LocationInfo{
        return _lastLocationInfo
    }

    fun getLastLocation(): MutableLiveData<LocationInfo> {
        return _locationLiveData
    }
    fun setFishingSearchResultRawDataMap(dataMap : Map<String,String>){
        _fishingSearchResultRawDataMap.value = dataMap
    }

    /**
     * The cast succeeds because _fishingSearchCategories is a LinkedHashMap, which is a HashMap
     * subclass. Callers get the live map in insertion order, and any changes they make land here.
     */
    fun getFishingSearchCategories() : HashMap<String,List<String>>{
        return _fishingSearchCategories as HashMap<String, List<String>>
    }

    fun getHuntingSearchResultRawDataMap(): MutableLiveData<Map<String,String>>{
        return _searchResultRawDataMap
    }

    fun getFishingSearchResultRawDataMap(): MutableLiveData<Map<String,String>>{
        return _fishingSearchResultRawDataMap
    }

    fun getSearchResultDataMap(): Map<String,ArrayList<JsonObject>>{
        return _searchResultMap
    }

    /**
     * The tab is chosen in order: a non-empty catName, else _currentSubCategory, else View All. An
     * empty areaCardDataMap does nothing at all and sets no flag.
     */
    fun processSearchResultJsonData(areaCardDataMap : JsonObject, catName : String){
        if( areaCardDataMap.isNotEmpty() ) {
            val catNameStr: String = if(catName.isEmpty()){
                _currentSubCategory.ifEmpty {
                    "View All"
                }
            }else{catName}

            if( isNewSearch() ) { // Create new set of search results, otherwise append to existing set.
                // A new search drops all tabs, the asked-tab set and the left rail before anything
                // else. A response with no data therefore still leaves empty results, and the
                // tab-title flag below still fires.
                _searchResultMap.clear()
                askedSearchCategories.clear()
                _leftRailList.clear()
                val leftRailJson = Util.getJsonArrayFromJsData(areaCardDataMap,"leftRail" )

                // Each leftRail entry becomes a LeftRail from its cat and count. A count that
                // toInt cannot read throws inside the try and ends the loop, so rails added before
                // it stay and later ones are lost.
                if( leftRailJson.isNotEmpty() ) {
                    try {
                        for (leftRail in leftRailJson) {
                            addLeftRail(
                                    Util.getStringFromJsonObject(leftRail.jsonObject, "cat"),
                                    Util.getStringFromJsonObject(leftRail.jsonObject, "count").toInt()
                            )
                        }
                    } catch (e:Exception){
                    }
                }

                _fishingSearchCategories.clear()
                // Each suggestion is an object whose array-valued entries become a key mapped to
                // the list of their string contents. Entries with other value types are skipped,
                // and a key seen again in a later suggestion replaces the earlier list. Example:
                // {Trout: [Lake, River]} stores Trout mapped to [Lake, River].
                val suggestionsJson = Util.getJsonArrayFromJsData(areaCardDataMap, arrayListOf("suggestions","categories"))
                if(suggestionsJson.isNotEmpty()){
                    for(suggestion in suggestionsJson){
                        for (data in suggestion.jsonObject) {
                            val key = data.key
                            val valuesList: List<String>
                            if (data.value is JsonArray) {
                                val jsonArray = data.value.jsonArray
                                valuesList = jsonArray.map { it.content }
                                _fishingSearchCategories[key] = valuesList
                            }
                        }
                    }

                }
            }
            // Parses the mutated org.json text back into a kotlinx JsonObject, which is the form
            // stored in the tab lists.
            val json = Json(JsonConfiguration.Stable)
            val jsonData = Util.getJsonArrayFromJsData(areaCardDataMap,"data")
            var cartCategoryType = ""
            if(jsonData.isNotEmpty()) {
                // Only the first card's sub_type decides which ready value is posted at the end,
                // even if later cards differ.
                cartCategoryType = Util.getStringFromJsonObject(jsonData[0].jsonObject,"sub_type")
                for (result in jsonData) {
                    val jsonSearchResult = result.jsonObject
                    // Each card is copied into an org.json JSONObject so that season fields and
                    // isFav can be put into it; the kotlinx JsonObject itself is immutable.
                    val jsObj = JSONObject(result.toString())
                    try {
                        val resultUid = Util.getStringFromJsonObject(jsonSearchResult, "uid")
                        // The seasons value is a string that holds JSON, so it is parsed
                        // separately. A malformed string, or a date that does not fit the parser's
                        // pattern, throws; the catch below then drops only that card and the loop
                        // goes on.
                        val openSeasonsJsonString = Util.getStringFromJsonObject(jsonSearchResult,"seasons")
                        if(openSeasonsJsonString.isNotEmpty()) {
                            val openSeasonsJson =
                                Json(JsonConfiguration.Stable).parseJson(openSeasonsJsonString).jsonArray
                            if (openSeasonsJson.isNotEmpty()) {
                               fetchOpenClosedSeasonList(jsObj,openSeasonsJson)
                            }

                        }
                        // Only ever sets isFav to true. A card whose uid has no index entry keeps
                        // whatever isFav the server sent, or none.
                        if (_uidCollectionSeqMap.containsKey(resultUid)) {
                            jsObj.put("isFav",true)
                        }
                        // When isNewSearch is false, the card is appended to the tab's existing
                        // list, so successive pages accumulate. The list is stored only after a
                        // card has been added, so this code never maps a tab to an empty list.
                        val jsonArray = if(_searchResultMap.containsKey(catNameStr)){
                            _searchResultMap[catNameStr]
                        }else{
                            arrayListOf<JsonObject>()
                        }
                        jsonArray?.add(json.parseJson(jsObj.toString()).jsonObject)
                        if (!jsonArray.isNullOrEmpty()) {
                            _searchResultMap[catNameStr] = jsonArray
                        }
                    }catch (e:java.lang.Exception){
                        e.printStackTrace()
                    }
                }
            }
            // The tab-title flag is signalled after a new search has stored its cards, so
            // observers read a filled map.
            if( isNewSearch() ) {
                _tabTitlesReadyFlag.value = true
            }

            // Posts 1 for sub_type H, 2 for F, and 3 for anything else, including an empty data
            // array, where cartCategoryType stays empty.
            when (cartCategoryType) {
                "H" -> {
                    _searchDataReadyFlag.value = 1
                }
                "F" -> {
                    _searchDataReadyFlag.value = 2
                }
                else -> {
                    _searchDataReadyFlag.value = 3
                }
            }
        }
    }

    fun getOverlappingAreas() : ArrayList<JsonObject>{
        return _overlappingAreasList
    }

    /**
     * Replaces and never appends: the list is cleared first, so an empty response leaves no
     * overlapping areas and getClickedAreaJsonFromSearchResult falls back to the search tabs. Each
     * card gets the same season and isFav enrichment as in processSearchResultJsonData, and a card
     * that throws is skipped. No LiveData is set here.
     */
    fun processOverlappingAreasJsonData(areaCardDataMap : JsonObject){
        _overlappingAreasList.clear()
        if( areaCardDataMap.isNotEmpty() ) {
            val json = Json(JsonConfiguration.Stable)
            val jsonData = Util.getJsonArrayFromJsData(areaCardDataMap,"data")
            if(jsonData.isNotEmpty()) {
                for (result in jsonData) {
                    val jsonAreaResult = result.jsonObject
                    val jsObj = JSONObject(result.toString())
                    try {
                        val resultUid = Util.getStringFromJsonObject(jsonAreaResult, "uid")
                        val openSeasonsJsonString = Util.getStringFromJsonObject(jsonAreaResult,"seasons")
                        if(openSeasonsJsonString.isNotEmpty()) {
                            val openSeasonsJson =
                                Json(JsonConfiguration.Stable).parseJson(openSeasonsJsonString).jsonArray
                            if (openSeasonsJson.isNotEmpty()) {
                                fetchOpenClosedSeasonList(jsObj,openSeasonsJson)
                            }
                        }
                        if (_uidCollectionSeqMap.containsKey(resultUid)) {
                            jsObj.put("isFav",true)
                        }
                        _overlappingAreasList.add(json.parseJson(jsObj.toString()).jsonObject)
                    }catch (e:java.lang.Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun clearOverlappingAreasResult(){
        _overlappingAreasList.clear()
    }
    fun clearSearchResult(){
        _searchResultMap.clear()
    }
    /**
     * Searches the overlapping areas when there are any, else only the current subcategory's tab,
     * and returns the first card whose uid matches. Cards stored under an explicit catName that
     * differs from _currentSubCategory are not reached. Returns null when nothing matches or a
     * lookup throws.
     */
    fun getClickedAreaJsonFromSearchResult(uid : String): JsonObject?{
        try{
            val arrayToSearch = if(_overlappingAreasList.isNotEmpty()){
                _overlappingAreasList
            }else{
                if (_searchResultMap.isNotEmpty() && _currentSubCategory.isNotEmpty()) {
                    _searchResultMap[_currentSubCategory] ?: arrayListOf()
                } else {
                    arrayListOf()
                }
            }
            if(arrayToSearch.isNotEmpty()){
                for(card in arrayToSearch){
                    if(uid.contentEquals(Util.getStringFromJsonObject(card,"uid"))){
                        return card
                    }
                }
            }
        }catch (e:java.lang.Exception){
            return null
        }
        return null
    }

    fun getCollectionDataReadyFlag(): MutableLiveData<Boolean> {
        return _collectionDataReadyFlag
    }

    fun getOverlappingAreasFavStatusChanged(): MutableLiveData<Boolean> {
        return _overLappingAreaUidFavStatusChangedFlag
    }
    fun setOverlappingAreasFavStatusChanged(flag : Boolean){
        _overLappingAreaUidFavStatusChangedFlag.value = flag
    }

    fun setUidFavStatusChangedFlag(flag : Boolean){
        _uidFavStatusChangedFlag.value = flag
    }
    fun getUidFavStatusChangedFlag(): MutableLiveData<Boolean> {
        return _uidFavStatusChangedFlag
    }

    fun setSearchResultJsonData(jsonData: JsonObject) {
        _searchResultJson.value=jsonData
    }

    fun getSearchResultJsonData(): MutableLiveData<JsonObject> {
        return _searchResultJson
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getAssociatedMapLayerSearchResultList.
     */
    fun setAssociatedMapLayerSearchResultList(dataList : ArrayList<JsonElement>){
        _associatedMapLayerSearchResultList = dataList
    }

    fun getAssociatedMapLayerSearchResultList() : ArrayList<JsonElement>{
        return _associatedMapLayerSearchResultList
    }

    fun setShowHideAssociateMapLayerFlag(flag :Int){
        _associateMapLayerDataReadyFlag.value = flag
    }

    fun getShowHideAssociateMapLayerFlag(): MutableLiveData<Int> {
        return _associateMapLayerDataReadyFlag
    }

    fun setMoveMapToSelectedRegionFlag(flag :Boolean){
        _moveMapToSelectedRegionFlag.value = flag
    }
    fun getMoveMapToSelectedRegionFlag() : MutableLiveData<Boolean>{
        return _moveMapToSelectedRegionFlag
    }

    /**
     * processInsightsJsonData also writes these two fields, so getSearchedRegionLatLng and
     * getSearchedRegionZoomLevel report whichever of the two ran last.
     */
    fun setSearchedStateLatLngZoom(lat : Double, lon: Double, zoomLevel : Double){
        _searchedStateLatLng = LatLng(lat, lon)
        _searchedStateZoomLevel = zoomLevel
    }
    fun getSearchedRegionLatLng() : LatLng{
        return _searchedStateLatLng
    }

    fun getSearchedRegionZoomLevel() : Double{
        return _searchedStateZoomLevel
    }

    fun setRefreshCollectionDataFlag(flag : Boolean){
        _refreshCollectionDataFlag.value = flag
    }
    fun getRefreshCollectionDataFlag() : MutableLiveData<Boolean> {
        return _refreshCollectionDataFlag
    }

    fun setSavedCardsCategory(category : String){
        _allSavedCardsDisplayCategory.value = category
    }
    fun getSavedCardsCategory() : MutableLiveData<String>{
        return _allSavedCardsDisplayCategory
    }

    /**
     * Finds the card by structural equality in every tab and swaps in a copy with isFav set; the
     * map plus adds isFav if absent or replaces it. Only the first equal card in each tab is
     * replaced, and unlike updateUidFavStatus the collection maps are not touched.
     */
    fun updateFavStatusInSearchResultMap(cardJs: JsonObject, isFavorite: Boolean) {
        for (data in _searchResultMap) {
            if (data.value.contains(cardJs)) {
                data.value[data.value.indexOf(cardJs)] = JsonObject(cardJs + ("isFav" to JsonLiteral(isFavorite)))
            }
        }
    }

    /**
     * Adds collectionSeq only for a uid already in the index; an unknown uid is ignored.
     * updateUpdateUidCollectionSeqHash, by contrast, creates the entry.
     */
    fun updateUserSavedItemsUidMap(uid: String, collectionSeq: Int = 0) {
        if (_uidCollectionSeqMap.containsKey(uid)) {
            _uidCollectionSeqMap[uid]?.add(collectionSeq)
        }
    }

    /**
     * Removes uid only from the collections its index entry lists, then drops the index entry. A
     * collection that holds the uid but is missing from that set keeps it;
     * removeUidDataFromSavedCollections scans every collection instead.
     */
    fun removeUidFromAllCollections(uid: String) {
        if (_uidCollectionSeqMap.containsKey(uid)) {
            _uidCollectionSeqMap[uid]?.forEach { collectionSeq ->
                if (_collectionDataMap.containsKey(collectionSeq)) {
                    _collectionDataMap[collectionSeq]?.forEach {innerMap ->
                        innerMap.value.remove(uid)
                    }
                }
            }
            _uidCollectionSeqMap.remove(uid)
        }
    }

    /**
     * Creates an empty set for a new uid, then adds the given seqs to it. Passing an empty set
     * still leaves an entry, which makes the uid count as saved when cards are marked isFav.
     */
    fun updateUpdateUidCollectionSeqHash(uid: String, collectionSeqSet : Set<Int>){
        if (!_uidCollectionSeqMap.containsKey(uid)) {
            _uidCollectionSeqMap[uid] = mutableSetOf()
        }
        _uidCollectionSeqMap[uid]?.addAll(collectionSeqSet)
    }
    fun removeUidFromUidCollectionsHash(uid: String) {
        if (_uidCollectionSeqMap.containsKey(uid)) {
            _uidCollectionSeqMap.remove(uid)
        }
    }
    /**
     * Walks every collection and category and removes uid from each. _uidCollectionSeqMap is left
     * alone, so pair this with removeUidFromUidCollectionsHash to clear both sides.
     */
    fun removeUidDataFromSavedCollections(uid: String){
        val iterator = _collectionDataMap.iterator()
        while (iterator.hasNext()) {
            val outerMap = iterator.next()
            val innerMap = outerMap.value
            innerMap.forEach {
                it.value.remove(uid)
            }
        }
    }

    fun getUidCollectionSeqHash(): Map<String,MutableSet<Int>>{
        return _uidCollectionSeqMap
    }

    /**
     * Removes one seq from the uid's set and drops the key once the set becomes empty. An already
     * empty set is left as it is, and _collectionDataMap keeps the card.
     */
    private fun removeUidFromUidCollectionSeqHash(uid: String, collectionSeq: Int = 0) {
        if (_uidCollectionSeqMap.containsKey(uid)) {
            try{
                _uidCollectionSeqMap[uid]?.let {
                    if (it.isNotEmpty()) {
                        it.remove(collectionSeq)
                        if (it.isEmpty()) {
                            _uidCollectionSeqMap.remove(uid)
                        }
                    }
                }
            }catch (e:Exception){
                Timber.e("%s",e.message)
            }
        }
    }

    /**
     * Gathers the cards of one category across all collections, in collection insertion order.
     * When the same uid sits in several collections, only the first copy found is returned. An
     * exception ends the walk and returns what was gathered so far.
     */
    fun getCollectionCardsByCardCategory( cardCategory: String):ArrayList<JsonObject>{
        val collectionCardsList = arrayListOf<JsonObject>()
        val uidSet : MutableSet<String> = mutableSetOf()
        try {
            _collectionDataMap.entries.forEach {
                if (it.value.containsKey(cardCategory)) {
                    it.value[cardCategory]?.forEach { categoryEntry ->
                        if (!uidSet.contains(categoryEntry.key)) {
                            uidSet.add(categoryEntry.key)
                            collectionCardsList.add(categoryEntry.value)
                        }
                    }
                }
            }
        }catch (e:Exception){
        }
        return collectionCardsList
    }

    /**
     * Does the same index update as removeUidFromUidCollectionSeqHash, then removes uid from every
     * category of that collection. Both steps run only when the uid has a non-empty set. Example:
     * index a1 to {0, 3}, called with seq 3, leaves a1 mapped to {0}, with a1 gone from collection
     * 3 but still in collection 0.
     */
    fun removeUidFromSavedItems(uid: String, collectionSeq: Int = 0) {
        if (_uidCollectionSeqMap.containsKey(uid)) {
            try {
                _uidCollectionSeqMap[uid]?.let {
                    if (it.isNotEmpty()) {
                        it.remove(collectionSeq)
                        if (it.isEmpty()) {
                            _uidCollectionSeqMap.remove(uid)
                        }
                        if (_collectionDataMap.containsKey(collectionSeq)) {
                            if (_collectionDataMap[collectionSeq]?.isNotEmpty() == true) {
                                _collectionDataMap[collectionSeq]?.forEach { innerMap ->
                                    innerMap.value.remove(uid)
                                }
                            }
                        }
                    }
                }
            }catch (ex:Exception){

            }
        }
    }

    /**
     * Returns the stored set itself when present, so the caller sees later changes to it; an
     * unknown uid yields a fresh empty set.
     */
    fun getUidCollectionsSet(uid: String): Set<Int> {
        if (_uidCollectionSeqMap.containsKey(uid)){
            return _uidCollectionSeqMap[uid] ?: mutableSetOf()
        }
        return mutableSetOf()
    }

    fun setNotifyMapMovedToCollectionView(flag: Boolean){
        _notifyMapMovedToCollectionView.value = flag
    }

    fun getNotifyMapMovedToCollectionView(): MutableLiveData<Boolean>{
        return _notifyMapMovedToCollectionView
    }


    fun setMapHasMovedFlag(flag: Boolean){
        _hasMapMoved.value = flag
    }

    fun getHasMapMovedFlag(): MutableLiveData<Boolean>{
        return _hasMapMoved
    }

    fun setInitSetEventIDForEventList(flag : JsonObject){
        _initEventIDForEventList.value = flag
    }

    /**
     * Reads the position from newLat and newLon, else lt and ln, else 0.0. A zero latitude or
     * longitude counts as missing, so the method returns false and keeps the old region. The zoom
     * comes from newZl, else zl, each with 5 as the fallback passed to Util, else 6. Example: {lt:
     * 44.5, ln: -110.2} stores that point with zoom 6.0 and returns true.
     */
    fun processInsightsJsonData(insightsJsonObject: JsonObject): Boolean {
        val lat = if (insightsJsonObject.containsKey("newLat")) {
            Util.getDoubleFromJsData(insightsJsonObject, "newLat", 0.0)
        } else if (insightsJsonObject.containsKey("lt")) {
            Util.getDoubleFromJsData(insightsJsonObject, "lt", 0.0)
        } else {
            0.0
        }
        val lon = if (insightsJsonObject.containsKey("newLon")) {
            Util.getDoubleFromJsData(insightsJsonObject, "newLon", 0.0)
        } else if (insightsJsonObject.containsKey("ln")) {
            Util.getDoubleFromJsData(insightsJsonObject, "ln", 0.0)
        } else {
            0.0
        }
        if (lat != 0.0 && lon != 0.0) {
            _searchedStateLatLng = LatLng(lat, lon)
            _searchedStateZoomLevel = (if (insightsJsonObject.containsKey("newZl")) {
                Util.getIntFromJsData(insightsJsonObject, "newZl", 5)
            } else if (insightsJsonObject.containsKey("zl")) {
                Util.getIntFromJsData(insightsJsonObject, "zl", 5)
            } else {
                6
            }).toDouble()
            return true
        }
        return false
    }

    private fun getDataFromJsonObject(jsonObject: JsonObject, key: String): String {
        return if (jsonObject.containsKey(key)) {
            jsonObject[key] as String
        } else {
            ""
        }
    }

    /**
     * Splits the seasons list into currently open seasons and the next upcoming season(s),
     * and stores them in [jsData] under "openSeasons" and "nextOpenSeason".
     * */
    @Throws(JSONException::class)
    private fun fetchOpenClosedSeasonList(jsData: JSONObject, seasonsList: JsonArray) {
        // The pattern includes a time, and LocalDate.parse keeps only the date part, so text in
        // yyyy-MM-dd HH:mm:ss form is reduced to its calendar date and comparisons ignore the time
        // of day.
        val inputDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // Earliest upcoming start date found so far.
        var nextSeasonStartDate = LocalDate.parse("2200-01-01 00:00:00", inputDateFormatter)
        val openSeasonsJson = JSONObject()
        val nextOpenSeasonJson = JSONObject()
        // Each season can have several date ranges, and each range is judged on its own, so one
        // season name can appear in both outputs. Within one output, a later range of the same
        // name can overwrite the earlier entry.
        for (season in seasonsList) {
            val seasonJson = season.jsonObject
            val seasonName = Util.getStringFromJsonObject(seasonJson, "name")
            val seasonDates = Util.getJsonArrayFromJsData(seasonJson, "dates")
            if (seasonDates.isNotEmpty()) {
                for (seasonDate in seasonDates) {
                    val dateJson = seasonDate.jsonObject
                    val startDate = Util.getStringFromJsonObject(dateJson, "s")
                    val endDate = Util.getStringFromJsonObject(dateJson, "e")
                    // Ranges with a missing start or end, or a start beginning with 0000, are
                    // never parsed; they go into nextOpenSeason with their raw strings.
                    if (startDate.isNotEmpty() && endDate.isNotEmpty() && !startDate.startsWith("0000", true)) {
                        val parsedStartDate = LocalDate.parse(startDate, inputDateFormatter)
                        val parsedEndDate = LocalDate.parse(endDate, inputDateFormatter)
                        // The open test counts both ends: a range is open when today is on or
                        // between its start and end. A range that has already ended is dropped.
                        val today = LocalDate.now()
                        if (today < parsedStartDate || today > parsedEndDate) {
                            // An upcoming range is kept only if it starts earlier than every
                            // upcoming start seen so far, and earlier entries are never removed,
                            // so the result depends on order. A season starting in 10 days
                            // followed by one starting in 5 days puts both in nextOpenSeason; the
                            // reverse order keeps only the 5-day one.
                            if (today < parsedStartDate && parsedStartDate < nextSeasonStartDate) {
                                // A season already recorded as open is not listed as upcoming, but
                                // its start still lowers nextSeasonStartDate. This check only sees
                                // open ranges that appeared earlier in the loop.
                                if (!openSeasonsJson.has(seasonName)) {
                                    val seasonInfo = JSONObject()
                                    seasonInfo.put("start_date", parsedStartDate.toString())
                                    seasonInfo.put("end_date", parsedEndDate.toString())
                                    seasonInfo.put("season_name", seasonName)
                                    nextOpenSeasonJson.put(seasonName, seasonInfo)
                                }
                                nextSeasonStartDate = parsedStartDate
                            }
                        } else {
                            val seasonInfo = JSONObject()
                            seasonInfo.put("start_date", parsedStartDate.toString())
                            seasonInfo.put("end_date", parsedEndDate.toString())
                            seasonInfo.put("season_name", seasonName)
                            openSeasonsJson.put(seasonName, seasonInfo)
                        }
                    } else {
                        val seasonInfo = JSONObject()
                        seasonInfo.put("start_date", startDate)
                        seasonInfo.put("end_date", endDate)
                        seasonInfo.put("season_name", seasonName)
                        nextOpenSeasonJson.put(seasonName, seasonInfo)
                    }
                }
            }
        }
        // Both keys are always written, as empty objects when no range qualifies.
        jsData.put("openSeasons", openSeasonsJson)
        jsData.put("nextOpenSeason", nextOpenSeasonJson)
    }

    /**
     * Performs the same update as updateUidFavStatus, but on the overlapping areas. There is no
     * try/catch here, so a JSONException from the copy reaches the caller.
     */
    @Throws(JSONException::class)
    fun updateOverlappingAreaUidFavStatus(cardJs: JsonObject, uid: String, isFavorite: Boolean, collectionSeq: Int = 0) {
        val json = Json(JsonConfiguration.Stable)
        if (_overlappingAreasList.contains(cardJs)) {
            val js = JSONObject(cardJs.toString())
            js.put("isFav", isFavorite)
            val updatedCardJs = json.parseJson(js.toString()).jsonObject
            _overlappingAreasList[_overlappingAreasList.indexOf(cardJs)] = updatedCardJs
            if (isFavorite) {
                updateCollectionDataMap(collectionSeq, uid, updatedCardJs)
            } else {
                removeUidFromUidCollectionSeqHash(uid, collectionSeq)
            }
        } else {
            // When cardJs no longer equals the stored card, for example because an earlier call
            // replaced it with a copy carrying a new isFav, the card is found by uid instead. With
            // duplicate uids, the last match is the one replaced.
            var js = JSONObject()
            var cardIdx = -1
            _overlappingAreasList.forEachIndexed { index, areaJson ->
                if (uid.contentEquals(Util.getStringFromJsonObject(areaJson, "uid"))) {
                    js = JSONObject(areaJson.toString())
                    js.put("isFav", isFavorite)
                    cardIdx = index
                }
            }
            if (cardIdx > -1) {
                val updatedCardJs = json.parseJson(js.toString()).jsonObject
                _overlappingAreasList[cardIdx] = updatedCardJs
                if (isFavorite) {
                    updateCollectionDataMap(collectionSeq, uid, updatedCardJs)
                } else {
                    removeUidFromUidCollectionSeqHash(uid, collectionSeq)
                }
            }
        }
    }

    /**
     * Removes the seq from every uid's set and nothing else. Sets may become empty and stay as
     * keys, and _collectionDataMap and _collectionNamesList still hold the collection.
     */
    fun deleteCollection(collectionSeq: Int) {
        _uidCollectionSeqMap.forEach {
            it.value.remove(collectionSeq)
        }
    }

    /**
     * Works only on the tab named by _currentSubCategory. It replaces the card with a copy
     * carrying isFav, matching first by equality and otherwise by uid. When favouring it records
     * the card in collectionSeq; when unfavouring it drops that seq from the uid index but leaves
     * the card inside _collectionDataMap. Exceptions are logged and swallowed.
     */
    fun updateUidFavStatus(cardJs: JsonObject, uid: String, isFavorite: Boolean, collectionSeq: Int = 0) {
        val cardCategory = if (cardJs.containsKey("sub_type")) {
            Util.getStringFromJsonObject(cardJs, "sub_type")
        } else if (cardJs.containsKey("activity")) {
            Util.getStringFromJsonObject(cardJs, "activity")
        } else {
            _currentSubCategory
        }
        val json = Json(JsonConfiguration.Stable)
        Timber.e("Uodating uid-> %s fav status to -> %s", uid, isFavorite)
        if (_searchResultMap.isNotEmpty() && _currentSubCategory.isNotEmpty()) {
            try {
                if (_searchResultMap.containsKey(_currentSubCategory)) {
                    val cardsList = _searchResultMap[_currentSubCategory]
                    if (!cardsList.isNullOrEmpty() && cardsList.contains(cardJs)) {
                        val js = JSONObject(cardJs.toString())
                        js.put("isFav", isFavorite)
                        val updatedCardJs = json.parseJson(js.toString()).jsonObject
                        cardsList[cardsList.indexOf(cardJs)] = updatedCardJs
                        if (isFavorite) {
                            updateCollectionDataMap(collectionSeq, uid, updatedCardJs)
                        } else {
                            removeUidFromUidCollectionSeqHash(uid, collectionSeq)
                        }
                    } else if (!cardsList.isNullOrEmpty()) {
                        var js = JSONObject()
                        var cardIdx = -1
                        cardsList.forEachIndexed { index, areaJson ->
                            if (uid.contentEquals(Util.getStringFromJsonObject(areaJson, "uid"))) {
                                js = JSONObject(areaJson.toString())
                                js.put("isFav", isFavorite)
                                cardIdx = index
                            }
                        }
                        if (cardIdx > -1) {
                            val updatedCardJs = json.parseJson(js.toString()).jsonObject
                            cardsList[cardIdx] = updatedCardJs
                            if (isFavorite) {
                                updateCollectionDataMap(collectionSeq, uid, updatedCardJs)
                            } else {
                                removeUidFromUidCollectionSeqHash(uid, collectionSeq)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }
    }

    /**
     * Returns each card of one collection once, even if its uid sits under two categories; an
     * unknown seq gives an empty list.
     */
    fun getAllCardsOfCollection(collectionSeq: Int): ArrayList<JsonObject>{
        val collectionCardsList = arrayListOf<JsonObject>()
        val uidSet : MutableSet<String> = mutableSetOf()
        try {
            if (_collectionDataMap.containsKey(collectionSeq)) {
                _collectionDataMap[collectionSeq]?.forEach {
                    it.value.forEach { categoryEntry ->
                        if (!uidSet.contains(categoryEntry.key)) {
                            collectionCardsList.add(categoryEntry.value)
                            uidSet.add(categoryEntry.key)
                        }
                    }
                }
            }
        }catch (e:Exception){
        }
        return collectionCardsList
    }

    /**
     * The category comes from sub_type, else activity, else POI when the card has a poi or overlay
     * key, else WP. Unlike parseAndStoreCollectionData, a sub_type of U or O is stored as is, not
     * grouped as POI.
     */
    fun updateCollectionDataMap(
            collectionSeq: Int,
            uid: String,
            cardJson: JsonObject
    ) {
        val collectionCategory = if(cardJson.containsKey("sub_type")){
            Util.getStringFromJsonObject(cardJson,"sub_type")
        }else if(cardJson.containsKey("activity")){
            Util.getStringFromJsonObject(cardJson,"activity")
        }else{
            if (cardJson.containsKey("poi") || cardJson.containsKey("overlay") ) {
                "POI"
            } else {
                "WP"
            }
        }
        Timber.e("Updating fav status for card json-> %s", cardJson)
        if (_collectionDataMap.containsKey(collectionSeq)) {
            if (_collectionDataMap[collectionSeq]?.containsKey(collectionCategory) == true) {
                // putIfAbsent keeps the card already stored for this uid, so a newer cardJson,
                // such as one with a changed isFav, does not replace it.
                _collectionDataMap[collectionSeq]?.get(collectionCategory)?.putIfAbsent(uid,cardJson)
            }else{
                _collectionDataMap[collectionSeq]?.put(collectionCategory, mutableMapOf(uid to cardJson))
            }
        } else {
            _collectionDataMap[collectionSeq] = mutableMapOf(collectionCategory to mutableMapOf(uid to cardJson) )
        }
        Timber.e(
            "Adding uid %s to collectionSeq %s. Collection has %s entries",
            uid,
            collectionSeq,
            _collectionDataMap[collectionSeq]?.get(collectionCategory)?.size
        )
        // Logs every collection's category sizes at error level on each call.
        _collectionDataMap.entries.forEach{ collectionEntry ->
            collectionEntry.value.forEach{
                Timber.e(
                    "Collection seq %s has %s cards in type %s",
                    collectionEntry.key,
                    it.value.size,
                    it.key
                )
            }
        }
        // Keeps the reverse index in step with the insert above, so the uid counts as saved in
        // later search parsing.
        if (_uidCollectionSeqMap.containsKey(uid)) {
            _uidCollectionSeqMap[uid]?.add(collectionSeq)
        } else {
            _uidCollectionSeqMap[uid] = mutableSetOf(collectionSeq)
        }
    }

    /**
     * Returns the tab's live list, or null for a tab that never received a card.
     */
    fun getAreaCardsList(catName: String) : ArrayList<JsonObject>?{
        return _searchResultMap[catName]
    }

    private fun addLeftRail(catName: String , count: Int?){
        _leftRailList.add(LeftRail(catName,count))
    }

    fun getLeftRailList() : ArrayList<LeftRail>{
        return _leftRailList
    }

    /**
     * Order matters here: both maps are cleared before the three arrays are merged in, because
     * parseAndStoreCollectionData only adds. Saved cards use uid as their id, pins use pin_seq and
     * custom areas use custom_marker_seq, and all three share one key space in
     * _uidCollectionSeqMap.
     */
    fun processAndStoreCollectionsData(dataJson: JsonObject) {
        _collectionDataMap.clear()
        _uidCollectionSeqMap.clear()
        parseAndStoreCollectionData(dataJson, "card_data", "collection_seq", "uid")
        parseAndStoreCollectionData(dataJson, "custom_pins", "collection_seq", "pin_seq")
        parseAndStoreCollectionData(dataJson, "custom_area", "collection_seq", "custom_marker_seq")
        _collectionNamesList.clear()
        val mainCollectionSet=mutableSetOf<String>()
        if (_collectionDataMap.containsKey(0)){
            _collectionDataMap[0]?.forEach {innerMap ->
                mainCollectionSet.addAll(
                    innerMap.value.keys
                )
            }
        }
        // My Collection with seq 0 always comes first. A folder entry is added only if it has a
        // collection_name key, a seq of 0 or more (-1 is the fallback when it cannot be read) and
        // a non-empty name.
        _collectionNamesList.add(CollectionNameInfo("My Collection",0,0))
        val folderData = Util.getJsonArrayFromJsData(dataJson,"folder_data")
        if (folderData.isNotEmpty()) {
            folderData.forEach {
                if (it.jsonObject.contains("collection_name") ) {
                    val colSeq = Util.getIntFromJsData(it.jsonObject, "collection_seq",-1)
                    val colName = Util.getStringFromJsonObject(it.jsonObject, "collection_name")
                    val parentSeq = Util.getIntFromJsData(it.jsonObject, "parent_seq", 0)
                    if (colSeq >= 0 && colName.isNotEmpty()) {
                        _collectionNamesList.add(
                            CollectionNameInfo(
                                colName,
                                colSeq,
                                parentSeq
                            )
                        )
                    }
                }
            }
        }
        // Set last, so observers of getCollectionDataReadyFlag see both maps and the names list
        // already complete.
        _collectionDataReadyFlag.value = true
    }

    fun getCollectionUidsSet(collectionSeq : Int) : Set<String>{
        val uidSet : MutableSet<String> = mutableSetOf()
        if (_collectionDataMap.containsKey(collectionSeq)){
            _collectionDataMap[collectionSeq]?.forEach {innerMap ->
                uidSet.addAll(
                    innerMap.value.keys
                )
            }
        }
        return uidSet
    }

    /**
     * Items without the seq key are skipped, and 0 is the seq fallback passed to Util. The
     * category is sub_type, else activity, else CA for custom_marker_seq, else WP for pin_seq,
     * else empty; U and O are grouped as POI. A repeated id in the same collection and category
     * replaces the earlier item. Example: {collection_seq: 3, sub_type: U, uid: a1} is stored
     * under 3, POI, a1, and a1's set gains 3.
     */
    private fun parseAndStoreCollectionData(
            collectionJson: JsonObject,
            arrayKeyName: String,
            collectionSeqKeyName: String,
            cardIdKeyName: String
    ): HashMap<Int, ArrayList<JsonObject>> {
        val savedPoiDataArray = HashMap<Int, ArrayList<JsonObject>>()
        val savedPoiJsonList = Util.getJsonArrayFromJsData(collectionJson, arrayKeyName)
        if(savedPoiJsonList.isNotEmpty()) {
            // collectionSeq -> (category, (uid, cardData))
            for (savedItemJson in savedPoiJsonList) {
                val savedItemJsonObj = savedItemJson.jsonObject
                if (savedItemJsonObj.contains(collectionSeqKeyName)) {
                    val collectionSeq = Util.getIntFromJsData(savedItemJsonObj, collectionSeqKeyName, 0)
                    val collectionCategory = if(savedItemJsonObj.containsKey("sub_type")){
                        Util.getStringFromJsonObject(savedItemJsonObj,"sub_type")
                    }else if(savedItemJsonObj.containsKey("activity")){
                        Util.getStringFromJsonObject(savedItemJsonObj,"activity")
                    }else if( savedItemJsonObj.containsKey("custom_marker_seq")){
                        "CA"
                    }else if (savedItemJsonObj.containsKey("pin_seq")){
                        "WP"
                    }else{
                        ""
                    }
                    val adaptedCollectionCategory = if(collectionCategory =="U" || collectionCategory =="O"){
                        "POI"
                    }else{
                        collectionCategory
                    }
                    val cardUid = Util.getStringFromJsonObject(savedItemJsonObj, cardIdKeyName)
                    if(_collectionDataMap.containsKey(collectionSeq)){
                        val savedCollectionTypeData = if(_collectionDataMap[collectionSeq]?.isNotEmpty() == true && _collectionDataMap[collectionSeq]?.containsKey(adaptedCollectionCategory) == true){
                            _collectionDataMap[collectionSeq]?.get(adaptedCollectionCategory)
                        }else{
                            mutableMapOf<String, JsonObject>()
                        }
                        savedCollectionTypeData?.put(cardUid,savedItemJsonObj)

                        if (_collectionDataMap[collectionSeq]?.isNotEmpty() == true &&
                                savedCollectionTypeData != null &&
                                                    savedCollectionTypeData.isNotEmpty()) {
                            _collectionDataMap[collectionSeq]?.put(adaptedCollectionCategory,savedCollectionTypeData)
                        }
                    }else{
                        _collectionDataMap[collectionSeq] = mutableMapOf(adaptedCollectionCategory to mutableMapOf(cardUid to savedItemJsonObj) )
                    }
                    // Reuses the uid's existing set or starts a new one, so an id saved in several
                    // collections ends up holding every seq.
                    val collectionSeqSet = if(_uidCollectionSeqMap.containsKey(cardUid)){
                        _uidCollectionSeqMap[cardUid]
                    }else{
                        mutableSetOf<Int>()
                    }
                    collectionSeqSet?.add(collectionSeq)
                    if (collectionSeqSet != null && collectionSeqSet.isNotEmpty()) {
                        _uidCollectionSeqMap[cardUid] = collectionSeqSet
                    }
                }
            }
        }
        return savedPoiDataArray
    }
    /**
     * The below method parses user's saved photos, POI, and albums from the response json and prepares
     * hashmaps, arraylists of the same.
     * */
    fun processAndStoreUserSavedCardMediaAndPoiData(dataJson: JsonObject) {

        // Update our user's saved photos hash map.
        val savedPhotosJsonArray = Util.getJsonArrayFromJsData(
                dataJson,
                arrayListOf<String>("private_photos", "photos")
        )
        // Photos are grouped by album_name in response order; a photo with an empty album_name is
        // dropped.
        _userSavedPhotosMap.clear()
        for (photoElement in savedPhotosJsonArray) {
            val photoJsonObj = photoElement.jsonObject
            val albumName: String = Util.getStringFromJsonObject(photoJsonObj, "album_name")
            if (albumName.isNotEmpty()) {
                if (_userSavedPhotosMap.containsKey(albumName)) {
                    _userSavedPhotosMap[albumName]?.add(photoElement)
                } else {
                    _userSavedPhotosMap[albumName] = arrayListOf(photoElement)
                }
            }
        }

        // Update our user's saved albums array list.
        val savedAlbumsJsonArray = Util.getJsonArrayFromJsData(
            dataJson,
            arrayListOf<String>("private_photos", "albums")
        )
        _userSavedAlbumsList.clear()
        // The same list is refilled, so a list obtained earlier from getSavedAlbumsList still
        // tracks this one.
        _userSavedAlbumsList.addAll(savedAlbumsJsonArray)
    }

    /**
     * Each element of overlays is an object whose keys are categories. Each category maps layer
     * names to objects, from which basemap (0 as the fallback passed to Util) and layer are read.
     * An exception stops parsing and keeps whatever was already stored. The refresh flag is set
     * even for an empty or failing response, and the returned map is the live overlaysDataMap.
     */
    fun parseMapLayerData(mapLayerData: JsonObject): HashMap<String, List<OverlayInfo>> {
        // Iterate over each object in the overlays array
        val mapOverlays = Util.getJsonArrayFromJsData(mapLayerData,"overlays")
        if(mapOverlays.isNotEmpty()) {
            try {
                for (mapObject in mapOverlays) {
                    for (entry in mapObject.jsonObject) {
                        // Create a list of OverlayInfo for the current category
                        val overlaysList = mutableListOf<OverlayInfo>()
                        val key = entry.key
                        for (mapOverlayData in entry.value.jsonObject) {
                            val layerName = mapOverlayData.key
                            val overlayData = mapOverlayData.value.jsonObject
                            val basemapFlag = Util.getIntFromJsData(overlayData,"basemap",0)
                            val layerActive = Util.getStringFromJsonObject(overlayData,"layer")
                            overlaysList.add(OverlayInfo(layerName, basemapFlag, layerActive))
                        }
                        // A category seen again, in this response or a later one, has its list
                        // replaced rather than merged.
                        overlaysDataMap[key] = overlaysList
                    }
                }
            } catch (ex: Exception) {
                Timber.e("Exception in parseMapLayerData. %s", ex.message)
            }
        }
        _refreshMapLayerDataFlag.value = true
        return overlaysDataMap
    }

    // Property forms of the accessors above, and accessor forms of the properties, as the screens use them.
    @get:JvmName("lastLocationValuesProp") val lastLocationValues get() = getLastLocationValues()
    @get:JvmName("updateProfileDataChangedFlagProp") val updateProfileDataChangedFlag get() = getUpdateProfileDataChangedFlag()
    @get:JvmName("searchResultDataMapProp") val searchResultDataMap get() = getSearchResultDataMap()
    @get:JvmName("savedPhotosMapProp") val savedPhotosMap get() = getSavedPhotosMap()
    @get:JvmName("uidCollectionSeqHashProp") val uidCollectionSeqHash get() = getUidCollectionSeqHash()
    @get:JvmName("leftRailListProp") val leftRailList get() = getLeftRailList()
    @get:JvmName("fishingSearchCategoriesProp") val fishingSearchCategories get() = getFishingSearchCategories()
    @get:JvmName("appFirstLaunchFlagProp") val appFirstLaunchFlag get() = getAppFirstLaunchFlag()
    @get:JvmName("newCollectionAddedFlagProp") val newCollectionAddedFlag get() = getNewCollectionAddedFlag()
    @get:JvmName("refreshCollectionAddedFlagProp") val refreshCollectionAddedFlag get() = getRefreshCollectionAddedFlag()
    @get:JvmName("lastLocationProp") val lastLocation get() = getLastLocation()
    @get:JvmName("refreshAlbumDataFlagProp") val refreshAlbumDataFlag get() = getRefreshAlbumDataFlag()
    @get:JvmName("showHideAssociateMapLayerFlagProp") val showHideAssociateMapLayerFlag get() = getShowHideAssociateMapLayerFlag()
    @get:JvmName("searchResultDataReadyForMapFlagProp") val searchResultDataReadyForMapFlag get() = getSearchResultDataReadyForMapFlag()
    @get:JvmName("initEventHashmapProp") val initEventHashmap get() = getInitEventHashmap()
    @get:JvmName("initEventLinesPolygonsProp") val initEventLinesPolygons get() = getInitEventLinesPolygons()
    @get:JvmName("refreshedMapLayerDataFlagProp") val refreshedMapLayerDataFlag get() = getRefreshedMapLayerDataFlag()
    @get:JvmName("mapLayersDataProp") val mapLayersData get() = getMapLayersData()
    @get:JvmName("searchedRegionLatLngProp") val searchedRegionLatLng get() = getSearchedRegionLatLng()
    @get:JvmName("searchedRegionZoomLevelProp") val searchedRegionZoomLevel get() = getSearchedRegionZoomLevel()
    @get:JvmName("addToCollectionFlagProp") val addToCollectionFlag get() = getAddToCollectionFlag()
    @get:JvmName("collectionDataChangedSeqProp") val collectionDataChangedSeq get() = getCollectionDataChangedSeq()
    @get:JvmName("clickedCollectionInfoProp") val clickedCollectionInfo get() = getClickedCollectionInfo()
    @get:JvmName("moveMapToSelectedRegionFlagProp") val moveMapToSelectedRegionFlag get() = getMoveMapToSelectedRegionFlag()
    @get:JvmName("savedCardsCategoryProp") val savedCardsCategory get() = getSavedCardsCategory()
    @get:JvmName("notifyMapMovedToCollectionViewProp") val notifyMapMovedToCollectionView get() = getNotifyMapMovedToCollectionView()
    /**
     * The var forms send writes through the existing setters, so the LiveData-backed ones notify
     * observers. Their getters read the current value, with false, an empty string or an empty
     * JsonObject when nothing has been set.
     */
    @get:JvmName("backButtonFlagProp") @set:JvmName("backButtonFlagProp") var backButtonFlag: Boolean get() = _enableBackButton; set(value) = setBackButtonFlag(value)
    @get:JvmName("refreshCollectionDataFlagProp") @set:JvmName("refreshCollectionDataFlagProp") var refreshCollectionDataFlag: Boolean get() = _refreshCollectionDataFlag.value ?: false; set(value) = setRefreshCollectionDataFlag(value)
    @get:JvmName("collectionSearchActiveFlagProp") @set:JvmName("collectionSearchActiveFlagProp") var collectionSearchActiveFlag: Boolean get() = getCollectionSearchActiveFlag(); set(value) = setCollectionSearchActiveFlag(value)
    @get:JvmName("searchKeywordProp") @set:JvmName("searchKeywordProp") var searchKeyword: String get() = getSearchKeyword(); set(value) = setSearchKeyword(value)
    @get:JvmName("currentActiveZeroSearchTypeProp") @set:JvmName("currentActiveZeroSearchTypeProp") var currentActiveZeroSearchType: Int get() = getCurrentActiveZeroSearchType(); set(value) = setCurrentActiveZeroSearchType(value)
    @get:JvmName("searchResultJsonDataProp") @set:JvmName("searchResultJsonDataProp") var searchResultJsonData: JsonObject get() = _searchResultJson.value ?: JsonObject(emptyMap()); set(value) = setSearchResultJsonData(value)
    @get:JvmName("lastClickedTabPosProp") @set:JvmName("lastClickedTabPosProp") var lastClickedTabPos: Int get() = getLastClickedTabPos(); set(value) = setLastClickedTabPos(value)
    @get:JvmName("zeroSearchActiveFlagProp") @set:JvmName("zeroSearchActiveFlagProp") var zeroSearchActiveFlag: Boolean get() = getZeroSearchActiveFlag(); set(value) = setZeroSearchActiveFlag(value)
    @get:JvmName("collectionNamesListProp") @set:JvmName("collectionNamesListProp") var collectionNamesList: ArrayList<CollectionNameInfo> get() = getCollectionNamesList(); set(value) = setCollectionNamesList(value)
    @get:JvmName("currentStateCodeProp") @set:JvmName("currentStateCodeProp") var currentStateCode: String get() = getCurrentStateCode(); set(value) = setCurrentStateCode(value)
    @get:JvmName("refreshMapLayerDataFlagProp") @set:JvmName("refreshMapLayerDataFlagProp") var refreshMapLayerDataFlag: Boolean get() = _refreshMapLayerDataFlag.value ?: false; set(value) = setRefreshMapLayerDataFlag(value)
    @get:JvmName("initFromAccessPointProp") @set:JvmName("initFromAccessPointProp") var initFromAccessPoint: JsonObject get() = _initFromAccessPoint.value ?: JsonObject(emptyMap()); set(value) = setInitFromAccessPoint(value)
    @get:JvmName("clickedOverlappingCardInfoProp") @set:JvmName("clickedOverlappingCardInfoProp") var clickedOverlappingCardInfo: JsonObject get() = _clickedOverlappingCardJson.value ?: JsonObject(emptyMap()); set(value) = setClickedOverlappingCardInfo(value)
    @get:JvmName("firstLaunchFlagProp") @set:JvmName("firstLaunchFlagProp") var firstLaunchFlag: Boolean get() = _setFirstLaunchFlag.value ?: false; set(value) = setFirstLaunchFlag(value)
    @get:JvmName("sourcefromDeepLinkEventProp") @set:JvmName("sourcefromDeepLinkEventProp") var sourcefromDeepLinkEvent: Boolean get() = _sourceFromDeepLinkEventsFlag.value ?: false; set(value) = setSourcefromDeepLinkEvent(value)
    @get:JvmName("initSourcefromEventsDeepLinkProp") @set:JvmName("initSourcefromEventsDeepLinkProp") var initSourcefromEventsDeepLink: String get() = _sourceFromEventsDeepLink.value ?: ""; set(value) = setInitSourcefromEventsDeepLink(value)
    @get:JvmName("sharedOfflineMapURIDataProp") @set:JvmName("sharedOfflineMapURIDataProp") var sharedOfflineMapURIData: String get() = _sharedOfflineMapURI.value ?: ""; set(value) = setSharedOfflineMapURIData(value)
    @get:JvmName("overlappingAreasFavStatusChangedProp") @set:JvmName("overlappingAreasFavStatusChangedProp") var overlappingAreasFavStatusChanged: Boolean get() = _overLappingAreaUidFavStatusChangedFlag.value ?: false; set(value) = setOverlappingAreasFavStatusChanged(value)
    @get:JvmName("uidFavStatusChangedFlagProp") @set:JvmName("uidFavStatusChangedFlagProp") var uidFavStatusChangedFlag: Boolean get() = _uidFavStatusChangedFlag.value ?: false; set(value) = setUidFavStatusChangedFlag(value)
    @get:JvmName("mapHasMovedFlagProp") @set:JvmName("mapHasMovedFlagProp") var mapHasMovedFlag: Boolean get() = _hasMapMoved.value ?: false; set(value) = setMapHasMovedFlag(value)
    /**
     * Here the clash runs the other way: these functions would share a JVM name with the property
     * getters, so the functions are renamed instead. They return the read-only LiveData views.
     */
    @JvmName("sourceFromDeepLinkEventsFlagFn") fun getSourceFromDeepLinkEventsFlag() = sourceFromDeepLinkEventsFlag
    @JvmName("initFromEventsFromMapFn") fun getInitFromEventsFromMap() = initFromEventsFromMap
    @JvmName("sourceFromEventsFlagFn") fun getSourceFromEventsFlag() = sourceFromEventsFlag
    @JvmName("sourceFromEventsDeepLinkFn") fun getSourceFromEventsDeepLink() = sourceFromEventsDeepLink
    @JvmName("sourceFromToEventFn") fun getSourceFromToEvent() = sourceFromToEvent
    @JvmName("initLineDeepLinkFlagInNavFn") fun getInitLineDeepLinkFlagInNav() = initLineDeepLinkFlagInNav
    @JvmName("initWayPointDeepLinkFlagFn") fun getInitWayPointDeepLinkFlag() = initWayPointDeepLinkFlag
    @JvmName("initFromEventNameFn") fun getInitFromEventName() = initFromEventName
    @JvmName("initFromEventsDetailsIDFn") fun getInitFromEventsDetailsID() = initFromEventsDetailsID
    @JvmName("initFromEventsFn") fun getInitFromEvents() = initFromEvents
    @JvmName("eventDetailsFromSourceFn") fun getEventDetailsFromSource() = eventDetailsFromSource
}
