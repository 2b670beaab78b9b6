/*
 * Robolectric tests of MainActivity for a saved member. They cover home club loading, bottom
 * navigation, the account screen's links and menu, logout with and without token mode, account
 * deletion and the trainer screen's web pages. start() saves a member of the given club, sets
 * token mode and answers OrganizationGet with the name "Home <club>", so each screen's club can be
 * traced back.
 */
package com.selsalix.motionvibe

import android.Manifest
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.fragment.AccountFragment
import com.selsalix.motionvibe.ui.fragment.AccountInfoFragment
import com.selsalix.motionvibe.ui.fragment.DeleteAccountFragment
import com.selsalix.motionvibe.ui.fragment.FindATrainerFragment
import com.selsalix.motionvibe.ui.fragment.WebViewFragment
import com.selsalix.motionvibe.utils.UserPreferences
import com.selsalix.motionvibe.utils.showDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {

    private fun start(club: Int = 2001, tokenMode: Boolean = false): MainActivity {
        saveMember(member(club = club))
        UserPreferences(app).isUsingToken = tokenMode
        Api.answer("OrganizationGet", """{"OrganizationID":$club,"OrganizationName":"Home $club"}""")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * The URL last loaded into the WebView of the most recently added WebViewFragment.
     */
    private fun MainActivity.loadedUrl() = shadowOf(shown<WebViewFragment>().view<WebView>(R.id.webView)).lastLoadedUrl

    private fun AccountFragment.openLink(title: String) {
        // A row is either a TextView itself or holds one with id accountLinkTitle, and the first
        // row whose title matches is clicked. row() lays the list out so that each row's view
        // exists.
        val links = view<RecyclerView>(R.id.account_recyclerView)
        (0 until links.adapter!!.itemCount).map { links.row(it) }.first { (it as? TextView ?: it.findViewById(R.id.accountLinkTitle)).text == title }.performClick()
        idle()
    }

    private fun AccountFragment.menu(id: Int) {
        // Runs the toolbar menu item as if it had been picked, without opening the menu.
        view<Toolbar>(R.id.toolbarFragmentToolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    @Test
    fun mainScreenLoadsTheHomeClubAndSwitchesScreens() {
        val activity = start()
        assertEquals("2001", Api.posted("OrganizationGet")!!["OrganizationID"])
        // The answered organization name is kept in observedPreferences.homeClub.
        assertEquals("Home 2001", app.observedPreferences.homeClub!!.organizationName)
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_find_trainer
        idle()
        assertTrue(activity.shown<FindATrainerFragment>().isResumed)
    }

    @Test
    fun accountScreenShowsTheMemberAndOpensItsLinks() {
        val activity = start(club = 1119, tokenMode = true)
        val account = activity.shown<AccountFragment>()
        assertEquals("Jane Doe", account.view<TextView>(R.id.account_userFullName).text)
        // MemberID from member() is "100" followed by the id 501.
        assertEquals("100501", account.view<TextView>(R.id.account_memberBarcode).text)
        assertEquals("Home 1119", account.view<TextView>(R.id.account_homeClub).text)

        account.openLink(app.getString(R.string.account_links_membershipDetails))
        // In token mode the billing link carries an extra &token=1.
        assertEquals(Links.billingAndPurchases(501, 1119) + "&token=1", activity.loadedUrl())
        // Back closes the web page so that the account screen's next link can be clicked.
        activity.onBackPressed()
        account.openLink(app.getString(R.string.account_links_accountInfo))
        assertTrue(activity.shown<AccountInfoFragment>().isAdded)
    }

    @Test
    fun logoutInTokenModeStaysLocal() {
        val activity = start(club = 1119, tokenMode = true)
        activity.shown<AccountFragment>().menu(R.id.profileMenuLogout)
        // In token mode, logout makes no server call, yet the member is still removed and login
        // opens.
        assertEquals(0, Api.count("AppUserLogout"))
        assertNull(User.get(app))
        assertEquals(LoginActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun logoutEndsTheSessionOnTheServer() {
        Api.answer("AppUserLogout", """[{"ID":"501","Value":"Success"}]""")
        val activity = start()
        activity.shown<AccountFragment>().menu(R.id.profileMenuLogout)
        assertEquals("s501", Api.posted("AppUserLogout")!!["SessionID"])
        assertNull(User.get(app))
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun logoutClearsTheMemberEvenWhenTheServerFails() {
        val activity = start()
        // No AppUserLogout answer is set, so the server replies 500. The request is still made
        // once and the member is cleared.
        activity.shown<AccountFragment>().menu(R.id.profileMenuLogout)
        assertEquals(1, Api.count("AppUserLogout"))
        assertNull(User.get(app))
        assertEquals(LoginActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun aboutShowsTheVersionAndProfilePicturePicksAnImage() {
        val activity = start()
        val account = activity.shown<AccountFragment>()
        account.menu(R.id.profileMenuAbout)
        // The about dialog's message is login_appVersion formatted with version 4.9.90.
        assertEquals(app.getString(R.string.login_appVersion, "4.9.90"), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)

        // With camera and storage permissions granted, the click starts an ACTION_CHOOSER intent
        // for a result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        account.click(R.id.account_addImage)
        idle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Only one activity is started for a result, so the queue is empty after it.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun deleteAccountRemovesTheMemberAndReturnsToLogin() {
        Api.answer("AppUserDelete", """[{"ID":"501","Value":"Success"}]""")
        val activity = start()
        activity.showDialogFragment(DeleteAccountFragment.getInstance())
        idle()
        activity.shown<DeleteAccountFragment>().click(R.id.deleteAccountConfirm)
        idle()
        assertEquals("501", Api.posted("AppUserDelete")!!["AppUserID"])
        assertNull(User.get(app))
        assertEquals(LoginActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun findATrainerOpensTheClubPagesAndSchedules() {
        val activity = start(club = 1118)
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_find_trainer
        idle()
        val trainer = activity.shown<FindATrainerFragment>()
        trainer.click(R.id.purchaseSessions)
        idle()
        // Club 1118 appears as Cypress in the page path. While a web page shows, the bottom
        // navigation is hidden, and back brings it back.
        assertEquals("https://www.villasport.com/Cypress/Fitness/Training/Personal-Training/Express-Purchase", activity.loadedUrl())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNavigation).visibility)
        activity.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNavigation).visibility)

        trainer.click(R.id.pilatesSchedule)
        idle()
        // The schedule URL carries member 501 and club 1118 from the saved member.
        assertEquals("https://motionvibe.com/MobileClassesNew.aspx?n=1094&a=501&c=1118&nc=470", activity.loadedUrl())
        activity.onBackPressed()
        trainer.click(R.id.smallgroup)
        idle()
        assertTrue(activity.loadedUrl().endsWith("&nc=471"))
        // Token mode is switched on after the screen started, and the next link still gets
        // &token=1, so the mode is read each time a link is opened.
        UserPreferences(app).isUsingToken = true
        activity.onBackPressed()
        trainer.click(R.id.pilatesSchedule)
        idle()
        assertTrue(activity.loadedUrl().endsWith("&nc=470&token=1"))
    }
}
