/*
 * Drives MainActivity's dashboard through the Compose test rule and Robolectric shadows, checking
 * that each control changes CdnsVpnManager's state and storage. launch seeds and selects a server,
 * turns DoH off and stores a token, so the app opens at the dashboard. waitFor polls for work done
 * on other threads. Toasts are read through ShadowToast, and started activities and services are
 * read through the shadows of the activity and the application, since Robolectric records them
 * rather than running them.
 */
package com.example

import android.app.Activity
import android.app.Application
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.di.DependenciesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The dashboard's jobs, run from MainActivity against the DNS stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val m = CdnsVpnManager
    /**
     * The toast expected when either the custom-server dialog or the record form is saved with an
     * empty primary address.
     */
    private val emptyPrimaryMessage = "آدرس دی\u200cان\u200cاس اولیه را وارد کنید"
    private val batteryTitle = "بهینه\u200cسازی باتری مانع فعالیت مداوم است"

    /**
     * Looks the id up in the manager's current list, so initPreferences must have run first.
     */
    private fun server(id: String) = m.servers.value.first { it.id == id }

    /**
     * Kept so that closeActivity can close whichever activity the test launched. It stays null
     * when launch wasn't called.
     */
    private var launched: ActivityScenario<MainActivity>? = null

    /** The activity is closed after each test, so it stays composing into no other test. */
    @After
    fun closeActivity() {
        launched?.close()
    }

    /** Stand-in servers, [serverId] selected, a stored token: the app opens at the dashboard. */
    private fun launch(serverId: String = "stub-a"): ActivityScenario<MainActivity> {
        seedStandInServers(app)
        m.initPreferences(app)
        m.selectServer(server(serverId))
        m.setDohMode(false)
        DependenciesProvider.init(app)
        DependenciesProvider.tokenManager.saveToken("x")
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { launched = it }
        // Advances the Compose clock by 3000 ms before polling, so delays timed by that clock have
        // passed.
        rule.mainClock.advanceTimeBy(3000)
        waitFor(5000) { dashboardShown() }
        return scenario
    }

    /**
     * The dashboard counts as shown once any node carries this text, which is also the report
     * tab's label clicked below.
     */
    private fun dashboardShown() = rule.onAllNodesWithText("گزارش زنده").fetchSemanticsNodes().isNotEmpty()

    /** Waits for work on other threads; each round lets the main looper run what they posted. */
    private fun waitFor(millis: Long = 10000, condition: () -> Boolean) =
        rule.waitUntil(millis) { rule.waitForIdle(); condition() }

    @Test
    fun connectAsksConsentThenStartsAndStopsTheService() {
        val scenario = launch()
        rule.onNodeWithText("سرور فعال: سرور آزمایشی الف").assertExists()
        rule.onNodeWithText("وضعیت: قطع").assertExists()
        rule.onNodeWithText("برقراری اتصال").performClick()
        scenario.onActivity { activity ->
            val consent = shadowOf(activity).nextStartedActivityForResult.intent
            // No service may start before the consent result arrives.
            assertNull(shadowOf(app).peekNextStartedService())
            // Answering the consent request with RESULT_OK is what makes the activity send
            // ACTION_START.
            shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        }
        rule.waitForIdle()
        assertEquals(CdnsVpnService.ACTION_START, shadowOf(app).nextStartedService.action)

        // Robolectric only records the started service, so the CONNECTED state is set by hand to
        // reach the disconnect button.
        m.setVpnState(CdnsVpnManager.VpnState.CONNECTED)
        rule.onNodeWithText("وضعیت: متصل").assertExists()
        rule.onNodeWithText("قطع اتصال").performClick()
        assertEquals(CdnsVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        // Reset because the shared manager carries this state into later tests.
        m.setVpnState(CdnsVpnManager.VpnState.DISCONNECTED)
    }

    @Test
    fun dohIsTakenOnlyForAServerWhoseDohAnswers() {
        launch("stub-b")
        val doh = rule.onNodeWithText("DOH رمزنگاری امن")
        // stub-b is refused at once: the toast is already there without any wait.
        doh.performClick()
        assertEquals("این سرور از DoH پشتیبانی نمی\u200cکند", ShadowToast.getTextOfLatestToast())
        assertFalse(m.isDohMode.value)

        // The same server with a DoH address that doesn't answer. Here the refusal comes only
        // after a check that takes time, hence the wait.
        m.selectServer(server("stub-a").copy(dohUrl = "http://127.0.0.9:8053/dns-query"))
        doh.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "تست DoH این سرور ناموفق بود" }
        assertFalse(m.isDohMode.value)

        m.selectServer(server("stub-a"))
        doh.performClick()
        // Only a server whose DoH check passes turns the mode on, after a network round trip.
        waitFor { m.isDohMode.value }
        rule.onNodeWithText("دی\u200cان\u200cاس استاندارد").performClick()
        assertFalse(m.isDohMode.value)
    }

    @Test
    fun clickingACardSelectsAndStoresTheServer() {
        launch("stub-a")
        rule.onNodeWithText("سرورها").performClick()
        // The click marks the card selected in the semantics tree. Reloading the preferences then
        // shows the choice was stored.
        rule.onNode(hasText("سرور آزمایشی ب")).performClick().assertIsSelected()
        m.initPreferences(app)
        assertEquals("stub-b", m.selectedServer.value.id)
    }

    @Test
    fun pingAndPortTestsShowTheirResultsOnTheCards() {
        launch()
        rule.onNodeWithText("سرورها").performClick()
        rule.onNodeWithText("سنجش پینگ").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "تست پینگ با موفقیت پایان یافت" }
        // A card shows its measured value as "<ms> ms", read here from the manager's results for
        // stub-a. stub-b, with no ping result, shows "---" instead.
        rule.onNode(hasText("سرور آزمایشی الف") and hasText("${m.pingResults.value.getValue("stub-a")} ms")).assertExists()
        rule.onNode(hasText("سرور آزمایشی ب") and hasText("---")).assertExists()

        rule.onNodeWithText("تست پورت ۵۳ و DoH").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "تست پیشرفته پورت ۵۳ و DoH خاتمه یافت" }
        // After the advanced tests each card gains two labels: one for the port 53 result and one
        // for DoH.
        rule.onNode(hasText("سرور آزمایشی الف") and hasText("سالم") and hasText("روان")).assertExists()
        rule.onNode(hasText("سرور آزمایشی ب") and hasText("محدود") and hasText("فاقد پشتیبانی")).assertExists()
    }

    @Test
    fun customServerIsAppliedAndTheRecordFormSavesAndLoads() {
        val scenario = launch()
        rule.onNodeWithText("سرورها").performClick()
        val addButton = rule.onNodeWithText("افزودن سرور سفارشی")
        val apply = rule.onNodeWithText("ثبت و اعمال به عنوان سرور فعال")
        // Only text fields inside a dialog, so indexes 0 and 1 are the dialog's primary and
        // secondary fields, not the dashboard's. The finder is resolved at each use, after the
        // dialog has opened.
        val dialogFields = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // Scrolled to first, since the button can lie below the visible part of the list.
        addButton.performScrollTo().performClick()
        apply.performClick()
        assertEquals(emptyPrimaryMessage, ShadowToast.getTextOfLatestToast())
        rule.onNodeWithContentDescription("بستن").performClick()
        apply.assertDoesNotExist()

        addButton.performScrollTo().performClick()
        // The first field is the primary address, which the check below reads back from the
        // selected server.
        dialogFields[0].performTextInput("127.0.0.3")
        dialogFields[1].performTextInput("127.0.0.2")
        apply.performClick()
        apply.assertDoesNotExist()
        assertEquals("custom", m.selectedServer.value.id)
        assertEquals("127.0.0.3", m.selectedServer.value.primaryIp)

        // With no dialog open, the first text field on screen is the record form's primary
        // address, filled from the custom server just applied.
        val recordPrimary = rule.onAllNodes(hasSetTextAction())[0]
        val save = rule.onNodeWithText("ثبت و بارگذاری تنظیم رکوردی")
        recordPrimary.performScrollTo().assert(hasText("127.0.0.3"))
        // Emptying it makes the save refuse with the same message as the dialog.
        recordPrimary.performTextReplacement("")
        save.performScrollTo().performClick()
        assertEquals(emptyPrimaryMessage, ShadowToast.getTextOfLatestToast())
        recordPrimary.performTextReplacement("127.0.0.2")
        save.performClick()
        assertEquals("127.0.0.2", m.customServer.value?.primaryIp)

        // After a configuration change the field must still show the stored 127.0.0.2.
        scenario.recreate()
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction())[0].assert(hasText("127.0.0.2"))
    }

    @Test
    fun reportListsQueriesNewestFirstAndClears() {
        launch()
        m.clearLogs()
        // Logged through the manager rather than through queries; new.stub.test is added last.
        m.addLog(CdnsLogEntry(domain = "old.stub.test", durationMs = 12, isDoh = false, serverName = "سرور آزمایشی ب"))
        m.addLog(CdnsLogEntry(domain = "new.stub.test", durationMs = 7, isDoh = true, serverName = "سرور آزمایشی الف", status = "FAILED"))
        rule.onNodeWithText("گزارش زنده").performClick()
        // Compares the vertical position of each domain's row in root coordinates, where a smaller
        // top means higher on screen.
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("new.stub.test") < top("old.stub.test"))
        // Each row's subtitle joins the server name, DoH or UDP, and the duration in ms.
        rule.onNodeWithText("سرور آزمایشی الف • DoH • 7 ms").assertExists()
        rule.onNodeWithText("سرور آزمایشی ب • UDP • 12 ms").assertExists()
        rule.onNodeWithText("FAILED").assertExists()
        rule.onNodeWithContentDescription("حذف گزارشات").performClick()
        rule.onNodeWithText("new.stub.test").assertDoesNotExist()
        assertTrue(m.logs.value.isEmpty())
    }

    @Test
    fun batteryCardOpensTheRequestAndGoesOnceExempt() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Marked not exempt before launch, so the dashboard shows the battery card.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        val scenario = launch()
        rule.onNodeWithText(batteryTitle).performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
            // The request names this app through a package: URI.
            assertEquals("package:" + app.packageName, request.dataString)
        }
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // Going to STARTED and back to RESUMED pauses and resumes the activity, so the card's
        // condition is read again on resume.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText(batteryTitle).assertDoesNotExist()
    }

    @Test
    fun themeSwitchIsStoredAndTheLoggedOutActionGoesToLogin() {
        val scenario = launch()
        val dark = m.isDarkTheme.value
        // onNode requires exactly one match, so the theme switch must be the dashboard's only
        // toggleable node.
        rule.onNode(isToggleable()).performClick()
        assertEquals(!dark, m.isDarkTheme.value)
        // Reloading from storage shows that the switch saved the choice.
        m.initPreferences(app)
        assertEquals(!dark, m.isDarkTheme.value)

        m.logout()
        // Once logged out, the dashboard offers a login action under this content description.
        rule.onNodeWithContentDescription("ورود").performClick()
        rule.waitForIdle()
        assertFalse(dashboardShown())

        // A login from there leaves a single dashboard, so back leaves the app.
        val mobile = "09120000010"
        rule.onNodeWithText("شماره تلفن همراه").performTextReplacement(mobile)
        rule.onNodeWithText("دریافت کد تایید").performClick()
        // Waits for the code step of the login screen, which appears only after the backend
        // replies.
        waitFor { rule.onAllNodesWithText("تایید و ورود").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("کد تایید ۵ رقمی ارسال‌شده").performTextReplacement(codeFor(mobile))
        rule.onNodeWithText("تایید و ورود").performClick()
        waitFor { dashboardShown() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // isFinishing shows that back left the app instead of returning to a second dashboard
        // underneath.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
