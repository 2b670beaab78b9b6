/*
 * Robolectric tests of LoginActivity covering the club dropdown and its organization ids, password
 * login, club sign-in through AppUserLoginVillaSport, returning members who skip straight to
 * MainActivity, and back handling. The helpers fill the form and idle the main looper so that API
 * answers are handled before the assertions.
 */
package com.selsalix.motionvibe

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.Spinner
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.firebase.MyFirebaseMessagingService
import com.selsalix.motionvibe.ui.fragment.SignUpFragment
import com.selsalix.motionvibe.utils.UserPreferences
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.views.FloatingLabelEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {

    private fun start(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { idle() }

    private fun LoginActivity.login(username: String, password: String) {
        findViewById<FloatingLabelEditText>(R.id.loginUsername).setText(username)
        findViewById<FloatingLabelEditText>(R.id.loginPassword).setText(password)
        findViewById<View>(R.id.loginLogin).performClick()
        idle()
    }

    /**
     * Selects the dropdown entry whose text equals club, then presses the select-club button.
     * first() throws if no entry matches.
     */
    private fun LoginActivity.signInWithClub(club: String) {
        val dropdown = findViewById<Spinner>(R.id.loginClubDropdown)
        dropdown.setSelection((0 until dropdown.count).first { dropdown.getItemAtPosition(it) == club })
        idle()
        findViewById<View>(R.id.loginSelectClubBtn).performClick()
        idle()
    }

    @Test
    fun startShowsTheClubSignInScreen() {
        val activity = start()
        // The notification channel already exists once the activity has started.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(MyFirebaseMessagingService.BASE_CHANNEL_ID))
        val dropdown = activity.findViewById<Spinner>(R.id.loginClubDropdown)
        // The first entry is empty, stands for no club chosen and maps to id 0 in
        // eachDropdownClubHasItsOrganizationId.
        assertEquals(
            listOf("", "Beaverton", "Cinco Ranch", "Colorado Springs", "Cypress", "Roseville", "San Jose", "The Woodlands"),
            (0 until dropdown.count).map { dropdown.getItemAtPosition(it) })
        for (id in listOf(R.id.loginClubDropdown, R.id.loginSelectClubBtn, R.id.loginUsername, R.id.loginPassword, R.id.loginLogin, R.id.loginSignUp))
            assertTrue(activity.findViewById<View>(id).isShown)
    }

    @Test
    fun passwordLoginSavesTheUserAndOpensMain() {
        Api.answer("AppUserLogin", member())
        val activity = start()
        activity.login("jdoe", "secret1")
        assertEquals("jdoe", Api.posted("AppUserLogin")!!["Login"])
        assertEquals("secret1", Api.posted("AppUserLogin")!!["Password"])
        assertEquals(501, User.get(app)!!.appUserId)
        assertEquals("jdoe", UserPreferences(app).loginUsername)
        assertEquals(MainActivity::class.java.name, activity.nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun passwordLoginErrorsShowTheirToasts() {
        // AppUserID 0 counts as a failed verification: a toast is shown and no user is saved.
        Api.answer("AppUserLogin", """{"AppUserID":0}""")
        val activity = start()
        activity.login("jdoe", "wrong")
        assertEquals(app.getString(R.string.error_failedToVerifyUser), ShadowToast.getTextOfLatestToast())
        assertNull(User.get(app))

        Api.answer("AppUserLogin", "not json")
        // Unparseable JSON together with no active network gives the connection toast, and no
        // activity is started.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.login("jdoe", "secret1")
        assertEquals(app.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast())
        assertNull(activity.nextStarted())
    }

    @Test
    fun clubSignInPostsTheTokenAndTheClubAndRecordsTokenMode() {
        System.setProperty("msal.account", "sam@example.com")
        Api.answer("AppUserLoginVillaSport", member(502, 1118))
        val activity = start()
        activity.signInWithClub("Cypress")
        // The dispatcher decodes each value only once, so a token still holding %40 shows it was
        // percent-encoded before being put into the form.
        assertEquals("sam%40example.com", Api.posted("AppUserLoginVillaSport")!!["token"])
        // Cypress maps to 1118, as listed in eachDropdownClubHasItsOrganizationId.
        assertEquals("1118", Api.posted("AppUserLoginVillaSport")!!["OrganizationID"])
        assertTrue(UserPreferences(app).isUsingToken)
        assertEquals(MainActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun clubSignInNeedsAClubAndReturnsToLoginWhenCancelled() {
        val activity = start()
        // While the empty entry is still selected, the button only shows a toast.
        activity.findViewById<View>(R.id.loginSelectClubBtn).performClick()
        assertEquals("Select Your club", ShadowToast.getTextOfLatestToast())

        // No msal.account property is set in this test, and here no post is made, the club picker
        // shows again and the loading indicator is hidden.
        activity.signInWithClub("San Jose")
        assertEquals(0, Api.count("AppUserLoginVillaSport"))
        assertTrue(activity.findViewById<View>(R.id.loginSelectClubContainer).isShown)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_indicator).visibility)
    }

    @Test
    fun eachDropdownClubHasItsOrganizationId() {
        val activity = start()
        val dropdown = activity.findViewById<Spinner>(R.id.loginClubDropdown)
        // Each index is selected and the looper idled before getLocationId() is read, so the map
        // pairs every entry's text with the id it yields.
        val ids = (0 until dropdown.count).associate {
            dropdown.setSelection(it)
            idle()
            dropdown.getItemAtPosition(it) to activity.getLocationId()
        }
        assertEquals(mapOf("" to 0, "Beaverton" to 1116, "Cinco Ranch" to 1117, "Colorado Springs" to 1095,
            "Cypress" to 1118, "Roseville" to 1119, "San Jose" to 1120, "The Woodlands" to 1121), ids)
    }

    @Test
    fun returningMemberGoesStraightToMainUnlessAClubMemberOutsideTokenMode() {
        UserPreferences(app).apply { loginUsername = "srivera"; loginPassword = "rivera22" }
        // Only club 2001, which is not in the dropdown, reaches MainActivity with the user kept.
        // For each dropdown club without token mode, either MainActivity is not started or no
        // saved user remains. The message names the club that failed.
        for (club in listOf(1095, 1116, 1117, 1118, 1119, 1120, 1121, 2001)) {
            saveMember(member(502, club))
            val next = start().nextStarted()?.component?.className
            assertEquals("$club", club == 2001, User.get(app) != null && next == MainActivity::class.java.name)
        }
        saveMember(member(502, 1119))
        // With token mode on, a member of dropdown club 1119 goes straight to MainActivity and the
        // login screen finishes.
        UserPreferences(app).isUsingToken = true
        val activity = start()
        assertEquals(MainActivity::class.java.name, activity.nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPopsTheShownFragmentBeforeLeaving() {
        val activity = start()
        activity.showDialogFragment(SignUpFragment.getInstance())
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is SignUpFragment })
        // The first back press only removes SignUpFragment, and the second one finishes the
        // activity.
        activity.onBackPressed()
        assertFalse(activity.supportFragmentManager.fragments.any { it is SignUpFragment })
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
