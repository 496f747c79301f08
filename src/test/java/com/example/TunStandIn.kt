package com.example

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the TUN device, which Robolectric does not have: establish() hands the service one
 * end of a connected pair of loopback UDP sockets, so each read gets one whole packet as on a TUN,
 * and the test reads and writes packets at the other end ([device]). The String overloads, which
 * need Android's address parser, and addDisallowedApplication, which needs the package service,
 * only return the builder.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val service = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val test = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        service.connect(test.localAddress)
        test.connect(service.localAddress)
        device = test
        val fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(service) as FileDescriptor
        val placeholder = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY)
        return object : ParcelFileDescriptor(placeholder) {
            override fun getFileDescriptor(): FileDescriptor = fd

            override fun close() {
                service.close()
                placeholder.close()
            }
        }
    }

    companion object {
        /** The test's end of the TUN device of the last establish(). */
        @Volatile
        var device: DatagramChannel? = null

        /** Writes one packet into the tunnel and waits up to [millis] for one to come back. */
        fun exchange(packet: ByteArray, millis: Long = 8000): ByteArray? {
            val channel = device ?: return null
            channel.write(ByteBuffer.wrap(packet))
            channel.configureBlocking(false)
            val buffer = ByteBuffer.allocate(4096)
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                if (channel.read(buffer) > 0) return buffer.array().copyOf(buffer.position())
                Thread.sleep(20)
            }
            return null
        }
    }
}
