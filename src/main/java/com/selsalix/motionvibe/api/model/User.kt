/*
 * Holds one user's account data, filled by Gson from service responses through the SerializedName
 * keys, and the network calls that act on that account. The copy saved through
 * GsonSharedPreference under the key "user" in the default shared preferences is the one the rest
 * of the app reads back with get. The companion's login, auth and refresh calls wrap a service
 * Observable in Observable.create and treat an appUserId of 0 as failure. On success they save the
 * returned user before emitting. Instance methods mostly forward to AppService, filling arguments
 * from this object's fields. updateFavoriteClub chains an update, a reload that saves the user,
 * and an organization fetch.
 */
package com.selsalix.motionvibe.api.model

import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager
import com.google.gson.annotations.SerializedName
import com.selsalix.motionvibe.BuildConfig
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.AppService
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.utils.GsonSharedPreference
import io.reactivex.Observable

/*
Gson model of the logged in user.
 */

class User(
    @SerializedName("SessionID")
    val sessionId: String?,
    @SerializedName("AppUserID")
    val appUserId: Int,
    @SerializedName("NetworkUserName")
    var networkUserName: String?,
    @SerializedName("Password")
    var password: String?,
    @SerializedName("FirstName")
    val firstName: String,
    @SerializedName("LastName")
    val lastName: String,
    @SerializedName("ProfileFileNameMobile")
    val profileFileName: String?,
    @SerializedName("Email")
    val email: String,
    @SerializedName("ScreenName")
    val screenName: String?,
    @SerializedName("MemberID")
    val memberId: String?,
    @SerializedName("FullName")
    val fullName: String?,
    @SerializedName("FavoriteOrganizationID")
    val favoriteOrganizationID: Int,
    @SerializedName("DeviceToken")
    val deviceToken: String?,
    @SerializedName("PrimaryClubID")
    val primaryClubID: String?,
    @SerializedName("About")
    val about: String?,
    @SerializedName("TotalCheckIns")
    val totalCheckIns: Int?,
    @SerializedName("MemberType")
    val memberType: String?,
    @SerializedName("UserName")
    val userName: String,
    @SerializedName("TotalVibing")
    val totalFollowing: Int,
    @SerializedName("TotalFavorites")
    val totalFavorites: Int,
    @SerializedName("AppUserType")
    val appUserType: String,
    @SerializedName("Phone")
    val phone: String,
    @SerializedName("DOB")
    val dob: String,
    @SerializedName("NetworkMemberID")
    val networkMemberId: Int,
    @SerializedName("RewardPoints")
    val rewardPoints: Int,
    @SerializedName("RewardExpirationDate")
    val rewardExpirationDate: String
) {
    // Overwrites the stored "user" entry with this object; get and clear use the same key and
    // class, so all three must change together.
    fun save(context: Context) {
        GsonSharedPreference(
            PreferenceManager.getDefaultSharedPreferences(context),
            "user",
            User::class.java
        ).value = this
    }

    // Entry points usable without a User instance: reading and clearing the stored user, plus the
    // sign-in and refresh calls that produce one.
    companion object {

        // Static functions

        fun get(context: Context): User? {
            // Reads the entry written by save; the result is nullable, so callers must handle
            // having no stored user.
            return GsonSharedPreference(
                PreferenceManager.getDefaultSharedPreferences(context),
                "user",
                User::class.java
            ).value
        }

        /**
         * Login the user with the provided username and password.
         */
        fun login(
            loginService: LoginService,
            context: Context,
            username: String,
            password: String
        ): Observable<Unit> {
            // Emits Unit rather than the user, so callers read the signed-in user afterwards with
            // get. The emitter never calls onComplete.
            return Observable.create { observableEmitter ->
                loginService.login(username = username, password = password)
                    .subscribe({
                        // A response whose appUserId is 0 counts as failed verification, and
                        // nothing is saved in that case.
                        if (it.appUserId == 0) {
                            // tryOnError is used instead of onError so that an error arriving
                            // after the subscriber has disposed is dropped rather than sent to the
                            // global RxJava error handler.
                            observableEmitter.tryOnError(Exception(context.getString(R.string.error_failedToVerifyUser)))
                        } else {
                            it.save(context)
                            observableEmitter.onNext(Unit)
                        }
                    }, {
                        observableEmitter.tryOnError(it)
                    })
            }
        }

        /**
         * Looks up the member by barcode and checks that the supplied last name matches.
         */
        fun signup(
            loginService: LoginService,
            context: Context,
            barcode: String,
            lastName: String
        ): Observable<User> {
            return Observable.create { observableEmitter ->
                loginService.loginBarcode(barcode = barcode)
                    .subscribe({
                        // Both a nonzero appUserId and a non-null sessionId are required before
                        // the last name is checked.
                        if (it.appUserId == 0 || it.sessionId == null) {
                            observableEmitter.tryOnError(Exception(context.getString(R.string.error_somethingWentWrong)))
                        } else if (it.lastName.lowercase() != lastName.lowercase()) {
                            observableEmitter.tryOnError(Exception(context.getString(R.string.error_lastNameDoesNotMatch)))
                        } else {
                            // Unlike login, signup does not save the user; it hands the user to
                            // the caller.
                            observableEmitter.onNext(it)
                        }
                    }, {
                        observableEmitter.tryOnError(it)
                    })
            }
        }

        /**
         * Resets the same "user" entry that save writes and get reads.
         */
        fun clear(context: Context) {
            GsonSharedPreference(
                PreferenceManager.getDefaultSharedPreferences(context),
                "user",
                User::class.java
            ).value = null
        }

        /**
         * Gets latest App User Info by AppUserID
         */
        fun getAppUserInfo(
            appService: AppService,
            appUserId: Int,
            context: Context
        ): Observable<User> {
            return Observable.create { observableEmitter ->
                appService.getUserInfoByAppUserId(appUserId)
                    .subscribe({
                        if (it.appUserId == 0) {
                            // This message is a literal string, unlike the resource strings used
                            // by the other calls.
                            observableEmitter.tryOnError(Exception("Failed to update user info"))
                        } else {
                            // Saving replaces the stored user, so later calls to get return the
                            // refreshed data.
                            it.save(context)
                            observableEmitter.onNext(it)
                        }
                    }, {
                        observableEmitter.tryOnError(it)
                    })
            }
        }

        fun loginWithAuth(
            loginService: LoginService,
            context: Context,
            token: String,
            organizationID: Int,
        ): Observable<User> {
            return Observable.create { observableEmitter ->
                loginService.loginAuth(
                    accessToken = Uri.encode(token),
                    organizationID = organizationID
                )
                    .subscribe({
                        if (it.appUserId == 0) {
                            observableEmitter.tryOnError(Exception(context.getString(R.string.error_failedToVerifyUser)))
                        } else {
                            it.save(context)
                            observableEmitter.onNext(it)
                        }
                    }, {
                        observableEmitter.tryOnError(it)
                    })
            }
        }
    }

    // Uses this instance's favoriteOrganizationID, which can be out of date after
    // updateFavoriteClub unless the user is read again with get.
    fun getFavoriteOrganization(appService: AppService): Observable<Organization> {
        return appService.getOrganization(organizationId = favoriteOrganizationID)
    }

    fun getOrganizations(appService: AppService): Observable<List<Organization>> {
        return appService.getOrganizations()
    }

    fun getScheduleList(appService: AppService): Observable<List<ScheduleItem>> {
        return appService.getScheduleList(appUserId = appUserId)
    }

    /**
     * Update user info for supplied parameters.
     */
    fun updateInfo(
        appService: AppService,
        newAppUserId: Int = appUserId,
        newFirstName: String = firstName,
        newLastName: String = lastName,
        newUserName: String? = networkUserName,
        newPassword: String? = password,
        newEmail: String = email,
        newHomeClubId: Int? = favoriteOrganizationID
    ): Observable<List<IdValueResponse>> {
        // Unset arguments fall back to this object's fields. A null user name or password is sent
        // as "", a null home club as 0, and the network id always comes from BuildConfig.
        return appService.updateUser(
            appUserId = newAppUserId,
            firstName = newFirstName,
            lastName = newLastName,
            userName = newUserName ?: "",
            password = newPassword ?: "",
            email = newEmail,
            networkId = BuildConfig.NETWORK_ID,
            homeClubID = newHomeClubId ?: 0
        )
    }

    /**
     * Change user name, email, home club and password for supplied parameters.
     */
    fun updateNewMember(
        loginService: LoginService,
        newAppUserId: Int = appUserId,
        newFirstName: String = firstName,
        newLastName: String = lastName,
        newUserName: String? = networkUserName,
        newPassword: String? = password,
        newEmail: String = email,
        newHomeClubId: Int = favoriteOrganizationID,
        newMemberId: String? = memberId
    ): Observable<IdValueResponse> {
        // Missing user name, password or member id are sent as empty strings, the same way
        // updateInfo treats them.
        return Observable.create { observableEmitter ->
            loginService.updateNewMember(
                firstName = newFirstName,
                lastName = newLastName,
                email = newEmail,
                appUserID = newAppUserId,
                userName = newUserName ?: "",
                password = newPassword ?: "",
                homeClubID = newHomeClubId,
                memberID = newMemberId ?: ""
            )
                .subscribe({
                    // Only the first entry of the response is checked. The string ID "0" means the
                    // service rejected the update, which is reported as a last-name mismatch.
                    val data = it.first()
                    if (data.ID != "0") {
                        observableEmitter.onNext(data)
                    } else {
                        observableEmitter.tryOnError(Exception("Wrong last name"))
                    }
                }, {
                    observableEmitter.tryOnError(it)
                })
        }

    }

    /**
     * Gets a list of organizations as club details for displaying.
     */
    fun getOrganizationsAsClubs(appService: AppService): Observable<List<ClubDetailed>> {
        return appService.getOrganizationsAsClubs()
    }

    /**
     * Update user's favorite group organization.
     */
    fun updateFavoriteClub(
        appService: AppService,
        newHomeClubId: Int,
        context: Context,
        appUserId: Int
    ): Observable<Organization> {
        // The steps run strictly in order. The update's items are ignored and only its errors pass
        // through. The reload saves the fresh user; take(1) is needed because getAppUserInfo's
        // emitter never completes, and andThen waits for completion. Only then is the new
        // organization fetched. The reload uses the appUserId parameter, while updateInfo uses
        // this instance's appUserId, and this object itself is not changed.
        return updateInfo(appService = appService, newHomeClubId = newHomeClubId)
            .ignoreElements()
            .andThen(
                getAppUserInfo(
                    appService = appService,
                    appUserId = appUserId,
                    context = context
                ).take(1)
                    .ignoreElements()
            )
            .andThen(
                appService.getOrganization(organizationId = newHomeClubId)
            )
    }

    fun updateMemberId(
        appService: AppService,
        appUserId: Int,
        memberId: String, networkId: Int
    ): Observable<List<IdValueResponse>> {
        // Unlike updateInfo, the network id comes from the caller rather than from BuildConfig,
        // and the member id is sent as postData.
        return appService.updateMemberId(
            appUserId = appUserId,
            postData = memberId,
            networkId = networkId
        )
    }

    fun updateUserImage(
        appService: AppService,
        appUserId: Int,
        memberImage: String,
        fileName: String
    ): Observable<List<IdValueResponse>> {
        // The image is passed as a base64 string together with its file name.
        return appService.setUserImage(
            appUserId = appUserId,
            base64String = memberImage,
            fileName = fileName
        )
    }

    fun getOrganizationsByMember(
        appService: AppService,
        appUserId: Int
    ): Observable<List<Organization>> {
        // Queries by the appUserId argument, not by this instance's own appUserId field.
        return appService.getOrganizationsByMember(
            appUserId = appUserId
        )
    }
}
