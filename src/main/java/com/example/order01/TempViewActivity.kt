/*
 * Shows the pending order lines of the customer selected in shared preferences, and lets the user
 * change quantities, delete lines, or upload them to a server. The customer ID stored under
 * "CustomerNameID" filters every query. getTempData loads that customer's nonzero Salesorder rows,
 * joined with Product, into Temp items for a TempAdapter, and CalculateTotal sums them into the
 * total label. Quantity changes come back from the adapter through onQtyClick, which writes the
 * new quantity and reloads. Saving goes through SaveData, which builds JSON arrays, and then
 * SubmitOrderData, which posts them with Volley; the delete paths clear local tables and reset the
 * selected customer.
 */
package com.example.order01

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself as TempAdapter's OnQtyClickListener, so quantity changes made in the list
 * arrive in onQtyClick.
 */
class TempViewActivity : AppCompatActivity(), TempAdapter.OnQtyClickListener {
    lateinit var db: SQLiteDatabase
    /**
     * Reused by getTempData and SaveData. Each assigns a fresh cursor and closes it after reading.
     */
    lateinit var rsTempData: Cursor
    /**
     * Used only by CalculateTotal, which opens and closes it on every call.
     */
    lateinit var rsTempTotal: Cursor
    private lateinit var tempRecyclerView: RecyclerView
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * getTempData clears and refills this list, then passes it to a new TempAdapter.
     */
    var tempArrayList = ArrayList<Temp>()
    var URL_SAVE_ORDER_LIST = "https://orders.example/php/agency/UploadOrder3.php"
    /**
     * The selected-customer keys in this preferences file decide which rows every query here reads
     * or changes.
     */
    var sharedPrefFile = "com.example.firebaserecyclerviewkotlin"
    var lcStoredCustomerCode: String = ""
    /**
     * These connection values are read once in onCreate and sent with every upload from getParams.
     */
    var lcStoredServer: String = ""
    var lcStoredDBName: String = ""
    var lcStoredUserName: String = ""
    var lcStoredDeviceSerialNo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temp_view)

        // database
        val helper = MyHelper(applicationContext)
        // Every SELECT, UPDATE and DELETE in this activity goes through this one handle.
        db = helper.readableDatabase

        // preferences
        mPreferences = getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE)
        // One editor is kept and reused by the add button and ClearCustomerName. Each use ends
        // with apply(), which commits in memory at once and writes to disk in the background.
        preferencesEditor = mPreferences!!.edit()
        //Get SharedPreferences Data
        var lcCustomerName: String? = mPreferences!!.getString("CustomerNameSelect", "Customer")
        // The default "Customer" means no customer is selected, and the save button rejects that
        // value.
        findViewById<TextView>(R.id.txtTVCustomerName).text = lcCustomerName
        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        // If sign-in never stored these keys, getParams sends the literal defaults such as
        // "Server".
        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()

        // get recycler view
        tempRecyclerView = findViewById(R.id.recyclerView)
        tempRecyclerView.layoutManager = LinearLayoutManager(this)
        tempRecyclerView.setHasFixedSize(true)
        // get data
        getTempData()

        // array list
        tempArrayList = arrayListOf<Temp>()

        // save button
        findViewById<Button>(R.id.btSave).setOnClickListener {
            // check net
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val lcNetworkInfo = connectivityManager.allNetworkInfo
            // NetCheck.haveNetwork decides from this array whether the upload is attempted.
            var internet = NetCheck.haveNetwork(lcNetworkInfo)

            var lcCustomerName: CharSequence? = mPreferences!!.getString("CustomerNameSelect", "Customer")
            var lcTotalAmount: CharSequence? = findViewById<TextView>(R.id.tvTotalAmount).text

            // "Customer" is the unset default. "Rs.0" is what CalculateTotal shows for any sum
            // that rounds to zero, such as no rows or a total of 0.4.
            if (lcCustomerName == "Customer" || lcTotalAmount == "Rs.0"){
                Toast.makeText(this, "Invalid Order.", Toast.LENGTH_LONG).show()
            }
            else if (internet){
                // call upload process
                Toast.makeText(this, "Uploading. Please Wait.", Toast.LENGTH_LONG).show()
                // The toast appears before the request is even queued. The outcome is reported
                // later by SubmitOrderData's listeners.
                SaveData()
            }
            else if (!internet){
                Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
            }
        }

        // delete button
        findViewById<Button>(R.id.btDelete).setOnClickListener {
            // dialog box
            showDialog("DELETE", "Are you Sure to Delete ?")
        }

        // delete all button
        findViewById<Button>(R.id.btDeleteAll).setOnClickListener {
            // dialog box
            showDialog("DELETE ALL", "Are you Sure to Delete All ?")
        }

        // report button
        findViewById<Button>(R.id.btReport).setOnClickListener {
            val intent = Intent(this, SalesReportActivity::class.java)
            startActivity(intent)
        }

        // add button
        findViewById<FloatingActionButton>(R.id.fabTempView).setOnClickListener {
            // Resets the selection to its defaults before another customer is picked, the same
            // reset that ClearCustomerName performs.
            preferencesEditor!!.apply {
                putString("CustomerNameSelect", "Customer")
                putString("CustomerNameID", "ID")
                apply()
            }
            val intent = Intent(this, CustomerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Reads this customer's nonzero Salesorder rows and turns each column into its own JSON array
     * string, so index i of every array describes the same row. The customer name is repeated once
     * per row; with two rows, Name holds the name twice. With no rows every array is "[]", and
     * SubmitOrderData still posts them.
     */
    private fun SaveData() {
        // get data
        val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer")
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
        var lcCustomerName = CustomerName.toString()
        var SQLString = "SELECT Salesorder.nid, Salesorder.nqty, Salesorder.cuom FROM Salesorder WHERE Salesorder.nqty != 0 and Salesorder.npartyid = ?"
        // The customer ID is bound as a parameter, so the "?" matches it as text.
        rsTempData = db.rawQuery(SQLString, arrayOf(CustomerID.toString()))
        val OrderName = ArrayList<String>()
        val OrderID = ArrayList<String>()
        val OrderQty = ArrayList<String>()
        val OrderUOM = ArrayList<String>()
        if (rsTempData.moveToFirst()){
            do{
                OrderName.add(lcCustomerName)
                // getString returns numeric columns in their text form, so the IDs, quantities and
                // units all go out as JSON strings.
                OrderID.add(rsTempData.getString(0))
                OrderQty.add(rsTempData.getString(1))
                OrderUOM.add(rsTempData.getString(2))
            } while (rsTempData.moveToNext())
        }
        rsTempData.close()
        Log.d("OrderName", OrderName.toString())
        Log.d("OrderID", OrderID.toString())
        Log.d("OrderQty", OrderQty.toString())
        Log.d("OrderUOM", OrderUOM.toString())
        //json Array
        val jsonArrayOrderName = JSONArray()
        for (OName in OrderName) {
            jsonArrayOrderName.put(OName)
        }
        //json Array ID
        val jsonArrayOrderID = JSONArray()
        for (OID in OrderID) {
            jsonArrayOrderID.put(OID)
        }
        //json Array Qty
        val jsonArrayOrderQty = JSONArray()
        for (OQty in OrderQty) {
            jsonArrayOrderQty.put(OQty)
        }
        //json Array UOM
        val jsonArrayOrderUOM = JSONArray()
        for (OUOM in OrderUOM) {
            jsonArrayOrderUOM.put(OUOM)
        }
        //Order
        val NameArray = jsonArrayOrderName.toString()
        val IDArray = jsonArrayOrderID.toString()
        val QtyArray = jsonArrayOrderQty.toString()
        val UOMArray = jsonArrayOrderUOM.toString()
        SubmitOrderData(NameArray, IDArray, QtyArray, UOMArray)
    }

    /**
     * Posts the four array strings together with the stored connection values. The customer ID and
     * name are read again from preferences here; nothing changes them between SaveData and this
     * call, so they match the rows that were sent.
     */
    private fun SubmitOrderData(Name: String, ID: String, Qty: String, UOM: String) {
        //Get SharedPreferences Data
        val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer")
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")

        var lcCustomerID = CustomerID.toString()
        var lcCustomerName = CustomerName.toString()
        // An anonymous subclass, so that getParams can supply the form fields of the POST body.
        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, URL_SAVE_ORDER_LIST, Response.Listener<String> { response ->
                Log.e("response", response)
                try {
                    val jsonObject = JSONObject(response)
                    // getString throws when the key is absent, which sends the reply to the catch
                    // block.
                    val success = jsonObject.getString("success")
                    val message = jsonObject.getString("message")
                    // Only a "success" of "1" updates nonline for this customer's rows and says it
                    // saved. A missing key or a non-JSON reply throws, is caught below, and leaves
                    // the rows unchanged.
                    if (success == "1") {
                        // update
                        var lcSQL = "UPDATE Salesorder SET nonline = '' WHERE Salesorder.npartyid = ?"
                        // Only rows whose npartyid matches the uploaded customer get nonline
                        // cleared.
                        db.execSQL(lcSQL, arrayOf(lcCustomerID))
                        Toast.makeText(this@TempViewActivity, "Saved Successfully", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@TempViewActivity, "Upload Failed. " + message, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@TempViewActivity, "Upload Failed. " + e, Toast.LENGTH_LONG).show()
                }
            }, Response.ErrorListener { error ->
                Log.e("sellresponseerror", "" + error)
                Toast.makeText(this@TempViewActivity, "Upload Failed. " + error, Toast.LENGTH_LONG).show()
            }) {
                // Volley calls this when it builds the POST body. The values are the ones captured
                // when SubmitOrderData was called.
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    //Adding parameters to submit to php
                    params["NameSelect"] = lcCustomerName
                    params["Name"] = Name
                    params["ID"] = ID
                    params["Qty"] = Qty
                    params["uom"] = UOM
                    params["devicecode"] = lcStoredDeviceSerialNo
                    // connection
                    params["server"] = lcStoredServer
                    params["dbname"] = lcStoredDBName
                    params["username"] = lcStoredUserName
                    params["partyid"] = lcCustomerID
                    return params
                }
            }
        // The timeout is in milliseconds, so 100000 is 100 s per attempt. The default backoff
        // multiplier, 1f, keeps every retry at the same timeout. Each retry posts the same params
        // again.
        val socketTimeout = 100000
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.retryPolicy = policy
        // A new queue is built for each upload. The finished listener stops it once this single
        // request completes, so its dispatcher threads end with the upload.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(stringRequest)
        // The response listener runs later on the main thread, once Volley gets a reply.
        // ClearCustomerName resets the selected customer while the request is still pending. The
        // response listener updates by lcCustomerID, which was read before the reset, so it still
        // targets the customer that was uploaded.
        ClearCustomerName()
    }

    /**
     * The YES button hands lcFrom to runDelete. The NO button hands over a message that runDelete
     * ignores, so declining does nothing.
     */
    private fun showDialog(lcFrom: String, lcMessageShow: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(lcMessageShow)
        builder.setMessage("Delete Data from Local Mobile Storage.")

        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> runDelete(lcFrom)
                DialogInterface.BUTTON_NEGATIVE -> runDelete("Negative/No button clicked.")
            }
        }

        // Html.fromHtml turns the font tag into styled text, so the button label appears green.
        builder.setPositiveButton(Html.fromHtml("<font color = '#008000'>YES</font>"), dialogClickListener)
        builder.setNegativeButton(Html.fromHtml("<font color = '#008000'>NO</font>"), dialogClickListener)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Dispatches on the dialog's lcFrom text: "DELETE" and "DELETE ALL" run the matching delete.
     * Any other string, including the negative button's message, does nothing.
     */
    fun runDelete(message: String) {
        if (message == "DELETE"){
            DeleteData()
        }
        else if (message == "DELETE ALL"){
            DeleteDataAll()
        }
    }

    /**
     * Deletes only the selected customer's order rows and blanks that customer's camount, then
     * recalculates the label and clears the selection. ClearCustomerName starts
     * SalesReportActivity, and LoginActivity is started after it.
     */
    private fun DeleteData() {
        // get data
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
        // delete data
        var lcSQL = "DELETE FROM Salesorder WHERE Salesorder.npartyid = ?"
        db.execSQL(lcSQL, arrayOf(CustomerID.toString()))
        // update
        var SQLString = "UPDATE Product SET nqty = 0"
        // This has no WHERE clause, so nqty is zeroed on every Product row, not just this
        // customer's.
        db.execSQL(SQLString)
        // update
        SQLString = "UPDATE Customer SET camount = '' WHERE Customer.npartyid = ?"
        db.execSQL(SQLString, arrayOf(CustomerID.toString()))
        // calculate grand total
        CalculateTotal()
        // clear customer
        ClearCustomerName()
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }
    /**
     * Follows the same steps as DeleteData, but without any customer filter, so every order row
     * and every camount is cleared.
     */
    private fun DeleteDataAll() {
        // delete data
        var lcSQL = "DELETE FROM Salesorder"
        db.execSQL(lcSQL)
        // update
        var SQLString = "UPDATE Product SET nqty = 0"
        db.execSQL(SQLString)
        // update
        SQLString = "UPDATE Customer SET camount = ''"
        db.execSQL(SQLString)
        // calculate grand total
        CalculateTotal()
        // clear customer
        ClearCustomerName()
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }

    /**
     * Restores the default customer values and opens SalesReportActivity. It is called after an
     * upload is queued and after either delete.
     */
    private fun ClearCustomerName() {
        // clear customer
        preferencesEditor!!.apply {
            putString("CustomerNameSelect", "Customer")
            putString("CustomerNameID", "ID")
            apply()
        }
        val intent = Intent(this, SalesReportActivity::class.java)
        startActivity(intent)
    }

    /**
     * Rebuilds the list from the database and attaches a new TempAdapter on every call, then
     * refreshes the total. The LEFT OUTER JOIN keeps order rows that have no matching Product;
     * their cname is then null.
     */
    private fun getTempData() {
        // clear arr
        tempArrayList.clear()

        //Get SharedPreferences Data
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")

        var lcCustomerID = CustomerID.toString()

        // select nqty query
        var SQLString = "SELECT Product.cname, Salesorder.cuom, Salesorder.nid, Salesorder.nqty FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid WHERE Salesorder.nqty != 0 and Salesorder.npartyid = ?"
        rsTempData = db.rawQuery(SQLString, arrayOf(lcCustomerID))
        // move rs to first while it goes to next
        if (rsTempData.moveToFirst()){
            do{
                val cName = rsTempData.getString(0)
                val cUOM = rsTempData.getString(1)
                val nID = rsTempData.getString(2)
                val nQty = rsTempData.getString(3)
                // A NULL nqty fails the SQL test nqty != 0, so it never reaches this line. A value
                // such as "3" becomes 3.0, while non-numeric text would throw
                // NumberFormatException.
                val lnQty = nQty.toDouble()

                val tempData = Temp(cName, cUOM, nID, lnQty)
                tempArrayList.add(tempData)
            } while (rsTempData.moveToNext())
        }
        rsTempData.close()
        // Passing this activity as the listener is what routes quantity clicks to onQtyClick.
        val adapter = TempAdapter(tempArrayList, this@TempViewActivity)
        // set adapter to recycler view
        tempRecyclerView.adapter = adapter

        // calculate grand total
        CalculateTotal()

    }

    /**
     * TempAdapter calls this with its list and the tapped position. The item's nqty is written to
     * the matching Salesorder row for the current customer, and then the list and total reload. If
     * nqty is 0, the row stays in the table but drops out of the list through the nqty != 0
     * filter.
     */
    override fun onQtyClick(name: ArrayList<Temp>, position: Int) {
        //Get SharedPreferences Data
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")

        var lcCustomerID = CustomerID.toString()

        // The !! throws NullPointerException if the item has no nid or nqty.
        val lnProdID = name[position].nid!!

        val lnQty = name[position].nqty!!

        // update qty
        var SQLString = "UPDATE Salesorder SET nqty = " + lnQty + " WHERE npartyid = ? AND nid = " + lnProdID
        db.execSQL(SQLString, arrayOf(lcCustomerID))

        getTempData()
    }

    /**
     * Sums each nonzero line: a "Cs" line adds npurrate × nqty, and any other unit adds npurrate ×
     * nqty / nperunit. For example, with npurrate 120, nqty 2 and nperunit 12, a "Cs" line adds
     * 240 and any other unit adds 20.
     */
    private fun CalculateTotal() {
        // grand total
        //Get SharedPreferences Data
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")

        var lcCustomerID = CustomerID.toString()

        var lnTotal: Double = 0.0
        // calculate total
        var SQLString : String = "SELECT Salesorder.cuom, (Product.npurrate * Salesorder.nqty) As ncstotal, (Product.npurrate * Salesorder.nqty) / Product.nperunit As npctotal FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid WHERE Salesorder.nqty != 0 and Salesorder.npartyid = ?"
        rsTempTotal = db.rawQuery(SQLString, arrayOf(lcCustomerID))
        // move rs to first while it goes to next
        if (rsTempTotal.moveToFirst()){
            do{
                // A NULL cuom is not equal to "Cs", so that row uses the per-unit column.
                if (rsTempTotal.getString(0) == "Cs"){
                    val lnCsAmount = rsTempTotal.getDouble(1)
                    lnTotal = lnTotal + lnCsAmount
                }
                else{
                    // When no Product matches, the SQL product is NULL, which getDouble reads as
                    // 0.0, so the row adds nothing.
                    val lnPcAmount = rsTempTotal.getDouble(2)
                    lnTotal = lnTotal + lnPcAmount
                }
            } while (rsTempTotal.moveToNext())
        }
        // The label below uses %.0f, which rounds half up, so 240.6 shows as "Rs.241" and an empty
        // sum shows as "Rs.0".
        rsTempTotal.close()
        // total
        findViewById<TextView>(R.id.tvTotalAmount).text = "Rs." + String.format("%.0f", lnTotal)
    }

}
