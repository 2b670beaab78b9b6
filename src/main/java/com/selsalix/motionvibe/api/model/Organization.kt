/*
 * A club from the organization endpoints; ObservedPreferences stores one as the home club.
 */
package com.selsalix.motionvibe.api.model

import com.google.gson.annotations.SerializedName

data class Organization(
    @SerializedName("OrganizationID")
    val organizationID: Int,
    @SerializedName("OrganizationName")
    val organizationName: String
)
