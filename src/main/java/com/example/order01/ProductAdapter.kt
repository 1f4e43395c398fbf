/*
 * Shows products in card_product rows and takes an order quantity on each row. The per-unit, rate
 * and stock texts appear only when their setting string is exactly "YES"; any other value, "yes"
 * included, hides them. When the user confirms a quantity with Done, bindQty writes it into the
 * shared list item. The listener then receives the whole list and the row's position. TempAdapter
 * reuses bindQty for its own rows.
 */
package com.example.order01

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ProductAdapter (private val dataset: ArrayList<Product>,
                      private val onQtyClickListener : OnQtyClickListener,
                      private val showPcePerUnit : String,
                      private val showRate : String,
                      private val showStock : String) : RecyclerView.Adapter<ProductAdapter.MyViewHolder>() {

    class MyViewHolder(itemview : View) : RecyclerView.ViewHolder(itemview){
        var cname : TextView = itemView.findViewById<TextView>(R.id.tvProductName)
        var cuom : TextView = itemView.findViewById<TextView>(R.id.tvUOM)
        var cperunit : TextView = itemView.findViewById<TextView>(R.id.tvPerUnit)
        var crate : TextView = itemView.findViewById<TextView>(R.id.tvRate)
        var cstock : TextView = itemView.findViewById<TextView>(R.id.tvStock)
        var nqty : EditText = itemView.findViewById<EditText>(R.id.edQty)
    }

    /**
     * Receives the list and the position of a row whose quantity the user has confirmed.
     */
    interface OnQtyClickListener{
        fun onQtyClick(name: ArrayList<Product>, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val adapterLayouts = LayoutInflater.from(parent.context).inflate(R.layout.card_product,parent,false)

        return MyViewHolder(adapterLayouts)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.cname.text = dataset[position].cname
        holder.cuom.text = dataset[position].cuom
        holder.cperunit.text = dataset[position].cperunit
        holder.crate.text = dataset[position].crate
        // The label is added here, so a cstock of "40" shows as "Stock 40".
        holder.cstock.text = "Stock " + dataset[position].cstock
        holder.cperunit.visibility = if (showPcePerUnit == "YES") View.VISIBLE else View.GONE
        holder.crate.visibility = if (showRate == "YES") View.VISIBLE else View.GONE
        holder.cstock.visibility = if (showStock == "YES") View.VISIBLE else View.GONE
        bindQty(holder.nqty, dataset[position].nqty) {
            dataset[position].nqty = it
            onQtyClickListener.onQtyClick(dataset, position)
        }
    }

    override fun getItemCount() = dataset.size

    companion object {
        // Shows a quantity (blank for 0) and hands on the one that the user confirms with Done (blank = 0).
        fun bindQty(edQty: EditText, nqty: Double?, onDone: (Double) -> Unit) {
            // For example, 2.0 shows as "2", 2.5 stays "2.5", and null or 0.0 leaves the box
            // empty.
            edQty.setText(if (nqty == null || nqty == 0.0) "" else nqty.toString().removeSuffix(".0"))
            edQty.setOnEditorActionListener { view, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Text that is not a number becomes 0.0 as well, so "abc" is passed on as 0.0.
                    onDone(view.text.toString().toDoubleOrNull() ?: 0.0)
                }
                // Returning false leaves the event unconsumed, so the keyboard still runs its
                // default Done handling.
                false
            }
        }
    }
}
