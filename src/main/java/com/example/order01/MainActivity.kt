/*
 * Runs an order-entry screen backed by a local SQLite copy of companies, products, customers and
 * routes. Companies appear in a horizontal list, and products for the chosen company appear in a
 * vertical list. The refresh button alternates between two actions: downloading all four tables
 * with Volley POST requests, where each response replaces its table, and redrawing the lists from
 * the local database. The chosen company and customer persist in SharedPreferences. Each quantity
 * click writes Salesorder and the Product copy, then CalculateTotal recomputes the customer's
 * total, shows it on the summary button and stores it on the Customer row.
 */
package com.example.order01

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONArray
import org.json.JSONException

/**
 * Acts as the click listener for both adapters: company taps come back through onCompanyClick and
 * quantity changes through onQtyClick.
 */
class MainActivity : AppCompatActivity(), CompanyAdapter.OnCompanyNameClickListener, ProductAdapter.OnQtyClickListener{

    /**
     * Opened once in onCreate from MyHelper and shared by every query, delete and insert in this
     * class, including the network response handlers.
     */
    lateinit var db : SQLiteDatabase
    var progressBar : ProgressBar? = null
    var mPreferences : SharedPreferences? = null
    lateinit var rsCompany: Cursor
    lateinit var rsCustomer: Cursor
    /**
     * Product lists are rebuilt by clearing ProductArrayList and refilling it, after which a fresh
     * ProductAdapter is attached each time.
     */
    private lateinit var CompanyRecyclerView: RecyclerView
    private lateinit var CompanyArrayList: ArrayList<Company>
    var isOnTextChanged = false
    lateinit var rsProduct : Cursor
    private lateinit var ProductRecyclerView: RecyclerView
    private lateinit var ProductArrayList: ArrayList<Product>
    /**
     * Taken from mPreferences in onCreate; onCompanyClick writes CompanyNameSelect through it with
     * apply(), so the write is asynchronous.
     */
    var preferencesEditor: SharedPreferences.Editor? = null

    /**
     * Four POST endpoints, one per Load method. Each receives the same four sign-in values from
     * getParams and must answer with a JSON array of row objects.
     */
    var URL_PRODUCTS = "https://orders.example/php/agency/product2.php"
    var URL_COMPANY = "https://orders.example/php/agency/company.php"
    var URL_CUSTOMER = "https://orders.example/php/agency/customer2.php"
    var URL_ROUTE = "https://orders.example/php/agency/route.php"

    /**
     * Name of the SharedPreferences file that holds the sign-in values, the display flags and the
     * selected customer and company.
     */
    var sharedPrefFile="com.example.firebaserecyclerviewkotlin"

    /**
     * The first four values are sent as POST parameters by every Load method. The three Show flags
     * default to "NO" and are handed to each ProductAdapter.
     */
    var lcStoredCustomerCode=""
    var lcStoredServer=""
    var lcStoredDBName=""
    var lcStoredUserName=""
    var lcStoredDateTime=""
    var lcStoredDeviceSerialNo=""
    var lcStoredLastCheckDate=""
    var lcStoredShowPcePerUnit=""
    var lcStoredShowRate=""
    var lcStoredShowStock=""


    /**
     * Order matters here: preferences, the database and both RecyclerViews with their lists must
     * be ready before getCompanyData, CalculateTotal and the product loaders run, because all of
     * them use these fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val mConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val lcNetworkInfo = mConnectivityManager.allNetworkInfo
        // Connectivity is checked once here, and the refresh listener reuses this captured value
        // on every tap instead of checking again.
        val internet = NetCheck.haveNetwork(lcNetworkInfo)

        mPreferences = getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()

        val helper = MyHelper(applicationContext)
        db = helper.readableDatabase
        progressBar = prograss
        progressBar!!.visibility = View.GONE
        // "Customer" is the sentinel for no customer chosen. onQtyClick and CalculateTotal compare
        // this label against it to decide whether to act.
        tvCustomerName.text = mPreferences!!.getString("CustomerNameSelect", "Customer")

        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDateTime = mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        lcStoredLastCheckDate = mPreferences!!.getString("SignedInDeviceLastCheckDate", "LastCheckDate").toString()
        lcStoredShowPcePerUnit = mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
        lcStoredShowRate = mPreferences!!.getString("ShowRate", "NO").toString()
        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()

        ProductRecyclerView = recyclerView
        ProductRecyclerView.layoutManager = LinearLayoutManager(this)
        ProductRecyclerView.setHasFixedSize(true)

        // Holds the company strip; a tap on an entry calls onCompanyClick through CompanyAdapter.
        CompanyRecyclerView = recyclerViewMenu
        CompanyRecyclerView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        CompanyRecyclerView.setHasFixedSize(true)

        ProductArrayList = arrayListOf<Product>()
        CompanyArrayList = arrayListOf<Company>()

        btSummary.setOnClickListener{
            val intent = Intent(this, TempViewActivity::class.java)
            startActivity(intent)
        }

        tvCustomerName.setOnClickListener { view: View ->
            val selectCustomerName = Intent(this, CustomerActivity::class.java)
            startActivity(selectCustomerName)
        }

        getCompanyData()
        // Runs before the product list is filled. With a customer chosen, it switches the refresh
        // button to the call icon and replaces the summary text with the total.
        CalculateTotal()

        val CompanyName = mPreferences!!.getString("CompanyNameSelect", "Company")
        val lcCompanyName = CompanyName.toString()
        if (lcCompanyName != "Company"){
            Toast.makeText(this, lcCompanyName , Toast.LENGTH_LONG).show()
        }

        // A stored company other than the "Company" default restores that company's products;
        // otherwise every product is listed.
        if (lcCompanyName != "Company") {
            LastSelectedProduct()
        }else
        {
            getProductData()
        }

        // The button has two roles. While the summary button still reads "Summary" (no customer
        // total shown yet), it toggles download and reload. Once CalculateTotal has replaced that
        // text, the same button dials the customer.
        btRefresh.setOnClickListener{
            if (btSummary.text == "Summary"){
                if (internet) {
                    // The text "D" marks download mode. The four Load calls are asynchronous, so
                    // the lists are not redrawn when they finish; the next tap (mode "R") rebuilds
                    // them from the refreshed tables and switches back to "D".
                    if (btRefresh.text == "D") {
                        btRefresh.setBackgroundResource(R.drawable.refresh)
                        Toast.makeText(this, "Downloading. Please Wait.", Toast.LENGTH_LONG).show()
                        LoadCompanyData()
                        LoadProductData()
                        LoadCustomerData()
                        LoadRouteData()
                        btRefresh.text = "R"
                    } else {
                        btRefresh.setBackgroundResource(R.drawable.download)
                        getCompanyData()
                        getProductData()
                        btRefresh.text = "D"
                    }
                }else if (!internet) {
                    Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
                }
            }
            // CALL FUNCTIONALITY
            else{

                // Looks up the selected customer's phone. When no row matches or the phone is
                // null, CustomerPhone becomes an empty string.
                val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
                rsCustomer = db.rawQuery("Select cphone from customer where npartyid = ?", arrayOf(CustomerID.toString()))
                val CustomerPhone = if (rsCustomer.moveToFirst()) rsCustomer.getString(0) ?: "" else ""

                // Only the first 10 characters are dialled: a 12-character value dials its first
                // 10, while a 9-character value shows "No Phone Number".
                if (CustomerPhone.length >= 10) {
                    val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + CustomerPhone.substring(0, 10)))
                    startActivity(i)
                }else{
                    Toast.makeText(this, "No Phone Number", Toast.LENGTH_LONG).show()
                }

            }

        }

        edProductSearch.addTextChangedListener(object : TextWatcher{

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every keystroke empties the list and reruns ProductSearch against all products,
            // ignoring any selected company.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                isOnTextChanged = true

                if(isOnTextChanged){
                    isOnTextChanged = false

                    ProductArrayList.clear()
                    ProductSearch()

                }

            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

    }

    private fun ProductSearch() {
        // Trims leading and trailing characters up to and including space, so the pattern for "
        // soap " becomes "%soap%". An empty box gives "%%", which matches every product with a
        // non-null name.
        val lcProductSearch = edProductSearch.text.toString().trim { it <= ' ' }

        ProductArrayList.clear()
        // Column order is fixed by this SELECT: 0 company, 1 name, 2 unit, 3 id, 4 per-unit count,
        // 5 stock, 6 quantity, 7 rounded rate. The getString indexes below depend on it, and the
        // same SELECT is repeated in the other product loaders.
        rsProduct = db.rawQuery("SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE cname LIKE ? ORDER BY norderby, cname", arrayOf("%" + lcProductSearch + "%"))
        if (rsProduct.moveToFirst()){
            do {
                var lcPerUnit = ""
                // Comparison is on the string value, so a per-unit count of "12" gives the label
                // "Qty. 12", while "1" leaves the label empty.
                if (rsProduct.getString(4) != "1"){
                    lcPerUnit = "Qty. " + rsProduct.getString(4)}

                var lcRate = ""
                // The rate is rounded by SQLite first, so 45.6 appears as 46. A rate of 0 or less
                // leaves the rate label empty.
                if (rsProduct.getString(7).toDouble()>0){
                    lcRate= "Rs. " + rsProduct.getString(7)
                }

                // The stock column (index 5) fills two constructor positions, and the quantity
                // column is parsed to Double, so a non-numeric nqty throws here.
                val product = Product(rsProduct.getString(0), rsProduct.getString(1), rsProduct.getString(2),rsProduct.getString(3), rsProduct.getString(4),rsProduct.getString(5), lcPerUnit, rsProduct.getString(5), rsProduct.getString(6).toDouble(), lcRate)
                ProductArrayList.add(product)
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()

        // A new adapter is built for each refresh, and the three display flags read in onCreate
        // are passed through to it.
        val adapter = ProductAdapter(ProductArrayList, this,lcStoredShowPcePerUnit,lcStoredShowRate,lcStoredShowStock)
        ProductRecyclerView.adapter = adapter

    }

    /**
     * Same row mapping as ProductSearch, without a name filter, ordered by norderby and then by
     * name.
     */
    private fun getProductData() {

        ProductArrayList.clear()
        rsProduct = db.rawQuery("SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product ORDER BY norderby, cname", null)
        if (rsProduct.moveToFirst()){
            do {
                var lcPerUnit = ""
                if (rsProduct.getString(4) != "1"){
                    lcPerUnit = "Qty. " + rsProduct.getString(4)}

                var lcRate = ""
                if (rsProduct.getString(7).toDouble()>0){
                    lcRate= "Rs. " + rsProduct.getString(7)
                }

                val product = Product(rsProduct.getString(0), rsProduct.getString(1), rsProduct.getString(2),rsProduct.getString(3), rsProduct.getString(4),rsProduct.getString(5), lcPerUnit, rsProduct.getString(5), rsProduct.getString(6).toDouble(), lcRate)
                ProductArrayList.add(product)
            } while (rsProduct.moveToNext())
        }

        val adapter = ProductAdapter(ProductArrayList, this,lcStoredShowPcePerUnit,lcStoredShowRate,lcStoredShowStock)
        ProductRecyclerView.adapter = adapter

    }

    /**
     * Restores the product list for the company saved under CompanyNameSelect. The saved company
     * name is matched against Product.ccompanyid, the same rule onCompanyClick applies.
     */
    fun LastSelectedProduct() {

        ProductArrayList.clear()

        val CompanyName = mPreferences!!.getString("CompanyNameSelect", "Company")
        val lcCompanyName = CompanyName.toString()
        rsProduct = db.rawQuery("SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE ccompanyid = ? ORDER BY norderby,cname", arrayOf(lcCompanyName))
        if (rsProduct.moveToFirst()){
            do {
                var lcPerUnit = ""
                if (rsProduct.getString(4) != "1"){
                    lcPerUnit = "Qty. " + rsProduct.getString(4)}

                var lcRate = ""
                if (rsProduct.getString(7).toDouble()>0){
                    lcRate= "Rs. " + rsProduct.getString(7)
                }

                val product = Product(rsProduct.getString(0), rsProduct.getString(1), rsProduct.getString(2),rsProduct.getString(3), rsProduct.getString(4),rsProduct.getString(5), lcPerUnit, rsProduct.getString(5), rsProduct.getString(6).toDouble(), lcRate)
                ProductArrayList.add(product)
            } while (rsProduct.moveToNext())
        }

        val adapter = ProductAdapter(ProductArrayList, this,lcStoredShowPcePerUnit,lcStoredShowRate,lcStoredShowStock)
        ProductRecyclerView.adapter = adapter

    }

    /**
     * Shows the progress bar, then posts the sign-in values. On a JSON array reply, it replaces
     * the whole Product table. Nothing is redrawn, so the list changes only when a loader method
     * runs again.
     */
    private fun LoadProductData() {

        val cv = ContentValues()
        progressBar!!.visibility = View.VISIBLE

        val stringRequest1 : StringRequest = object: StringRequest(Method.POST, URL_PRODUCTS,
                Response.Listener { response ->

                    try {

                        // Parsing comes before the delete, so a reply that is not a JSON array
                        // leaves the old rows in place. A missing key inside an object throws
                        // after the delete and leaves only the rows inserted so far.
                        val jsonarray = JSONArray(response)
                        // The where clause "1" is true for every row, so the table is emptied
                        // before the new rows are inserted.
                        db.delete("Product","1", null)
                        val size = jsonarray.length()

                        if (size > 0) {

                            for (x in 0 until size) {

                                val jsonObject = jsonarray.getJSONObject(x)
                                // One ContentValues is reused for every row. Each put overwrites
                                // the same keys, so every insert carries only the current object's
                                // values.
                                cv.put("ccompanyid",jsonObject.getString("ccompanyid"))
                                cv.put("cname",jsonObject.getString("cname"))
                                cv.put("cuom",jsonObject.getString("cuom"))
                                cv.put("nid",jsonObject.getString("nid"))
                                cv.put("npurrate",jsonObject.getString("npurrate"))
                                cv.put("nperunit",jsonObject.getString("nperunit"))
                                cv.put("nstock",jsonObject.getString("nstock"))
                                cv.put("nqty",jsonObject.getString("nqty"))
                                cv.put("norderby",jsonObject.getString("norderby"))
                                db.insert("Product",null,cv)

                            }

                        }
                        progressBar!!.visibility = View.GONE

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        progressBar!!.visibility = View.GONE
                        Toast.makeText(applicationContext,"Registration Error !2" + e,Toast.LENGTH_LONG).show()
                    }

                },
                Response.ErrorListener { error ->
                    Toast.makeText(applicationContext,"Registration Error !2" + error,Toast.LENGTH_LONG).show() }) {

            // Volley calls this when it builds the form-encoded POST body. It returns fresh values
            // from the lcStored fields each time.
            override fun getParams(): MutableMap<String, String>? {
                val params: MutableMap<String, String> =  HashMap()

                params.put("devicecode", lcStoredCustomerCode)
                params.put("server", lcStoredServer)
                params.put("dbname", lcStoredDBName)
                params.put("username", lcStoredUserName)

                return params }}

        // Sets a 100000 ms initial timeout and keeps Volley's default retry count and backoff
        // multiplier.
        stringRequest1.retryPolicy = DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Each load creates its own queue, and the finished listener stops that queue once its
        // single request completes, whether it succeeds or fails.
        val requestQueue1 = Volley.newRequestQueue(this)
        requestQueue1.addRequestFinishedListener<String> { requestQueue1.stop() }
        requestQueue1.add(stringRequest1)

    }

    /**
     * Fills the company strip from CompanyName.cname in table order; an empty table leaves the
     * strip empty.
     */
    private fun getCompanyData() {

        CompanyArrayList.clear()
        rsCompany = db.rawQuery("SELECT cname FROM CompanyName", null)
        if (rsCompany.moveToFirst()){
            do {
                val company = Company(rsCompany.getString(0))
                CompanyArrayList.add(company)
            } while (rsCompany.moveToNext())
        }

        val adapter = CompanyAdapter(CompanyArrayList, this)
        CompanyRecyclerView.adapter = adapter
    }

    /**
     * Works like LoadProductData for the CompanyName table, storing only cname, but without
     * touching the progress bar.
     */
    private fun LoadCompanyData() {

        val cv = ContentValues()

        val stringRequest1: StringRequest = object: StringRequest(Request.Method.POST, URL_COMPANY,
                Response.Listener { response ->

                    try {

                        val jsonarray = JSONArray(response)
                        db.delete("CompanyName", "1", null)
                        val size = jsonarray.length()

                        if (size > 0) {
                            for (x in 0 until size) {
                                val jsonObject = jsonarray.getJSONObject(x)
                                cv.put("cname", jsonObject.getString("cname"))
                                db.insert("CompanyName", null, cv)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(applicationContext,"Registration Error !2" + e,Toast.LENGTH_LONG).show()
                    }

                },
                Response.ErrorListener { error -> Toast.makeText(applicationContext,"Registration Error !2" + error,Toast.LENGTH_LONG).show() }) {

            override fun getParams(): MutableMap<String, String>? {
                val params: MutableMap<String, String> =  HashMap()
                params["devicecode"] = lcStoredCustomerCode
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName

                return params }}

        stringRequest1.retryPolicy = DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val requestQueue1 = Volley.newRequestQueue(this)
        requestQueue1.addRequestFinishedListener<String> { requestQueue1.stop() }
        requestQueue1.add(stringRequest1)
    }

    /**
     * Works like LoadProductData for the Customer table. The phone stored here is what the call
     * button dials, and npartyid is the key that CalculateTotal and onQtyClick filter on.
     */
    private fun LoadCustomerData() {

        val cv = ContentValues()
        progressBar!!.visibility = View.VISIBLE

        val stringRequest1 : StringRequest = object: StringRequest(Method.POST, URL_CUSTOMER,
                Response.Listener { response ->

                    try {

                        val jsonarray = JSONArray(response)
                        db.delete("Customer","1", null)
                        val size = jsonarray.length()

                        if (size > 0) {

                            for (x in 0 until size) {

                                val jsonObject = jsonarray.getJSONObject(x)
                                cv.put("cname",jsonObject.getString("cname"))
                                cv.put("cgroupid",jsonObject.getString("cgroupid"))
                                cv.put("ccity",jsonObject.getString("ccity"))
                                cv.put("npartyid",jsonObject.getString("npartyid"))
                                cv.put("cphone",jsonObject.getString("cphone"))
                                db.insert("Customer",null,cv)

                            }

                        }

                        progressBar!!.visibility = View.GONE

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        progressBar!!.visibility = View.GONE
                        Toast.makeText(applicationContext,"Registration Error !2" + e,Toast.LENGTH_LONG).show()
                    }

                },
                Response.ErrorListener { error -> Toast.makeText(applicationContext,"Registration Error !2" + error,Toast.LENGTH_LONG).show() }) {

            override fun getParams(): MutableMap<String, String>? {

                val params: MutableMap<String, String> =  HashMap()
                params["devicecode"] = lcStoredCustomerCode
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName

                return params }}

        stringRequest1.retryPolicy = DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val requestQueue1 = Volley.newRequestQueue(this)
        requestQueue1.addRequestFinishedListener<String> { requestQueue1.stop() }
        requestQueue1.add(stringRequest1)
    }

    /**
     * Replaces the Route table with id and name pairs. No code in this class reads Route back.
     */
    private fun LoadRouteData() {

        val cv = ContentValues()

        val stringRequest1: StringRequest = object: StringRequest(Request.Method.POST, URL_ROUTE,
                Response.Listener { response ->

                    try {

                        val jsonarray = JSONArray(response)
                        db.delete("Route","1", null)
                        val size = jsonarray.length()

                        if (size > 0) {
                            for (x in 0 until size) {
                                val jsonObject = jsonarray.getJSONObject(x)
                                cv.put("nid", jsonObject.getString("nid"))
                                cv.put("cname", jsonObject.getString("cname"))
                                db.insert("Route", null, cv)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(applicationContext,"Registration Error !2" + e,Toast.LENGTH_LONG).show()
                    }

                },
                Response.ErrorListener { error -> Toast.makeText(applicationContext,"Registration Error !2" + error,Toast.LENGTH_LONG).show() }) {

            override fun getParams(): MutableMap<String, String>? {

                val params: MutableMap<String, String> =  HashMap()

                params["devicecode"] = lcStoredCustomerCode
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName

                return params }}

        stringRequest1.retryPolicy = DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val requestQueue1 = Volley.newRequestQueue(this)
        requestQueue1.addRequestFinishedListener<String> { requestQueue1.stop() }
        requestQueue1.add(stringRequest1)
    }

//    OnClick ----------------------------------------------------

    override fun onCompanyClick(company: Company, position: Int) {
        ProductArrayList.clear()

        // The company name is both stored as the selection and used as the ccompanyid filter, so
        // LastSelectedProduct shows the same list on the next start.
        val lcCompanySelect = company.cname
        preferencesEditor!!.putString("CompanyNameSelect", lcCompanySelect )
        preferencesEditor!!.apply()

        rsProduct = db.rawQuery("SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE ccompanyid = ? ORDER BY norderby,cname", arrayOf(lcCompanySelect.toString()))
        if (rsProduct.moveToFirst()){
            do {
                var lcPerUnit = ""
                if (rsProduct.getString(4) != "1"){
                    lcPerUnit = "Qty. " + rsProduct.getString(4)}

                var lcRate = ""
                if (rsProduct.getString(7).toDouble()>0){
                    lcRate= "Rs. " + rsProduct.getString(7)
                }

                val product = Product(rsProduct.getString(0), rsProduct.getString(1), rsProduct.getString(2),rsProduct.getString(3), rsProduct.getString(4),rsProduct.getString(5), lcPerUnit, rsProduct.getString(5), rsProduct.getString(6).toDouble(), lcRate)
                ProductArrayList.add(product)
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()

        val adapter = ProductAdapter(ProductArrayList, this,lcStoredShowPcePerUnit,lcStoredShowRate,lcStoredShowStock)
        ProductRecyclerView.adapter = adapter
    }

    /**
     * Saves the quantity of the tapped product for the selected customer. Without a customer, it
     * opens the customer picker instead.
     */
    override fun onQtyClick(name: ArrayList<Product>, position: Int) {

        if (tvCustomerName.text != "Customer") {

            val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer")
            val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
            val lcCustomerName = CustomerName.toString()
            val lcCustomerID = CustomerID.toString()
            // The !! operators throw if the adapter's product has a null id, quantity or unit.
            val lnProdID = name[position].nid!!
            val lnQty: Double = name[position].nqty!!
            val lcUOM = name[position].cuom!!

            // The cursor is used only for its row count, to choose between insert and
            // update/delete for this customer and product pair.
            rsProduct = db.rawQuery("SELECT ccustomer, nid, nqty FROM Salesorder WHERE npartyid = ? AND nid = ?", arrayOf(lcCustomerID, lnProdID))
            // The possible outcomes are: no row and quantity above 0 inserts; no row and quantity
            // 0 or less does nothing; an existing row is updated when the quantity is above 0 and
            // deleted otherwise.
            if (rsProduct.count == 0) {
                if (lnQty > 0) {db.execSQL("INSERT INTO Salesorder (ccustomer, nid, nqty, npartyid, cuom) VALUES (?,?," + lnQty + ",?,?)", arrayOf(lcCustomerName, lnProdID, lcCustomerID, lcUOM))}
            } else {
                // The Double is written into the SQL text directly, so a quantity of 3.0 becomes
                // "nqty = 3.0", while the other values are bound as arguments.
                if (lnQty > 0) {db.execSQL("UPDATE Salesorder SET cuom = ?, nqty = " + lnQty + " WHERE npartyid = ? AND nid = ?", arrayOf(lcUOM, lcCustomerID, lnProdID))
                } else {db.execSQL("DELETE FROM Salesorder WHERE npartyid = ? AND nid = ?", arrayOf(lcCustomerID, lnProdID))}
            }
            rsProduct.close()

            // Copies the quantity into the local Product row, with 0.0 for zero or negative
            // values, so later list reloads show what was ordered.
            if (lnQty > 0) {db.execSQL("UPDATE Product SET nqty = " + lnQty + " WHERE nid = ?", arrayOf(lnProdID))}
            else {db.execSQL("UPDATE Product SET nqty = 0.0" + " WHERE nid = ?", arrayOf(lnProdID))}

            // Recomputes the customer total from Salesorder right after the write above, so the
            // summary button reflects this click.
            CalculateTotal()

        }else {
            val selectCustomerName = Intent(this, CustomerActivity::class.java)
            startActivity(selectCustomerName)
        }

    }

    /**
     * Totals the selected customer's order, shows it on the summary button and stores it on the
     * Customer row. Without a customer, it shows a toast instead.
     */
    private fun CalculateTotal() {

        if (tvCustomerName.text != "Customer") {

            // Switches the refresh button to the call icon. The changed summary text then routes
            // that button's clicks to the dial branch.
            btRefresh.setBackgroundResource(R.drawable.phonecall)
            val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
            // Each order row yields two candidate amounts: rate × quantity, and the same amount
            // divided by the product's per-unit count. The LEFT OUTER JOIN keeps order rows even
            // without a matching product.
            rsProduct = db.rawQuery("SELECT Salesorder.cuom, (Product.npurrate * Salesorder.nqty) As ncstotal, (Product.npurrate * Salesorder.nqty) / Product.nperunit As npctotal FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid WHERE Salesorder.npartyid = ?", arrayOf(CustomerID.toString()))

            var lnTotal = 0.0
            if (rsProduct.moveToFirst()){
                do {
                    // For a rate of 120, quantity 2 and per-unit count 12, a "Cs" row adds 240,
                    // while any other unit adds 20.
                    if (rsProduct.getString(0) == "Cs") {
                        lnTotal += rsProduct.getDouble(1)
                    }else{
                        lnTotal += rsProduct.getDouble(2)
                    }
                } while (rsProduct.moveToNext())
            }
            rsProduct.close()

            // "%.0f" rounds to whole numbers, so 239.6 is shown as "Rs.240".
            btSummary.text = "Rs." + String.format("%.0f", lnTotal)
            val lcTotal = "Rs." + String.format("%.0f", lnTotal)

            // A total that rounds to zero clears camount to an empty string; any other total
            // stores the same text shown on the button.
            if (lcTotal == "Rs.0") {db.execSQL("UPDATE Customer SET camount = '' " + " WHERE npartyid = ?", arrayOf(CustomerID.toString()))}
            else {db.execSQL("UPDATE Customer SET camount = ? "+ " WHERE npartyid = ?", arrayOf(lcTotal, CustomerID.toString()))}

            // Every order row of this customer is set to 'P' each time the total is recalculated,
            // whether or not that row changed.
            db.execSQL("UPDATE Salesorder SET nonline = 'P' " + " WHERE npartyid = ?", arrayOf(CustomerID.toString()))
        }else{
            Toast.makeText(this, "Please Customer Name" , Toast.LENGTH_LONG).show()
        }

    }

}
