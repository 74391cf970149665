/*
 * Binds a list of event-category JSON objects to clickable rows, each showing a count and a
 * category name. onBindViewHolder reads the category and count through Util and writes the count
 * into the initials view. It turns single-letter codes into readable names. A "View All" entry
 * instead keeps its own text, gets a left margin and hides its card and arrow. Clicking a row
 * hands that row's JSON object back to the caller through itemClick.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.Util

import java.util.ArrayList

import kotlinx.serialization.json.JsonObject

class EventsTypesAdapter(private val context: Context,
                         private val eventsList: ArrayList<JsonObject>,
                         private val itemClick:(JsonObject) -> Unit
                         ):RecyclerView.Adapter<EventsTypesAdapter.ViewHolder>() {


    /**
     * Holds the row views, looked up once per holder from custom_events_layout so that binding
     * does not search the view tree again.
     */
    class ViewHolder(view:View):RecyclerView.ViewHolder(view){

        val tvEventInitials:TextView=view.findViewById(R.id.tvEventInitials)
        val tvEventTypeName:TextView=view.findViewById(R.id.tvEventTypeName)
        val rlParent:RelativeLayout=view.findViewById(R.id.rlParent)
        val cardView:CardView=view.findViewById(R.id.cardView)
        val llArrow:LinearLayout=view.findViewById(R.id.llArrow)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view=LayoutInflater.from(context).inflate(R.layout.custom_events_layout,parent,false)
        return ViewHolder(view) }

    override fun getItemCount()=eventsList.size

    /**
     * Returning the position makes every row its own view type, so a holder built for one position
     * is never reused at another and the View All layout changes stay on that row.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val myGroupData=eventsList[position]
        if (myGroupData!=null){

            Util.getStringFromJsData(myGroupData, arrayListOf("_id"), "")
            val categoryType=Util.getStringFromJsData(myGroupData, arrayListOf("category"), "")
            val tvEventInitialsText=Util.getStringFromJsData(myGroupData, arrayListOf("count"), "")
            holder.tvEventInitials.text=tvEventInitialsText

            // A View All entry matches none of the codes below, so the name set here is kept;
            // setMargins takes pixels, giving a 30 px left margin.
            if (categoryType.contentEquals("View All")){
                holder.tvEventTypeName.text = categoryType
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(30,0,0,0)
                holder.tvEventTypeName.layoutParams=params
                holder.cardView.visibility=View.GONE
                holder.llArrow.visibility=View.GONE
            }

            // Category codes map to display names
            when(categoryType){
                "C"->{
                    holder.tvEventTypeName.text="Camping"
                }
                "F"->{
                    holder.tvEventTypeName.text="Fishing"
                }

                "H"->{
                    holder.tvEventTypeName.text="Hunting"
                }
                "O"->{
                    holder.tvEventTypeName.text="Others"
                }
            }

                // The listener captures this row's object, so the callback receives exactly the
                // data bound here.
                holder.rlParent.setOnClickListener {

                    itemClick.invoke(myGroupData)
                }


        }
    }
}
