package com.example.testing

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A stand-in from stubs/ (or coturn for STUN) run as a child process on 127.0.0.1 for a test.
 * Its stderr goes to target/stubs/<name>.log; its stdout lines after the port can be awaited.
 *
 *     StubServer.start("provisioning_backend.py", "--token", "t", "--account", "identifier=a,...").use { ... }
 */
class StubServer private constructor(private val process: Process, name: String, knownPort: Int = 0) : AutoCloseable {
    private val lines = LinkedBlockingQueue<String>()
    val port: Int
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        Thread {
            process.inputStream.bufferedReader().forEachLine { lines.put(it) }
            lines.put(EOF)
        }.apply { isDaemon = true }.start()
        port = if (knownPort > 0) knownPort else awaitLine(STARTUP_MS) { true }?.trim()?.toIntOrNull()
            ?: run { close(); error("stub $name did not print its port; see target/stubs/$name.log") }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    /** host:port for SipCredentials.stunServer / StunClient when started by [stun]. */
    val stunServer: String get() = "127.0.0.1:$port"

    /** Writes one control line to the stub's stdin (the PBX takes e.g. "call 1001"). */
    fun send(command: String) {
        process.outputStream.write("$command\n".toByteArray())
        process.outputStream.flush()
    }

    /** The next stdout line that [match] accepts within [timeoutMs], skipping others; null on timeout or exit. */
    fun awaitLine(timeoutMs: Long = 5_000, match: (String) -> Boolean): String? {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (true) {
            val line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: return null
            if (line === EOF) { lines.put(EOF); return null }
            if (match(line)) return line
        }
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    companion object {
        private const val STARTUP_MS = 15_000L
        private const val STUN = "stun"
        private val EOF = String(charArrayOf('\u0000'))

        private fun logFile(name: String): File =
            File("target/stubs").apply { mkdirs() }.resolve("$name.log")

        private fun stubsDir(): File =
            generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .map { File(it, "stubs") }
                .firstOrNull { File(it, "stubcommon.py").isFile }
                ?: error("stubs/ not found above ${System.getProperty("user.dir")}")

        /** Starts stubs/[script] with --port 0 --die-with-stdin and [args]; returns once it printed its port. */
        fun start(script: String, vararg args: String): StubServer {
            val command = listOf("python3", File(stubsDir(), script).path, "--port", "0", "--die-with-stdin") + args
            val process = ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.to(logFile(script.removeSuffix(".py"))))
                .start()
            return StubServer(process, script.removeSuffix(".py"))
        }

        /** Starts coturn's turnserver as a STUN-only server on a free loopback UDP port ([stunServer]). */
        fun stun(): StubServer {
            val port = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
            val process = ProcessBuilder(
                "turnserver", "-n", "--stun-only", "--listening-ip=127.0.0.1", "--listening-port=$port",
                "--no-cli", "--no-tls", "--no-dtls", "--log-file=stdout", "--simple-log",
                "--pidfile=${File(logFile(STUN).parentFile, "turnserver-$port.pid").path}"
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.to(logFile(STUN))).start()
            val server = StubServer(process, STUN, port)
            if (!answersBinding(port)) { server.close(); error("turnserver did not answer on $port") }
            return server
        }

        private fun answersBinding(port: Int): Boolean = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
            socket.soTimeout = 250
            // A bare RFC 5389 Binding request: type 0x0001, length 0, magic cookie, 12-byte transaction id.
            val request = byteArrayOf(0, 1, 0, 0, 0x21, 0x12, 0xA4.toByte(), 0x42) + ByteArray(12) { it.toByte() }
            repeat((STARTUP_MS / 250).toInt()) {
                socket.send(DatagramPacket(request, request.size, InetAddress.getLoopbackAddress(), port))
                try {
                    socket.receive(DatagramPacket(ByteArray(512), 512))
                    return true
                } catch (_: SocketTimeoutException) {
                }
            }
            false
        }
    }
}
