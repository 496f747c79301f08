/*
 * Covers the login, profile and configs screens end to end. Each test launches MainActivity,
 * drives the Compose UI and waits up to 20 s for texts that appear once the backend replies. setUp
 * seeds the servers, grants RECEIVE_SMS and clears the stored token, so a launch opens at the
 * login screen unless the test first logs in through loginThroughStandIn. Every scenario launched
 * is kept in scenarios and closed after the test.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.di.DependenciesProvider
import java.io.File
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The screens outside the dashboard, run from MainActivity against the backend stand-in. The
 * dashboard is recognised by its profile action ("پروفایل"), which it shows while logged in.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        seedStandInServers(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        // DependenciesProvider outlives a test method, and with it the stored token.
        DependenciesProvider.init(app)
        DependenciesProvider.tokenManager.clearToken()
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Each test's activities are closed after it, so none stays composing into the next test. */
    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /**
     * Records the scenario so that closeActivities can close it.
     */
    private fun launchApp() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForDashboard() =
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("پروفایل").fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app without a token and asks for a code on the login screen. */
    private fun startAtOtp(mobile: String) {
        launchApp()
        waitForText("دریافت کد تایید")
        rule.onNodeWithText("شماره تلفن همراه").performTextReplacement(mobile)
        rule.onNodeWithText("دریافت کد تایید").performClick()
        // Waits until the number appears in some text, which shows that the request was answered.
        waitForText(mobile, substring = true)
    }

    @Test
    fun startsAtLoginWithoutTokenAndAtDashboardWithOne() {
        // use closes this first activity before logging in, so the second launch starts afresh
        // with the token stored.
        launchApp().use {
            waitForText("دریافت کد تایید")
        }
        // The login happens outside the UI, and the next launch must pick up the token it leaves.
        loginThroughStandIn(app, "09120000001")
        launchApp()
        waitForDashboard()
    }

    @Test
    fun loginRefusesEmptyNumberAndSendsRightOne() {
        val mobile = "09120000002"
        // Deleted first, so the file read below can only come from this test's request.
        val sms = File(stubsRunDir, "sms/$mobile.txt").apply { delete() }
        launchApp()
        waitForText("دریافت کد تایید")
        rule.onNodeWithText("دریافت کد تایید").performClick()
        // An empty number is refused on the screen without waiting for the backend.
        rule.onNodeWithText("لطفا شماره موبایل خود را وارد نمایید.").assertExists()

        rule.onNodeWithText("شماره تلفن همراه").performTextReplacement(mobile)
        rule.onNodeWithText("دریافت کد تایید").performClick()
        waitForText("کد تایید به شماره $mobile پیامک شد.")
        // The SMS written for this number must contain CDNS.
        assertTrue(sms.readText().contains("CDNS"))
    }

    @Test
    fun wrongCodeShowsMessageThenSmsCodeOpensDashboard() {
        val mobile = "09120000003"
        startAtOtp(mobile)
        val code = codeFor(mobile)
        // The wrong code is 22222 only when the real one is 11111, so it never equals the real
        // code.
        val wrong = if (code == "11111") "22222" else "11111"
        rule.onNodeWithText("کد تایید ۵ رقمی ارسال‌شده").performTextReplacement(wrong)
        rule.onNodeWithText("تایید و ورود").performClick()
        waitForText("The code is wrong or has expired")

        rule.onNodeWithText("کد تایید ۵ رقمی ارسال‌شده").performTextReplacement(code)
        rule.onNodeWithText("تایید و ورود").performClick()
        waitForDashboard()
        // Verifying the right code also stores a token.
        assertTrue(DependenciesProvider.tokenManager.hasToken())
    }

    @Test
    fun smsBroadcastFillsCodeAndVerifiesByItself() {
        val mobile = "09120000004"
        startAtOtp(mobile)
        val sms = Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
            .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", smsTextFor(mobile))
        // The receiver takes it only from a sender holding Play services' SEND permission.
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
        app.sendBroadcast(sms)
        // Runs the main looper so the broadcast is delivered before the wait starts.
        shadowOf(Looper.getMainLooper()).idle()
        // No code is typed here: the broadcast alone must fill in the code and verify it.
        waitForDashboard()
        assertTrue(DependenciesProvider.tokenManager.hasToken())
    }

    @Test
    fun profileShowsMobileAndLogoutReturnsToLogin() {
        val mobile = "09120000005"
        loginThroughStandIn(app, mobile)
        launchApp()
        waitForDashboard()
        rule.onNodeWithContentDescription("پروفایل").performClick()
        // The profile shows the logged-in number.
        waitForText(mobile)

        rule.onNodeWithText("خروج از حساب کاربری").performClick()
        waitForText("دریافت کد تایید")
        // Logout removes the stored token as well.
        assertNull(DependenciesProvider.tokenManager.getToken())
    }

    @Test
    fun configsListShowsTheUsersRows() {
        loginThroughStandIn(app, "09120000006")
        launchApp()
        waitForDashboard()
        rule.onNodeWithContentDescription("پروفایل").performClick()
        rule.onNodeWithText("کانفیگ‌های من").performClick()
        // Waits for the first row to load, then checks the rest on the same screen.
        waitForText("Germany 1")
        // The other rows' names and fields must all be shown once the list has loaded.
        for (field in listOf("Netherlands 1", "1e85c652-6726-4943-bf65-e1c9cb2296a6", "2026-12-31", "expired", "12.4 GB", "0 GB")) {
            rule.onNodeWithText(field).assertExists()
        }
        // Back returns to the profile, recognised here by its title.
        rule.onNodeWithContentDescription("بازگشت").performClick()
        waitForText("حساب کاربری")
    }
}
