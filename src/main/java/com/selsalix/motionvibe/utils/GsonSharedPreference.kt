package com.selsalix.motionvibe.utils

import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * One object kept as JSON under a key; setting null removes it.
 */
class GsonSharedPreference<T>(
    private val preferences: SharedPreferences,
    private val key: String,
    private val type: Class<T>
) {
    var value: T?
        get() = preferences.getString(key, null)?.let { Gson().fromJson(it, type) }
        set(value) {
            preferences.edit().apply {
                if (value == null) remove(key) else putString(key, Gson().toJson(value))
            }.apply()
        }
}
