/*
 * One entry of AppUserGetSchedule's reply; StartTime stays the server's string, unparsed here.
 */
package com.selsalix.motionvibe.api.model

import com.google.gson.annotations.SerializedName

data class ScheduleItem(
    @SerializedName("ScheduleID")
    val scheduleId: Int,
    @SerializedName("ClassName")
    val className: String,
    @SerializedName("StartTime")
    val startTime: String
)
