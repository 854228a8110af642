package com.cymeto.native_.printer

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrintQueueTest {
    /** A LAN printer that keeps each connection's bytes apart, so the test can drop a pooled connection. */
    private class Printer : AutoCloseable {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val conns = CopyOnWriteArrayList<Pair<Socket, ByteArrayOutputStream>>()
        val address = "tcp://127.0.0.1:${server.localPort}"

        init {
            thread(isDaemon = true) {
                while (true) {
                    val s = try { server.accept() } catch (_: Exception) { break }
                    val got = ByteArrayOutputStream().also { conns.add(s to it) }
                    thread(isDaemon = true) {
                        val buf = ByteArray(4096)
                        while (true) {
                            val n = try { s.getInputStream().read(buf) } catch (_: Exception) { -1 }
                            if (n < 0) break
                            synchronized(got) { got.write(buf, 0, n) }
                        }
                    }
                }
            }
        }

        fun texts() = conns.map { (_, got) -> synchronized(got) { got.toString("ISO-8859-1") } }

        fun await(text: String) {
            val deadline = System.currentTimeMillis() + 10_000
            while (texts().lastOrNull() != text && System.currentTimeMillis() < deadline) Thread.sleep(5)
            assertEquals(text, texts().last())
        }

        /** Resets (RST) or closes (FIN) the newest connection; the pool still holds its socket. */
        fun drop(reset: Boolean) {
            conns.last().first.apply { if (reset) setSoLinger(true, 0) }.close()
            Thread.sleep(50)
        }

        override fun close() = server.close()
    }

    @Test
    fun retriesFollowTheJobButNeverAfterAPartialWrite() = runBlocking {
        val queue = PrintQueue(ConnectionPool(RuntimeEnvironment.getApplication()))
        Printer().use { p ->
            suspend fun send(text: String, retries: Int) = queue.enqueueAndAwait(text.toByteArray(Charsets.ISO_8859_1), p.address, retries)

            assertTrue(send("A", 0).isSuccess)
            p.await("A")
            p.drop(reset = true)
            // A bill (no retries) on a dead socket fails and is not resent.
            val bill = send("B", 0).exceptionOrNull()
            assertTrue("$bill", bill != null && bill !is PartialWriteException)

            assertTrue(send("C", 0).isSuccess)
            p.await("C")
            p.drop(reset = true)
            // A KOT (1 retry) reconnects and is sent again.
            assertTrue(send("K", 1).isSuccess)
            p.await("K")

            // After a FIN the first 1024-byte chunk still goes out, the second fails: part is on paper, no retry.
            p.drop(reset = false)
            val partial = send("D".repeat(3000), 1).exceptionOrNull()
            assertTrue("$partial", partial is PartialWriteException && partial.bytesWritten == 1024)

            assertTrue(send("E", 0).isSuccess)
            p.await("E")
            assertEquals(listOf("A", "C", "K", "E"), p.texts())
        }
    }
}
