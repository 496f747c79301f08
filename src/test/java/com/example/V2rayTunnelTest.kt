package com.example

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** J17: with V2Ray mode on, the service's CONNECT proxy on 1081 goes through the V2Ray stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class V2rayTunnelTest {
    private val uuid = "1e85c652-6726-4943-bf65-e1c9cb2296a6"
    /**
     * Port 0 picks a free port, and the links and CONNECT lines read that port back through
     * localPort.
     */
    private val echo = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    @Before
    fun v2rayModeOn() {
        seedStandInServers(ApplicationProvider.getApplicationContext())
        CdnsVpnManager.initPreferences(ApplicationProvider.getApplicationContext())
        CdnsVpnManager.setV2rayEnabled(true)
        // Each accepted socket is echoed one byte at a time on its own daemon thread; closing the
        // server in @After makes accept throw, which ends the loop.
        thread(isDaemon = true) {
            while (true) {
                val s = try { echo.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream(), 1) } }
            }
        }
    }

    @After
    fun closeEcho() = echo.close()

    @Test
    fun vlessAndTrojanOverTcpAndTls() {
        tunnel("vless://$uuid@127.0.0.1:10080?security=none&type=tcp#tcp", "vless")
        tunnel("trojan://stub-trojan-password@127.0.0.1:10443?security=tls&sni=v2ray.stub.test&type=tcp#tls", "trojan")
    }

    @Test
    fun linkValuesKeepTheirEqualsSigns() {
        // %2F, %3F and %3D decode to /, ? and =, so for both schemes the path must come out as
        // /ws?ed=2048, keeping the = inside the value.
        val path = "path=%2Fws%3Fed%3D2048#ws"
        assertEquals("/ws?ed=2048", V2rayTarget.parse("vless://$uuid@127.0.0.1:10081?type=ws&$path")!!.path)
        assertEquals("/ws?ed=2048", V2rayTarget.parse("trojan://stub-trojan-password@127.0.0.1:10081?type=ws&$path")!!.path)
    }

    /** Tunnels over TCP and over WebSocket stay open while both ends are silent for longer than 15 s. */
    @Test
    fun idleTunnelsStayOpen() {
        val service = startService()
        try {
            val urls = listOf("vless://$uuid@127.0.0.1:10080?security=none&type=tcp#idle", "vless://$uuid@127.0.0.1:10081?type=ws&path=%2Fws#idle-ws")
            val sockets = urls.map { open(it) }
            // 16 s is longer than the 15 s the ends must stay silent for, and the sockets' 15 s
            // read timeout does not apply because nothing reads until afterwards.
            Thread.sleep(16_000)
            urls.zip(sockets).forEach { (url, socket) -> socket.use { echoThrough(it, url) } }
        } finally {
            stopService(service)
        }
    }

    @Test
    fun vlessAndTrojanOverWebSocket() {
        tunnel("vless://$uuid@127.0.0.1:10081?type=ws&path=%2Fws#ws", "vless")
        tunnel("trojan://stub-trojan-password@127.0.0.1:10081?type=ws&path=%2Fws#tws", "trojan")
    }

    private fun tunnel(url: String, protocol: String) {
        val log = File(stubsRunDir, "v2ray.log")
        // Only log text written after this offset counts, so lines from earlier tunnels cannot
        // satisfy the check.
        val logStart = log.length().toInt()
        val service = startService()
        try {
            open(url).use { echoThrough(it, url) }
            // The proxy falls back to a direct connection, so the stand-in's log proves the path.
            assertTrue(url, log.readText().substring(logStart).contains("$protocol -> 127.0.0.1:${echo.localPort}"))
        } finally {
            stopService(service)
        }
    }

    /**
     * ACTION_START is sent with start id 1; stopService sends ACTION_STOP as id 2 and then
     * destroys the service.
     */
    private fun startService() =
        Robolectric.buildService(CdnsVpnService::class.java, Intent(CdnsVpnService.ACTION_START)).create().startCommand(0, 1)

    private fun stopService(service: ServiceController<CdnsVpnService>) =
        service.withIntent(Intent(CdnsVpnService.ACTION_STOP)).startCommand(0, 2).destroy()

    /** Makes [url] the active config and opens a CONNECT tunnel to the echo server through the proxy. */
    private fun open(url: String): Socket {
        assertTrue(CdnsVpnManager.addV2rayConfig(url))
        // The new config is taken as the last one in the list, which relies on additions being
        // appended.
        CdnsVpnManager.setActiveV2rayConfig(CdnsVpnManager.v2rayConfigs.value.last())
        val socket = connectToProxy()
        val input = socket.getInputStream()
        socket.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
        var head = ""
        // Reads one byte at a time up to the blank line, so that no tunnelled bytes are consumed
        // along with the header.
        while (!head.endsWith("\r\n\r\n")) head += input.read().toChar()
        assertTrue(url, head.startsWith("HTTP/1.1 200"))
        return socket
    }

    private fun echoThrough(socket: Socket, text: String) {
        // Over WebSocket the tunnel opens with these first bytes.
        socket.getOutputStream().write(text.toByteArray())
        // Reads back exactly as many bytes as were sent, with each read bounded by the 15 s socket
        // timeout.
        assertEquals(text, String(ByteArray(text.length) { socket.getInputStream().read().toByte() }))
    }

    /**
     * Retries while the service is still opening its listener. With 100 tries there are 101
     * attempts, 100 ms apart, or about 10 s in all, and the last failure is rethrown.
     */
    private fun connectToProxy(tries: Int = 100): Socket = try {
        Socket("127.0.0.1", 1081).apply { soTimeout = 15000 }
    } catch (e: IOException) {
        if (tries == 0) throw e
        Thread.sleep(100)
        connectToProxy(tries - 1)
    }
}
