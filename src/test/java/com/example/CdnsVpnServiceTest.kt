/*
 * Runs CdnsVpnService under Robolectric with ShadowTunBuilder installed as a shadow, writes raw
 * IPv4/UDP DNS packets through it and checks the replies and the manager's query log. start sets
 * the manager's server and mode, then delivers ACTION_START and waits for the service to open its
 * device. Every exchange then goes through ShadowTunBuilder.exchange. stop destroys the service
 * after each test, so no tunnel outlives it.
 */
package com.example

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** DNS queries through the tunnel (J8) and the service's start and stop (J7), through its intents. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class CdnsVpnServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var controller: ServiceController<CdnsVpnService>? = null

    /**
     * Seeds and reloads the servers before the lookup, so the server returned is an entry of the
     * current list.
     */
    private fun server(id: String): CdnsServer {
        seedStandInServers(context)
        CdnsVpnManager.initPreferences(context)
        return CdnsVpnManager.servers.value.first { it.id == id }
    }

    /** Starts the service on stub-a in standard (or V2Ray) mode, as the dashboard's intent does. */
    private fun start(v2ray: Boolean = false) {
        CdnsVpnManager.selectServer(server("stub-a"))
        CdnsVpnManager.setDohMode(false)
        CdnsVpnManager.setV2rayEnabled(v2ray)
        CdnsVpnManager.clearLogs()
        // Cleared first, so that a device left over from an earlier test can't end the wait below
        // at once.
        ShadowTunBuilder.device = null
        controller = Robolectric.buildService(CdnsVpnService::class.java, Intent(CdnsVpnService.ACTION_START))
            .create().startCommand(0, 1)
        // Polls every 20 ms for up to 5 s until the service has opened its device. If it never
        // does, the wait simply ends and the assertions that follow report the failure.
        val end = System.currentTimeMillis() + 5000
        while (ShadowTunBuilder.device == null && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @After
    fun stop() {
        controller?.destroy()
    }

    /** An IPv4/UDP packet 10.0.0.2:40000 → [resolver]:53 carrying an A query for example.com. */
    private fun queryPacket(id: Int, resolver: ByteArray = byteArrayOf(10, 0, 0, 1)): ByteArray {
        // The header holds the 16-bit id, flags 0x0100 (recursion desired) and one question. It is
        // followed by the name as length-prefixed labels (7 example 3 com 0), type A (1) and class
        // IN (1), 29 bytes in all.
        val dns = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            byteArrayOf(7) + "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        // For this query, udpLength = 8 + 29 = 37 and total = 20 + 37 = 57.
        val udpLength = 8 + dns.size
        val total = 20 + udpLength
        // An IPv4 header without options (0x45), with TTL 64, protocol 17 (UDP), the checksum left
        // 0 and source 10.0.0.2.
        val ip = byteArrayOf(0x45, 0, (total shr 8).toByte(), total.toByte(), 0, 0, 0, 0, 64, 17, 0, 0, 10, 0, 0, 2) + resolver
        // Source port 0x9c40 = 40000, destination 53, checksum 0.
        val udp = byteArrayOf(0x9c.toByte(), 0x40, 0, 53, (udpLength shr 8).toByte(), udpLength.toByte(), 0, 0)
        return ip + udp + dns
    }

    private fun assertAnsweredAndLogged(isDoh: Boolean) {
        val answer = ShadowTunBuilder.exchange(queryPacket(0x1234)) ?: throw AssertionError("no answer through the tunnel")
        // Offsets 20–23 are the UDP ports, which the answer must have swapped: from 53 back to
        // 40000.
        assertEquals(53, ((answer[20].toInt() and 0xFF) shl 8) or (answer[21].toInt() and 0xFF))
        assertEquals(40000, ((answer[22].toInt() and 0xFF) shl 8) or (answer[23].toInt() and 0xFF))
        // Bytes 28–29 are the DNS id, after the 20-byte IP header and the 8-byte UDP header, and
        // must match the query's id.
        assertArrayEquals(byteArrayOf(0x12, 0x34), answer.copyOfRange(28, 30))
        val address = listOf<Byte>(93, 184.toByte(), 216.toByte(), 34)
        assertTrue("A record 93.184.216.34 missing", answer.toList().windowed(4).contains(address))
        // Relies on the log keeping the newest entry first, since start clears it only once per
        // test.
        val log = CdnsVpnManager.logs.value.first()
        assertEquals("example.com", log.domain)
        assertEquals(isDoh, log.isDoh)
        assertEquals("SUCCESS", log.status)
        assertEquals(CdnsVpnManager.selectedServer.value.nameFa, log.serverName)
    }

    @Test
    fun queriesAreAnsweredByThePrimaryTheSecondaryAndDoh() {
        start()
        assertAnsweredAndLogged(isDoh = false)
        // The service reads the selected server and the mode for every query.
        CdnsVpnManager.selectServer(server("stub-b"))
        assertAnsweredAndLogged(isDoh = false)
        // Both UDP addresses silent: only the DoH URL can answer.
        CdnsVpnManager.selectServer(server("stub-a").copy(primaryIp = "127.0.0.9", secondaryIp = "127.0.0.9"))
        CdnsVpnManager.setDohMode(true)
        assertAnsweredAndLogged(isDoh = true)
    }

    @Test
    fun v2rayModeAnswersFromTheResolverQueried() {
        start(v2ray = true)
        val resolver = byteArrayOf(1, 1, 1, 1)
        val answer = ShadowTunBuilder.exchange(queryPacket(0x4321, resolver)) ?: throw AssertionError("no answer through the tunnel")
        assertArrayEquals(resolver, answer.copyOfRange(12, 16))
        assertArrayEquals(byteArrayOf(0x43, 0x21), answer.copyOfRange(28, 30))
    }

    @Test
    fun notificationCarriesStopAndStopDisconnects() {
        start()
        val service = controller!!.get()
        assertEquals(CdnsVpnManager.VpnState.CONNECTED, CdnsVpnManager.vpnState.value)
        // The foreground notification must carry exactly one action. The saved intent of its
        // PendingIntent is what a tap would deliver.
        val stop = shadowOf(shadowOf(service).lastForegroundNotification!!.actions.single().actionIntent).savedIntent
        assertEquals(CdnsVpnService.ACTION_STOP, stop.action)

        // What tapping the notification's action delivers.
        service.onStartCommand(stop, 0, 2)
        assertEquals(CdnsVpnManager.VpnState.DISCONNECTED, CdnsVpnManager.vpnState.value)
        // ACTION_STOP both sets the state to DISCONNECTED and makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
