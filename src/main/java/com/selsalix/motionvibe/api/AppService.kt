/*
 * Declares the club API for Retrofit: each method posts its arguments as form fields to the named
 * endpoint, relative to the base URL, and Gson turns the JSON reply into the return type. A
 * request goes out on each subscription to the returned Observable. Several methods default
 * NetworkID to BuildConfig.NETWORK_ID. Updates and account actions reply with IdValueResponse
 * lists.
 */
package com.selsalix.motionvibe.api

import com.selsalix.motionvibe.BuildConfig
import com.selsalix.motionvibe.api.model.ClubDetailed
import com.selsalix.motionvibe.api.model.IdValueResponse
import com.selsalix.motionvibe.api.model.Organization
import com.selsalix.motionvibe.api.model.ScheduleItem
import com.selsalix.motionvibe.api.model.User
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AppService {
    @FormUrlEncoded
    @POST("AppUserGetInfo")
    fun getUserInfoByAppUserId(
        @Field("AppUserID") appUserId: Int
    ): Observable<User>

    @FormUrlEncoded
    @POST("OrganizationGet")
    fun getOrganization(
        @Field("OrganizationID") organizationId: Int
    ): Observable<Organization>

    /**
     * Called with no argument, it posts NetworkID=1094.
     */
    @FormUrlEncoded
    @POST("OrganizationGetList")
    fun getOrganizations(
        @Field("NetworkID") networkId: Int = BuildConfig.NETWORK_ID
    ): Observable<List<Organization>>

    @FormUrlEncoded
    @POST("OrganizationGetListByMember")
    fun getOrganizationsByMember(
        @Field("AppUserID") appUserId: Int,
        @Field("NetworkID") networkId: Int = BuildConfig.NETWORK_ID
    ): Observable<List<Organization>>

    @FormUrlEncoded
    @POST("OrganizationGetClubs")
    fun getOrganizationsAsClubs(
        @Field("NetworkID") networkId: Int = BuildConfig.NETWORK_ID
    ): Observable<List<ClubDetailed>>

    @FormUrlEncoded
    @POST("AppUserGetSchedule")
    fun getScheduleList(
        @Field("AppUserID") appUserId: Int
    ): Observable<List<ScheduleItem>>

    /**
     * NetworkID has no default here, unlike updateUserDetails, so callers must pass it.
     */
    @FormUrlEncoded
    @POST("AppUserUpdate")
    fun updateUser(
        @Field("AppUserID") appUserId: Int,
        @Field("FirstName") firstName: String,
        @Field("LastName") lastName: String,
        @Field("UserName") userName: String,
        @Field("Password") password: String,
        @Field("Email") email: String,
        @Field("NetworkID") networkId: Int,
        @Field("HomeClubID") homeClubID: Int
    ): Observable<List<IdValueResponse>>

    /**
     * DOB is sent as a plain string; nothing here fixes its format.
     */
    @FormUrlEncoded
    @POST("AppUserUpdateDetails")
    fun updateUserDetails(
        @Field("AppUserID") appUserID: Int,
        @Field("FirstName") firstName: String,
        @Field("LastName") lastName: String,
        @Field("UserName") userName: String,
        @Field("Password") password: String,
        @Field("DOB") dob: String,
        @Field("Email") email: String,
        @Field("Phone") phone: String,
        @Field("HomeClubID") homeClubId: Int,
        @Field("MemberID") memberID: String,
        @Field("NetworkID") networkId: Int = BuildConfig.NETWORK_ID
    ): Observable<List<IdValueResponse>>

    /**
     * The member id goes in the MemberID field although the parameter is named postData.
     */
    @FormUrlEncoded
    @POST("AppUserUpdateMemberID")
    fun updateMemberId(
        @Field("AppUserID") appUserId: Int,
        @Field("MemberID") postData: String,
        @Field("NetworkID") networkId: Int
    ): Observable<List<IdValueResponse>>

    /**
     * Retrofit URL-encodes form fields, so the base64 text's '+', '/' and '=' reach the server
     * percent-encoded, and the request grows with the image.
     */
    @FormUrlEncoded
    @POST("AppUserSetImage")
    fun setUserImage(
        @Field("AppUserID") appUserId: Int,
        @Field("Base64String") base64String: String,
        @Field("FileName") fileName: String
    ): Observable<List<IdValueResponse>>

    /**
     * The User.logOut extension sends a null session as an empty string.
     */
    @FormUrlEncoded
    @POST("AppUserLogout")
    fun logOut(
        @Field("AppUserID") appUserId: Int,
        @Field("SessionID") sessionId: String
    ): Observable<List<IdValueResponse>>

    /**
     * DeleteAccountFragment treats any reply whose Value contains "Success" as done.
     */
    @FormUrlEncoded
    @POST("AppUserDelete")
    fun deleteAccount(
        @Field("AppUserID") appUserId: Int,
        @Field("NetworkID") networkId: Int = BuildConfig.NETWORK_ID
    ): Observable<List<IdValueResponse>>
}
