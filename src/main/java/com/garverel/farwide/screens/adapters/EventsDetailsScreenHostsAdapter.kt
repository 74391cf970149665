/*
 * Binds a list of host profiles, each a JSON object, into rows that show a name, a profile picture
 * and initials. On each bind it reads the name and user id from the object, derives the initials
 * from the decoded name and requests the picture by user id through Glide. If the picture request
 * fails, the image is swapped for the initials view. Tapping the card or the name hands that row's
 * object to the click callback.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

class EventsDetailsScreenHostsAdapter(private val context: Context, private val profilesList: ArrayList<JsonObject>, private val itemClick: (JsonObject)->Unit) : RecyclerView.Adapter<EventsDetailsScreenHostsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.custom_cohost_events_layout, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return profilesList.size
    }

    override fun onBindViewHolder(holderEvents: ViewHolder, position: Int) {
        val data = profilesList.get(position)
        data?.let { userData ->
            val name = Util.fromHtml(Util.getStringFromJsData(userData, arrayListOf("name"), ""))
            // A missing name or user_id falls back to an empty string rather than failing, so the
            // row still binds.
            val profPicUrl = "https://search.example/profilePic?mseq=${Util.getStringFromJsData(userData, arrayListOf("user_id"), "")}"
            holderEvents.tvHost.text = name
            holderEvents.tvHostInitial.text = Util.getUserShortNameForProfilePicView(name)
            val url = if(!profPicUrl.startsWith("https:")){
                "https:$profPicUrl"
            }else{
                profPicUrl
            }
            // Picture and initials are both filled on every bind, and the outcome of the load
            // decides which one stays visible.
            loadUserProfilePicUsingURL(url, holderEvents.ivHost, holderEvents.tvHostInitial)
            // Each listener captures this row's object, so binding the holder again replaces it
            // with the new row's data.
            holderEvents.cvProf.setOnClickListener {
                itemClick.invoke(userData)
            }
            holderEvents.tvHost.setOnClickListener {
                itemClick.invoke(userData)
            }
        }
    }


    private fun loadUserProfilePicUsingURL(url: String, ivHost: ImageView, tvHostInitial: TextView) {
        // Visibility is reset to picture-first before each request, so a holder that fell back to
        // initials on an earlier bind gets a fresh attempt.
        ivHost.visibility = View.VISIBLE
        tvHostInitial.visibility = View.GONE
        GlideApp.with(context)
            .load(url)
            .listener(object : RequestListener<Drawable?> {

                // Fall back to the initials view when the picture can't be loaded
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean,
                ): Boolean {
                    ivHost.visibility = View.GONE
                    tvHostInitial.visibility = View.VISIBLE
                    // Returning true tells Glide the failure is handled, so it does not go on to
                    // the target's own failure handling.
                    return true
                }

                /** Handle a request success.  */
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean,
                ): Boolean {
                    // Returning false lets Glide put the loaded drawable into ivHost as usual.
                    return false
                }
            }).into(ivHost)
    }

    // Each position gets its own view type
    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder ignores viewType and inflates one layout, so the only effect is that
        // a recycled holder is handed back only to the position it was created for.
        return position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder here, not on every bind.
         */
        val ivHost: ImageView = view.findViewById(R.id.ivHost)
        val tvHost: TextView = view.findViewById(R.id.tvHost)
        val cvProf: CardView = view.findViewById(R.id.cvProf)
        val tvHostInitial: TextView = view.findViewById(R.id.tvHostInitial)
    }
}
