/*
 * Checks the fixed villasport flavor and the generated AuthLogin provider. Each get() builds a new
 * instance whose multiple-account sign-in app is set once the main looper has run. A context whose
 * raw resources cannot be opened leaves that app null and shows the exception message in a toast.
 */
package com.selsalix.motionvibe

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import com.selsalix.motionvibe.di.modules.ApplicationModule_ProvideAuthLoginFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AppWiringTest : AppTest() {

    @Test
    fun flavorIsFixedToVillaSport() {
        assertEquals(Flavor.villasport, Flavor.flavor)
        assertTrue(Flavor.sameAs(Flavor.villasport))
        assertFalse(Flavor.sameAs(Flavor.shgoogle))
        assertFalse(Flavor.isMainFlavours())
    }

    @Test
    fun factoryMakesANewAuthLoginFromTheSignInConfiguration() {
        val factory = ApplicationModule_ProvideAuthLoginFactory.create { app }
        val first = factory.get()
        assertNotSame(first, factory.get())
        idle()
        assertNotNull(first.mMultipleAccountApp)
    }

    @Test
    fun authLoginShowsAToastWhenTheSignInCannotBeCreated() {
        // Only openRawResource is replaced, and it throws. Every other resource call goes to a
        // Resources built from the app's own assets and configuration.
        val noConfig = object : ContextWrapper(app) {
            override fun getResources(): Resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun openRawResource(id: Int) = throw NotFoundException("no sign-in configuration")
            }
        }
        val login = ApplicationModule_ProvideAuthLoginFactory.provideAuthLogin(noConfig as Context)
        idle()
        assertNull(login.mMultipleAccountApp)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no sign-in configuration"))
    }
}
