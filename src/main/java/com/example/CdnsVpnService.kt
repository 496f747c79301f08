/*
 * Runs an Android VPN service that reads IPv4 packets from a tun interface and answers DNS queries
 * on the app's behalf, over DNS-over-HTTPS or plain UDP. When V2Ray mode is on, it also relays
 * other UDP datagrams and serves a loopback HTTP CONNECT proxy on port 1081. That proxy tunnels
 * TCP through a VLESS or Trojan server, either raw, over TLS or over WebSocket. Start and stop
 * arrive as intents; startVpn spawns a thread that executes run(), which builds the interface and
 * feeds each packet read to processPacket. DNS and UDP work runs on serviceScope coroutines, and
 * each reply is a freshly crafted IPv4/UDP packet written back to the shared tun output stream
 * under a lock on that stream. The volatile isRunning flag is the stop signal polled by the packet
 * loop, the proxy accept loop and the relay loops.
 */
package com.example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Implements Runnable itself so that run(), the blocking packet loop, executes on vpnThread rather
 * than on the main thread that delivers onStartCommand.
 */
class CdnsVpnService : VpnService(), Runnable {

    /**
     * ACTION_START and ACTION_STOP are the only intent actions onStartCommand reacts to;
     * ACTION_STOP is also what the notification's disconnect button sends back to this service.
     */
    companion object {
        const val TAG = "CdnsVpnService"
        const val ACTION_START = "com.example.cdns.START"
        const val ACTION_STOP = "com.example.cdns.STOP"
        private const val CHANNEL_ID = "cdns_service_channel"
        private const val NOTIFICATION_ID = 1001
    }

    /**
     * Assigned by run() once establish() succeeds, then closed and cleared by stopVpn together
     * with interrupting vpnThread.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var vpnThread: Thread? = null
    /**
     * Volatile because it is written on the main thread by startVpn/stopVpn but read on vpnThread
     * and on IO coroutine threads; without it those loops might not see the stop.
     */
    @Volatile
    private var isRunning = false
    /**
     * Assigned inside the proxy coroutine; stopVpn closes it, and closing a ServerSocket makes a
     * blocked accept() throw, which ends the accept loop through its catch.
     */
    private var proxyServer: ServerSocket? = null

    /**
     * Shared client with 5 s timeouts, used for DoH when V2Ray is off and for the JSON lookups in
     * resolveV2rayHostSecurely; the proxied DoH path builds its own client instead.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    /**
     * All background work is launched here on the IO dispatcher: the proxy accept loop, each proxy
     * client and its relays, DNS resolutions and general UDP forwards.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * START_STICKY lets the system recreate the service after killing it and call this again with
     * a null intent; action is then null and neither branch runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.i(TAG, "onStartCommand action=$action")
        if (action == ACTION_START) {
            startVpn()
        } else if (action == ACTION_STOP) {
            stopVpn()
        }
        return START_STICKY
    }

    /**
     * stopVpn returns early once isRunning is false, so a stop intent followed by destruction
     * tears things down only once.
     */
    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * The guard makes repeated START intents no-ops while running. The flag is set before the
     * thread starts because run()'s loop checks it first and would exit at once if it were still
     * false.
     */
    private fun startVpn() {
        if (isRunning) return
        isRunning = true

        vpnThread = Thread(this, "CDNS-VpnThread").apply { start() }
        // CONNECTED is reported before the interface exists; run() may later overwrite it with
        // ERROR if establish() fails.
        CdnsVpnManager.setVpnState(CdnsVpnManager.VpnState.CONNECTED)
        val message = if (CdnsVpnManager.isV2rayEnabled.value) {
            "اتصال سراسری V2Ray فعال است"
        } else {
            "سرویس هوشمند DNS فعال است"
        }
        // Promotes the service to the foreground with the ongoing notification; isRunning is
        // already true here, so buildNotification includes the disconnect action.
        startForeground(NOTIFICATION_ID, buildNotification(message))
    }

    /**
     * Clears the flag first so every loop exits at its next check, then interrupts the packet
     * thread and closes the interface and proxy listener. Each close is wrapped in its own try so
     * one failure does not skip the rest, and the notification is removed before the service stops
     * itself.
     */
    private fun stopVpn() {
        if (!isRunning) return
        isRunning = false
        vpnThread?.interrupt()
        vpnThread = null

        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing interface", e)
        }
        vpnInterface = null

        try {
            proxyServer?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing proxy server", e)
        }
        proxyServer = null

        CdnsVpnManager.setVpnState(CdnsVpnManager.VpnState.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Started by run() only in V2Ray mode. Each accepted connection gets its own coroutine, so one
     * long-lived tunnel never blocks the accept loop. A failure to bind or accept ends the loop
     * and is only logged.
     */
    private fun startHttpProxyServer() {
        serviceScope.launch(Dispatchers.IO) {
            try {
                val port = 1081 // Non-privileged transparent proxy port, for this device alone
                // Binding to the loopback address keeps the listener reachable only from this
                // device; 1081 must match the port run() sets as the system HTTP proxy and the one
                // resolveOverDoh proxies through. The backlog is 50 pending connections.
                proxyServer = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
                Log.i(TAG, "HTTPS Transparent Proxy started on port $port")

                while (isRunning) {
                    // The elvis break also ends the loop if stopVpn has already cleared
                    // proxyServer.
                    val clientSocket = proxyServer?.accept() ?: break
                    serviceScope.launch(Dispatchers.IO) {
                        handleProxyClient(clientSocket)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "HTTPS proxy server encountered error", e)
            }
        }
    }

    /**
     * Turns a UUID string into the 16 raw bytes sent in a VLESS request: dashes are removed and
     * each pair of hex digits becomes one byte, so "0a1b..." yields 0x0A, 0x1B and so on.
     */
    private fun getUuidBytes(uuidStr: String): ByteArray {
        val clean = uuidStr.replace("-", "")
        val bytes = ByteArray(16)
        if (clean.length == 32) {
            try {
                for (i in 0 until 16) {
                    bytes[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
                }
            } catch (e: Exception) {
                val uuid = UUID.randomUUID()
                var msb = uuid.mostSignificantBits
                val lsb = uuid.leastSignificantBits
                for (i in 0..7) {
                    bytes[i] = (msb ushr (8 * (7 - i))).toByte()
                    bytes[i + 8] = (lsb ushr (8 * (7 - i))).toByte()
                }
            }
        }
        return bytes
    }

    /**
     * Produces the Trojan credential as lowercase hex of the SHA-224 digest. The 28-byte digest
     * always needs 56 hex digits, but BigInteger.toString drops leading zeros; a digest starting
     * with 0x0F prints as "f..." and needs one "0" prepended. Kotlin's toByteArray encodes the
     * password as UTF-8. Any exception yields an empty string.
     */
    private fun sha224(input: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-224")
            val digest = md.digest(input.toByteArray())
            val bi = BigInteger(1, digest)
            var hex = bi.toString(16)
            // Pad leading zeros to exactly 56 chars
            while (hex.length < 56) hex = "0$hex"
            hex
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Opens a TCP connection to the V2Ray server, optionally wraps it in TLS and writes the VLESS
     * or Trojan request naming destHost:destPort, so the returned socket is ready for the caller
     * to relay raw payload. Any exception propagates, and handleProxyClient then falls back to a
     * direct connection.
     */
    private fun connectV2RaySocket(target: V2rayTarget, destHost: String, destPort: Int): Socket {
        // A literal address is used as is; a name is resolved through resolveV2rayHostSecurely,
        // and if that yields null or empty the name itself is handed to the socket to resolve.
        val connectIp = if (isIpAddress(target.host)) {
            target.host
        } else {
            resolveV2rayHostSecurely(target.host).takeUnless { it.isNullOrEmpty() } ?: target.host
        }

        val socket = Socket()
        // The 15 s connect and read timeouts bound the handshake; handleProxyClient resets the
        // read timeout to 0 before relaying.
        socket.connect(InetSocketAddress(connectIp, target.port), 15000)
        socket.soTimeout = 15000

        // createSocket with autoClose true layers TLS over the already connected plain socket and
        // closes that socket when the SSL socket is closed.
        val activeSocket = if (target.useTls) {
            val sslContext = SSLContext.getInstance("TLS")
            // Validates the server certificate against the platform trust store
            sslContext.init(null, null, SecureRandom())
            val sslFactory = sslContext.socketFactory
            // The TCP connection targets connectIp, so this name, sniHost or else target.host, is
            // what TLS uses for SNI and for the certificate name check set below.
            val sniHostname = target.sniHost.ifEmpty { target.host }
            val sslSocket = sslFactory.createSocket(
                socket,
                sniHostname,
                target.port,
                true
            ) as SSLSocket
            // Explicitly set the SNI host parameter, and check the certificate is for that host
            try {
                val params = sslSocket.sslParameters
                params.serverNames = listOf(SNIHostName(sniHostname))
                params.endpointIdentificationAlgorithm = "HTTPS"
                sslSocket.sslParameters = params
            } catch (e: Exception) {
                Log.w(TAG, "Failed to set SSL SNI on socket", e)
            }
            // Handshaking here, before any request bytes are written, makes TLS failures surface
            // as exceptions from this method.
            sslSocket.startHandshake()
            sslSocket
        } else {
            socket
        }

        // Write the handshake request header before returning the socket!
        val out = activeSocket.getOutputStream()
        // The VLESS request is 1 version byte, the 16 UUID bytes, an addon length of 0, command 1,
        // a big-endian port, address type 2 and a length-prefixed domain. For "example.com" on
        // port 443 that is the 19 leading bytes, then 0x01 0xBB, 0x02, 0x0B and the 11 name bytes:
        // 34 bytes in all.
        if (target.protocol == "VLESS") {
            out.write(0x00) // Protocol version 0
            out.write(getUuidBytes(target.uuidOrPassword))
            out.write(0x00) // add length
            out.write(0x01) // command = connect (TCP)
            out.write((destPort ushr 8) and 0xFF) // port msb
            out.write(destPort and 0xFF)          // port lsb
            out.write(2) // domain type
            val hostBytes = destHost.toByteArray()
            out.write(hostBytes.size and 0xFF) // host length
            out.write(hostBytes)
            out.flush()

            // Read and discard the VLESS Response Header!
            // Response header consists of:
            // 1. Protocol Version (1 byte) - Usually 0x00
            // 2. Additional Length (1 byte) - Usually 0x00
            try {
                // Consumes the server's reply header (version byte, addon length, then that many
                // addon bytes) so that none of it reaches the proxy client. The read loop stops
                // early on EOF. On any error the socket is closed and the exception rethrown so
                // the caller's fallback runs.
                val input = activeSocket.getInputStream()
                // Read Protocol version
                val proto = input.read()
                if (proto == -1) throw IOException("VLESS server closed connection prematurely during handshake")
                // Read Additional length
                val addLen = input.read()
                if (addLen == -1) throw IOException("VLESS server closed connection prematurely during handshake length")
                // If there are any additional bytes, read and discard them
                if (addLen > 0) {
                    val discard = ByteArray(addLen)
                    var read = 0
                    while (read < addLen) {
                        val r = input.read(discard, read, addLen - read)
                        if (r == -1) break
                        read += r
                    }
                }
                Log.d(TAG, "Successfully discarded VLESS response header (version=$proto, addLen=$addLen)")
            } catch (e: Exception) {
                Log.e(TAG, "Error reading VLESS response header", e)
                try { activeSocket.close() } catch (ignored: Exception) {}
                throw e
            }
        } else if (target.protocol == "Trojan") {
            // The Trojan request is the 56-character hex hash, CRLF, command 1, address type 3, a
            // length-prefixed domain, a big-endian port and a closing CRLF. Unlike the VLESS
            // branch, no reply header is read back.
            val hash = sha224(target.uuidOrPassword)
            out.write(hash.toByteArray())
            out.write("\r\n".toByteArray())
            out.write(1) // Command: CONNECT
            out.write(3) // DST.ADDR type = Domain name
            val hostBytes = destHost.toByteArray()
            out.write(hostBytes.size and 0xFF) // length
            out.write(hostBytes)
            out.write((destPort ushr 8) and 0xFF) // port msb
            out.write(destPort and 0xFF)          // port lsb
            out.write("\r\n".toByteArray())
            out.flush()
        }

        return activeSocket
    }

    /**
     * Handles proxy clients whose V2Ray config uses WebSocket transport. It builds the same VLESS
     * or Trojan request as connectV2RaySocket, but in memory, because it must travel inside the
     * first WebSocket binary message. Server messages are written to the client from OkHttp's
     * listener, while this coroutine reads the client and sends its bytes. handleProxyClient only
     * passes CONNECT requests here, so the 200 reply is always sent.
     */
    private fun handleWebSocketTunnel(clientSocket: Socket, target: V2rayTarget, host: String, port: Int, method: String) {
        try {
            // No read timeout, so the blocking client read below can wait indefinitely between
            // bursts of traffic.
            clientSocket.soTimeout = 0

            // If the client is using standard HTTP CONNECT, respond with 200 Connection Established
            if (method.equals("CONNECT", ignoreCase = true)) {
                val writer = OutputStreamWriter(clientSocket.getOutputStream())
                writer.write("HTTP/1.1 200 Connection Established\r\n\r\n")
                writer.flush()
            }

            // Compile the V2Ray protocol header
            val handshakeOut = ByteArrayOutputStream()
            // The byte layouts match the VLESS and Trojan branches of connectV2RaySocket; any
            // change to one should be mirrored in the other.
            if (target.protocol == "VLESS") {
                handshakeOut.write(0x00) // Protocol version 0
                handshakeOut.write(getUuidBytes(target.uuidOrPassword))
                handshakeOut.write(0x00) // add length
                handshakeOut.write(0x01) // command = connect (TCP)
                handshakeOut.write((port ushr 8) and 0xFF) // port msb
                handshakeOut.write(port and 0xFF)          // port lsb
                handshakeOut.write(2) // domain type
                val hostBytes = host.toByteArray()
                handshakeOut.write(hostBytes.size and 0xFF) // host length
                handshakeOut.write(hostBytes)
            } else if (target.protocol == "Trojan") {
                val hash = sha224(target.uuidOrPassword)
                handshakeOut.write(hash.toByteArray())
                handshakeOut.write("\r\n".toByteArray())
                handshakeOut.write(1) // Command: CONNECT
                handshakeOut.write(3) // DST.ADDR type = Domain name
                val hostBytes = host.toByteArray()
                handshakeOut.write(hostBytes.size and 0xFF) // length
                handshakeOut.write(hostBytes)
                handshakeOut.write((port ushr 8) and 0xFF) // port msb
                handshakeOut.write(port and 0xFF)          // port lsb
                handshakeOut.write("\r\n".toByteArray())
            }
            val handshakeHeader = handshakeOut.toByteArray()

            // Open WebSocket connection using OkHttp
            val scheme = if (target.useTls) "wss" else "ws"
            val wsPath = if (target.path.startsWith("/")) target.path else "/${target.path}"
            val wsUrl = "$scheme://${target.host}:${target.port}$wsPath"

            // A dedicated client with 15 s timeouts, separate from the shared 5 s client.
            val wsClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            val requestBuilder = Request.Builder()
                .url(wsUrl)
                .header("Upgrade", "websocket")
                .header("Connection", "Upgrade")
            
            // The Host header carries sniHost, which may differ from the host named in the URL;
            // because of ifEmpty it is empty only when target.host is empty too.
            val sniHost = target.sniHost.ifEmpty { target.host }
            if (sniHost.isNotEmpty()) {
                requestBuilder.header("Host", sniHost)
            }
            
            val wsRequest = requestBuilder.build()

            val clientOut = clientSocket.getOutputStream()
            // Both flags are AtomicBoolean because the listener callbacks run on OkHttp threads
            // while the send loop runs here. isFirstFrame limits header stripping to the first
            // server message; websocketClosed stops the send loop after a remote close.
            val isFirstFrame = AtomicBoolean(true)
            val websocketClosed = AtomicBoolean(false)

            val wsListener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.d(TAG, "WebSocket dynamic proxy connected to $wsUrl")
                }

                // Only binary messages are relayed; text messages go to the listener's default
                // handler, which does nothing. For a VLESS first message such as [00, 00,
                // data...], addLen is 0 and the data starts at offset 2. For [00, 03, a, b, c],
                // the offset is 5, nothing is left and nothing is written. A first message shorter
                // than 2 bytes is passed through unchanged.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    try {
                        var payload = bytes.toByteArray()
                        // Did VLESS header get received? If the server wraps response, discard first byte/version header
                        if (isFirstFrame.getAndSet(false) && target.protocol == "VLESS") {
                            if (payload.size >= 2) {
                                // Version and additional length are at index 0 and 1.
                                val addLen = payload[1].toInt() and 0xFF
                                val offset = 2 + addLen
                                if (payload.size > offset) {
                                    payload = payload.copyOfRange(offset, payload.size)
                                } else {
                                    payload = byteArrayOf()
                                }
                            }
                        }
                        if (payload.isNotEmpty()) {
                            clientOut.write(payload)
                            clientOut.flush()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error writing to clientSocket", e)
                    }
                }

                // Closing the client socket makes the blocking read in the send loop throw, which
                // ends the tunnel through its finally block.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.e(TAG, "WebSocket dynamic proxy failed to connect to $wsUrl", t)
                    websocketClosed.set(true)
                    try { clientSocket.close() } catch (_: Exception) {}
                }

                // Answers the server's close with code 1000 to complete the closing handshake,
                // then drops the client.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "WebSocket dynamic proxy connection closing: $code $reason")
                    websocketClosed.set(true)
                    try { webSocket.close(1000, null) } catch (_: Exception) {}
                    try { clientSocket.close() } catch (_: Exception) {}
                }
            }

            // newWebSocket connects in the background and returns immediately; OkHttp queues
            // messages sent before the connection opens.
            val activeWebSocket = wsClient.newWebSocket(wsRequest, wsListener)

            // Read from clientSocket and send them into websocket
            val clientIn = clientSocket.getInputStream()
            val buffer = ByteArray(16384)
            // The request header is prepended only once. A 34-byte VLESS header plus a 517-byte
            // first client read goes out as a single 551-byte message.
            var firstReq = true
            try {
                // The loop ends on client EOF, on service stop, on a remote close flagged by the
                // listener, or on a read exception; finally then closes both ends.
                while (isRunning && !websocketClosed.get()) {
                    val count = clientIn.read(buffer)
                    if (count == -1) break
                    if (count > 0) {
                        if (firstReq) {
                            firstReq = false
                            // Prepend the V2Ray static connection header to the very first frame
                            val firstPacket = ByteArray(handshakeHeader.size + count)
                            System.arraycopy(handshakeHeader, 0, firstPacket, 0, handshakeHeader.size)
                            System.arraycopy(buffer, 0, firstPacket, handshakeHeader.size, count)
                            activeWebSocket.send(firstPacket.toByteString(0, firstPacket.size))
                        } else {
                            activeWebSocket.send(buffer.toByteString(0, count))
                        }
                    }
                }
            } catch (e: Exception) {
            } finally {
                activeWebSocket.close(1000, "Client closed")
                try { clientSocket.close() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in handleWebSocketTunnel", e)
            try { clientSocket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Parses one HTTP CONNECT request and either tunnels it over WebSocket or opens a destination
     * socket and pumps bytes both ways until either side closes. The 15 s timeout bounds how long
     * the client may take to send the request line and headers. Any exception closes the client
     * socket.
     */
    private fun handleProxyClient(clientSocket: Socket) {
        try {
            clientSocket.soTimeout = 15000
            val reader = BufferedReader(InputStreamReader(clientSocket.getInputStream()))
            // close() returns Unit, so the elvis both closes and returns when the client
            // disconnects before sending a line.
            val firstLine = reader.readLine() ?: return clientSocket.close() // e.g. "CONNECT "
            val parts = firstLine.split(" ")
            // Requests that are not CONNECT, or whose first line has fewer than two
            // space-separated parts, are closed without a reply.
            if (parts.size < 2) {
                clientSocket.close()
                return
            }
            val method = parts[0]
            val targetStr = parts[1]
            
            if (!method.equals("CONNECT", ignoreCase = true)) {
                clientSocket.close()
                return
            }
            
            // "example.com:443" splits into host and port; without a colon the port defaults to
            // 443. A non-numeric port throws here and the outer catch closes the socket.
            val hostPort = targetStr.split(":")
            val host = hostPort[0]
            val port = if (hostPort.size > 1) hostPort[1].toInt() else 443
            
            // Read remaining headers to start empty line
            while (true) {
                val line = reader.readLine() ?: break
                if (line.trim().isEmpty()) break
            }

            // The active config is read when each connection arrives, so a config change affects
            // only new connections.
            val activeV2rayItem = CdnsVpnManager.activeV2rayConfig.value
            val v2rayTarget = activeV2rayItem?.let { V2rayTarget.parse(it.configUrl) }
            
            // Handle WebSocket dynamically
            if (v2rayTarget != null && v2rayTarget.transport.equals("ws", ignoreCase = true)) {
                handleWebSocketTunnel(clientSocket, v2rayTarget, host, port, method)
                return
            }
            
            // VLESS and Trojan configs go through connectV2RaySocket; with no config or another
            // protocol the connection is direct. Any failure on the V2Ray path falls back to a
            // direct 12 s connect, and if that fails too, the outer catch closes the client.
            val destSocket = try {
                if (v2rayTarget != null && (v2rayTarget.protocol == "VLESS" || v2rayTarget.protocol == "Trojan")) {
                    connectV2RaySocket(v2rayTarget, host, port)
                } else {
                    Socket().apply {
                        connect(InetSocketAddress(host, port), 12000)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Proxy routing through V2Ray failed; falling back to direct connection", e)
                Socket().apply {
                    connect(InetSocketAddress(host, port), 12000)
                }
            }
            // Both read timeouts are removed before relaying so that idle tunnels are not cut
            // after 15 s.
            destSocket.soTimeout = 0
            clientSocket.soTimeout = 0
            
            // Respond to client with "200 Connection Established"
            val writer = OutputStreamWriter(clientSocket.getOutputStream())
            // The 200 reply is sent only once the destination is connected, so the client's first
            // bytes, typically a TLS ClientHello, have somewhere to go.
            writer.write("HTTP/1.1 200 Connection Established\r\n\r\n")
            writer.flush()
            
            val clientIn = clientSocket.getInputStream()
            val clientOut = clientSocket.getOutputStream()
            val destIn = destSocket.getInputStream()
            val destOut = destSocket.getOutputStream()
            
            // Launch streaming relay between client and remote destination
            val job1 = serviceScope.launch(Dispatchers.IO) {
                try {
                    val buffer = ByteArray(16384)
                    while (isRunning) {
                        val len = clientIn.read(buffer)
                        if (len == -1) break
                        destOut.write(buffer, 0, len)
                        destOut.flush()
                    }
                } catch (e: Exception) {
                } finally {
                    try { destSocket.close() } catch (e: Exception) {}
                    try { clientSocket.close() } catch (e: Exception) {}
                }
            }
            
            val job2 = serviceScope.launch(Dispatchers.IO) {
                try {
                    val buffer = ByteArray(16384)
                    while (isRunning) {
                        val len = destIn.read(buffer)
                        if (len == -1) break
                        clientOut.write(buffer, 0, len)
                        clientOut.flush()
                    }
                } catch (e: Exception) {
                } finally {
                    try { destSocket.close() } catch (e: Exception) {}
                    try { clientSocket.close() } catch (e: Exception) {}
                }
            }
            
            // Synchronously block until either side closes this single connection proxy thread
            while (isRunning && !clientSocket.isClosed && !destSocket.isClosed) {
                try {
                    Thread.sleep(1000)
                } catch (e: Exception) {
                }
            }
            
            // Cancelling a coroutine does not interrupt a blocking socket read; closing the
            // sockets below is what actually stops the pumps.
            job1.cancel()
            job2.cancel()
            try { destSocket.close() } catch (e: Exception) {}
            try { clientSocket.close() } catch (e: Exception) {}
            
        } catch (e: Exception) {
            try { clientSocket.close() } catch (ignored: Exception) {}
        }
    }

    override fun run() {
        Log.i(TAG, "VPN thread started")
        val v2rayActive = CdnsVpnManager.isV2rayEnabled.value
        if (v2rayActive) {
            startHttpProxyServer()
        }
        
        try {
            val server = CdnsVpnManager.selectedServer.value
            val primary = server.primaryIp
            val secondary = server.secondaryIp

            val builder = Builder()
                .setSession(if (v2rayActive) "CDNS V2Ray Tunnel" else "CDNS DNS Tunnel")
                .setMtu(1500)
                .addAddress("10.0.0.2", 32)
                .addDnsServer("10.0.0.1")

            // In V2Ray mode, four public resolvers are added as DNS servers and routed into the
            // tun as /32 routes, so queries to them also reach processPacket.
            if (v2rayActive) {
                builder.addDnsServer("1.1.1.1")
                builder.addDnsServer("1.0.0.1")
                builder.addDnsServer("8.8.8.8")
                builder.addDnsServer("8.8.4.4")
                
                builder.addRoute("10.0.0.1", 32) // Virtual DNS address
                
                // Route the public DNS resolvers through the tunnel
                builder.addRoute("1.1.1.1", 32)
                builder.addRoute("1.0.0.1", 32)
                builder.addRoute("8.8.8.8", 32)
                builder.addRoute("8.8.4.4", 32)

                // setHttpProxy needs API 29. It advertises the loopback listener as the HTTP
                // proxy, so apps that honour it send CONNECT requests to port 1081.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        val proxyInfo = ProxyInfo.buildDirectProxy("127.0.0.1", 1081)
                        builder.setHttpProxy(proxyInfo)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to apply system proxy configurations", e)
                    }
                }
                // OkHttp proxy routing is set dynamically in resolveOverDoh
            } else {
                builder.addRoute("10.0.0.1", 32) // Only route our virtual DNS address through the tunnel
            }

            // Prevent the VPN from looping (exclude self from the tunnel)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Keeps this app's own DoH, UDP and V2Ray connections out of the tun; otherwise
                // its queries to routed resolvers would loop back into processPacket. It is
                // applied only on API 29 and later.
                builder.addDisallowedApplication(packageName)
            }

            // establish() returns null when the VPN has not been prepared for this app; that case
            // reports ERROR and stops the service.
            vpnInterface = builder.establish()

            if (vpnInterface == null) {
                Log.e(TAG, "Failed to establish VPN interface")
                CdnsVpnManager.setVpnState(CdnsVpnManager.VpnState.ERROR)
                stopSelf()
                return
            }

            val inputStream = FileInputStream(vpnInterface!!.fileDescriptor)
            val outputStream = FileOutputStream(vpnInterface!!.fileDescriptor)

            // A single 32 KB buffer is reused for every read; each read from the tun returns one
            // packet.
            val packet = ByteBuffer.allocate(32768)

            // The loop ends when isRunning is cleared or the thread is interrupted; reads
            // returning zero or less are skipped.
            while (isRunning && !Thread.currentThread().isInterrupted) {
                packet.clear()

                // Read from the virtual network interface
                val length = inputStream.read(packet.array())
                if (length > 0) {
                    packet.limit(length)
                    processPacket(packet, outputStream)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "IOException in main VPN loop", e)
        } catch (e: InterruptedException) {
            Log.i(TAG, "VPN loop interrupted")
        } catch (e: Exception) {
            Log.e(TAG, "Error in running VPN", e)
        } finally {
            Log.i(TAG, "VPN thread finished")
        }
    }

    private fun processPacket(buffer: ByteBuffer, outputStream: FileOutputStream) {
        val bytes = buffer.array()
        if (bytes.isEmpty()) return

        // The high nibble of byte 0 is the IP version; for the usual 0x45 it is 4 and the low
        // nibble 5 gives a 20-byte header.
        val version = (bytes[0].toInt() and 0xFF) ushr 4
        if (version != 4) return // Only IPv4 packets are handled

        val ipHeaderLength = (bytes[0].toInt() and 0x0F) * 4
        if (ipHeaderLength < 20) return

        // Byte 9 is the IP protocol number; 17 is UDP.
        val protocol = bytes[9].toInt() and 0xFF
        if (protocol != 17) {
            // Non-UDP protocols (TCP, ICMP) are dropped silently.
            return
        }

        // Destination IP parsing
        val destIp = "%d.%d.%d.%d".format(
            bytes[16].toInt() and 0xFF,
            bytes[17].toInt() and 0xFF,
            bytes[18].toInt() and 0xFF,
            bytes[19].toInt() and 0xFF
        )

        // UDP headers
        val srcPort = ((bytes[ipHeaderLength].toInt() and 0xFF) shl 8) or (bytes[ipHeaderLength + 1].toInt() and 0xFF)
        // Ports are read big-endian right after the IP header; bytes 0x00 0x35 give port 53.
        val destPort = ((bytes[ipHeaderLength + 2].toInt() and 0xFF) shl 8) or (bytes[ipHeaderLength + 3].toInt() and 0xFF)

        if (destPort != 53 && destIp != "10.0.0.1") {
            // General non-DNS UDP traffic. If V2Ray is enabled, forward over UDP directly.
            if (CdnsVpnManager.isV2rayEnabled.value) {
                // The UDP length counts the 8-byte header, so a length of 40 carries 32 payload
                // bytes starting at ipHeaderLength + 8.
                val udpLength = ((bytes[ipHeaderLength + 4].toInt() and 0xFF) shl 8) or (bytes[ipHeaderLength + 5].toInt() and 0xFF)
                if (udpLength >= 8) {
                    val payload = ByteArray(udpLength - 8)
                    System.arraycopy(bytes, ipHeaderLength + 8, payload, 0, udpLength - 8)
                    forwardGeneralUdp(destIp, destPort, srcPort, payload, bytes, ipHeaderLength, outputStream)
                }
            }
            return
        }

        val udpLength = ((bytes[ipHeaderLength + 4].toInt() and 0xFF) shl 8) or (bytes[ipHeaderLength + 5].toInt() and 0xFF)
        // A UDP length below 8 cannot even cover the UDP header, so such packets are dropped.
        if (udpLength < 8) return

        val dnsPayloadOffset = ipHeaderLength + 8
        val dnsPayloadLength = udpLength - 8

        // Drops packets whose claimed UDP length runs past the bytes actually read from the tun.
        if (dnsPayloadOffset + dnsPayloadLength > buffer.limit()) return

        // Extract raw DNS query packet
        val dnsQueryBytes = ByteArray(dnsPayloadLength)
        // The raw query is forwarded unchanged. The parsed name only labels the log entry, and a
        // fixed placeholder label is used when parsing fails.
        System.arraycopy(bytes, dnsPayloadOffset, dnsQueryBytes, 0, dnsPayloadLength)

        // Parse the queried domain name
        val domainQuery = parseDnsQueryDomain(dnsQueryBytes) ?: "آی\u200cپی متفرقه"

        // Perform the DNS resolution in background and send back
        resolveDns(domainQuery, dnsQueryBytes, bytes, ipHeaderLength, srcPort, outputStream)
    }

    /**
     * Sends the payload from a fresh unconnected socket and waits up to 5 s for a single reply,
     * which is wrapped as a UDP packet back to the client's port. Only the first reply datagram is
     * relayed. Errors and timeouts are logged and the datagram is dropped.
     */
    private fun forwardGeneralUdp(
        destIp: String,
        destPort: Int,
        clientPort: Int,
        payload: ByteArray,
        origPacket: ByteArray,
        ihl: Int,
        outputStream: FileOutputStream
    ) {
        serviceScope.launch {
            try {
                val socket = DatagramSocket()
                socket.soTimeout = 5000
                val remoteAddr = InetAddress.getByName(destIp)
                val sendPacket = DatagramPacket(payload, payload.size, remoteAddr, destPort)
                socket.send(sendPacket)

                val receiveBuffer = ByteArray(8192)
                val receivePacket = DatagramPacket(receiveBuffer, receiveBuffer.size)
                // finally closes the socket even when receive times out; the timeout then reaches
                // the outer catch and is logged.
                try { socket.receive(receivePacket) } finally { socket.close() }

                val payloadResponse = ByteArray(receivePacket.length)
                System.arraycopy(receiveBuffer, 0, payloadResponse, 0, receivePacket.length)

                // Build response packet
                val responsePacket = craftGeneralUdpResponse(origPacket, ihl, clientPort, destIp, destPort, payloadResponse)
                // Several coroutines write to the same tun stream; the lock keeps each packet
                // written whole by one write so packets cannot interleave.
                synchronized(outputStream) {
                    outputStream.write(responsePacket)
                    outputStream.flush()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed general UDP forward for $destIp:$destPort", e)
            }
        }
    }

    private fun craftGeneralUdpResponse(
        origPacket: ByteArray,
        ihl: Int,
        clientPort: Int,
        remoteIp: String,
        remotePort: Int,
        payload: ByteArray
    ): ByteArray {
        val ipHeaderLen = 20
        val udpLen = payload.size + 8
        val totalLenPacket = ipHeaderLen + udpLen
        val pack = ByteArray(totalLenPacket)

        // IPv4 Header crafting (destination and source flipped)
        pack[0] = 0x45.toByte()
        pack[1] = 0x00.toByte()
        pack[2] = ((totalLenPacket ushr 8) and 0xFF).toByte()
        pack[3] = (totalLenPacket and 0xFF).toByte()
        pack[4] = 0x00.toByte()
        pack[5] = 0x00.toByte()
        pack[6] = 0x40.toByte()
        pack[7] = 0x00.toByte()
        pack[8] = 0x40.toByte()
        pack[9] = 0x11.toByte() // protocol UDP
        pack[10] = 0x00.toByte() // reset checksum
        pack[11] = 0x00.toByte()

        // source is remote server IP
        val remoteSplit = remoteIp.split(".")
        if (remoteSplit.size == 4) {
            pack[12] = remoteSplit[0].toInt().toByte()
            pack[13] = remoteSplit[1].toInt().toByte()
            pack[14] = remoteSplit[2].toInt().toByte()
            pack[15] = remoteSplit[3].toInt().toByte()
        } else {
            pack[12] = 10.toByte()
            pack[13] = 0.toByte()
            pack[14] = 0.toByte()
            pack[15] = 1.toByte()
        }

        // destination is client 10.0.0.2
        pack[16] = 10.toByte()
        pack[17] = 0.toByte()
        pack[18] = 0.toByte()
        pack[19] = 2.toByte()

        // The checksum covers only the 20 header bytes and is computed while bytes 10-11 are still
        // zero; the UDP checksum stays 0, which IPv4 permits.
        val checksum = calculateInternetChecksum(pack, ipHeaderLen)
        pack[10] = ((checksum ushr 8) and 0xFF).toByte()
        pack[11] = (checksum and 0xFF).toByte()

        // UDP Header
        pack[20] = ((remotePort ushr 8) and 0xFF).toByte() // remote port
        pack[21] = (remotePort and 0xFF).toByte()
        pack[22] = ((clientPort ushr 8) and 0xFF).toByte() // client port
        pack[23] = (clientPort and 0xFF).toByte()
        pack[24] = ((udpLen ushr 8) and 0xFF).toByte()
        pack[25] = (udpLen and 0xFF).toByte()
        pack[26] = 0x00.toByte() // reset UDP checksum
        pack[27] = 0x00.toByte()

        System.arraycopy(payload, 0, pack, 28, payload.size)
        return pack
    }

    /**
     * Resolves one query off the packet thread. DoH is tried first when enabled and the server has
     * a URL; otherwise, or if DoH fails, plain UDP goes to the primary and then the secondary
     * resolver. A success is logged with its duration and written back to the tun as a crafted
     * reply; a failure is only logged, and the client's query gets no answer.
     */
    private fun resolveDns(
        domainQ: String,
        dnsPayload: ByteArray,
        origPacket: ByteArray,
        ihl: Int,
        srcPort: Int,
        outputStream: FileOutputStream
    ) {
        serviceScope.launch {
            val isDoh = CdnsVpnManager.isDohMode.value
            val activeServer = CdnsVpnManager.selectedServer.value

            val startTime = System.currentTimeMillis()
            var resolvedResponse: ByteArray? = null
            var errorMsg: String? = null
            var resolvedOverDoh = false

            try {
                if (isDoh && !activeServer.dohUrl.isNullOrEmpty()) {
                    try {
                        resolvedResponse = resolveOverDoh(activeServer.dohUrl, dnsPayload)
                    } catch (e: Exception) {
                        Log.w(TAG, "DoH failed, falling back to standard UDP", e)
                    }
                    // true only when DoH actually produced the answer, so a UDP fallback is logged
                    // as non-DoH.
                    resolvedOverDoh = resolvedResponse != null
                }

                if (resolvedResponse == null) {
                    // Standard DNS on 53 UDP
                    resolvedResponse = resolveOverDnsUdp(activeServer.primaryIp, dnsPayload)
                    if (resolvedResponse == null) {
                        // Fallback on secondary server
                        resolvedResponse = resolveOverDnsUdp(activeServer.secondaryIp, dnsPayload)
                    }
                }
            } catch (e: Exception) {
                errorMsg = e.message
            }

            val duration = System.currentTimeMillis() - startTime

            if (resolvedResponse != null) {
                // Record successful log
                CdnsVpnManager.addLog(
                    CdnsLogEntry(
                        domain = domainQ,
                        durationMs = duration,
                        isDoh = resolvedOverDoh,
                        serverName = activeServer.nameFa
                    )
                )

                // Craft back IPv4 UDP response packet and write to TUN
                val responsePacket = craftUdpResponse(origPacket, ihl, srcPort, resolvedResponse)
                try {
                    synchronized(outputStream) {
                        outputStream.write(responsePacket)
                        outputStream.flush()
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Error writing back DNS response packet", e)
                }
            } else {
                Log.w(TAG, "Failed resolving domain $domainQ. Error: $errorMsg")
                // Log as failure
                CdnsVpnManager.addLog(
                    CdnsLogEntry(
                        domain = domainQ,
                        durationMs = duration,
                        isDoh = isDoh,
                        serverName = activeServer.nameFa,
                        status = "FAILED"
                    )
                )
            }
        }
    }

    /**
     * Sends the raw DNS message as a DNS-over-HTTPS POST with type application/dns-message. If
     * that throws or yields no usable answer, it retries as a GET carrying the message
     * base64url-encoded in the dns parameter. Bodies of 12 bytes or less are rejected, since a DNS
     * header alone is 12 bytes. In V2Ray mode, both requests go through the loopback proxy on port
     * 1081.
     */
    private fun resolveOverDoh(dohUrl: String, queryPayload: ByteArray): ByteArray? {
        // Powered by OkHttp POST request with "application/dns-message"
        
        val activeClient = if (CdnsVpnManager.isV2rayEnabled.value) {
            // When V2Ray is active, DoH requests MUST also pass through the V2Ray dynamic proxy
            OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1081)))
                .build()
        } else {
            client
        }

        try {
            val mediaType = "application/dns-message".toMediaType()
            val requestBody = queryPayload.toRequestBody(mediaType)
            val request = Request.Builder()
                .url(dohUrl)
                .post(requestBody)
                .header("Accept", "application/dns-message")
                .header("Content-Type", "application/dns-message")
                .build()

            // The return inside use is a non-local return from resolveOverDoh, and the response is
            // still closed; a non-success or too-short body falls through to the GET attempt.
            activeClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bin = response.body?.bytes()
                    if (bin != null && bin.size > 12) {
                        return bin
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "DoH POST failed, trying GET fallback", e)
        }

        // Fallback: Base64 URL Encoding on GET
        return try {
            // The encoding is URL-safe, without padding or line breaks; a URL that already holds a
            // query string gets "&dns=", otherwise "?dns=".
            val encodedQuery = Base64.encodeToString(queryPayload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).trim()
            val separator = if (dohUrl.contains("?")) "&" else "?"
            val finalUrl = "$dohUrl${separator}dns=$encodedQuery"
            
            val request = Request.Builder()
                .url(finalUrl)
                .header("Accept", "application/dns-message")
                .build()

            activeClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bin = response.body?.bytes()
                    if (bin != null && bin.size > 12) return bin
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "DoH GET fallback failed too", e)
            null
        }
    }

    /**
     * Sends one query to port 53 and waits up to 2.5 s for the reply, returning exactly the
     * received bytes (up to 4096) or null on any failure; the socket is closed in every case.
     */
    private fun resolveOverDnsUdp(dnsServerIp: String, queryPayload: ByteArray): ByteArray? {
        var socket: DatagramSocket? = null
        return try {
            socket = DatagramSocket()
            socket.soTimeout = 2500 // 2.5s timeout
            val address = InetAddress.getByName(dnsServerIp)
            val packet = DatagramPacket(queryPayload, queryPayload.size, address, 53)
            socket.send(packet)

            val respBuffer = ByteArray(4096)
            val respPacket = DatagramPacket(respBuffer, respBuffer.size)
            socket.receive(respPacket)

            val resultArray = ByteArray(respPacket.length)
            System.arraycopy(respBuffer, 0, resultArray, 0, respPacket.length)
            resultArray
        } catch (e: Exception) {
            Log.e(TAG, "Failed UDP query to $dnsServerIp", e)
            null
        } finally {
            socket?.close()
        }
    }

    private fun craftUdpResponse(origPacket: ByteArray, ihl: Int, clientPort: Int, dnsResponsePayload: ByteArray): ByteArray {
        val ipHeaderLen = 20
        val udpLen = dnsResponsePayload.size + 8
        val totalLenPacket = ipHeaderLen + udpLen
        val pack = ByteArray(totalLenPacket)

        // IPv4 Header crafting (destination and source flipped)
        pack[0] = 0x45.toByte()
        pack[1] = 0x00.toByte()
        pack[2] = ((totalLenPacket ushr 8) and 0xFF).toByte()
        pack[3] = (totalLenPacket and 0xFF).toByte()
        pack[4] = 0x00.toByte()
        pack[5] = 0x00.toByte()
        pack[6] = 0x40.toByte()
        pack[7] = 0x00.toByte()
        pack[8] = 0x40.toByte()
        pack[9] = 0x11.toByte() // UDP
        pack[10] = 0x00.toByte() // checksum high
        pack[11] = 0x00.toByte()

        // source IP: the resolver the query was sent to
        pack[12] = origPacket[16]
        pack[13] = origPacket[17]
        pack[14] = origPacket[18]
        pack[15] = origPacket[19]

        // destination IP: 10.0.0.2
        pack[16] = 10.toByte()
        pack[17] = 0.toByte()
        pack[18] = 0.toByte()
        pack[19] = 2.toByte()

        val checksum = calculateInternetChecksum(pack, ipHeaderLen)
        pack[10] = ((checksum ushr 8) and 0xFF).toByte()
        pack[11] = (checksum and 0xFF).toByte()

        // UDP Header
        pack[20] = 0.toByte() // src port high
        pack[21] = 53.toByte() // src port low
        pack[22] = ((clientPort ushr 8) and 0xFF).toByte() // dest port high
        pack[23] = (clientPort and 0xFF).toByte() // dest port low
        pack[24] = ((udpLen ushr 8) and 0xFF).toByte() // UDP length high
        pack[25] = (udpLen and 0xFF).toByte() // UDP length low
        pack[26] = 0.toByte() // udp checksum zero (IPv4 allows 0)
        pack[27] = 0.toByte()

        System.arraycopy(dnsResponsePayload, 0, pack, 28, dnsResponsePayload.size)
        return pack
    }

    /**
     * Internet checksum: adds big-endian 16-bit words, pads an odd last byte with a zero low byte,
     * folds carries back into 16 bits and inverts. A sum of 0x1A2B3 folds to 0xA2B3 + 0x1 = 0xA2B4
     * and inverts to 0x5D4B.
     */
    private fun calculateInternetChecksum(buf: ByteArray, length: Int): Int {
        var sum = 0
        var i = 0
        while (i < length - 1) {
            sum += ((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (i == length - 1) {
            sum += (buf[i].toInt() and 0xFF) shl 8
        }
        while (sum ushr 16 != 0) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return (sum.inv() and 0xFFFF)
    }

    /**
     * Reads the question count at bytes 4-5 and then the labels of the first question, which start
     * at offset 12. Each label is length-prefixed, so 07 "example" 03 "com" 00 gives
     * "example.com". Returns null for messages shorter than the 12-byte header, for zero
     * questions, or for a label that runs past the end.
     */
    private fun parseDnsQueryDomain(dnsBytes: ByteArray): String? {
        if (dnsBytes.size < 12) return null
        val questionsCount = (dnsBytes[4].toInt() and 0xFF shl 8) or (dnsBytes[5].toInt() and 0xFF)
        if (questionsCount <= 0) return null

        var pos = 12
        val domain = StringBuilder()
        try {
            while (pos < dnsBytes.size) {
                val len = dnsBytes[pos].toInt() and 0xFF
                if (len == 0) break
                if (domain.isNotEmpty()) domain.append(".")
                if (pos + 1 + len > dnsBytes.size) return null
                domain.append(String(dnsBytes, pos + 1, len, Charsets.US_ASCII))
                pos += len + 1
            }
            return domain.toString()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Called from onCreate so the channel exists before startForeground posts the notification;
     * low importance posts it without sound.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "سرویس هوشمند CDNS Pro",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    /**
     * Tapping the notification opens MainActivity, and the disconnect action sends ACTION_STOP
     * back to this service. Request codes 0 and 1 keep the two PendingIntents distinct, and
     * FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. The action is
     * added only while isRunning is true.
     */
    private fun buildNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, CdnsVpnService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("سرویس ایمن DNS هوشمند")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)

        if (isRunning) {
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "قطع اتصال (خروج)",
                stopPendingIntent
            )
        }

        return builder.build()
    }

    private fun isIpAddress(host: String): Boolean {
        return try {
            val parts = host.split(".")
            if (parts.size == 4) {
                parts.all {
                    val num = it.toInt()
                    num in 0..255
                }
            } else {
                host.contains(":")
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Resolves the V2Ray server name, trying in order the system resolver, Cloudflare's JSON DoH
     * API and Google's JSON API. The two APIs are reached by IP literal, so they need no prior
     * lookup. The first usable address wins; null means every step failed.
     */
    private fun resolveV2rayHostSecurely(hostName: String): String? {
        // 1. Try standard DNS resolution first
        try {
            val addresses = InetAddress.getAllByName(hostName)
            if (addresses.isNotEmpty()) {
                val ip = addresses[0].hostAddress
                if (ip != null && ip.isNotEmpty()) return ip
            }
        } catch (e: Exception) {
            Log.w(TAG, "Standard DNS failed for $hostName, trying Cloudflare Secure DNS API", e)
        }

        // 2. Try Cloudflare DoH JSON API IPv4 (1.1.1.1) — bypass system DNS completely
        try {
            val url = "https://1.1.1.1/dns-query?name=$hostName&type=A"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/dns-json")
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val jsonObj = JSONObject(bodyStr)
                    val answerArray = jsonObj.optJSONArray("Answer")
                    if (answerArray != null && answerArray.length() > 0) {
                        for (i in 0 until answerArray.length()) {
                            val item = answerArray.getJSONObject(i)
                            // A missing type field defaults to 1, so such answers are treated as A
                            // records; other record types such as CNAME are skipped and the loop
                            // keeps looking for an A record.
                            val type = item.optInt("type", 1)
                            if (type == 1) { // A record
                                val ipAddress = item.optString("data", "")
                                if (ipAddress.isNotEmpty()) {
                                    Log.i(TAG, "Cloudflare Secure DNS resolved $hostName to $ipAddress")
                                    return ipAddress
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cloudflare Secure DNS JSON resolve failed for $hostName", e)
        }

        // 3. Try Google DoH JSON API fallback (8.8.8.8) — bypass system DNS
        try {
            val url = "https://8.8.8.8/resolve?name=$hostName&type=A"
            val request = Request.Builder()
                .url(url)
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val jsonObj = JSONObject(bodyStr)
                    val answerArray = jsonObj.optJSONArray("Answer")
                    if (answerArray != null && answerArray.length() > 0) {
                        for (i in 0 until answerArray.length()) {
                            val item = answerArray.getJSONObject(i)
                            // Same selection as the Cloudflare step: the first answer whose type
                            // is 1, or whose type is missing, with non-empty data is returned.
                            val type = item.optInt("type", 1)
                            if (type == 1) { // A record
                                val ipAddress = item.optString("data", "")
                                if (ipAddress.isNotEmpty()) {
                                    Log.i(TAG, "Google Secure DNS resolved $hostName to $ipAddress")
                                    return ipAddress
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Google Secure DNS JSON resolve failed for $hostName", e)
        }

        // 4. Nothing resolved; the caller falls back to the host name
        return null
    }
}
