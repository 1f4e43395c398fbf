/*
 * Lists rows of the local Customer table and, on a tap, stores the row's name and npartyid in
 * shared preferences, starts nextActivity and closes itself. onCreate reads the rows once with
 * SQLString. The query's four columns fill SalesReport in order: name, amount, nonline and
 * npartyid. A subclass overrides SQLString and nextActivity to reuse the screen for another query
 * and target, as SalesReportActivity does.
 */
package com.example.order01

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_customer.*

open class CustomerActivity : AppCompatActivity(), SalesReportAdapter.SalesReportNameClick {

    lateinit var db : SQLiteDatabase
    lateinit var rsCustomer : Cursor
    var mPreferences : SharedPreferences? = null
    // This is the same file name that LoginActivity and the tests' prefs() use, so all of them
    // read and write one set of keys.
    var sharedPrefFile = "com.example.firebaserecyclerviewkotlin"

    // Every customer with its order amount; a tap makes it the customer of MainActivity.
    open val SQLString = "SELECT cname, IFNULL(camount, ''), '', npartyid FROM Customer ORDER BY cname"
    open val nextActivity : Class<*> = MainActivity::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)

        db = MyHelper(applicationContext).readableDatabase
        mPreferences = getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE)

        val customerArrayList = arrayListOf<SalesReport>()
        rsCustomer = db.rawQuery(SQLString, null)
        // When the query returns no rows, moveToFirst is false, the loop is skipped and the list
        // shows empty.
        if (rsCustomer.moveToFirst()){
            do {
                customerArrayList.add(SalesReport(rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2), rsCustomer.getString(3)))
            } while (rsCustomer.moveToNext())
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = SalesReportAdapter(customerArrayList, this)
    }

    override fun onClick(customername: String, npartyid: String, position: Int) {
        mPreferences!!.edit().apply {
            putString("CustomerNameSelect", customername)
            putString("CustomerNameID", npartyid)
            apply()
        }
        startActivity(Intent(this, nextActivity))
        // finish takes this list off the back stack, so Back from the next screen does not return
        // to it.
        finish()
    }
}
