/*
 * Fills each row's name, cuom and quantity box from a shared list of Temp lines, using
 * ProductAdapter.bindQty for the quantity. When the user confirms a quantity with Done, the line's
 * nqty is replaced in that list and the listener receives the list and the row's position.
 */
package com.example.order01

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// The order lines of TempViewActivity, in the product row layout (its rate, per-unit and stock texts stay empty).
class TempAdapter (private val dataset: ArrayList<Temp>,
                   private val onQtyClickListener : OnQtyClickListener) : RecyclerView.Adapter<TempAdapter.MyViewHolder>() {

    class MyViewHolder(itemview : View) : RecyclerView.ViewHolder(itemview){
        var cname : TextView = itemView.findViewById<TextView>(R.id.tvProductName)
        var cuom : TextView = itemView.findViewById<TextView>(R.id.tvUOM)
        var nqty : EditText = itemView.findViewById<EditText>(R.id.edQty)
    }

    interface OnQtyClickListener{
        fun onQtyClick(name: ArrayList<Temp>, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val adapterLayouts = LayoutInflater.from(parent.context).inflate(R.layout.card_product,parent,false)

        return MyViewHolder(adapterLayouts)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.cname.text = dataset[position].cname
        holder.cuom.text = dataset[position].cuom
        // The lambda writes the new quantity into the list before calling back, so the listener
        // already finds it at that position.
        ProductAdapter.bindQty(holder.nqty, dataset[position].nqty) {
            dataset[position].nqty = it
            onQtyClickListener.onQtyClick(dataset, position)
        }
    }

    override fun getItemCount() = dataset.size
}
