/*
 * Base application class that holds app-wide services filled in by field injection, plus an error
 * bus, and creates the base notification channel at start-up on Android O and later. Reading any
 * lateinit field before injection has run throws UninitializedPropertyAccessException.
 */
package com.selsalix.motionvibe

import android.app.Application
import android.content.Context
import android.os.Build
import com.selsalix.motionvibe.api.AppService
import com.selsalix.motionvibe.api.GlobalErrorEvent
import com.selsalix.motionvibe.auth.AuthLogin
import com.selsalix.motionvibe.firebase.Analytics
import com.selsalix.motionvibe.firebase.MyFirebaseMessagingService
import com.selsalix.motionvibe.utils.ObservedPreferences
import com.selsalix.motionvibe.utils.UserPreferences
import com.patloew.rxlocation.RxLocation
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject

abstract class BaseApp : Application() {

    @Inject
    lateinit var rxLocation: RxLocation
    @Inject
    lateinit var appService: AppService

    @Inject
    lateinit var userPreferences: UserPreferences

    @Inject
    lateinit var observedPreferences: ObservedPreferences

    @Inject
    lateinit var analytics: Analytics

    /**
     * Hot subject: subscribers receive only error events emitted after they subscribe, never
     * earlier ones.
     */
    val errorBus: PublishSubject<GlobalErrorEvent> =
        PublishSubject.create<GlobalErrorEvent>()

    @Inject
    lateinit var authLogin: AuthLogin

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyFirebaseMessagingService.createBaseNotificationChannel(this)
        }
    }
}
