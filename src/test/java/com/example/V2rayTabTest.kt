package com.example

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.di.DependenciesProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

const val V2RAY_TAB = "وی\u200cتوری VPS"
const val LOGIN_PROMPT = "ورود با شماره موبایل / کد اختصاصی"

/** Starts the app logged in as [mobile] through the backend stand-in, or with a stored [token]; opens [tab]. */
fun ComposeTestRule.startOnTab(tab: String, mobile: String? = null, token: String = "expired"): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    seedStandInServers(context)
    CdnsVpnManager.initPreferences(context)
    DependenciesProvider.init(context)
    // Without a mobile, the token (by default "expired") is stored as it is. With a mobile, the
    // assert fails unless both the OTP request and its verification, using the code read from the
    // SMS outbox, report success.
    if (mobile == null) DependenciesProvider.tokenManager.saveToken(token) else runBlocking {
        assertTrue(CdnsVpnManager.requestOtp(mobile) && CdnsVpnManager.verifyOtp(mobile, codeFor(mobile)))
    }
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    mainClock.advanceTimeBy(3000)
    // Waits up to 10 s for the tab label to be composed, because clicking a node that does not
    // exist yet would fail.
    waitUntil(10000) { onAllNodesWithText(tab).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(tab).performClick()
    return scenario
}

/**
 * Scrolls first so that items further down a scrolling list can be clicked; it throws if the text
 * matches no node or more than one.
 */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun ComposeTestRule.waitFor(text: String) = waitUntil(15000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class V2rayTabTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val m = CdnsVpnManager
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val uuid = "1e85c652-6726-4943-bf65-e1c9cb2296a6"
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    @Test
    fun configsAreAddedRefusedChosenTestedSharedAndDeleted() {
        scenario = rule.startOnTab(V2RAY_TAB, mobile = "09127000016")
        rule.waitFor("Stub VLESS TCP")
        rule.click("حالت V2Ray")
        m.initPreferences(app)
        assertTrue(m.isV2rayEnabled.value)

        rule.onNode(hasSetTextAction()).performTextInput("vless://not a url")
        rule.click("افزودن")
        assertEquals("لینک کانفیگ معتبر نیست", ShadowToast.getTextOfLatestToast())
        assertEquals(2, m.v2rayConfigs.value.size)
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Each link goes in through the paste button, which reads the clipboard; the fragment
        // after # becomes the config's name, as the checks on B show.
        for (name in listOf("A", "B")) {
            val url = "vless://$uuid@127.0.0.1:10080?security=none&type=tcp#$name"
            clipboard.setPrimaryClip(ClipData.newPlainText("", url))
            rule.onNodeWithContentDescription("پیست کردن").performClick()
            rule.click("افزودن")
        }
        rule.waitFor("B")
        // Searches the unmerged tree so that the click lands on the name's own text node rather
        // than on a merged parent.
        rule.onNodeWithText("B", useUnmergedTree = true).performScrollTo().performClick()
        val b = m.activeV2rayConfig.value!!
        assertEquals("B", b.name)

        // With the two earlier configs, A and B make four rows, so index 3 picks B's delay and
        // speed buttons; the options and delete buttons below use the same index.
        rule.onAllNodesWithText("بررسی تأخیر")[3].performScrollTo().performClick()
        rule.onAllNodesWithText("تست سرعت")[3].performScrollTo().performClick()
        // Waits up to 15 s until both the ping result and the speed result exist for B's id.
        rule.waitUntil(15000) { m.v2raySpeedResults.value[b.id] != null && m.v2rayPingResults.value[b.id] != null }
        val (ping, speed) = m.v2rayPingResults.value[b.id]!! to m.v2raySpeedResults.value[b.id]!!
        assertTrue(ping >= 0 && speed > 0)
        // The card shows both results on one line, with two spaces on each side of the bar; for
        // example, 42 and 350 read as "تأخیر: 42 ms  |  سرعت: 350 KB/s".
        rule.waitFor("تأخیر: $ping ms  |  سرعت: $speed KB/s")

        rule.onAllNodesWithContentDescription("گزینه\u200cها")[3].performScrollTo().performClick()
        rule.onNodeWithText("کپی پیکربندی (Copy Config)").performClick()
        // Copying must put the exact config URL on the clipboard.
        assertEquals(b.configUrl, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The shadow records the activities the app starts, and nextStartedActivity hands them
        // back in order.
        val started = shadowOf(app)
        rule.onNodeWithText("اشتراک\u200cگذاری").performClick()
        // Sharing starts a chooser; the intent wrapped in its EXTRA_INTENT must be an ACTION_SEND
        // that carries the URL as text.
        val shared = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to b.configUrl, shared.action to shared.getStringExtra(Intent.EXTRA_TEXT))
        // Sending to a client starts an ACTION_VIEW intent instead, with the URL as its data.
        rule.onNodeWithText("ارسال به کلاینت").performClick()
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to b.configUrl, it.action to it.dataString) }
        // Closing the help dialog removes its send button, which must then be gone.
        rule.onNodeWithText("بستن پنجره راهنما").performClick()
        rule.onNodeWithText("ارسال به کلاینت").assertDoesNotExist()

        // Deleting the chosen config removes its card and also clears the active config.
        rule.onAllNodesWithContentDescription("حذف کانفیگ")[3].performScrollTo().performClick()
        rule.onNodeWithText("B").assertDoesNotExist()
        assertNull(m.activeV2rayConfig.value)
    }

    @Test
    fun accountLogsInThroughTheDialogAndOutAndSupportThenOffersLogin() {
        // A stored token the backend refuses: the profile's 401 logs out with its message.
        scenario = rule.startOnTab(V2RAY_TAB)
        // The wait ends only when the login prompt and the toast with the session message are both
        // present.
        rule.waitUntil(15000) {
            rule.onAllNodesWithText(LOGIN_PROMPT).fetchSemanticsNodes().isNotEmpty() &&
                ShadowToast.getTextOfLatestToast() == "نشست کاربری مخدوش گردیده است. مجدداً وارد شوید."
        }
        rule.click(LOGIN_PROMPT)
        rule.onNodeWithText("شماره تلفن همراه").performTextInput("09127000020")
        rule.onNodeWithText("دریافت کد").performClick()
        rule.waitFor("تایید و ورود")
        rule.onNodeWithText("کد تایید ۵ رقمی ارسال‌شده").performTextInput(codeFor("09127000020"))
        rule.onNodeWithText("تایید و ورود").performClick()
        // The dialog closes once logged in; the account block shows the number.
        rule.waitUntil(15000) { rule.onAllNodesWithText("تایید و ورود").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("09127000020").assertExists()
        rule.click("خروج از حساب کاربری")
        rule.waitFor(LOGIN_PROMPT)
        // Logging out must empty the token store, not only change the screen.
        assertNull(DependenciesProvider.tokenManager.getToken())
        // J23 logged out: the support tab's button goes to the login screen.
        rule.onNodeWithText("پشتیبانی آنلاین").performClick()
        rule.onNodeWithText("ورود به حساب کاربری / ثبت\u200cنام").performClick()
        rule.waitFor("ورود به حساب کاربری")
    }

    @Test
    fun dashboardLoadsProfileAndConnectionsRefreshReloadsAndA401LogsOut() {
        scenario = rule.startOnTab(V2RAY_TAB, mobile = "09127000021")
        // The profile's membership text and the number show that the profile request succeeded
        // with the new token.
        rule.waitFor("عضو ویژه و طلایی خانواده بزرگ ACME")
        rule.onNodeWithText("09127000021").assertExists()
        rule.waitFor("Stub Trojan TLS")
        rule.onAllNodesWithContentDescription("حذف کانفیگ")[1].performScrollTo().performClick()
        rule.onNodeWithText("Stub Trojan TLS").assertDoesNotExist()
        rule.onNodeWithContentDescription("بروزرسانی").performScrollTo().performClick()
        rule.waitFor("Stub Trojan TLS")
        assertEquals("اتصال‌های فعال با موفقیت بروزرسانی شدند.", ShadowToast.getTextOfLatestToast())

        // A token the backend refuses turns the next refresh into a 401, which clears the token
        // and brings back the login prompt.
        DependenciesProvider.tokenManager.saveToken("bad-token")
        rule.onNodeWithContentDescription("بروزرسانی").performScrollTo().performClick()
        rule.waitFor(LOGIN_PROMPT)
        assertNull(DependenciesProvider.tokenManager.getToken())
    }
}
