/*
 * Shared harness for the app's Robolectric tests. Api runs a MockWebServer that answers each
 * request path with JSON a test has set and records every request's form fields. AppTest starts
 * that server, clears it before each test and swaps RxJava's io scheduler, so a test drives the
 * UI, calls idle(), then reads Api.posted(). The other helpers build member JSON and find, fill
 * and click views.
 */
package com.selsalix.motionvibe

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.views.FloatingLabelEditText
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/** The club API in tests: answers each path with the JSON a test set, and records the posts. */
object Api {
    private val answers = ConcurrentHashMap<String, String>()
    /**
     * Every request is recorded under its path in arrival order, whether or not an answer was set.
     */
    private val posts = ConcurrentHashMap<String, MutableList<Map<String, String>>>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.removePrefix("/")
                // A body of Login=jdoe&Password=secret1 becomes {Login=jdoe, Password=secret1}:
                // the key is taken before the first '=' and the value after it, URL-decoded once.
                // An empty body gives an empty map, and a repeated key keeps its last value.
                posts.getOrPut(path) { mutableListOf() } += request.body.readUtf8().split("&").filter { it.isNotEmpty() }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                // A path with no answer gets status 500, which tests use to make a server call
                // fail.
                return answers[path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
            }
        }
        start()
        // The server's base URL is published in the api.url system property.
        System.setProperty("api.url", url("/").toString())
    }

    /**
     * A later answer for the same path replaces the earlier one, so a test can change it between
     * steps.
     */
    fun answer(path: String, json: String) = answers.put(path, json)

    /** The form fields of the last post to path, or null if none came. */
    fun posted(path: String) = posts[path]?.last()

    fun count(path: String) = posts[path]?.size ?: 0

    fun reset() {
        answers.clear()
        posts.clear()
    }
}

/**
 * Runs each test on the real App of the manifest against [Api]; requests run on the calling
 * thread and their results arrive on the main looper at [idle].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    companion object {
        @BeforeClass
        @JvmStatic
        fun startApi() {
            // Reading the property initialises the Api object, which starts the server on first
            // access.
            Api.server
        }
    }

    @Before
    fun runRequestsInPlace() {
        Api.reset()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        System.clearProperty("msal.account")
        Glide.tearDown()
    }

    fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * MemberID is "100" followed by the id, so 501 gives 100501. DOB is one day after the epoch.
     */
    fun member(id: Int = 501, club: Int = 2001, lastName: String = "Doe", email: String = "jane@example.com") =
        """{"SessionID":"s$id","AppUserID":$id,"NetworkUserName":"jdoe","Password":"secret1","FirstName":"Jane",
        "LastName":"$lastName","Email":"$email","ScreenName":"jdoe","MemberID":"100$id","FullName":"Jane $lastName",
        "FavoriteOrganizationID":$club,"UserName":"jdoe","Phone":"555-0101","DOB":"/Date(86400000)/"}"""

    fun saveMember(json: String = member()): User = Gson().fromJson(json, User::class.java).also { it.save(app) }

    fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Returns the last added fragment of type T and throws NoSuchElementException when there is
     * none.
     */
    inline fun <reified T : Fragment> FragmentActivity.shown(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().last()

    fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    fun Fragment.type(id: Int, text: String) = view<FloatingLabelEditText>(id).setText(text)

    fun Fragment.click(id: Int) = view<View>(id).performClick()

    /** The error shown on a FloatingLabelEditText's field. */
    fun FloatingLabelEditText.error() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<EditText>().single().error?.toString()

    /** Lays the list out so that its rows exist, and returns row [position]'s view. */
    fun RecyclerView.row(position: Int): View {
        // Measuring and laying out at a fixed 1080 by 1920 px makes the list bind its visible
        // rows. A position outside that area has no view holder, and the !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Searches depth-first: TextView subclasses such as buttons give their text, and nested groups
     * are searched in turn.
     */
    fun ViewGroup.texts(): List<String> = (0 until childCount).map { getChildAt(it) }.flatMap {
        when (it) {
            is android.widget.TextView -> listOf(it.text.toString())
            is ViewGroup -> it.texts()
            else -> emptyList()
        }
    }
}
