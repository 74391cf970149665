/*
 * Holds the map screen's state so it outlives individual fragments and views. Most values sit in
 * MutableLiveData that observers react to, and each setter assigns .value, which must be done on
 * the main thread and notifies active observers even when the value has not changed. In-memory
 * lists of custom pins, areas, events and offline map packs are kept here, each beside a name set
 * or lookup that feeds the default-name generators. Getters hand out the stored LiveData and list
 * objects themselves, so callers can observe them and also change them directly. clearStoredData
 * resets the lists and most flags together.
 */
package com.garverel.farwide.screens.mapview

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.garverel.farwide.Util
import java.nio.charset.Charset
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import timber.log.Timber

class MapViewModel : ViewModel()
{
    /**
     * A pin built by setSharedWayPointInfo and held until resetDeepLinkPointInfo sets it back to
     * null. A null value means no such pin is waiting.
     */
    private var _sharedWayPointInfo: FarwideCustomPin? = null
    /**
     * A plain field with no observers. It reads 0.0 until setCurrentZoomLevel is first called.
     */
    private var _currentZoomLevel : Double = 0.0

    fun setSharedWayPointInfo(
        wayPointName: String,
        strLat: String,
        strLon: String,
        createTime: String,
        pinIcon: Bitmap
    )
    {
        // Arguments are passed by position. The second is fixed to "0" and three others are empty,
        // so only the name, the coordinate text, the icon and the creation time come from the
        // caller. The coordinates stay as strings and are not parsed here.
        _sharedWayPointInfo = FarwideCustomPin(wayPointName,"0",strLat,strLon,
        pinIcon,"",createTime,"","")
    }

    fun getSharedWayPointInfo():FarwideCustomPin?
    {
        return _sharedWayPointInfo
    }

    fun resetDeepLinkPointInfo()
    {
        _sharedWayPointInfo = null
    }

    /**
     * Empties the pin, area and event lists, their name sets and the offline pack names. It then
     * pushes false, "" or an empty JSON object into most flags, so active observers are called
     * with those reset values. It leaves several values untouched: event areas, offline regions,
     * the shared pin, zoom, destination, selected pin seq, icon bitmap, login, map visibility and
     * the explore and event-point flags.
     */
    fun clearStoredData()
    {
        _customPinNamesSet.clear()
        _customPinsList.clear()
        _customAreasList.clear()
        _customEventsList.clear()
        _customAreaNamesSet.clear()
        _customEventNamesSet.clear()
        _offlineMapPackNames.clear()

        _showOnlyMapFlag.value = false
        _showPrivateLandLayerFlag.value = false
        _hideLayerFlag.value = false
        _refreshWayPointLayerFlag.value = false
        _refreshCustomAreasLayerFlag.value = false
        _customPinAndAreaDataReadyFlag.value = false
        _iconBitmapReceivedFlag.value = false
        _saveToCollectionPinSeq.value = ""
        _initLineDraw.value = false
        _initShapeDraw.value = false
        _isWaypointFavorite.value = false
        _showDirections.value = false
        _updateMapStyleFlag.value = false
        // An empty object is used rather than null, so observers of the camera target receive a
        // non-null value that holds no keys.
        _moveCameraToSelectedCustomArea.value = JsonObject(hashMapOf())
        // This is a plain field, so replacing it notifies no one.
        _currentWaypointCardJs = JsonObject(hashMapOf())
        _createNewPinAtScreenCenterFlag.value = false
        _clickedPinJson.value = ""
    }

    /**
     * It has no initial value, so an observer gets no callback until the first set call.
     */
    private var  _moveCameraToSelectedCustomArea: MutableLiveData<JsonObject> = MutableLiveData()
    fun setMoveCameraToSelectedCustomArea(customAreaJs: JsonObject)
    {
        _moveCameraToSelectedCustomArea.value = customAreaJs
    }

    /**
     * The mutable instance itself is returned, so a caller can post values to it without going
     * through the setter.
     */
    fun getMoveCameraToSelectedCustomArea(): MutableLiveData<JsonObject>
    {
        return _moveCameraToSelectedCustomArea
    }

    private var _eventSelected: MutableLiveData<LatLngBounds> = MutableLiveData()
    fun setEventDetailsCustomEvent(bounds: LatLngBounds)
    {
        _eventSelected.value = bounds
    }

    fun getEventDetailsCustomEvent(): MutableLiveData<LatLngBounds>
    {
        return _eventSelected
    }
    /**
     * Unlike most flags here, this one starts true, so the map counts as visible before anything
     * sets it.
     */
    private var _setMapView: MutableLiveData<Boolean> = MutableLiveData(true)
    fun setMapViewVisibility(status: Boolean) {
        _setMapView.value = status
    }

    fun getMapViewVisibility(): MutableLiveData<Boolean> {
        return _setMapView
    }

    /**
     * Declared val, so the LiveData instance never changes and observers attached once stay valid.
     */
    private val _initLineDraw: MutableLiveData<Boolean> = MutableLiveData()
    fun setInitCustomLineDrawFlag(flag: Boolean)
    {
        _initLineDraw.value = flag
    }
    fun getInitCustomLineDrawFlag(): MutableLiveData<Boolean>
    {
        return _initLineDraw
    }

    private val _initShapeDraw: MutableLiveData<Boolean> = MutableLiveData()
    fun setInitCustomShapeDrawFlag(flag: Boolean)
    {
        _initShapeDraw.value = flag
    }
    fun getInitCustomShapeDrawFlag(): MutableLiveData<Boolean>
    {
        return _initShapeDraw
    }

    private var _saveToCollectionMarkerJs: MutableLiveData<JsonObject> = MutableLiveData()
    fun setCustomMarkerJsForSaveToCollection(markerJs: JsonObject)
    {
        _saveToCollectionMarkerJs.value = markerJs
    }
    fun getCustomMarkerJsForSaveToCollection() : MutableLiveData<JsonObject>
    {
        return _saveToCollectionMarkerJs
    }


    private var _refreshOfflineMapsListFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setRefreshOfflineMapsListFlag(flag: Boolean)
    {
        _refreshOfflineMapsListFlag.value = flag
    }

    fun getRefreshOfflineMapsListFlag(): MutableLiveData<Boolean>
    {
        return _refreshOfflineMapsListFlag
    }

    fun getCurrentZoomLevel() : Double
    {
        return _currentZoomLevel
    }

    fun setCurrentZoomLevel(zl: Double)
    {
        _currentZoomLevel = zl
    }

    /**
     * Starts false so that a new observer gets an immediate false callback rather than none.
     */
    private var _createNewPinAtScreenCenterFlag: MutableLiveData<Boolean> = MutableLiveData(false)
    fun setCreateNewPinAtScreenCenterFlag(flag: Boolean)
    {
        _createNewPinAtScreenCenterFlag.value = flag
    }

    fun getCreateNewPinAtScreenCenterFlag(): MutableLiveData<Boolean>
    {
        return _createNewPinAtScreenCenterFlag
    }

    private var _updateMapStyleFlag:  MutableLiveData<Boolean> = MutableLiveData()
    private var _activeMapStyle: String = ""
    fun setUpdateMapStyleFlag(flag: Boolean)
    {
        _updateMapStyleFlag.value = flag
    }
    fun getUpdateMapStyleFlag(): MutableLiveData<Boolean>
    {
        return _updateMapStyleFlag
    }

    /**
     * One LatLng instance is changed in place by setDestinationLatLang and never replaced. A
     * caller that keeps the object returned by getDestinationLatLon will see later changes.
     */
    private var _destinationLatLng: LatLng = LatLng()
    fun getDestinationLatLon(): LatLng
    {
        return _destinationLatLng
    }

    /**
     * Returns false when pos is at or past the end. A negative pos gets past the check, but
     * removeAt throws and the catch returns false. Example: with 3 names, pos 3 gives false, while
     * pos 1 removes the entry and shifts the last one to index 1.
     */
    fun removeOfflinePackName(pos: Int) : Boolean
    {
        if (_offlineMapPackNames.size <= pos)
            return false

        try {
            _offlineMapPackNames.removeAt(pos)
            return true
        }
        catch (e: Exception){
            return false
        }
    }

    fun setDestinationLatLang(lat: String, lon: String)
    {
        _destinationLatLng.latitude = lat.toDouble()
        _destinationLatLng.longitude = lon.toDouble()
        _showDirections.value = true
    }

    /**
     * Written by setEventsPointsShowFlag and read through getEventsPointsShowFlag, which appears
     * further down next to its access-points counterpart.
     */
    private var _setEventsPointsShowFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setEventsPointsShowFlag(flag: Boolean)
    {
        _setEventsPointsShowFlag.value = flag
    }

    private var _setEventsPointsMapFragShowFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setEventsPointsMapFragShowFlag(flag: Boolean)
    {
        _setEventsPointsMapFragShowFlag.value = flag
    }
    fun getEventsPointsMapFragShowFlag(): MutableLiveData<Boolean>
    {
        return _setEventsPointsMapFragShowFlag
    }

    private var _setAccessEventsPointsMapFragShowFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setAccessEventsPointsMapFragShowFlag(flag: Boolean)
    {
        _setAccessEventsPointsMapFragShowFlag.value = flag
    }

    fun getAccessEventsPointsMapFragShowFlag(): MutableLiveData<Boolean>
    {
        return _setAccessEventsPointsMapFragShowFlag
    }

    private var _setEventsAccessPointsShowFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setEventsAccessPointsShowFlag(flag: Boolean)
    {
        _setEventsAccessPointsShowFlag.value = flag
    }

    fun getEventsPointsShowFlag(): MutableLiveData<Boolean>
    {
        return _setEventsPointsShowFlag
    }

    fun getEventsAccessPointsShowFlag(): MutableLiveData<Boolean>
    {
        return _setEventsAccessPointsShowFlag
    }


    private var _showDirections: MutableLiveData<Boolean> = MutableLiveData()
    fun setGetDirectionsFlag(flag: Boolean)
    {
        _showDirections.value = flag
    }

    fun getDirectionsFlag(): MutableLiveData<Boolean>
    {
        return _showDirections
    }

    private var _isWaypointFavorite: MutableLiveData<Boolean> = MutableLiveData()
    fun setWaypointFavoriteFlag(flag: Boolean)
    {
        _isWaypointFavorite.value = flag
    }

    fun getWaypointFavoriteFlag(): MutableLiveData<Boolean>
    {
        return _isWaypointFavorite
    }

    /**
     * A plain string with no observers, so changing it triggers nothing.
     */
    private var _selectedWaypointPinSeq: String = ""
    fun setSelectedWaypointPinSeq(pinSeq: String)
    {
        _selectedWaypointPinSeq = pinSeq
    }
    fun getSelectedWaypointPinSeq(): String
    {
        return _selectedWaypointPinSeq
    }

    /**
     * clearStoredData resets this to "", so observers must accept an empty seq.
     */
    private val _saveToCollectionPinSeq: MutableLiveData<String> = MutableLiveData()
    fun getPinSeqForSaveToCollection(): MutableLiveData<String>
    {
        return _saveToCollectionPinSeq
    }

    fun setPinSeqForSaveToCollection(pinSeq: String)
    {
        _saveToCollectionPinSeq.value = pinSeq
    }

    private  var _refreshWayPointLayerFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setRefreshWayPointLayerFlag(flag: Boolean)
    {
        _refreshWayPointLayerFlag.value = flag
    }

    /**
     * Each element is expected to be a JSON object carrying "pin_seq" and "name". A non-object
     * element makes the jsonObject access throw, and each loop below catches and logs that.
     */
    private var _customPinsList: ArrayList<JsonElement> = ArrayList()

    /**
     * Removes every pin whose pin_seq text equals pinSeqToDelete, but only pins whose seq parses
     * to a positive integer. Removal goes through the iterator, which avoids a
     * ConcurrentModificationException. A non-numeric seq is logged and skipped. Example: seqs "5",
     * "-1", "5" with input "5" drop both "5" entries. Text is compared exactly, so "05" does not
     * match "5". Names are not removed from _customPinNamesSet.
     */
    fun deletePinFromCustomPinsJsonList(pinSeqToDelete: String)
    {
        val iterator = _customPinsList.iterator()

        while (iterator.hasNext())
        {
            try {
                val currentPinJson = iterator.next()
                val currentPinSeq = Util.getStringFromJsonObject(currentPinJson.jsonObject, "pin_seq")
                if (currentPinSeq.isNotEmpty() && currentPinSeq.toInt() > 0)
                {
                    if (currentPinSeq.contentEquals(pinSeqToDelete))
                        iterator.remove()
                }
            }
            catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }
    }

    /**
     * Counterpart to deletePinFromCustomPinsJsonList: removes pins whose pin_seq parses to zero or
     * below. Example: seqs "0", "-2", "7" leave only "7". Pins with an empty seq are kept.
     */
    fun deleteUnsavedPinFromCustomPinsJsonList()
    {
        val iterator = _customPinsList.iterator()

        while (iterator.hasNext())
        {
            try {
                val currentPinJson = iterator.next()
                val currentPinSeq = Util.getStringFromJsonObject(currentPinJson.jsonObject, "pin_seq")
                if (currentPinSeq.isNotEmpty() && currentPinSeq.toInt() <= 0)
                {
                    iterator.remove()
                }
            }
            catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }
    }

    /**
     * Same rules as deletePinFromCustomPinsJsonList, applied to areas through their
     * "custom_marker_seq" key.
     */
    fun deleteCustomAreaFromCustomAreasJsonList(markerSeqToDelete: String)
    {
        val iterator = _customAreasList.iterator()

        while (iterator.hasNext())
        {
            try {
                val currentAreaJson = iterator.next()
                val currentMarkerSeq =
                    Util.getStringFromJsonObject(currentAreaJson.jsonObject, "custom_marker_seq")
                if (currentMarkerSeq.isNotEmpty() && currentMarkerSeq.toInt() > 0)
                {
                    if (currentMarkerSeq.contentEquals(markerSeqToDelete))
                        iterator.remove()
                }
            }
            catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }
    }

    /**
     * Delete-then-append, so the updated pin moves to the end of the list. If pinSeqToUpdate is
     * not a positive integer, nothing is deleted and the pin is added as an extra entry. The old
     * name stays in the name set next to the new one.
     */
    fun updatePinDataInCustomPinsJsonList(pinJson: JsonElement, pinSeqToUpdate: String)
    {
        deletePinFromCustomPinsJsonList(pinSeqToUpdate)
        val newPinName = Util.getStringFromJsonObject(pinJson.jsonObject, "name")
        _customPinsList.add(pinJson)
        if (newPinName.isNotEmpty())
            _customPinNamesSet.add(newPinName)
    }

    /**
     * Works like updatePinDataInCustomPinsJsonList: the area moves to the end of the list, and its
     * old marker name stays in _customAreaNamesSet.
     */
    fun updateCustomAreaFromCustomAreasList(
        customAreaJson: JsonElement,
        markerSeqToUpdate: String
    )
    {
        deleteCustomAreaFromCustomAreasJsonList(markerSeqToUpdate)
        val newMarkerName = Util.getStringFromJsonObject(customAreaJson.jsonObject, "marker_name")
        _customAreasList.add(customAreaJson)
        if (newMarkerName.isNotEmpty())
            _customAreaNamesSet.add(newMarkerName)
    }

    private var _currentWaypointCardJs: JsonObject = JsonObject(hashMapOf())
    fun setCurrentPinCardJs(pinJs: JsonObject)
    {
        _currentWaypointCardJs = pinJs
    }

    fun getCurrentPinCardJs() : JsonObject
    {
        return _currentWaypointCardJs
    }

    private var _refreshCustomAreasLayerFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun getRefreshCustomAreaLayerFlag(): MutableLiveData<Boolean>
    {
        return _refreshCustomAreasLayerFlag
    }

    fun setRefreshCustomAreaLayerFlag(flag: Boolean)
    {
        _refreshCustomAreasLayerFlag.value = flag
    }

    fun getRefreshWayPointLayerFlag(): MutableLiveData<Boolean>
    {
        return _refreshWayPointLayerFlag
    }


    /**
     * A plain Boolean, unlike its neighbours, so setting it notifies no one. It is read only
     * through getUnsavedCustomPinFlag.
     */
    private var _removeUnsavedCustomPin: Boolean = false
    fun setRemoveUnsavedCustomPinFlag(flag: Boolean)
    {
        _removeUnsavedCustomPin = flag
    }

    fun getUnsavedCustomPinFlag(): Boolean
    {
        return _removeUnsavedCustomPin
    }

    private var _clickedPinJson: MutableLiveData<String> = MutableLiveData()
    fun setClickedPinData (pinJson: String)
    {
        _clickedPinJson.value = pinJson
    }

    fun getClickedPinData(): MutableLiveData<String>
    {
        return _clickedPinJson
    }


    /**
     * setEventAreaData appends and never clears, so repeated calls pile up entries.
     * clearStoredData does not empty this list either.
     */
    private var _customEventAreasList: ArrayList<JsonObject> = ArrayList()
    fun setEventAreaData (eventArea: ArrayList<JsonObject>)
    {
        _customEventAreasList.addAll(eventArea)
    }

    fun getEventAreaData(): ArrayList<JsonObject>
    {
        return _customEventAreasList
    }




    /**
     * The name sets mirror names taken from the lists. Since they are sets, duplicate names count
     * once, and getNewPinName uses the pin set's size as its starting number.
     */
    private var _customPinNamesSet: MutableSet<String> = mutableSetOf()
    private var _customAreasList: ArrayList<JsonElement> = ArrayList()
    private var _customEventsList : ArrayList<JsonObject> = ArrayList()
    private var _customAreaNamesSet: MutableSet<String> = mutableSetOf()
    private var _customEventNamesSet: MutableSet<String> = mutableSetOf()
    /**
     * Pins and areas replace the current lists. Events are added to whatever is already held. The
     * ready flag is raised last, after all three name sets are rebuilt.
     */
    fun setCustomPinsAndAreasList(
        customPinsList: ArrayList<JsonElement>,
        customAreasList: ArrayList<JsonElement>,
        eventsList: ArrayList<JsonObject>
    )
    {
        _customPinNamesSet.clear()
        _customPinsList.clear()
        _customPinsList.addAll(customPinsList)
        for (pin in _customPinsList)
        {
            // A pin with an empty name adds "" to the set, which raises the size that
            // getNewPinName starts counting from.
            _customPinNamesSet.add(Util.getStringFromJsonObject(pin.jsonObject, "name"))
        }

        _customAreaNamesSet.clear()
        _customAreasList.clear()
        _customAreasList.addAll(customAreasList)
        for (cArea in _customAreasList)
        {
            _customAreaNamesSet.add(Util.getStringFromJsonObject(cArea.jsonObject, "marker_name"))
        }

        _customEventNamesSet.clear()
        // Events are appended without clearing, so this list grows across calls until
        // clearStoredData empties it.
        _customEventsList.addAll(eventsList)
        for (cEvent in _customEventsList)
        {
            // Every event adds the same text, so the set holds at most one entry however many
            // events there are.
            _customEventNamesSet.add("Event")
        }

        // Assigning true notifies observers even if the flag was already true, so each load
        // triggers them again.
        _customPinAndAreaDataReadyFlag.value = true
    }

    /**
     * Appends to the existing list, then rebuilds the name set from the whole list. The ready flag
     * is raised before that loop, and setValue calls active observers at once, so they run before
     * the set is refilled.
     */
    fun setCustomPinsList(customPinsList: ArrayList<JsonElement>)
    {
        _customPinNamesSet.clear()
        _customPinsList.addAll(customPinsList)
        _customPinAndAreaDataReadyFlag.value = true
        for (pin in _customPinsList)
        {
            _customPinNamesSet.add(Util.getStringFromJsonObject(pin.jsonObject, "name"))
        }
    }

    /**
     * Same pattern as setCustomPinsList for areas: append, raise the ready flag, then rebuild
     * _customAreaNamesSet.
     */
    fun setCustomAreasList(customAreasList: ArrayList<JsonElement>)
    {
        _customAreaNamesSet.clear()
        _customAreasList.addAll(customAreasList)
        _customPinAndAreaDataReadyFlag.value = true
        for (cArea in _customAreasList)
        {
            _customAreaNamesSet.add(Util.getStringFromJsonObject(cArea.jsonObject, "marker_name"))
        }
    }

    /**
     * Tries numbers counting up from the pack count and returns the first name not in use.
     * Example: prefix "Map " with packs "Map 1" and "Map 2" tries "Map 2", which is taken, then
     * returns "Map 3". With packs "Map 1" and "Map 3" it returns "Map 2" on the first try. Numbers
     * below the pack count are never tried.
     */
    fun getNewOfflineMapPackName(offlinePackNamePrefix: String): String
    {
        // No packs yet, always default to 1
        if (_offlineMapPackNames.isEmpty())
        {
            return "${offlinePackNamePrefix}1"
        }

        // Start checking from the number of existing packs
        var nameIndex = _offlineMapPackNames.size
        var modifiedPackName = ""

        // Use this set for quick lookup
        val existingNames = mutableSetOf<String>()
        for (mapPack in _offlineMapPackNames)
        {
            existingNames.add(mapPack.offlinePackName)
        }

        // The loop ends because the set is finite, so some number past every existing name is
        // always free.
        var unique = false
        while (!unique)
        {
            modifiedPackName = "${offlinePackNamePrefix}${nameIndex}"
            if (!existingNames.contains(modifiedPackName))
                unique = true
            // The index also advances after the free name is found, but it is not read after the
            // loop.
            nameIndex++
        }

        return modifiedPackName
    }

    /**
     * Same scheme as getNewOfflineMapPackName, over the pin name set. Example: names {"Trail",
     * "Camp"} give "Custom Waypoint #2", even though #1 is free, because counting starts at the
     * set size. Names {"Custom Waypoint #1", "Custom Waypoint #2"} try #2, which is taken, and
     * return #3. Names left behind by deleted pins still count toward the size.
     */
    fun getNewPinName(): String
    {
        // No pin names yet, always default to 1
        if (_customPinNamesSet.isEmpty())
        {
            return "Custom Waypoint #1"
        }

        // Start checking from the number of existing pin names
        var nameIndex = _customPinNamesSet.size
        var modifiedPinName = "Custom Waypoint #${nameIndex}"
        if (_customPinNamesSet.contains(modifiedPinName))
        {
            var unique = false
            while (!unique)
            {
                // The first pass tries the same name that was checked above; the increment at the
                // end of each pass moves the loop past it.
                modifiedPinName = "Custom Waypoint #${nameIndex}"
                if (!_customPinNamesSet.contains(modifiedPinName))
                    unique = true
                nameIndex++
            }
        }

        return modifiedPinName
    }


    /**
     * Raised by each of the three list setters and set back to false only by clearStoredData.
     */
    private var _customPinAndAreaDataReadyFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun getCustomPinAndAreaDataReadyFlag(): MutableLiveData<Boolean>
    {
        return _customPinAndAreaDataReadyFlag
    }

    /**
     * Returns the stored list, not a copy. Changes made by a caller change this state but do not
     * update the name sets.
     */
    fun getCustomAreasList() : ArrayList<JsonElement>
    {
        return _customAreasList
    }

    fun getCustomEventsList() : ArrayList<JsonObject>
    {
        return _customEventsList
    }

    fun getCustomPinsList() : ArrayList<JsonElement>
    {
        return _customPinsList
    }

    private var _iconBitmap: Bitmap? = null
    private var _iconBitmapId: String = ""
    private var _iconBitmapReceivedFlag: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * The bitmap and id are stored on every call, but the flag is raised only for a non-empty id.
     * Each such call notifies observers again.
     */
    fun setIconBitmapAndId(bm: Bitmap, bitmapId: String)
    {
        _iconBitmap = bm
        _iconBitmapId = bitmapId
        if (bitmapId.isNotEmpty())
        {
            _iconBitmapReceivedFlag.value = true
        }
    }

    fun getIconBitReceivedFlag(): MutableLiveData<Boolean>
    {
        return _iconBitmapReceivedFlag
    }


    private var _loginSuccess: MutableLiveData<Boolean> = MutableLiveData()
    fun getLoginSuccessFlag(): MutableLiveData<Boolean>
    {
        return _loginSuccess
    }

    /**
     * The !! makes this throw NullPointerException if called before setIconBitmapAndId has stored
     * a bitmap.
     */
    fun getIconBitmap(): Bitmap
    {
        return _iconBitmap!!
    }

    fun getIconBitmapId(): String
    {
        return _iconBitmapId
    }

    private var _layerTypeToHide: String = ""
    fun getLayerTypeToHide(): String
    {
        return _layerTypeToHide
    }

    /**
     * The type is stored before the flag is raised, so an observer that reads getLayerTypeToHide
     * in its callback sees the new type.
     */
    fun setLayerToHideType(layerType: String)
    {
        _layerTypeToHide = layerType
        _hideLayerFlag.value = true
    }

    private var _hideLayerFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setHideLayerFlag(flag: Boolean)
    {
        _hideLayerFlag.value = flag
    }

    fun getHideLayerFlag(): MutableLiveData<Boolean>
    {
        return _hideLayerFlag
    }

    private var _refreshAreaCardListFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setRefreshAreaCardListFlag(flag: Boolean)
    {
        _refreshAreaCardListFlag.value = flag
    }

    fun getRefreshAreaCardListFlag(): MutableLiveData<Boolean>
    {
        return _refreshAreaCardListFlag
    }

    private var _showPrivateLandLayerFlag: MutableLiveData<Boolean> = MutableLiveData(false)
    fun setShowPrivateLandLayerFlag(flag: Boolean)
    {
        _showPrivateLandLayerFlag.value = flag
    }

    fun setLoginSuccessFlagFlag(flag: Boolean)
    {
        _loginSuccess.value = flag
    }

    fun getShowPrivateLandLayerFlag() : MutableLiveData<Boolean>
    {
        return _showPrivateLandLayerFlag
    }


    private var _offlinePackIndex: MutableLiveData<Int> = MutableLiveData()
    fun setOfflinePackToOpenIndex(mapIndex: Int)
    {
        _offlinePackIndex.value = mapIndex
    }

    fun getOfflinePackToOpenIndex(): MutableLiveData<Int>
    {
        return _offlinePackIndex
    }

    /**
     * This array and _offlineMapPackNames are replaced separately by their own setters, so keeping
     * their indexes in step is up to the callers.
     */
    private var  _offlineMapsList: Array<OfflineRegion> = arrayOf()

    fun getOfflineMapsList(): Array<OfflineRegion>
    {
        return _offlineMapsList
    }
    fun setOfflineMapsList(offlineRegions: Array<OfflineRegion>)
    {
        _offlineMapsList = offlineRegions
    }

    /**
     * Throws IndexOutOfBoundsException for a pos outside the list. The entry itself is returned,
     * so renaming it changes the stored pack.
     */
    fun getOfflineMapName(pos: Int) : OfflineMapPackInfo
    {
        return _offlineMapPackNames[pos]
    }

    /**
     * Entries carry a mutable offlinePackName, which setOfflineMapName rewrites in place.
     */
    private var _offlineMapPackNames: ArrayList<OfflineMapPackInfo> = ArrayList()
    /**
     * The metadata is read as JSON text in the platform default charset and must hold the key
     * "FIELD_REGION_NAME". On any failure the error is logged and "Region Name" with the
     * region's ID is returned.
     */
    fun getRegionName(offlineRegion: OfflineRegion): String {
        // Get the region name from the offline region metadata
        return try {
            val metadata: ByteArray = offlineRegion.getMetadata()
            val jsonString = String(metadata, Charset.defaultCharset())
            val json = JSONObject(jsonString)
            json.getString("FIELD_REGION_NAME")
        } catch (exception: Exception) {
            // Logged with an empty tag. The returned fallback is built below.
            Log.e(
                "",
                "Failed to decode metadata: " + exception.message
                        + " Region Name: " + offlineRegion.getID()
            )
            // %d formats the region's numeric ID, so region 42 gives "Region Name 42".
            String.format(
                "Region Name %d",
                offlineRegion.getID()
            )
        }
    }

    fun getOfflineMapNamesList(): ArrayList<OfflineMapPackInfo>
    {
        return _offlineMapPackNames
    }

    fun setOfflineMapNamesList(namesList: ArrayList<OfflineMapPackInfo>)
    {
        // Keeps the caller's list object, so later changes made by either side are shared.
        _offlineMapPackNames = namesList
    }

    fun setOfflineMapName(pos: Int, packName: String)
    {
        // Throws IndexOutOfBoundsException for a bad pos. No uniqueness check is made, so two
        // packs can end up with the same name.
        _offlineMapPackNames[pos].offlinePackName = packName
    }

    /**
     * A linear scan comparing names as exact text. It returns the index of the first match, so
     * with duplicate names the later ones are never found, and it returns -1 when nothing matches
     * or the list is empty.
     */
    fun getOfflineMapIndexByName(packName: String) : Int
    {
        var index = 0
        for (offlineMapPackInfo in _offlineMapPackNames)
        {
            if (offlineMapPackInfo.offlinePackName.contentEquals(packName))
                return index
            index++
        }

        return -1
    }

    private var _showOnlyMapFlag: MutableLiveData<Boolean> = MutableLiveData()

    fun setShowOnlyMapFlag(flag: Boolean)
    {
        _showOnlyMapFlag.value = flag
    }

    fun getShowOnlyMapFlag(): MutableLiveData<Boolean>
    {
        return _showOnlyMapFlag
    }

    /**
     * clearStoredData does not reset this flag, so it keeps its value across that call.
     */
    private var _hideExploreFlag: MutableLiveData<Boolean> = MutableLiveData()
    fun setHideExploreFlag(flag: Boolean)
    {
        _hideExploreFlag.value = flag
    }

    fun getHideExploreFlag(): MutableLiveData<Boolean>
    {
        return _hideExploreFlag
    }
}
