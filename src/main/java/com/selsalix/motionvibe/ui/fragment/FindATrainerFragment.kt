/*
 * Shows a grid of image buttons that each open a training web page for the signed-in user.
 * onViewCreated reads the user once and wires every button to openLink. Three club pages take a
 * path segment from getClubName, based on the user's favorite organization ID. The two
 * class-schedule pages put the network, app user and organization IDs in the query string instead.
 * openLink then either asks MainActivity to show the page in its web view, hiding the bottom
 * navigation, or hands the URL to an external viewer.
 */
package com.selsalix.motionvibe.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.BuildConfig
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.utils.NavigationSettings

class FindATrainerFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_find_trainer

    override val navigationSettings: NavigationSettings =
        NavigationSettings(
            toolBarTile = R.string.findAtrainerTitle,
            drawableStart = R.drawable.ic_up_arrow,
            toolBarBackgroundColor = R.color.villaSportPurple,
            statusBarColor = R.color.villaSportPurple
        )

    override fun trackAnalytics() {
        analytics.trackEvent("FindAtrainerScreen")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A hard cast, so the host must be MainActivity. The bottom bar shown here is hidden again
        // by openLink just before it navigates.
        super.onCreate(savedInstanceState)
        (activity as MainActivity).showBottomNavigation(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once when the view is built, so every click uses the user as it was at that moment.
        // If it is null, getClubName receives null and returns an empty segment.
        val user = User.get(requireContext())

        requireView().findViewById<ImageView>(R.id.purchaseSessions).setOnClickListener {
            openLink(
                "Purchase Sessions",
                "https://www.villasport.com/" + getClubName(user?.favoriteOrganizationID) + "/Fitness/Training/Personal-Training/Express-Purchase"
            )
        }

        requireView().findViewById<ImageView>(R.id.scheduleSessions).setOnClickListener {
            openLink(
                "Schedule Sessions",
                "https://www.villasport.com/" + getClubName(user?.favoriteOrganizationID) + "/fitness/training/personal-training"
            )
        }

        requireView().findViewById<ImageView>(R.id.findATrainer).setOnClickListener {
            openLink(
                "Find a Trainer",
                "https://www.villasport.com/" + getClubName(user?.favoriteOrganizationID) + "/fitness/resources/personal-trainers")
        }

        requireView().findViewById<ImageView>(R.id.smallgroup).setOnClickListener {
            openLink(
                "Small-Group Training",
                "https://motionvibe.com/MobileClassesNew.aspx?n=" + BuildConfig.NETWORK_ID + "&a=" + user?.appUserId + "&c=" + user?.favoriteOrganizationID + "&nc=471")
        }

        requireView().findViewById<ImageView>(R.id.pilatesSchedule).setOnClickListener {
            openLink(
                "Pilates Sessions",
                "https://motionvibe.com/MobileClassesNew.aspx?n=" + BuildConfig.NETWORK_ID + "&a=" + user?.appUserId + "&c=" + user?.favoriteOrganizationID + "&nc=470"
            )
        }
    }

    fun openLink(title: String, url: String, inApp: Boolean = true) {
        Log.d("TRAINER_LINK", url)
        var link = url
        // This matches on the exact title strings passed in onViewCreated, so renaming either
        // title stops the token flag being added. The flag starts with & because both of those
        // URLs already carry a query string.
        if (userPrefs.isUsingToken && (title == "Pilates Sessions" || title == "Small-Group Training")) {
            link += "&token=1"
        }

        if (inApp) {
            (requireActivity() as? MainActivity)?.let {
                it.navigateToWebView(
                    title,
                    link
                )
                it.showBottomNavigation(false)
            }
        } else {
            // Every caller in this class uses the default inApp = true, so this branch runs only
            // when a caller passes false.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
    }

    private fun getClubName(organizationId: Int?): String {
        // For example, 1117 yields Cinco-Ranch as the first path segment. Null or any ID outside
        // the seven listed yields an empty segment, leaving a double slash in the URL.
        return when(organizationId) {
            1095 -> "Colorado-Springs"
            1116 -> "Beaverton"
            1117 -> "Cinco-Ranch"
            1118 -> "Cypress"
            1119 -> "Roseville"
            1120 -> "San-Jose"
            1121 -> "The-Woodlands"
            else -> ""
        }
    }

    companion object {

        fun getInstance() = FindATrainerFragment()
    }
}
