/*
 * Reports a send that stopped partway, keeping the bytes sent and the total.
 */
package com.cymeto.native_.printer

class PartialWriteException(
    val bytesWritten: Int,
    val totalBytes: Int,
    cause: Throwable? = null,
) : Exception("Partial write: $bytesWritten/$totalBytes bytes already on wire", cause) {

    /**
     * Returns 0.0 when the total is zero or negative, avoiding division by zero.
     */
    fun getDeliveredFraction(): Double =
        if (totalBytes <= 0) 0.0 else bytesWritten.toDouble() / totalBytes.toDouble()
}
