/*
 * Robolectric tests of the sign-up flow started from LoginActivity. They cover the barcode and
 * last-name lookup, the password screen's length and repeat checks, the club choice when the
 * member has several clubs, and the password reminder. The password screen counts as passed when
 * it requests OrganizationGetList, which the tests use as the signal that a password was accepted.
 */
package com.selsalix.motionvibe

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.fragment.RemindPasswordFragmentRedesign
import com.selsalix.motionvibe.ui.fragment.SignUp2Fragment
import com.selsalix.motionvibe.ui.fragment.SignUp3Fragment
import com.selsalix.motionvibe.ui.fragment.SignUpFragment
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.views.FloatingLabelEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class SignUpTest : AppTest() {

    /**
     * Three clubs, of which the club screen lists only Cypress and Roseville, leaving out 1116.
     */
    private val clubs = """[{"OrganizationID":1116,"OrganizationName":"Beaverton"},
        {"OrganizationID":1118,"OrganizationName":"Cypress"},{"OrganizationID":1119,"OrganizationName":"Roseville"}]"""

    private fun start(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { idle() }

    /** Signs up from the login screen's button up to the password screen. */
    private fun LoginActivity.openPasswordScreen(lastName: String = "doe"): SignUp2Fragment? {
        Api.answer("AppUserLoginBarcode", member(503))
        findViewById<View>(R.id.loginSignUp).performClick()
        idle()
        shown<SignUpFragment>().apply {
            type(R.id.signupBarcode, "100503")
            type(R.id.signupLastName, lastName)
            click(R.id.signUpButton)
        }
        idle()
        return supportFragmentManager.fragments.filterIsInstance<SignUp2Fragment>().lastOrNull()
    }

    private fun SignUp2Fragment.choosePassword(password: String, repeat: String = password) {
        type(R.id.signupPassword, password)
        type(R.id.signupPasswordRepeat, repeat)
        click(R.id.signUpButton)
        idle()
    }

    @Test
    fun signUpWithOneClubMakesItTheHomeClub() {
        // With a single club in the list, no club screen is shown and its id 2001 goes straight
        // into HomeClubID.
        Api.answer("OrganizationGetList", """[{"OrganizationID":2001,"OrganizationName":"Downtown Studio"}]""")
        Api.answer("AppUserUpdate", """[{"ID":"503","Value":"Success"}]""")
        val activity = start()
        val passwordScreen = activity.openPasswordScreen()!!
        assertEquals("100503", Api.posted("AppUserLoginBarcode")!!["Barcode"])
        // The greeting uses FirstName Jane from the looked-up member.
        assertEquals(activity.getString(R.string.signup_hi, "Jane"), passwordScreen.view<TextView>(R.id.signupFirstName).text)
        passwordScreen.type(R.id.signupUsername, "anguyen")
        passwordScreen.choosePassword("newpass1")
        val update = Api.posted("AppUserUpdate")!!
        assertEquals(listOf("503", "anguyen", "newpass1", "2001"), listOf(update["AppUserID"], update["UserName"], update["Password"], update["HomeClubID"]))
        assertEquals(503, User.get(app)!!.appUserId)
        assertEquals(MainActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun signUpWithSeveralClubsLetsTheMemberPickOneBut1116() {
        Api.answer("OrganizationGetList", clubs)
        Api.answer("AppUserUpdate", """[{"ID":"503","Value":"Success"}]""")
        val activity = start()
        activity.openPasswordScreen()!!.apply { type(R.id.signupUsername, "anguyen") }.choosePassword("newpass1")
        val clubScreen = activity.shown<SignUp3Fragment>()
        val list = clubScreen.view<RecyclerView>(R.id.signUpRecycler)
        assertEquals(listOf("Cypress", "Roseville"), (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<CheckBox>(R.id.clubCheckBox).text })
        // The button stays disabled until a club is ticked.
        assertFalse(clubScreen.view<Button>(R.id.signUpButton).isEnabled)

        list.row(0).findViewById<CheckBox>(R.id.clubCheckBox).performClick()
        list.row(1).findViewById<CheckBox>(R.id.clubCheckBox).performClick()
        // Ticking the second row unticks the first, so only one home club can be chosen. The post
        // then carries 1119, Roseville's id in the list.
        assertFalse(list.row(0).findViewById<CheckBox>(R.id.clubCheckBox).isChecked)
        assertTrue(clubScreen.view<Button>(R.id.signUpButton).isEnabled)
        clubScreen.click(R.id.signUpButton)
        idle()
        val update = Api.posted("AppUserUpdate")!!
        assertEquals(listOf("1119", "anguyen", "newpass1"), listOf(update["HomeClubID"], update["UserName"], update["Password"]))
        assertEquals(MainActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun signUpScreenLinksToBecomingAMember() {
        val activity = start()
        activity.findViewById<View>(R.id.loginSignUp).performClick()
        idle()
        val howTo = activity.shown<SignUpFragment>().view<TextView>(R.id.signupHowTo)
        // The how-to text holds exactly one clickable span, over the word here, and single() fails
        // otherwise.
        val link = (howTo.text as Spanned).getSpans(0, howTo.text.length, ClickableSpan::class.java).single()
        assertEquals("here", howTo.text.subSequence((howTo.text as Spanned).getSpanStart(link), (howTo.text as Spanned).getSpanEnd(link)).toString())
        link.onClick(howTo)
        // Clicking the span starts an activity whose data is the become-a-member link.
        assertEquals(Links.becomeMemberFitnessFormula(), activity.nextStarted()!!.dataString)
    }

    @Test
    fun signUpRefusesAnUnknownBarcodeAndAWrongLastName() {
        val activity = start()
        // A last name that differs from the looked-up member's stops the flow before the password
        // screen and shows its own toast.
        assertNull(activity.openPasswordScreen(lastName = "Smith"))
        assertEquals(app.getString(R.string.error_lastNameDoesNotMatch), ShadowToast.getTextOfLatestToast())
        // Switching the answer to AppUserID 0 and pressing again gives the generic error toast.
        Api.answer("AppUserLoginBarcode", """{"AppUserID":0}""")
        activity.shown<SignUpFragment>().click(R.id.signUpButton)
        idle()
        assertEquals(app.getString(R.string.error_somethingWentWrong), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun passwordMustHave6To14CharactersAndBeRepeated() {
        val passwordScreen = start().openPasswordScreen()!!
        val field = passwordScreen.view<FloatingLabelEditText>(R.id.signupPassword)
        // Boundaries: 5 characters are refused, 6 and 14 are accepted and 15 are refused. Accepted
        // means OrganizationGetList was requested, and a refused password shows
        // signup_passwordsLengthVilla2 on the password field.
        for ((password, taken) in listOf("12345" to false, "123456" to true, "12345678901234" to true, "123456789012345" to false)) {
            val before = Api.count("OrganizationGetList")
            field.setText("")
            passwordScreen.choosePassword(password)
            assertEquals(password, taken, Api.count("OrganizationGetList") > before)
            if (!taken) assertEquals(app.getString(R.string.signup_passwordsLengthVilla2), field.error())
        }
        val before = Api.count("OrganizationGetList")
        // A valid length with a different repeat makes no request and sets the mismatch error on
        // the first password field.
        passwordScreen.choosePassword("123456", "1234567")
        assertEquals(before, Api.count("OrganizationGetList"))
        assertEquals(app.getString(R.string.signup_passwordsDontMatch), field.error())
    }

    @Test
    fun passwordReminderSavesTheNewPasswordWithTheCurrentHomeClub() {
        // The reminder looks up a member of club 1119. The new password is saved with that club as
        // HomeClubID, and no club list is fetched.
        Api.answer("AppUserLoginBarcode", member(501, 1119))
        Api.answer("AppUserUpdate", """[{"ID":"501","Value":"Success"}]""")
        val activity = start()
        activity.showDialogFragment(RemindPasswordFragmentRedesign())
        idle()
        activity.shown<RemindPasswordFragmentRedesign>().apply {
            type(R.id.remindPasswordBarcode, "100501")
            type(R.id.remindPasswordLastName, "Doe")
            click(R.id.remindPasswordButton)
        }
        idle()
        activity.shown<SignUp2Fragment>().choosePassword("newpass1")
        assertEquals(0, Api.count("OrganizationGetList"))
        val update = Api.posted("AppUserUpdate")!!
        assertEquals(listOf("newpass1", "1119"), listOf(update["Password"], update["HomeClubID"]))
        assertEquals(MainActivity::class.java.name, activity.nextStarted()!!.component!!.className)

        // The sign-up screen opened with getInstance(true) follows the same path: lookup, new
        // password, and the current home club kept.
        activity.showDialogFragment(SignUpFragment.getInstance(true))
        idle()
        activity.shown<SignUpFragment>().apply {
            type(R.id.signupBarcode, "100501")
            type(R.id.signupLastName, "Doe")
            click(R.id.signUpButton)
        }
        idle()
        activity.shown<SignUp2Fragment>().choosePassword("newpass2")
        assertEquals(0, Api.count("OrganizationGetList"))
        assertEquals(listOf("newpass2", "1119"), Api.posted("AppUserUpdate")!!.let { listOf(it["Password"], it["HomeClubID"]) })
    }
}
