/*
 * Shows a nullable JSON array of suggestion objects as text rows, each labelled with its "keyword"
 * value. Tapping a row passes that row's object to the optional callback, and a null array gives
 * an empty list.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class UserCollectionsRecyclerAdapter(
    private val context: Context,
    private val suggestionsList: JsonArray?,
    private val itemClickCallback: ((JsonObject)->(Unit))?)
    : RecyclerView.Adapter<UserCollectionsRecyclerAdapter.ViewHolder>() {



    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tvSuggestion: TextView = view.findViewById(R.id.tvSuggestion)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(LayoutInflater.from(context)
            .inflate(R.layout.auto_suggestion_recycler_item_layout, parent, false))
    }

    override fun getItemCount(): Int {
        // A null list reports zero items, so RecyclerView never calls onBindViewHolder and the
        // cast below only runs when a list exists.
        return suggestionsList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every element must be a JsonObject; any other JSON element makes this cast throw
        // ClassCastException.
        val suggestionData = suggestionsList?.get(position) as JsonObject
        holder.tvSuggestion.text = Util.getStringFromJsonObject(suggestionData, "keyword")

        // The listener holds the object bound here, and each rebind of a recycled holder replaces
        // it.
        holder.itemView.setOnClickListener {
            itemClickCallback?.invoke(suggestionData)
        }
    }

}
