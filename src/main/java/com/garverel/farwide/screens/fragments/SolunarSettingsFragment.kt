/*
 * Lets the user choose Fahrenheit or Celsius, stores the choice, and highlights the chosen option.
 * A click on either unit calls saveUnit, which writes the preference and raises a flag on the
 * activity-scoped SolunarViewModel. It then calls getUnit, which repaints both options from
 * Util.getUnit. getUnit also runs once when the view is created, so the first highlight matches
 * the stored value. The back icon and the settings icon both go back.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.SolunarViewModel
import timber.log.Timber

private const val ARG_PARAM1 = "param1"

class SolunarSettingsFragment : Fragment() {
    /**
     * Read from the arguments in onCreate and only logged.
     */
    private var param1: String? = null
    lateinit var overlayView: View

    private lateinit var appContext: Context
    private lateinit var solunarViewModel: SolunarViewModel

    private lateinit var ivBackButton: ImageView
    private lateinit var ivSettings: ImageView
    private lateinit var tvUnitCelsius: TextView
    private lateinit var tvUnitFahren: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
        }
        Timber.e("paramss %s", param1)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.solunar_settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        appContext = requireActivity().applicationContext

        // Scoped to the activity, so the same SolunarViewModel and its unit-changed flag are
        // shared with the other fragments of that activity.
        solunarViewModel =
            ViewModelProvider(requireActivity())[SolunarViewModel::class.java]

        ivBackButton = view.findViewById(R.id.ivBackButton)
        ivSettings = view.findViewById(R.id.ivSettings)
        tvUnitFahren = view.findViewById(R.id.tvUnitFahren)
        tvUnitCelsius = view.findViewById(R.id.tvUnitCelsius)

        ivBackButton.setOnClickListener {
            activity?.onBackPressed()
        }

        ivSettings.setOnClickListener {
            activity?.onBackPressed()
        }

        // Saving comes before getUnit so the repaint shows the value just stored, not the one
        // shown before the click.
        tvUnitFahren.setOnClickListener {
            saveUnit("F")// save in shared pref
            getUnit()   // get saved value from shared pref
        }

        tvUnitCelsius.setOnClickListener {
            saveUnit("C")// save in shared pref
            getUnit()   // get saved value from shared pref
        }
        // Paints the starting state before any click happens.
        getUnit()

    }

    /**
     * Only the exact value "F" selects Fahrenheit; any other result, including an empty or missing
     * unit, paints Celsius as selected. The selected option gets green text on a green background,
     * and the other gets grey text on white.
     */
    fun getUnit() {
        // get saved unit from shared preference and change the UI accordingly
        if (Util.getUnit(requireContext()) == "F") {
            tvUnitCelsius.setTextColor(
                ResourcesCompat.getColor(
                    resources, R.color.farwideColorGrey, null
                )
            )
            tvUnitCelsius.background =
                ResourcesCompat.getDrawable(
                    resources, R.drawable.rounded_corner_square_white_bg, null
                )
            tvUnitFahren.setTextColor(
                ResourcesCompat.getColor(
                    resources, R.color.FarwideGreen, null
                )
            )
            tvUnitFahren.background =
                ResourcesCompat.getDrawable(
                    resources, R.drawable.rounded_corner_square_green_bg, null
                )
        } else {
            tvUnitFahren.setTextColor(
                ResourcesCompat.getColor(
                    resources, R.color.farwideColorGrey, null
                )
            )
            tvUnitFahren.background =
                ResourcesCompat.getDrawable(
                    resources, R.drawable.rounded_corner_square_white_bg, null
                )
            tvUnitCelsius.setTextColor(
                ResourcesCompat.getColor(
                    resources, R.color.FarwideGreen, null
                )
            )
            tvUnitCelsius.background =
                ResourcesCompat.getDrawable(
                    resources, R.drawable.rounded_corner_square_green_bg, null
                )
        }
    }

    /**
     * Writes under the key temp_unit in the private preferences file named login-status. apply()
     * updates the in-memory values at once and writes to disk in the background. The view-model
     * flag is set to true on every save, even when the same unit is clicked again.
     */
    fun saveUnit(unit: String) {
        // Obtain the shared Preference, get the Editor to change its values.
        val sharedPref: SharedPreferences =
            requireContext().getSharedPreferences(
                "login-status", Context.MODE_PRIVATE
            )
        val editor: SharedPreferences.Editor = sharedPref.edit()
        editor.putString("temp_unit", unit)
        editor.apply()//apply this saved data
        solunarViewModel.setSolunarUnitChangedFlag(true)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SolunarSettingsFragment.
         */
        @JvmStatic
        fun newInstance(param1: String) =
            SolunarSettingsFragment().apply {
                // param1 is kept in the arguments bundle, so it survives recreation of the
                // fragment and is read back in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }
}
