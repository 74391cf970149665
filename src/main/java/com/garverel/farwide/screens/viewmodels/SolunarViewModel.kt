/*
 * Holds solunar, weather, location-key and catch-log state for the screens, and fills it from
 * backend calls. Each send method builds a map of string parameters with a "cmd" entry, calls
 * cancelRequest and post with one tag on the "api" path, parses the reply, and acts only when its
 * errorCode is 0. Catch-log lists and the delete result reach observers directly through LiveData.
 * Solunar, weather and location-key data are stored in fields instead, and a Boolean LiveData only
 * signals that the matching getters now return fresh values. The nested data classes give typed
 * fields for one daily weather record.
 */
package com.garverel.farwide.screens.viewmodels

import android.os.Handler

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

class SolunarViewModel : ViewModel() {
    private val _userFollowersList = MutableLiveData(ArrayList<JsonObject>())
    val userFollowersList: LiveData<ArrayList<JsonObject>> = _userFollowersList

    private val _REQUEST_DELAY = 60000L
    private var _fetchingNotifications = false
    private var _prevNfNotification: JsonObject = JsonObject(emptyMap())
    private var _mDelayHandler: Handler? = null
    /**
     * Index of the last delete that got errorCode 0. It is written just before deleteCatchData
     * changes, and stays 0 until the first such delete.
     */
    private var position = 0
    /**
     * Empty until a location-key reply with errorCode 0 arrives. getLocationKey returns it
     * unchanged.
     */
    private var _locationKey = ""

    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    private var catch_seq = ""

    /**
     * Only ever set to true, as a signal. The solunar and weather rows themselves are read through
     * getSolunar30DaysData and getWeather10DaysData.
     */
    private val _solunarData = MutableLiveData<Boolean>()
    val solunarData: LiveData<Boolean> = _solunarData

    /**
     * Set to true after _locationKey is stored, so an observer reacting to it can call
     * getLocationKey.
     */
    private val _solunarLocationKey = MutableLiveData<Boolean>()
    val solunarLocationKey: LiveData<Boolean> = _solunarLocationKey

    /**
     * Only a signal: the settings screen saved another temperature unit.
     */
    private val _solunarUnitChanged = MutableLiveData<Boolean>()
    val solunarUnitChanged: LiveData<Boolean> = _solunarUnitChanged

    /**
     * Each catch-log LiveData has no value until its first successful fetch, so observers get no
     * list before then.
     */
    private val _catchLogAllData = MutableLiveData<ArrayList<JsonObject>>()
    val catchLogAllData: LiveData<ArrayList<JsonObject>> = _catchLogAllData

    private val _catchLogHuntingData = MutableLiveData<ArrayList<JsonObject>>()
    val catchLogHuntingData: LiveData<ArrayList<JsonObject>> = _catchLogHuntingData

    private val _catchLogFishingData = MutableLiveData<ArrayList<JsonObject>>()
    val catchLogFishingData: LiveData<ArrayList<JsonObject>> = _catchLogFishingData

    /**
     * Holds the server's Boolean delete result, or null after resetCatchDeleteFlag.
     */
    private val _deleteCatchData = MutableLiveData<Boolean>()
    val deleteCatchData: LiveData<Boolean> = _deleteCatchData

    /**
     * These lists are never reassigned, only cleared and refilled. A reference handed out by a
     * getter therefore shows every later successful reply.
     */
    private val _solunar30DaysDataList: ArrayList<JsonObject> = arrayListOf()
    private val _weather10DaysDataList: ArrayList<JsonObject> = arrayListOf()

    fun sendGetSolunarDataRequestToServer(userId: String, lat: String, long: String, startDate: String, numDays: String, timeZone: String, unit: String, location_key: String){
        // The same tag goes to cancelRequest and post, so each command is keyed by its own name.
        apiController.cancelRequest("getSolunarData")
        // Every argument is sent as the string it arrived as, with no parsing or checks here.
        var data = mutableMapOf<String, String>("cmd" to "getSolunarData", "uid" to userId, "lat" to lat,  "lon" to long,  "start_date" to startDate,  "num_days" to numDays,  "time_zone" to timeZone,  "unit" to unit,  "location_key" to location_key)

        apiController.post("api", data, "getSolunarData"
        ) { response ->
            val jsObject = Util.convertStringToJson(response)
            // Gives -1 when errorCode is missing. A reply without it then skips the success
            // branch, and no LiveData changes.
            val errorCode = Util.getIntFromJsData(jsObject, "errorCode", -1)
            Timber.e("%s", jsObject)
            if (errorCode == 0) {
                var mData = Util.getJsonObjectFromJsData(jsObject, "data")
                Timber.e("%s 1", mData)
                // Both arrays sit under the reply's "data" object, unlike the catch-log and delete
                // replies, where "data" is itself the result.
                val weatherDataArray = Util.getJsonArrayFromJsData(mData, "weather_data").map {
                    it.jsonObject
                }

                val solunarDataArray = Util.getJsonArrayFromJsData(mData, "solunar_data").map {
                    it.jsonObject
                }

                // Both lists are filled before the flag is set, so an observer reacting to true
                // reads the new rows. Setting true again still notifies observers, because
                // LiveData dispatches on every setValue.
                updateSolunarData(ArrayList<JsonObject>(solunarDataArray))
                updateWeatherData(ArrayList<JsonObject>(weatherDataArray))
                _solunarData.value = true
            }
        }
    }

    /**
     * For example, "H" sends catch_type "H" under the tag "getCatchAllDataH". An empty string uses
     * the tag "getCatchAllData".
     */
    fun sendGetCatchLogDataRequestToServer(catch_type: String){
        // One tag per catch type, so the All, Hunting and Fishing tabs don't cancel each other.
        apiController.cancelRequest("getCatchAllData$catch_type")
        var data = mutableMapOf<String, String>("cmd" to "getCatchAllData", "catch_type" to catch_type)

        apiController.post("api", data, "getCatchAllData$catch_type"
        ) { response ->
            val jsObject = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(jsObject, "errorCode", -1)
            Timber.e("%s", jsObject)
            if (errorCode == 0) {
                val catchDataArray = Util.getJsonArrayFromJsData(jsObject, "data").map {
                    it.jsonObject
                }

                // Only "", "H" and "F" reach a LiveData. Any other value, such as "X", is still
                // fetched, but its rows are dropped.
                if (catch_type == ""){
                    updateCatchLogAllData(ArrayList<JsonObject>(catchDataArray))
                }
                if (catch_type == "H"){
                    updateCatchLogHuntingData(ArrayList<JsonObject>(catchDataArray))
                }
                if (catch_type == "F"){
                    updateCatchLogFishingData(ArrayList<JsonObject>(catchDataArray))
                }
            }
        }
    }
    /**
     * The position argument is captured by the reply callback, so each reply reports the index its
     * own request was sent with.
     */
    fun sendDeleteCatchLogRequestToServer(catch_seq: String, position: Int){
        apiController.cancelRequest("deleteCatchData")
        var data = mutableMapOf<String, String>("cmd" to "deleteCatchData", "catch_seq" to catch_seq)

        apiController.post("api", data, "deleteCatchData"
        ) { response ->
            val jsObject = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(jsObject, "errorCode", -1)
            Timber.e("%s", jsObject)
            if (errorCode == 0) {
                // The flag is posted even when the server returns false. Observers must check the
                // value, not just the change.
                var deleteResponseFlag = Util.getBooleanFromJsonObject(jsObject, "data")
                updateCatchDeleteFlag(deleteResponseFlag, position)
            }
        }
    }

    private fun updateCatchDeleteFlag(data: Boolean, position: Int) {
        // The position is stored before the value is set, so an observer that calls
        // getDeletedCatchPosition while handling the change gets this delete's index.
        this.position = position
        _deleteCatchData.value = data
    }

    /**
     * Meaningful only after a delete has succeeded. Before that it returns 0.
     */
    fun getDeletedCatchPosition(): Int {
        return position
    }

    /**
     * The log consumes a delete's value at once, so a log opened later doesn't get it again.
     */
    fun resetCatchDeleteFlag() {
        _deleteCatchData.value = null
    }

    /**
     * Assigning through value, here and in every reply callback, needs the main thread, as
     * LiveData requires for setValue.
     */
    fun setSolunarUnitChangedFlag(flag: Boolean) {
        _solunarUnitChanged.value = flag
    }

    fun sendGetLocationKeyRequestToServer(lat: String, long: String){
        apiController.cancelRequest("getWeatherLocationKey")
        var data = mutableMapOf<String, String>("cmd" to "getWeatherLocationKey", "lat" to lat,  "lon" to long)

        apiController.post("api", data, "getWeatherLocationKey"
        ) { response ->
            val jsObject = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(jsObject, "errorCode", -1)
            Timber.e("%s", jsObject)
            if (errorCode == 0) {
                // The key is taken from "data" as a string and stored before the flag is raised.
                var locationKey = Util.getStringFromJsonObject(jsObject, "data")
                Timber.e("%s 1", locationKey)

                setLocationKey(locationKey)
            }
        }
    }

    private fun updateCatchLogAllData(catchLogDataList: ArrayList<JsonObject>) {
        _catchLogAllData.value = catchLogDataList
    }

    private fun updateCatchLogHuntingData(catchLogDataList: ArrayList<JsonObject>) {
        _catchLogHuntingData.value = catchLogDataList
    }

    private fun updateCatchLogFishingData(catchLogDataList: ArrayList<JsonObject>) {
        _catchLogFishingData.value = catchLogDataList
    }

    private fun updateSolunarData(solunarData: ArrayList<JsonObject>) {
        // Clearing first makes each reply replace the rows rather than add to them. An empty array
        // leaves the list empty.
        _solunar30DaysDataList.clear()
        _solunar30DaysDataList.addAll(solunarData)
    }

    private fun setLocationKey(data: String){
        this._locationKey = data
        _solunarLocationKey.value = true
    }
    fun getLocationKey(): String {
        return _locationKey
    }

    private fun updateWeatherData(weatherData: ArrayList<JsonObject>) {
        _weather10DaysDataList.clear()
        _weather10DaysDataList.addAll(weatherData)
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller alter the data that
     * later readers see.
     */
    fun getSolunar30DaysData(): ArrayList<JsonObject> {
        return _solunar30DaysDataList
    }

    fun getWeather10DaysData(): ArrayList<JsonObject> {
        return _weather10DaysDataList
    }

    /**
     * Typed shape of one forecast day. Property names are capitalised, matching keys as they
     * stand, and the class is nested, so it is named SolunarViewModel.WeatherModel from outside.
     */
    data class WeatherModel(
        val AirAndPollen: List<AirAndPollen>,
        val Date: String,
        val Day: Day,
        val DegreeDaySummary: DegreeDaySummary,
        val EpochDate: Int,
        val HoursOfSun: Float,
        val Link: String,
        val MobileLink: String,
        val Moon: Moon,
        val Night: Night,
        val RealFeelTemperature: RealFeelTemperature,
        val RealFeelTemperatureShade: RealFeelTemperatureShade,
        val Sources: List<String>,
        val Sun: Sun,
        val Temperature: Temperature
    )

    data class AirAndPollen(
        val Category: String,
        val CategoryValue: Int,
        val Name: String,
        val Type: String,
        val Value: Float
    )

    /**
     * Day and Night declare identical fields but stay separate types, so one cannot be passed
     * where the other is expected.
     */
    data class Day(
        val CloudCover: Float,
        val Evapotranspiration: Evapotranspiration,
        val HasPrecipitation: Boolean,
        val HoursOfIce: Float,
        val HoursOfPrecipitation: Float,
        val HoursOfRain: Float,
        val HoursOfSnow: Float,
        val Ice: Ice,
        val IceProbability: Float,
        val Icon: Int,
        val IconPhrase: String,
        val LongPhrase: String,
        val PrecipitationProbability: Float,
        val Rain: Rain,
        val RainProbability: Float,
        val ShortPhrase: String,
        val Snow: Snow,
        val SnowProbability: Float,
        val SolarIrradiance: SolarIrradiance,
        val ThunderstormProbability: Float,
        val TotalLiquid: TotalLiquid,
        val Wind: Wind,
        val WindGust: WindGust
    )

    data class DegreeDaySummary(
        val Cooling: Cooling,
        val Heating: Heating
    )

    /**
     * Rise and set appear twice, once as epoch Ints and once as Strings.
     */
    data class Moon(
        val Age: Int,
        val EpochRise: Int,
        val EpochSet: Int,
        val Phase: String,
        val Rise: String,
        val Set: String
    )

    data class Night(
        val CloudCover: Float,
        val Evapotranspiration: Evapotranspiration,
        val HasPrecipitation: Boolean,
        val HoursOfIce: Float,
        val HoursOfPrecipitation: Float,
        val HoursOfRain: Float,
        val HoursOfSnow: Float,
        val Ice: Ice,
        val IceProbability: Float,
        val Icon: Int,
        val IconPhrase: String,
        val LongPhrase: String,
        val PrecipitationProbability: Float,
        val Rain: Rain,
        val RainProbability: Float,
        val ShortPhrase: String,
        val Snow: Snow,
        val SnowProbability: Float,
        val SolarIrradiance: SolarIrradiance,
        val ThunderstormProbability: Float,
        val TotalLiquid: TotalLiquid,
        val Wind: Wind,
        val WindGust: WindGust
    )

    /**
     * RealFeelTemperature, RealFeelTemperatureShade and Temperature share the same Maximum and
     * Minimum types.
     */
    data class RealFeelTemperature(
        val Maximum: Maximum,
        val Minimum: Minimum
    )

    data class RealFeelTemperatureShade(
        val Maximum: Maximum,
        val Minimum: Minimum
    )

    data class Sun(
        val EpochRise: Int,
        val EpochSet: Int,
        val Rise: String,
        val Set: String
    )

    data class Temperature(
        val Maximum: Maximum,
        val Minimum: Minimum
    )

    /**
     * The Unit, UnitType and Value triple recurs in most of the classes below, each declared as
     * its own type.
     */
    data class Evapotranspiration(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class Ice(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class Rain(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class Snow(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class SolarIrradiance(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class TotalLiquid(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    /**
     * Wind and WindGust share the same Direction and Speed types.
     */
    data class Wind(
        val Direction: Direction,
        val Speed: Speed
    )

    data class WindGust(
        val Direction: Direction,
        val Speed: Speed
    )

    /**
     * A direction carries an Int in Degrees plus two text forms.
     */
    data class Direction(
        val Degrees: Int,
        val English: String,
        val Localized: String
    )

    data class Speed(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class Cooling(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class Heating(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class Maximum(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )

    data class Minimum(
        val Unit: String,
        val UnitType: Int,
        val Value: Float
    )
}
