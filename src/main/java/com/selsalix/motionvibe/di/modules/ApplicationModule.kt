/*
 * Creates the AuthLogin from a context, a new instance per call.
 */
package com.selsalix.motionvibe.di.modules

import android.content.Context
import com.selsalix.motionvibe.auth.AuthLogin

object ApplicationModule {
    fun provideAuthLogin(context: Context): AuthLogin = AuthLogin(context)
}
