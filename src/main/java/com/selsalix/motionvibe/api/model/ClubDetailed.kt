/*
 * A club as OrganizationGetClubs returns it: its id and display name.
 */
package com.selsalix.motionvibe.api.model

import com.google.gson.annotations.SerializedName

data class ClubDetailed(
    @SerializedName("OrganizationID")
    val organizationID: Int,
    @SerializedName("Name")
    val name: String
)
