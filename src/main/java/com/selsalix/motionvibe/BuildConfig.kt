package com.selsalix.motionvibe

object BuildConfig {
    const val NETWORK_ID = 1094
    const val VERSION_NAME = "4.9.90"

    /** The club API's base URL: the system property api.url, else the stub server on this machine. */
    val API_URL: String
        get() = System.getProperty("api.url", "http://localhost:8080/")
}
