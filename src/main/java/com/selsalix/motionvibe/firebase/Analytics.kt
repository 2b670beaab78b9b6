/*
 * Logs named Firebase Analytics events without parameters through the FirebaseAnalytics instance
 * for the given context.
 */
package com.selsalix.motionvibe.firebase

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

class Analytics(context: Context) {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun trackEvent(name: String) {
        firebaseAnalytics.logEvent(name, null)
    }
}
