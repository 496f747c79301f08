/*
 * Exercises the CdnsVpnManager singleton directly, without the UI: stored settings, server probes,
 * DoH checks, OTP login and V2Ray config handling. Because the manager is one shared object,
 * freshStart clears its preferences file, stores the seeded servers again and calls
 * initPreferences before each test, so every test begins from defaults. Tests that probe the
 * network run inside runBlocking and read the results from the manager's state flows once the
 * calls return.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.di.DependenciesProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CdnsVpnManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the preferences under the manager's own file name rather than
     * holding one instance.
     */
    private val prefs get() = context.getSharedPreferences(CdnsVpnManager.PREFS_NAME, Context.MODE_PRIVATE)
    private val m = CdnsVpnManager

    @Before
    fun freshStart() {
        prefs.edit().clear().commit()
        seedStandInServers(context)
        m.initPreferences(context)
    }

    @Test
    fun settingsComeBackFromThePrefsAndAFreshFileGivesDefaults() {
        m.setDohMode(true)
        m.setV2rayEnabled(true)
        m.setDarkTheme(false)
        val custom = m.saveCustomServer("127.0.0.2", "127.0.0.3")
        m.selectServer(custom)
        assertTrue(m.addV2rayConfig("vless://1e85c652-6726-4943-bf65-e1c9cb2296a6@127.0.0.1:10080?security=none&type=tcp#My%20A"))
        // Snapshot of every key the setters above wrote; it is restored below, after the defaults
        // have been checked.
        val saved = prefs.all

        prefs.edit().clear().commit()
        seedStandInServers(context)
        m.initPreferences(context)
        assertFalse(m.isDohMode.value || m.isV2rayEnabled.value)
        assertTrue(m.isDarkTheme.value)
        assertEquals("stub-a", m.selectedServer.value.id)
        assertNull(m.customServer.value)
        assertTrue(m.v2rayConfigs.value.isEmpty())

        val edit = prefs.edit()
        // Only Boolean and String values are written back, so any other stored type would fail the
        // String cast.
        saved.forEach { (k, v) -> if (v is Boolean) edit.putBoolean(k, v) else edit.putString(k, v as String?) }
        edit.commit()
        // The app's real start reloads them.
        ActivityScenario.launch(MainActivity::class.java).close()
        assertTrue(m.isDohMode.value && m.isV2rayEnabled.value)
        assertFalse(m.isDarkTheme.value)
        assertEquals(custom, m.selectedServer.value)
        assertEquals(custom, m.customServer.value)
        // The saved custom server is appended after the two seeded ones.
        assertEquals(listOf("stub-a", "stub-b", "custom"), m.servers.value.map { it.id })
        val config = m.v2rayConfigs.value.single()
        // The name comes from the link's fragment with %20 decoded to a space, and the remarks are
        // its host and port.
        assertEquals("My A" to "127.0.0.1:10080", config.name to config.remarks)
        assertEquals(config, m.activeV2rayConfig.value)
    }

    @Test
    fun pingAndPort53AndDohResultsPerServer() = runBlocking {
        m.pingAllServers()
        m.runAdvancedTests()
        // stub-b's primary (127.0.0.9) is silent although its secondary answers.
        assertTrue(m.pingResults.value["stub-a"]!! >= 0)
        assertFalse(m.pingResults.value.containsKey("stub-b"))
        // Filtered to the seeded ids so that entries for any other server don't affect the
        // comparison.
        assertEquals(mapOf("stub-a" to true, "stub-b" to false), m.stdTestResults.value.filterKeys { it.startsWith("stub-") })
        assertEquals(true, m.dohTestResults.value["stub-a"])
        // stub-b gets no DoH entry at all, rather than a false one.
        assertFalse(m.dohTestResults.value.containsKey("stub-b"))
    }

    @Test
    fun dohQueryIsFalseOnANonDnsAnswer() = runBlocking {
        // Only the address on port 8053 answers with DNS, so only it passes.
        assertTrue(m.testDohQuery("http://127.0.0.1:8053/dns-query"))
        // 200 with random bytes, 401 with JSON, and nothing listening.
        assertFalse(m.testDohQuery("http://127.0.0.1:10080/?bytes=64"))
        assertFalse(m.testDohQuery("https://api.backend.example/api/v1/profile"))
        assertFalse(m.testDohQuery("http://127.0.0.1:1/dns-query"))
    }

    @Test
    fun otpLoginThenLogoutClearsTheKeptAccount() = runBlocking {
        DependenciesProvider.init(context)
        val mobile = "09120000004"
        assertTrue(m.requestOtp(mobile))
        val code = codeFor(mobile)
        // The wrong code is 11111 only when the real one is 00000, so it always differs from the
        // real code.
        assertFalse(m.verifyOtp(mobile, if (code == "00000") "11111" else "00000"))
        assertFalse(m.isLoggedIn.value)
        assertTrue(m.verifyOtp(mobile, code))
        assertTrue(m.isLoggedIn.value)
        assertEquals(mobile, m.userMobile.value)

        // A plan is stored as well, so that the reload after logout shows both mobile and plan
        // cleared from storage.
        m.setUserLoggedIn(true, mobile, "plan")
        m.logout()
        m.initPreferences(context)
        assertFalse(m.isLoggedIn.value)
        assertEquals("" to "", m.userMobile.value to m.userPlan.value)
    }

    @Test
    fun setV2rayConfigsReplacesOnlyTheAccountsConfigs() {
        assertFalse(m.addV2rayConfig("not a config"))
        // A trojan link is accepted as a config added by hand, unlike the plain text above.
        assertTrue(m.addV2rayConfig("trojan://stub-trojan-password@127.0.0.1:10443?security=tls&sni=v2ray.stub.test&type=tcp#B"))
        val mine = m.v2rayConfigs.value.single()
        val vip1 = V2RayConfig("vip-1", "One", "127.0.0.1:10080", "vless://x@127.0.0.1:10080")
        m.setV2rayConfigs(listOf(vip1, vip1.copy(id = "vip-2")))
        m.setActiveV2rayConfig(vip1)
        // The second call drops vip-1 and vip-2, including vip-1, which is the active config.
        m.setV2rayConfigs(listOf(vip1.copy(id = "vip-3")))
        m.initPreferences(context)
        // Account configs come before the one added by hand, which each replacement keeps.
        assertEquals(listOf("vip-3", mine.id), m.v2rayConfigs.value.map { it.id })
        // The active account config vanished, so none is active.
        assertNull(m.activeV2rayConfig.value)
        m.setV2rayConfigs(emptyList())
        // An empty account list leaves only the config added by hand.
        assertEquals(listOf(mine), m.v2rayConfigs.value)
    }

    @Test
    fun v2rayPingAndSpeedMeasureTheServerAndShowFailures() = runBlocking {
        val tls = V2RayConfig("t", "T", "", "vless://1e85c652-6726-4943-bf65-e1c9cb2296a6@127.0.0.1:10443?security=tls&sni=v2ray.stub.test&type=tcp")
        val closed = V2RayConfig("c", "C", "", "vless://1e85c652-6726-4943-bf65-e1c9cb2296a6@127.0.0.1:1?security=none&type=tcp")
        // Both measurements run for each config before any result is read.
        for (c in listOf(tls, closed)) {
            m.testV2RayPing(c)
            m.testV2RaySpeed(c)
        }
        assertTrue(m.v2rayPingResults.value["t"]!! >= 0)
        assertTrue(m.v2raySpeedResults.value["t"]!! > 0)
        // Nothing listens on port 1, so both the ping and the speed result come back as -1.
        assertEquals(-1L to -1L, m.v2rayPingResults.value["c"] to m.v2raySpeedResults.value["c"])
    }
}
