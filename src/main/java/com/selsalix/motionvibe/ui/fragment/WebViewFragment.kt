/*
 * Loads a page into a WebView under a purple toolbar; the URL and its title come from the
 * fragment's arguments. When destroyed, it shows MainActivity's bottom navigation again.
 */
package com.selsalix.motionvibe.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.os.bundleOf
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.utils.NavigationSettings

/**
 * A web page shown in the app under its title.
 */
class WebViewFragment : BaseFragment() {

    /**
     * No title resource: the title comes from the arguments. The text colour is a colour value,
     * not a resource id.
     */
    override val navigationSettings = NavigationSettings(
        drawableStart = R.drawable.ic_up_arrow,
        toolBarBackgroundColor = R.color.villaSportPurple,
        statusBarColor = R.color.villaSportPurple,
        toolBarTextColor = Color.WHITE
    )
    override val layoutId: Int = R.layout.fragment_web_view

    override fun trackAnalytics() {
        analytics.trackEvent("WebViewScreen")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.toolbarFragmentTitle).text = requireArguments().getString(KEY_TITLE)
        view.findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps followed links inside this WebView instead of opening a
            // browser.
            webViewClient = WebViewClient()
            // Throws if the URL argument is missing; getInstance always sets it.
            loadUrl(requireArguments().getString(KEY_URL)!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as? MainActivity)?.showBottomNavigation(true)
    }

    companion object {
        const val KEY_TITLE = "title"
        const val KEY_URL = "url"

        /**
         * Arguments survive recreation, unlike constructor parameters.
         */
        fun getInstance(title: String, url: String) = WebViewFragment().apply {
            arguments = bundleOf(KEY_TITLE to title, KEY_URL to url)
        }
    }
}
