/*
 * Fetches the network's clubs for the stored user and writes their names, one per line, into a
 * single TextView.
 */
package com.selsalix.motionvibe.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.attachProgressInterface
import io.reactivex.rxkotlin.addTo

/**
 * Lists the names of the network's clubs.
 */
class MoreLocationsFragment : BaseFragment() {

    /**
     * Purple toolbar and status bar with an up arrow.
     */
    override val navigationSettings = NavigationSettings(
        R.string.more_locations_title, R.drawable.ic_up_arrow,
        R.color.villaSportPurple, R.color.villaSportPurple
    )
    override val layoutId: Int = R.layout.fragment_more_locations

    override fun trackAnalytics() {
        analytics.trackEvent("MoreLocationsScreen")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a stored user no request is made, and the list stays as the layout has it.
        val user = User.get(requireContext()) ?: return
        // Clubs named A and B become the text "A\nB"; an empty list gives empty text.
        user.getOrganizationsAsClubs(appService)
            .attachProgressInterface(activity as ProgressInterface)
            .subscribe({ clubs ->
                view.findViewById<TextView>(R.id.moreLocationsList).text = clubs.joinToString("\n") { it.name }
            }, {
                // Failures are only recorded; the list is left unchanged.
                FirebaseCrashlytics.getInstance().recordException(it)
            })
            .addTo(disposable)
    }
}
