package com.selsalix.motionvibe.utils

import android.content.res.Resources
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.ui.ProgressInterface
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

private const val TAG = "MotionVibe"

/**
 * Runs the request off the main thread and delivers its result on it, with progress shown meanwhile.
 */
fun <T> Observable<T>.attachProgressInterface(progressInterface: ProgressInterface): Observable<T> =
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { progressInterface.showProgress() }
        .doFinally { progressInterface.hideProgress() }

fun Int.getPx(): Float = this * Resources.getSystem().displayMetrics.density

val Int.px: Float
    @JvmName("px") get() = getPx()

fun logError(throwable: Throwable) {
    Log.e(TAG, throwable.message, throwable)
}

fun Throwable.logError(message: String) {
    Log.e(TAG, message, this)
}

/**
 * Shows the fragment over the activity's content, on the back stack that back presses pop.
 */
fun FragmentActivity.showDialogFragment(fragment: Fragment) {
    supportFragmentManager.beginTransaction()
        .add(android.R.id.content, fragment)
        .addToBackStack(null)
        .commit()
}

fun Fragment.showDialogFragment(fragment: Fragment) {
    requireActivity().showDialogFragment(fragment)
}

/**
 * Opens the page in the app's web view; a non-null analyticsEvent is tracked first.
 */
fun Fragment.onLinkClicked(title: String, url: String, analyticsEvent: String?) {
    val activity = requireActivity() as MainActivity
    analyticsEvent?.let { activity.analytics.trackEvent(it) }
    activity.navigateToWebView(title, url)
}

fun ImageView.loadCircularDrawable(url: String) {
    loadCircularImage(url)
}

fun ImageView.loadCircularImage(image: Any?) {
    Glide.with(this).load(image).apply(RequestOptions.circleCropTransform()).into(this)
}

fun View.setupMargin(start: Int, top: Int, end: Int, bottom: Int) {
    layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
        marginStart = start
        topMargin = top
        marginEnd = end
        bottomMargin = bottom
    }
}
