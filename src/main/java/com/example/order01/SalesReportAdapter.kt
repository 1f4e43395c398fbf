package com.example.order01

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SalesReportAdapter (private val dataset: ArrayList<SalesReport>,
                          private val onSalesReportNameClick : SalesReportNameClick) : RecyclerView.Adapter<SalesReportAdapter.MyViewHolder>() {

    //Viewholder class for just getting the row layout,it will update to the  view on bindviewholder method

    class MyViewHolder(itemview : View) : RecyclerView.ViewHolder(itemview){
        //This stage will runs only once

        var cname : TextView = itemView.findViewById<TextView>(R.id.textviewname)
        var camount : TextView = itemView.findViewById<TextView>(R.id.textviewamount)
        var nonline : TextView = itemView.findViewById<TextView>(R.id.tvOnline)

        fun reportClick(Name : String,PartyID : String,action : SalesReportNameClick){

            action.onClick(Name,PartyID,adapterPosition)
        }
    }

    /**
     * Receives a tapped row's name, party id and position.
     */
    interface SalesReportNameClick{
        fun onClick(customername : String,npartyid:String,position: Int)
    }

    /**
     * Each position is its own view type, so a holder is reused only for that same position;
     * onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    //For newly  creating the viewholder if there is no view available currently

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val adapterLayouts = LayoutInflater.from(parent.context).inflate(R.layout.card_salesreport,parent,false)

        return MyViewHolder(adapterLayouts)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.cname.text = dataset[position].cname
        holder.camount.text = dataset[position].namount
        holder.nonline.text = dataset[position].nonline

        // Name and party id use the position captured at bind time, while the reported position is
        // the holder's adapterPosition at click time.
        holder.itemView.setOnClickListener {
            holder.reportClick(dataset[position].cname,dataset[position].npartyid,onSalesReportNameClick)
        }

    }


    // Return the size of your dataset (invoked by the layout manager )
    override fun getItemCount() = dataset.size


    /**
     * Ids equal positions, so an item's id changes when rows shift.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


}
