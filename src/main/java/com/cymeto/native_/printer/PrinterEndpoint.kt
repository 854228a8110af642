package com.cymeto.native_.printer

/** Parse a stored printer address into either a Bluetooth MAC or a raw IP:port. */
data class PrinterEndpoint(val kind: Kind, val mac: String = "", val host: String = "", val port: Int = 9100) {
    enum class Kind { BLUETOOTH, TCP }

    /** Stable key for connection pooling. */
    val poolKey: String
        get() = if (kind == Kind.BLUETOOTH) mac else "tcp://$host:$port"

    companion object {
        private val IPV4 = Regex("""^(\d{1,3}\.){3}\d{1,3}(:\d{1,5})?$""")

        /**
         * Inputs:
         * - "AA:BB:CC:DD:EE:FF" (or any non-IPv4 string) → Bluetooth, uppercased.
         * - "192.168.1.100"            → TCP 9100.
         * - "192.168.1.100:9100"       → TCP custom port.
         * - "tcp://host:port"          → TCP.
         * - "wifi://host:port", "lan://host:port" → TCP, aliases for "tcp://".
         */
        fun parse(raw: String): PrinterEndpoint {
            val s = raw.trim()
            // Blank input becomes Bluetooth with an empty MAC, not an error.
            if (s.isEmpty()) return PrinterEndpoint(Kind.BLUETOOTH, "")

            val lower = s.lowercase()
            if (lower.startsWith("tcp://") || lower.startsWith("wifi://") || lower.startsWith("lan://")) {
                // The host keeps its original case; only the scheme check ignores case.
                val rest = s.substringAfter("://").trim()
                val host = rest.substringBefore(":").trim()
                val port = if (rest.contains(":")) {
                    // A non-numeric port falls back to 9100; out-of-range numbers clamp, so 70000
                    // becomes 65535.
                    rest.substringAfter(":").toIntOrNull()?.coerceIn(1, 65535) ?: 9100
                } else {
                    9100
                }
                return PrinterEndpoint(Kind.TCP, host = host, port = port)
            }

            if (IPV4.matches(s)) {
                val host = s.substringBefore(":")
                val port = if (s.contains(":")) s.substringAfter(":").toIntOrNull()?.coerceIn(1, 65535) ?: 9100 else 9100
                return PrinterEndpoint(Kind.TCP, host = host, port = port)
            }

            // Every other string, hostnames included, is treated as a MAC.
            return PrinterEndpoint(Kind.BLUETOOTH, mac = s.uppercase())
        }

        /** True if the value parses as an IP-style endpoint. */
        fun isTcp(raw: String): Boolean = parse(raw).kind == Kind.TCP
    }
}
