package com.selsalix.motionvibe

import androidx.preference.PreferenceManager
import com.selsalix.motionvibe.api.model.User
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException

class UserTest : AppTest() {

    private val ok = """[{"ID":"501","Value":"Success"}]"""

    /** The call fails with the server's error until [answer] is served, then returns it. */
    private fun <T : Any> answered(path: String, answer: String, call: () -> Observable<T>): T {
        assertTrue(path, call().materialize().blockingFirst().error is HttpException)
        Api.answer(path, answer)
        return call().blockingFirst()
    }

    @Test
    fun publicCallsPostToTheApiAndReturnItsAnswerOrError() {
        val user = saveMember()
        val service = app.appService
        assertEquals("fresh@example.com", answered("AppUserGetInfo", member(email = "fresh@example.com")) { User.getAppUserInfo(service, 501, app) }.email)
        assertEquals("fresh@example.com", User.get(app)!!.email)
        assertEquals("Success", answered("AppUserUpdate", ok) { user.updateInfo(service, newEmail = "new@example.com") }[0].Value)
        assertEquals("Success", answered("AppUserUpdateNewMember", ok) { user.updateNewMember(app.loginService, newUserName = "jd") }.Value)
        assertEquals("Success", answered("AppUserUpdateMemberID", ok) { user.updateMemberId(service, 501, "100999", 1094) }[0].Value)
        assertEquals("Success", answered("AppUserSetImage", ok) { user.updateUserImage(service, 501, "aGk=", "me.jpg") }[0].Value)
        assertEquals(2001, answered("OrganizationGetListByMember", """[{"OrganizationID":2001,"OrganizationName":"Downtown"}]""") { user.getOrganizationsByMember(service, 501) }[0].organizationID)
        assertEquals("Downtown", answered("OrganizationGetClubs", """[{"OrganizationID":2001,"Name":"Downtown"}]""") { user.getOrganizationsAsClubs(service) }[0].name)
        assertEquals("Spin", answered("AppUserGetSchedule", """[{"ScheduleID":1,"ClassName":"Spin","StartTime":"07:00"}]""") { user.getScheduleList(service) }[0].className)
        assertEquals("Downtown", answered("OrganizationGet", """{"OrganizationID":2001,"OrganizationName":"Downtown"}""") { user.getFavoriteOrganization(service) }.organizationName)
        assertEquals("new@example.com", Api.posted("AppUserUpdate")!!["Email"])
        assertEquals(listOf("jd", "100501"), Api.posted("AppUserUpdateNewMember")!!.let { listOf(it["UserName"], it["MemberID"]) })
        assertEquals("100999", Api.posted("AppUserUpdateMemberID")!!["MemberID"])
        assertEquals(listOf("aGk=", "me.jpg"), Api.posted("AppUserSetImage")!!.let { listOf(it["Base64String"], it["FileName"]) })
        assertEquals("2001", Api.posted("OrganizationGet")!!["OrganizationID"])
    }

    @Test
    fun refusedAnswersBecomeErrors() {
        val user = saveMember()
        Api.answer("AppUserUpdateNewMember", """[{"ID":"0","Value":"Last name does not match"}]""")
        assertEquals("Wrong last name", user.updateNewMember(app.loginService).materialize().blockingFirst().error!!.message)
        Api.answer("AppUserGetInfo", """{"AppUserID":0}""")
        assertEquals("Failed to update user info", User.getAppUserInfo(app.appService, 501, app).materialize().blockingFirst().error!!.message)
        Api.answer("AppUserLogin", """{"AppUserID":0}""")
        assertEquals(app.getString(R.string.error_failedToVerifyUser),
            User.login(app.loginService, app, "jdoe", "wrong").materialize().blockingFirst().error!!.message)
    }

    @Test
    fun updateFavoriteClubSavesTheRefreshedMemberAndReturnsTheNewClub() {
        val user = saveMember()
        Api.answer("AppUserUpdate", ok)
        Api.answer("AppUserGetInfo", member(club = 1118))
        Api.answer("OrganizationGet", """{"OrganizationID":1118,"OrganizationName":"Cypress"}""")
        assertEquals("Cypress", user.updateFavoriteClub(app.appService, 1118, app, 501).blockingFirst().organizationName)
        assertEquals("1118", Api.posted("AppUserUpdate")!!["HomeClubID"])
        assertEquals("1118", Api.posted("OrganizationGet")!!["OrganizationID"])
        assertEquals(1118, User.get(app)!!.favoriteOrganizationID)
    }

    @Test
    fun clearingTheUserRemovesItsPreference() {
        saveMember()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("user"))
        User.clear(app)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("user"))
        assertNull(User.get(app))
    }
}
