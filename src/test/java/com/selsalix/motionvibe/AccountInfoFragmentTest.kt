/*
 * Robolectric tests of the account info dialog shown over MainActivity. Each test saves a member,
 * answers the API calls the screen makes and opens the dialog through open(). It then checks the
 * fetched data, when the save button shows and what is posted. The default time zone is set to UTC
 * before each test and restored after it, so /Date(ms)/ birth dates format to a fixed day.
 */
package com.selsalix.motionvibe

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.fragment.AccountInfoFragment
import com.selsalix.motionvibe.ui.fragment.DeleteAccountFragment
import com.selsalix.motionvibe.utils.UserPreferences
import com.selsalix.motionvibe.utils.showDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

class AccountInfoFragmentTest : AppTest() {

    /**
     * This is read when the test instance is built, before utc() runs, so restoreZone() puts back
     * the zone the JVM had.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Opens Account info for a saved member of [club], the server answering [fresh]. */
    private fun open(club: Int, fresh: String = member(club = club, email = "fresh@example.com")): AccountInfoFragment {
        saveMember(member(club = club))
        UserPreferences(app).password = "secret1"
        Api.answer("OrganizationGet", """{"OrganizationID":$club,"OrganizationName":"Home"}""")
        Api.answer("AppUserGetInfo", fresh)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.showDialogFragment(AccountInfoFragment.getInstance())
        idle()
        return activity.shown()
    }

    private fun AccountInfoFragment.saveButton() = view<Button>(R.id.saveEditBtn)

    @Test
    fun showsFreshReadOnlyDataAndCancelOpensDelete() {
        // -86400000 ms is one day before the epoch, which in UTC is 31 December 1969 and is shown
        // as 12/31/69.
        val info = open(2001, member(email = "fresh@example.com").replace("Date(86400000)", "Date(-86400000)"))
        assertEquals("12/31/69", info.formattedDOB)
        assertEquals("501", Api.posted("AppUserGetInfo")!!["AppUserID"])
        assertEquals("fresh@example.com", info.view<TextView>(R.id.emailText).text)
        assertEquals("jdoe", info.view<TextView>(R.id.usernameText).text)
        // The editable email field stays hidden while the address appears in the emailText view.
        assertEquals(View.GONE, info.view<View>(R.id.emailET).visibility)
        info.click(R.id.cancelAccBtn)
        idle()
        assertTrue(info.requireActivity().shown<DeleteAccountFragment>().isAdded)
    }

    @Test
    fun clubMemberLogsInAgainToRefreshTheAccount() {
        System.setProperty("msal.account", "jane@example.com")
        // Club 1119 is one of the dropdown clubs in LoginActivityTest. For that club the save
        // button offers a new sign-in, which posts the club and replaces the saved user with the
        // answer's email.
        Api.answer("AppUserLoginVillaSport", member(club = 1119, email = "refreshed@example.com"))
        val info = open(1119)
        assertEquals("Log in to refresh my account", info.saveButton().text)
        info.saveButton().performClick()
        idle()
        assertEquals("1119", Api.posted("AppUserLoginVillaSport")!!["OrganizationID"])
        assertEquals("refreshed@example.com", User.get(app)!!.email)
        assertTrue(UserPreferences(app).isUsingToken)
    }

    @Test
    fun saveButtonShowsOnlyWhileSomethingChanged() {
        val info = open(2001)
        // Typing the stored password counts as no change, so the button stays hidden. Each check
        // follows setText with no idle(), because the text watchers update visibility at once.
        info.type(R.id.passwordET, "secret1")
        assertEquals(View.GONE, info.saveButton().visibility)
        info.view<EditText>(R.id.emailET).setText("other@example.com")
        assertEquals(View.VISIBLE, info.saveButton().visibility)
        info.view<EditText>(R.id.emailET).setText("fresh@example.com")
        assertEquals(View.GONE, info.saveButton().visibility)
        info.type(R.id.passwordET, "newpass1")
        assertEquals(View.VISIBLE, info.saveButton().visibility)
        assertEquals(View.VISIBLE, info.view<View>(R.id.repeatPasswordET).visibility)
    }

    @Test
    fun aChangedPasswordMustBeRepeatedAndTheBirthDateGoesBackAsMonthDayYear() {
        Api.answer("AppUserUpdateDetails", """[{"ID":"501","Value":"Success"}]""")
        val info = open(2001)
        info.type(R.id.passwordET, "newpass1")
        info.type(R.id.repeatPasswordET, "newpass2")
        // The mismatch is caught before any request, so no AppUserUpdateDetails post is recorded.
        info.saveButton().performClick()
        assertEquals(app.getString(R.string.signup_passwordsDontMatch), ShadowToast.getTextOfLatestToast())
        assertEquals(0, Api.count("AppUserUpdateDetails"))

        info.type(R.id.repeatPasswordET, "newpass1")
        info.saveButton().performClick()
        idle()
        val sent = Api.posted("AppUserUpdateDetails")!!
        // The member's DOB of 86400000 ms is one day after the epoch, so in UTC it is sent back as
        // 01/02/70.
        assertEquals(listOf("newpass1", "01/02/70", "fresh@example.com"), listOf(sent["Password"], sent["DOB"], sent["Email"]))
        assertEquals("newpass1", UserPreferences(app).loginPassword)
        assertEquals(View.GONE, info.saveButton().visibility)
    }
}
