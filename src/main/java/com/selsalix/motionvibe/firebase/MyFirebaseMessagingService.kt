/*
 * Creates the app's default notification channel, named after the app, under BASE_CHANNEL_ID.
 */
package com.selsalix.motionvibe.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.selsalix.motionvibe.R

class MyFirebaseMessagingService {

    companion object {
        const val BASE_CHANNEL_ID = "base_channel"

        /**
         * Channels exist only from Android 8.0, so callers must check the SDK version first.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun createBaseNotificationChannel(context: Context) {
            val channel = NotificationChannel(
                BASE_CHANNEL_ID,
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Creating it again with the same ID makes no second channel.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
