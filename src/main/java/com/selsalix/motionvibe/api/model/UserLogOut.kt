package com.selsalix.motionvibe.api.model

import android.content.Context
import com.selsalix.motionvibe.api.AppService
import io.reactivex.Observable

/**
 * Ends the user's session on the server; the caller clears the stored user.
 */
fun User.logOut(appService: AppService, context: Context): Observable<List<IdValueResponse>> =
    appService.logOut(appUserId = appUserId, sessionId = sessionId ?: "")
