package com.cymeto.native_

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** A LAN printer on 127.0.0.1 that records every byte it receives; its address is the app's `tcp://` form. */
class TestPrinter : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val received = ByteArrayOutputStream()
    val address = "tcp://127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) {
                    socket.getInputStream().use { input ->
                        val buf = ByteArray(4096)
                        while (true) {
                            val n = try { input.read(buf) } catch (_: Exception) { -1 }
                            if (n < 0) break
                            synchronized(received) { received.write(buf, 0, n) }
                        }
                    }
                }
            }
        }
    }

    fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }

    /** The received bytes as ISO-8859-1 text, so ESC/POS commands can be searched for as strings. */
    fun text(): String = String(bytes(), Charsets.ISO_8859_1)

    override fun close() = server.close()
}

/** The POS backend stand-in (stubs/pos-backend.js) on a free port, serving [dataJson]. */
class TestBackend(dataJson: String) : AutoCloseable {
    private val dataFile = File.createTempFile("backend", ".json").apply { writeText(dataJson) }
    private val process = ProcessBuilder("node", "stubs/pos-backend.js", dataFile.path, "0")
        .redirectErrorStream(true).start()
    private val output = process.inputStream.bufferedReader()
    val baseUrl: String = Regex("http://127\\.0\\.0\\.1:\\d+").find(output.readLine())!!.value
    val log = mutableListOf<String>()

    init {
        thread(isDaemon = true) { output.forEachLine { synchronized(log) { log.add(it) } } }
    }

    fun requests(): List<String> = synchronized(log) { log.toList() }

    override fun close() {
        process.destroy()
        dataFile.delete()
    }
}
