/*
 * Gives every screen the same lifecycle: onCreateView inflates layoutId, and onViewCreated applies
 * the optional NavigationSettings to a toolbar in that layout. onResume reports the screen to
 * analytics, and onDestroyView drops the screen's pending Rx work. Services are read from the
 * application object on each access, so they work only while the fragment is attached.
 */
package com.selsalix.motionvibe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.selsalix.motionvibe.api.AppService
import com.selsalix.motionvibe.firebase.Analytics
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.ObservedPreferences
import com.selsalix.motionvibe.utils.UserPreferences
import io.reactivex.disposables.CompositeDisposable

/**
 * A screen of the app: inflates [layoutId], dresses its toolbar from [navigationSettings] and
 * takes its services from the App.
 */
abstract class BaseFragment : Fragment() {

    abstract val navigationSettings: NavigationSettings?
    abstract val layoutId: Int

    abstract fun trackAnalytics()

    /**
     * requireActivity() throws IllegalStateException when the fragment is detached, and so do the
     * four service getters below.
     */
    private val app: BaseApp get() = requireActivity().application as BaseApp
    val analytics: Analytics get() = app.analytics
    val appService: AppService get() = app.appService
    val userPrefs: UserPreferences get() = app.userPreferences
    val observedPreferences: ObservedPreferences get() = app.observedPreferences

    /**
     * clear(), not dispose(), runs in onDestroyView, so the container stays usable when the view
     * is created again from the back stack.
     */
    val disposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val settings = navigationSettings ?: return
        // Layouts without this toolbar id get no dressing, even when settings are given.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbarFragmentToolbar) ?: return
        val title = view.findViewById<TextView>(R.id.toolbarFragmentTitle)
        settings.toolBarTile?.let { title?.setText(it) }
        // A @ColorInt used as is, while the background and status bar colours below are resource
        // ids resolved through ContextCompat.
        settings.toolBarTextColor?.let { title?.setTextColor(it) }
        settings.drawableStart?.let {
            toolbar.navigationIcon = ContextCompat.getDrawable(view.context, it)
            toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        }
        settings.toolBarBackgroundColor?.let { toolbar.setBackgroundColor(ContextCompat.getColor(view.context, it)) }
        settings.statusBarColor?.let { requireActivity().window.statusBarColor = ContextCompat.getColor(view.context, it) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the screen logs it again.
        trackAnalytics()
    }

    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }
}
