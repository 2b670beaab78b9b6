/*
 * Kept as JSON by ObservedPreferences; Gson uses the property names as keys.
 */
package com.selsalix.motionvibe.api.model

data class FFCBucksData(
    val ffcBucks: Int,
    val ffcBucksExpireDate: String
)
