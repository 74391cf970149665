/*
 * Shows one day's forecast and moon data on a screen with a day/night toggle. A caller builds the
 * fragment through newInstance, which stores two JsonObject values as text in the argument bundle.
 * onCreate reads that text back, and onViewCreated binds every view, wires the tab, back and radar
 * controls, then calls setWeatherData. setWeatherData decodes the second string into
 * SolunarViewModel.WeatherModel with Gson and the first into a kotlinx JsonObject, then writes
 * formatted values into the bound views. Because the views are lateinit, setWeatherData may run
 * only after onViewCreated has bound them.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.SolunarViewModel

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList

import kotlin.jvm.JvmStatic

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class WeatherFragment : Fragment() {

    /**
     * JSON text of the moon object given to newInstance, stored under the key param1 and parsed in
     * setWeatherData.
     */
    private var param1: String? = null
    /**
     * JSON text of the forecast object given to newInstance, stored under the key param2 and
     * decoded by Gson in setWeatherData.
     */
    private var param2: String? = null
    private var appContext: Context? = null
    private var backPressedCallback: OnBackPressedCallback? = null
    /**
     * Assigned in onViewCreated, so it cannot be read from onCreate.
     */
    private lateinit var solunarViewModel: SolunarViewModel


    private val weather10DaysDataList = ArrayList<JsonObject>()

    lateinit var overlayView: View

    /**
     * Fragment arguments survive recreation, so both strings come back after a configuration
     * change. Both stay null when the fragment was created without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")


        }
        Timber.e("paramss %s", param1)

    }


    /**
     * Passes false so the layout is not attached to the container, because the FragmentManager
     * adds the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.weather_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The application context outlives this fragment, so keeping it does not hold the activity
        // in memory.
        appContext = requireActivity().applicationContext


        // Scoped to the activity, so each fragment of that activity that asks for SolunarViewModel
        // this way gets the same instance.
        solunarViewModel = ViewModelProvider(requireActivity()).get(
            SolunarViewModel::class.java
        )



        // Every lateinit view field is bound from here on. Reading any of them before this point
        // throws UninitializedPropertyAccessException.
        tvTemperature = view.findViewById(R.id.tvTemperature);
        tvTemperatureUnit = view.findViewById(R.id.tvTemperatureUnit);
        tvWeatherCondition = view.findViewById(R.id.tvWeatherCondition);
        tvMoonPhase = view.findViewById(R.id.tvMoonPhase);
        tvMoonIllum = view.findViewById(R.id.tvMoonIllum);
        tvBtnViewRadar = view.findViewById(R.id.tvBtnViewRadar)
        ivDayWeather = view.findViewById(R.id.ivDayWeather);
        ivBackButton = view.findViewById(R.id.ivBackButton)

        tvDate = view.findViewById(R.id.tvDate)
        viewSwitcherWeather = view.findViewById(R.id.viewSwitcherWeather);
        dayNightTabLayout = view.findViewById(R.id.dayNightTabLayout);

        tvDayTemperature = view.findViewById(R.id.tvDayTemperature);
        tvDayTemperatureUnit = view.findViewById(R.id.tvDayTemperatureUnit);
        tvDayWeatherDesc = view.findViewById(R.id.tvDayWeatherDesc);
        tvDayMaxTemp = view.findViewById(R.id.tvDayMaxTemp);
        tvDayMinTemp = view.findViewById(R.id.tvDayMinTemp);
        tvDayWindDirection = view.findViewById(R.id.tvDayWindDirection);
        tvDayWindSpeed = view.findViewById(R.id.tvDayWindSpeed);
        tvDayUvIndex = view.findViewById(R.id.tvDayUvIndex);
        tvDayMaxCloudCover = view.findViewById(R.id.tvDayMaxCloudCover);
        tvDayChanceOfPerci = view.findViewById(R.id.tvDayChanceOfPerci);
        tvDayTotalPerci = view.findViewById(R.id.tvDayTotalPerci);
        tvDayMaxPressure = view.findViewById(R.id.tvDayMaxPressure);
        tvDayMinPressure = view.findViewById(R.id.tvDayMinPressure);

        ivNightWeather = view.findViewById(R.id.ivNightWeather);
        tvNightTemperature = view.findViewById(R.id.tvNightTemperature);
        tvNightTemperatureUnit = view.findViewById(R.id.tvNightTemperatureUnit);
        tvNightWeatherDesc = view.findViewById(R.id.tvNightWeatherDesc);
        tvNightMaxTemp = view.findViewById(R.id.tvNightMaxTemp);
        tvNightMinTemp = view.findViewById(R.id.tvNightMinTemp);
        tvNightWindDirection = view.findViewById(R.id.tvNightWindDirection);
        tvNightWindSpeed = view.findViewById(R.id.tvNightWindSpeed);
        tvNightMaxCloudCover = view.findViewById(R.id.tvNightMaxCloudCover);
        tvNightChanceOfPerci = view.findViewById(R.id.tvNightChanceOfPerci);
        tvNightTotalPerci = view.findViewById(R.id.tvNightTotalPerci);
        tvNightMaxPressure = view.findViewById(R.id.tvNightMaxPressure);
        tvNightMinPressure = view.findViewById(R.id.tvNightMinPressure);



        // The ViewSwitcher holds the day and night panels, and each new tab selection calls
        // showNext to flip between them. For example, if the first panel is showing, selecting the
        // other tab shows the second panel, and selecting the first tab again wraps back to the
        // first panel.
        dayNightTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                viewSwitcherWeather.showNext();
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Reselecting the active tab leaves the switcher alone, so tapping that tab never
            // flips away from the panel it matches.
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        // Uses activity?, so the click does nothing when the fragment is no longer attached.
        ivBackButton.setOnClickListener {
            activity?.onBackPressed();
        }

        // Opens a fixed radar web page with ACTION_VIEW, which lets any installed app that handles
        // web links show it. If no app can handle the link, startActivity throws
        // ActivityNotFoundException.
        tvBtnViewRadar.setOnClickListener {
            var radarIntent = Intent(Intent.ACTION_VIEW);
            radarIntent.data =
                Uri.parse("https://www.accuweather.com/en/us/national/weather-radar");
            startActivity(radarIntent);
        }

        // Runs last so that every view above is already bound.
        setWeatherData();


    }

    /**
     * Fills all the labels from the two argument strings. It relies on onViewCreated having bound
     * the views first, and calling it again simply overwrites the same labels.
     */
    fun setWeatherData(){

        val json =
            Json(JsonConfiguration.Stable)


        var moonPhaseWeather: JsonObject

        // Gson matches JSON keys to fields of the same name, so the capitalized property names
        // must match keys such as Temperature and Day exactly.
        val weatherData = Gson().fromJson(param2, SolunarViewModel.WeatherModel::class.java)

        Timber.e("weatherData %s", weatherData.Temperature.Maximum.Value)

        // Any parse failure falls back to an empty object, so the moon labels are still filled
        // instead of the screen failing. A null param1 turns into the text null, which is not an
        // object, so it also takes the fallback.
        moonPhaseWeather = try {
            json.parseJson(param1.toString()).jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")

        tvDate.text = Util.getWeatherTimeCaption(weatherData.Date);


        // Both moon values are looked up by key through Util, so the result for an absent key
        // depends on that helper.
        val moonPhase = Util.getStringFromJsonObject(moonPhaseWeather, "moonPhase")
        val moonText = Util.getStringFromJsonObject(moonPhaseWeather, "illumination")


        tvMoonPhase.text = moonPhase
        // Appends a percent sign to the illumination text, so 45 is shown as 45%.
        tvMoonIllum.text = "${moonText}%"


        // The header shows the minimum temperature, formatted with the default locale's
        // NumberFormat followed by the degree symbol resource. For example, 12.3456 shows as
        // 12.346 because at most three fraction digits are kept, and 1234.5 shows as 1,234.5 in an
        // English locale.
        tvTemperature.text =
            "${NumberFormat.getInstance().format(weatherData.Temperature.Minimum.Value)}${resources.getString(R.string.degree_symbol)}"
        // Adds a trailing comma after the unit, so a unit of F is shown as F,.
        tvTemperatureUnit.text = "${weatherData.Temperature.Minimum.Unit},"
        tvWeatherCondition.text = weatherData.Day.IconPhrase

        // The day panel's headline is the maximum temperature, while the night panel's headline
        // further down is the minimum. Both panels show the same max and min pair.
        tvDayTemperature.text =
            "${NumberFormat.getInstance().format(weatherData.Temperature.Maximum.Value)}${resources.getString(R.string.degree_symbol)}"
        tvDayTemperatureUnit.text = weatherData.Temperature.Maximum.Unit
        tvDayWeatherDesc.text = weatherData.Day.ShortPhrase
        tvDayMaxTemp.text =
            "${NumberFormat.getInstance().format(weatherData.Temperature.Maximum.Value)}${resources.getString(R.string.degree_symbol)}"
        tvDayMinTemp.text =
            "${NumberFormat.getInstance().format(weatherData.Temperature.Minimum.Value)}${resources.getString(R.string.degree_symbol)}"
        tvDayWindDirection.text = weatherData.Day.Wind.Direction.English
        // The speed value and unit are joined with no space, so a value of 10 with km/h is shown
        // as 10km/h.
        tvDayWindSpeed.text =
            "${weatherData.Day.Wind.Speed.Value}${weatherData.Day.Wind.Speed.Unit}"
        tvDayMaxCloudCover.text = "${weatherData.Day.CloudCover}%"
        tvDayChanceOfPerci.text = "${weatherData.Day.PrecipitationProbability}%"


        tvNightTemperature.text =
            "${NumberFormat.getInstance().format(weatherData.Temperature.Minimum.Value)}${resources.getString(R.string.degree_symbol)}"
        tvNightTemperatureUnit.text = weatherData.Temperature.Minimum.Unit
        tvNightWeatherDesc.text = weatherData.Night.ShortPhrase
        tvNightMaxTemp.text =
            "${NumberFormat.getInstance().format(weatherData.Temperature.Maximum.Value)}${resources.getString(R.string.degree_symbol)}"
        tvNightMinTemp.text =
            "${NumberFormat.getInstance().format(weatherData.Temperature.Minimum.Value)}${resources.getString(R.string.degree_symbol)}"
        tvNightWindDirection.text = weatherData.Night.Wind.Direction.English
        tvNightWindSpeed.text =
            "${weatherData.Night.Wind.Speed.Value}${weatherData.Day.Wind.Speed.Unit}"
        tvNightMaxCloudCover.text = "${weatherData.Night.CloudCover}%"
        tvNightChanceOfPerci.text = "${weatherData.Night.PrecipitationProbability}%"

    }

    private lateinit var tvDate: TextView

    private lateinit var tvTemperature: TextView
    private lateinit var tvWeatherCondition: TextView
    private lateinit var tvMoonPhase: TextView
    private lateinit var tvMoonIllum: TextView
    private lateinit var tvTemperatureUnit: TextView
    private lateinit var tvBtnViewRadar: TextView
    private lateinit var ivDayWeather: ImageView
    private lateinit var ivBackButton: ImageView


    private lateinit var viewSwitcherWeather: ViewSwitcher
    private lateinit var dayNightTabLayout: TabLayout

    private lateinit var tvDayTemperature: TextView
    private lateinit var tvDayTemperatureUnit: TextView
    private lateinit var tvDayWeatherDesc: TextView
    private lateinit var tvDayMaxTemp: TextView
    private lateinit var tvDayMinTemp: TextView
    private lateinit var tvDayWindDirection: TextView
    private lateinit var tvDayWindSpeed: TextView
    private lateinit var tvDayUvIndex: TextView
    private lateinit var tvDayMaxCloudCover: TextView
    private lateinit var tvDayChanceOfPerci: TextView
    private lateinit var tvDayTotalPerci: TextView
    private lateinit var tvDayMaxPressure: TextView
    private lateinit var tvDayMinPressure: TextView

    private lateinit var ivNightWeather: ImageView
    private lateinit var tvNightTemperature: TextView
    private lateinit var tvNightTemperatureUnit: TextView
    private lateinit var tvNightWeatherDesc: TextView
    private lateinit var tvNightMaxTemp: TextView
    private lateinit var tvNightMinTemp: TextView
    private lateinit var tvNightWindDirection: TextView
    private lateinit var tvNightWindSpeed: TextView
    private lateinit var tvNightMaxCloudCover: TextView
    private lateinit var tvNightChanceOfPerci: TextView
    private lateinit var tvNightTotalPerci: TextView
    private lateinit var tvNightMaxPressure: TextView
    private lateinit var tvNightMinPressure: TextView


    /**
     * The factory is the only shown way to attach the two JSON arguments that onCreate expects.
     */
    companion object {

        @JvmStatic
        fun newInstance(
            param1: JsonObject,
            param2: JsonObject
        ) =
            WeatherFragment().apply {
                // Both objects are stored as their JSON text, because a Bundle cannot hold a
                // JsonObject. onCreate reads them back under the same literal keys, param1 and
                // param2, so the keys in both places must stay identical.
                arguments = Bundle().apply {
                    putString("param1", param1.toString())
                    putString("param2", param2.toString())
                }
            }
    }
}
