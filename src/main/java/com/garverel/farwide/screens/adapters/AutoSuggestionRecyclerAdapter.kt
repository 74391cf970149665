package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

class AutoSuggestionRecyclerAdapter(
    private val context: Context,
    private val suggestionsList: List<JsonElement>?,
    private val itemClickCallback: ((JsonObject) -> Unit)?) :
    RecyclerView.Adapter<AutoSuggestionRecyclerAdapter.ViewHolder>() {

    /**
     * Keywords hidden by removeAt. The suggestions list itself never shrinks.
     */
    var removed = mutableSetOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.auto_suggestion_recycler_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        if (suggestionsList == null) return 0
        return suggestionsList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSuggestion: TextView = view.findViewById(R.id.tvSuggestion)
    }

    /**
     * Records the entry's keyword and rebinds the rows, which hides every row with that keyword.
     * The row count stays the same. A null list still sends the change notice.
     */
    fun removeAt(position: Int) {
        if (suggestionsList != null) {
            suggestionsList[position].jsonObject["keyword"]?.let { removed.add(it.content) }
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null list leaves the row unbound.
        val suggestionData = suggestionsList?.get(position)?.jsonObject ?: return
        if (suggestionData.isNotEmpty()) {
            // A hidden keyword hides the row before any text or click listener is set. A reused
            // holder is shown again for any other row.
            val hidden = removed.contains(suggestionData["keyword"]?.content)
            holder.itemView.visibility = if (hidden) View.GONE else View.VISIBLE
            if (hidden) return
            // A missing keyword shows empty text.
            val s = suggestionData["keyword"]?.content ?: ""
            holder.tvSuggestion.text = s
            holder.itemView.setOnClickListener {
                itemClickCallback!!(suggestionData)
            }
        }
    }
}
