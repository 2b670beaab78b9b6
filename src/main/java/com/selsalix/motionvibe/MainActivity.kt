/*
 * Hosts the signed-in member's screens: the bottom navigation swaps AccountFragment and
 * FindATrainerFragment into main_container, and web pages open as fragments over the whole
 * content. On each creation the member's favourite club is fetched and saved to
 * ObservedPreferences.homeClub, whose observers hear of the change. It implements
 * ProgressInterface for requests started through attachProgressInterface.
 */
package com.selsalix.motionvibe

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.auth.AuthLogin
import com.selsalix.motionvibe.firebase.Analytics
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.ui.fragment.AccountFragment
import com.selsalix.motionvibe.ui.fragment.FindATrainerFragment
import com.selsalix.motionvibe.ui.fragment.WebViewFragment
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.logError
import com.selsalix.motionvibe.utils.showDialogFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The member's screens behind the bottom navigation: My Account and Find a Trainer.
 */
class MainActivity : AppCompatActivity(), ProgressInterface {

    private val app: App get() = application as App
    val authLogin: AuthLogin get() = app.authLogin
    val analytics: Analytics get() = app.analytics
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Any item other than navigation_find_trainer shows a new AccountFragment; returning true
        // lets the item show as selected.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnItemSelectedListener {
            showScreen(if (it.itemId == R.id.navigation_find_trainer) FindATrainerFragment.getInstance() else AccountFragment())
            true
        }
        // Only on a fresh start; after recreation the fragment manager restores the shown fragment
        // itself.
        if (savedInstanceState == null) showScreen(AccountFragment())
        // Runs on every creation, rotation included, so the home club is fetched again each time.
        loadHomeClub()
    }

    private fun showScreen(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }

    private fun loadHomeClub() {
        // Without a stored user nothing is requested and homeClub keeps its stored value.
        val user = User.get(this) ?: return
        // Failures are only logged; homeClub is written only on success.
        user.getFavoriteOrganization(app.appService)
            .attachProgressInterface(this)
            .subscribe({ app.observedPreferences.homeClub = it }, { logError(it) })
            .addTo(disposable)
    }

    fun showBottomNavigation(show: Boolean) {
        findViewById<View>(R.id.bottomNavigation).visibility = if (show) View.VISIBLE else View.GONE
    }

    fun navigateToWebView(title: String, link: String) {
        showDialogFragment(WebViewFragment.getInstance(title, link))
    }

    /**
     * Dismissing the dialog brings the bottom navigation back.
     */
    fun navigateToAboutUs() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.login_appVersion, BuildConfig.VERSION_NAME))
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { showBottomNavigation(true) }
            .show()
    }

    /**
     * No safe call here: a layout without loading_indicator makes this throw a
     * NullPointerException.
     */
    override fun showProgress() {
        findViewById<View>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        findViewById<View>(R.id.loading_indicator).visibility = View.GONE
    }

    /**
     * Disposes the home club request if it is still running.
     */
    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }
}
