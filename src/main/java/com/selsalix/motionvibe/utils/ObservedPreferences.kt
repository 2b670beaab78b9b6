/*
 * Keeps the home club and FFCBucksData as JSON in a private preferences file, and emits which one
 * changed after each write. Screens subscribe to observable and read the new value through the
 * getters.
 */
package com.selsalix.motionvibe.utils

import android.content.Context
import com.selsalix.motionvibe.api.model.FFCBucksData
import com.selsalix.motionvibe.api.model.Organization
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Stored values that screens follow: each change is announced on [observable].
 */
class ObservedPreferences(context: Context) {

    sealed class ObservedDataType {
        object HomeClub : ObservedDataType()
        object FFCBucks : ObservedDataType()
    }

    private val preferences = context.getSharedPreferences("observed_preferences", Context.MODE_PRIVATE)
    /**
     * PublishSubject does not replay, so subscribers hear only changes made after they subscribe.
     */
    private val subject = PublishSubject.create<ObservedDataType>()
    private val homeClubPreference = GsonSharedPreference(preferences, "homeClub", Organization::class.java)
    private val ffcBucksPreference = GsonSharedPreference(preferences, "ffcBucks", FFCBucksData::class.java)

    val observable: Observable<ObservedDataType> = subject

    var homeClub: Organization?
        get() = homeClubPreference.value
        set(value) {
            // Stored before the event, so subscribers reading homeClub get the new value; null
            // removes the key and still emits.
            homeClubPreference.value = value
            subject.onNext(ObservedDataType.HomeClub)
        }

    var ffcBucksData: FFCBucksData?
        get() = ffcBucksPreference.value
        set(value) {
            ffcBucksPreference.value = value
            subject.onNext(ObservedDataType.FFCBucks)
        }
}
