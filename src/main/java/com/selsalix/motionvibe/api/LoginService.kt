/*
 * Declares the Retrofit endpoints that sign a member in by credentials, barcode or external token,
 * and update a new member's profile. Each call is a form-encoded POST to a path relative to the
 * Retrofit base URL and returns an Observable of the parsed response.
 */
package com.selsalix.motionvibe.api

import com.selsalix.motionvibe.BuildConfig
import com.selsalix.motionvibe.api.model.IdValueResponse
import com.selsalix.motionvibe.api.model.User
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginService {
    /**
     * NetworkID defaults to the build-config network ID, so callers normally omit it; the response
     * is a list of IdValueResponse items.
     */
    @FormUrlEncoded
    @POST("AppUserUpdateNewMember")
    fun updateNewMember(
        @Field("AppUserID") appUserID : Int,
        @Field("FirstName") firstName: String,
        @Field("LastName") lastName: String,
        @Field("UserName") userName: String,
        @Field("Password") password: String,
        @Field("NetworkID") networkID: Int = BuildConfig.NETWORK_ID,
        @Field("HomeClubID") homeClubID: Int,
        @Field("MemberID") memberID: String,
        @Field("Email") email: String
    ): Observable<List<IdValueResponse>>

    @FormUrlEncoded
    @POST("AppUserLogin")
    fun login(
        @Field("Login") username: String,
        @Field("Password") password: String,
        @Field("UserAgent") userAgent: String = "android",
        @Field("NetworkID") networkID: Int = BuildConfig.NETWORK_ID
    ): Observable<User>

    @FormUrlEncoded
    @POST("AppUserLoginBarcode")
    fun loginBarcode(
            @Field("Barcode") barcode: String,
            @Field("NetworkID") networkID: Int = BuildConfig.NETWORK_ID
    ): Observable<User>

    /**
     * Exchanges an access token from the external sign-in for an app User, scoped to the given
     * organization.
     */
    @FormUrlEncoded
    @POST("AppUserLoginVillaSport")
    fun loginAuth(
        @Field("token") accessToken: String,
        @Field("OrganizationID") organizationID: Int,
        @Field("NetworkID") networkID: Int = BuildConfig.NETWORK_ID
    ): Observable<User>
}
