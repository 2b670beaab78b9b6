/*
 * Builds the member's web page URLs from one base address; each user page carries the network,
 * user and club ids as query parameters.
 */
package com.selsalix.motionvibe

/**
 * The member's web pages, addressed like the class schedules: n= network, a= user, c= club.
 */
object Links {
    private const val BASE_URL = "https://motionvibe.com/"

    /**
     * Example: page("MobileFamily", 42, 7) appends MobileFamily.aspx?n=1094&a=42&c=7 to the base
     * address.
     */
    private fun page(name: String, appUserId: Int, organizationId: Int) =
        "${BASE_URL}$name.aspx?n=${BuildConfig.NETWORK_ID}&a=$appUserId&c=$organizationId"

    fun accountInfo(appUserId: Int, organizationId: Int) = page("MobileAccountInfo", appUserId, organizationId)

    fun billingAndPurchases(appUserId: Int, organizationId: Int) = page("MobileBilling", appUserId, organizationId)

    fun family(appUserId: Int, organizationId: Int) = page("MobileFamily", appUserId, organizationId)

    fun account(appUserId: Int, organizationId: Int) = page("MobileAccount", appUserId, organizationId)

    fun timeline(appUserId: Int, organizationId: Int) = page("MobileTimeline", appUserId, organizationId)

    fun achievement(appUserId: Int, organizationId: Int) = page("MobileAchievement", appUserId, organizationId)

    fun crossRoadLinks(appUserId: Int, organizationId: Int) = page("MobileMemberPortal", appUserId, organizationId)

    /**
     * Needs no signed-in member: only the network id is sent.
     */
    fun becomeMemberFitnessFormula() = "${BASE_URL}MobileBecomeMember.aspx?n=${BuildConfig.NETWORK_ID}"
}
