/*
 * Keeps the login strings and the token flag in the private user_preferences file, one key per
 * property. Writes go through edit{}, which applies them asynchronously.
 */
package com.selsalix.motionvibe.utils

import android.content.Context
import androidx.core.content.edit

/**
 * The credentials typed at login and whether the member signed in with a club token.
 */
class UserPreferences(context: Context) {

    private val preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)

    /**
     * Setting null removes the key, so the getter returns null again.
     */
    var username: String?
        get() = preferences.getString("username", null)
        set(value) = preferences.edit { putString("username", value) }

    var password: String?
        get() = preferences.getString("password", null)
        set(value) = preferences.edit { putString("password", value) }

    /**
     * Kept under keys separate from username and password; nothing here links the two pairs.
     */
    var loginUsername: String?
        get() = preferences.getString("loginUsername", null)
        set(value) = preferences.edit { putString("loginUsername", value) }

    var loginPassword: String?
        get() = preferences.getString("loginPassword", null)
        set(value) = preferences.edit { putString("loginPassword", value) }

    /**
     * False until set.
     */
    var isUsingToken: Boolean
        get() = preferences.getBoolean("isUsingToken", false)
        set(value) = preferences.edit { putBoolean("isUsingToken", value) }
}
