/*
 * Signs the device in. When a Wi-Fi or mobile network is connected, the Sign In button sends the
 * trimmed device code and the Android ID as a form POST to URL_LOGIN through Volley. If the
 * reply's success field is "1", the server, database, user name and three display flags are stored
 * in shared preferences with the sign-in time and date, and MainActivity starts. Any other reply
 * shows its message as a toast. URL_LOGIN is a var, and the tests reassign it.
 */
package com.example.order01

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LoginActivity : AppCompatActivity() {

    var mPreferences : SharedPreferences? = null
    var URL_LOGIN = "https://orders.example/php/agency/login.php"
    var sharedPrefFile = "com.example.firebaserecyclerviewkotlin"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        mPreferences = getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE)

        btSignIn.setOnClickListener {
            val mConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (NetCheck.haveNetwork(mConnectivityManager.allNetworkInfo)) {
                // Trimming on `it <= ' '` drops leading and trailing spaces and control
                // characters, so "  DEV100 \n" is sent as "DEV100".
                SignIn(edDeviceCode.text.toString().trim { it <= ' ' })
            } else {
                Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun SignIn(lcDeviceCode: String) {

        // If ANDROID_ID comes back null, an empty serial is sent in its place.
        val lcSerialNo = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        val stringRequest1: StringRequest = object: StringRequest(Request.Method.POST, URL_LOGIN,
                Response.Listener { response ->

                    try {

                        val jsonObject = JSONObject(response)
                        // A reply missing this key, or any key read below, throws JSONException
                        // and jumps to the catch. That happens before apply() runs, so no field
                        // from that reply is saved.
                        if (jsonObject.getString("success") == "1") {
                            val lcNow = Date()
                            mPreferences!!.edit().apply {
                                putString("SignedInDeviceName", lcDeviceCode)
                                putString("SignedInDeviceServer", jsonObject.getString("server"))
                                putString("SignedInDeviceDBName", jsonObject.getString("dbname"))
                                putString("SignedInDeviceUserName", jsonObject.getString("username"))
                                // Both stamps come from the same Date, so the time and the date
                                // agree. Locale.US keeps the digits and format fixed whatever the
                                // device locale is.
                                putString("SignedInDateTime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(lcNow))
                                putString("SignedInDeviceSerialNo", lcSerialNo)
                                putString("SignedInDeviceLastCheckDate", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lcNow))
                                putString("ShowPcePerUnit", jsonObject.getString("showpceperunit"))
                                putString("ShowRate", jsonObject.getString("showrate"))
                                putString("ShowStock", jsonObject.getString("showstock"))
                                apply()
                            }
                            startActivity(Intent(this, MainActivity::class.java))
                        } else {
                            Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                },
                Response.ErrorListener { error -> Toast.makeText(applicationContext,"Registration Error !" + error,Toast.LENGTH_LONG).show() }) {

            // Volley calls getParams when it builds the POST body, and these two fields are sent
            // form-encoded.
            override fun getParams(): MutableMap<String, String>? {
                val params: MutableMap<String, String> =  HashMap()
                params["devicecode"] = lcDeviceCode
                params["serialno"] = lcSerialNo

                return params }}

        // Each attempt may take up to 100000 ms (100 s), with Volley's default retry count and
        // backoff multiplier.
        stringRequest1.retryPolicy = DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // A new request queue is created on every sign-in tap.
        val requestQueue1 = Volley.newRequestQueue(this)
        requestQueue1.add(stringRequest1)
    }
}
