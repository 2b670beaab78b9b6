/*
 * Builds an MSAL multiple-account public client from the auth_config_prod raw resource when
 * constructed. Creation is asynchronous, so the client is stored only once the success callback
 * fires.
 */
package com.selsalix.motionvibe.auth

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.selsalix.motionvibe.R
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException

class AuthLogin(context: Context) {

    private val TAG = "VillaSport Auth"
    /**
     * Null until onCreated runs, and stays null if creation fails, so callers must check it before
     * use.
     */
    var mMultipleAccountApp: IMultipleAccountPublicClientApplication? = null
    init {
        PublicClientApplication.createMultipleAccountPublicClientApplication(context,
            R.raw.auth_config_prod,
            object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                    mMultipleAccountApp = application
                }
                override fun onError(exception: MsalException?) {
                    // A missing message is logged and shown as the text "null", because toString
                    // is called on the null result.
                    Log.d(TAG, exception?.message.toString())
                    Toast.makeText(context, exception?.message.toString(), Toast.LENGTH_SHORT)
                        .show()
                }
            })
    }
}
