package com.selsalix.motionvibe

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.selsalix.motionvibe.ui.ProgressInterface
import io.reactivex.disposables.CompositeDisposable

/**
 * Stands where Hilt would generate LoginActivity's base class: no annotation processing runs
 * here, so it fills LoginActivity's @Inject fields from the App before onCreate.
 */
abstract class Hilt_LoginActivity : AppCompatActivity(), ProgressInterface {

    val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = application as App
        (this as LoginActivity).apply {
            analytics = app.analytics
            authLogin = app.authLogin
        }
        super.onCreate(savedInstanceState)
    }

    override fun showProgress() {
        findViewById<View>(R.id.loading_indicator)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        findViewById<View>(R.id.loading_indicator)?.visibility = View.GONE
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }
}
