package com.selsalix.motionvibe.api.model

import com.google.gson.annotations.SerializedName

/**
 * The API's answer to an update: ID "0" or a Value other than "Success" tells what went wrong.
 */
data class IdValueResponse(
    @SerializedName("ID")
    val ID: String,
    @SerializedName("Value")
    val Value: String
)
