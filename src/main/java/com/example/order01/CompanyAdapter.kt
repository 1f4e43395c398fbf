/*
 * Shows each Company of the given list as a card_company row with its name, and reports a tapped
 * row's company and position to the listener passed in at construction. RecyclerView asks
 * onCreateViewHolder for new rows and onBindViewHolder to fill them. The adapter reads the
 * caller's list and keeps no state of its own.
 */
package com.example.order01

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CompanyAdapter (private val dataset: ArrayList<Company>,
                      private val onCompanyNameClickListener : OnCompanyNameClickListener) : RecyclerView.Adapter<CompanyAdapter.MyViewHolder>() {

    class MyViewHolder(itemview : View) : RecyclerView.ViewHolder(itemview){
        var cname : TextView = itemView.findViewById<TextView>(R.id.tvCompanyName)
    }

    interface OnCompanyNameClickListener{
        fun onCompanyClick(company: Company, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val adapterLayouts = LayoutInflater.from(parent.context).inflate(R.layout.card_company,parent,false)

        return MyViewHolder(adapterLayouts)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.cname.text = dataset[position].cname

        // The listener is set again at each bind, so a reused row reports the company it now
        // shows.
        holder.itemView.setOnClickListener {
            onCompanyNameClickListener.onCompanyClick(dataset[position], position)
        }
    }

    override fun getItemCount() = dataset.size
}
