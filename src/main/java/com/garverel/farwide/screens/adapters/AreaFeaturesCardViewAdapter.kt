/*
 * Binds each AreaFeature to a row that shows its name as plain text and its value parsed as HTML.
 * Markup in the value, such as superscripts, is therefore rendered and not shown literally.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.screens.viewmodels.AreaFeature

import java.util.ArrayList

class AreaFeaturesCardViewAdapter(private val context: Context, private val areaFeaturesList:ArrayList<AreaFeature>) :
    RecyclerView.Adapter<AreaFeaturesCardViewAdapter.ViewHolder>() {

    /**
     * An HTML fragment that Html.fromHtml renders as a raised 2.
     */
    val sqSupScript:String = "<sup>2</sup>"

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Holds the name and value views of a feature row
        val tvFeatureName: TextView = view.findViewById(R.id.tvFeatureName)
        val tvFeatureValue: TextView = view.findViewById(R.id.tvFeatureValue)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the custom layout
        val contactView = LayoutInflater.from(context).inflate(R.layout.area_features_card_item_layout, parent, false)
        // Return a new holder instance
        return ViewHolder(contactView)
    }

    override fun getItemCount(): Int {
        return areaFeaturesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val areaFeatureData = areaFeaturesList[position]
        holder.tvFeatureName.text = areaFeatureData.featureName
        // Flag 0 is the legacy mode, so a value like "500 ft<sup>2</sup>" shows the 2 raised.
        holder.tvFeatureValue.text = Html.fromHtml(areaFeatureData.featureValue, 0)
    }

}
