/*
 * Builds the app's shared services when the process starts: one Retrofit client, pointed at
 * BuildConfig.API_URL, with Gson parsing and RxJava 2 Observable results, creates both the login
 * and the app API interfaces. Location, preferences, analytics and AuthLogin are created after it.
 * Every field is assigned before super.onCreate(), so all of them are already set when BaseApp's
 * onCreate runs. Retrofit rejects a base URL that does not end in '/'.
 */
package com.selsalix.motionvibe

import com.patloew.rxlocation.RxLocation
import com.selsalix.motionvibe.api.AppService
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.di.modules.ApplicationModule_ProvideAuthLoginFactory
import com.selsalix.motionvibe.firebase.Analytics
import com.selsalix.motionvibe.utils.ObservedPreferences
import com.selsalix.motionvibe.utils.UserPreferences
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * No annotation processing runs in this build, so the App fills BaseApp's @Inject fields itself.
 */
class App : BaseApp() {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var loginService: LoginService

    override fun onCreate() {
        val retrofit = Retrofit.Builder()
            .baseUrl(BuildConfig.API_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        loginService = retrofit.create(LoginService::class.java)
        appService = retrofit.create(AppService::class.java)
        rxLocation = RxLocation(this)
        userPreferences = UserPreferences(this)
        observedPreferences = ObservedPreferences(this)
        analytics = Analytics(this)
        authLogin = ApplicationModule_ProvideAuthLoginFactory.create { this }.get()
        super.onCreate()
    }
}
