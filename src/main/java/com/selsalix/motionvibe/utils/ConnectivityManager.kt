/*
 * Reports whether the active network is connected; with no active network it returns false.
 */
package com.selsalix.motionvibe.utils

import android.content.Context

class ConnectivityManager {

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
