package com.example

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J17: with V2Ray mode on, the service's CONNECT proxy on 1081 goes through the V2Ray stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class V2rayTunnelTest {
    private val uuid = "1e85c652-6726-4943-bf65-e1c9cb2296a6"
    private val v2rayLog = File(stubsRunDir, "v2ray.log")
    private val echo = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    @Before
    fun v2rayModeOn() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        seedStandInServers(context)
        CdnsVpnManager.initPreferences(context)
        CdnsVpnManager.setV2rayEnabled(true)
        thread(isDaemon = true) {
            while (true) {
                val s = try { echo.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream(), 1) } }
            }
        }
    }

    @After
    fun closeEcho() = echo.close()

    @Test
    fun vlessAndTrojanOverTcpAndTls() {
        tunnel("vless://$uuid@127.0.0.1:10080?security=none&type=tcp#tcp", "vless")
        tunnel("trojan://stub-trojan-password@v2ray.stub.test:443?security=tls&sni=v2ray.stub.test&type=tcp#tls", "trojan")
    }

    @Ignore("The stand-in's WebSocket GUID (stubs/v2ray.py WS_GUID) is not RFC 6455's, so OkHttp refuses its handshake")
    @Test
    fun vlessAndTrojanOverWebSocket() {
        tunnel("vless://$uuid@127.0.0.1:10081?type=ws&path=%2Fws#ws", "vless")
        tunnel("trojan://stub-trojan-password@127.0.0.1:10081?type=ws&path=%2Fws#tws", "trojan")
    }

    private fun tunnel(url: String, protocol: String) {
        assertTrue(CdnsVpnManager.addV2rayConfig(url))
        CdnsVpnManager.setActiveV2rayConfig(CdnsVpnManager.v2rayConfigs.value.last())
        val logStart = v2rayLog.length().toInt()
        val service = Robolectric.buildService(CdnsVpnService::class.java, Intent(CdnsVpnService.ACTION_START))
            .create().startCommand(0, 1)
        try {
            connectToProxy().use { socket ->
                val out = socket.getOutputStream()
                val input = socket.getInputStream()
                out.write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                var head = ""
                while (!head.endsWith("\r\n\r\n")) head += input.read().toChar()
                assertTrue(url, head.startsWith("HTTP/1.1 200"))
                // Over WebSocket the tunnel opens with these first bytes.
                val payload = "hello through $protocol".toByteArray()
                out.write(payload)
                val back = ByteArray(payload.size)
                var n = 0
                while (n < back.size) n += input.read(back, n, back.size - n).also { assertTrue(url, it > 0) }
                assertArrayEquals(payload, back)
            }
            // The proxy falls back to a direct connection, so the stand-in's log proves the path.
            assertTrue(url, v2rayLog.readText().substring(logStart).contains("$protocol -> 127.0.0.1:${echo.localPort}"))
        } finally {
            service.withIntent(Intent(CdnsVpnService.ACTION_STOP)).startCommand(0, 2).destroy()
        }
    }

    private fun connectToProxy(): Socket {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            try {
                return Socket("127.0.0.1", 1081).apply { soTimeout = 15000 }
            } catch (e: Exception) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(100)
            }
        }
    }
}
