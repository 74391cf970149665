package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.screens.CollectionNameInfo

/**
 * The user's collections. In save mode each row shows whether the selected card is in that
 * collection; a tap on a row holding it asks to remove it (from every collection when the row is
 * My Collection, seq 0). Otherwise a tap opens the collection.
 */
class SavedCollectionsRecyclerAdapter(
    private val context: Context,
    private val collectionsList: ArrayList<CollectionNameInfo>,
    private val uidCollectionHash: Map<String, Set<Int>>,
    private val saveMode: Boolean,
    private val selectedCardUid: String,
    private val itemClickCallback: (CollectionNameInfo, View) -> Unit,
    private val removeFromCollectionCallback: ((String, Int, Boolean) -> Unit)?
) : RecyclerView.Adapter<SavedCollectionsRecyclerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCollectionName: TextView = view.findViewById(R.id.tvCollectionName)
        val ivSaved: ImageView = view.findViewById(R.id.ivSaved)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.saved_collections_list_item_layout, parent, false))

    override fun getItemCount(): Int = collectionsList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = collectionsList[position]
        val isSaved = uidCollectionHash[selectedCardUid]?.contains(item.collectionSeq) == true
        holder.tvCollectionName.text = item.collectionName
        holder.ivSaved.visibility = if (saveMode) View.VISIBLE else View.GONE
        holder.ivSaved.setImageResource(if (isSaved) R.drawable.bookmark_fill_1 else R.drawable.bookmark_1)
        holder.itemView.setOnClickListener {
            if (saveMode && isSaved) {
                removeFromCollectionCallback?.invoke(selectedCardUid, item.collectionSeq, item.collectionSeq == 0)
            } else {
                itemClickCallback(item, it)
            }
        }
    }
}
