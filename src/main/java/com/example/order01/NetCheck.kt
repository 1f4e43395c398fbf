package com.example.order01

import android.net.ConnectivityManager
import android.net.NetworkInfo

object NetCheck {

    // True when a Wi-Fi or mobile network is connected.
    fun haveNetwork(lcNetworkInfo: Array<NetworkInfo>): Boolean {
        return lcNetworkInfo.any { (it.type == ConnectivityManager.TYPE_WIFI || it.type == ConnectivityManager.TYPE_MOBILE) && it.isConnected }
    }
}
