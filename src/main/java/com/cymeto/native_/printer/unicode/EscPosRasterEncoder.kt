/*
 * Frames packed monochrome rows as a GS v 0 raster command: four command bytes, then the width in
 * bytes and the height in dots, each as little-endian 16 bits, then the row data.
 */
package com.cymeto.native_.printer.unicode

import java.io.ByteArrayOutputStream

/** GS v 0 raster command for ESC/POS thermal printers. */
object EscPosRasterEncoder {

    fun encodeGsV0(mono: MonochromeConverter.Result): ByteArray {
        val out = ByteArrayOutputStream(mono.packedRows.size + 8)
        out.write(0x1D)
        out.write(0x76)
        out.write(0x30)
        out.write(0x00)
        // For example, 72 bytes per row is written as 0x48 then 0x00.
        out.write(mono.bytesPerRow and 0xFF)
        out.write((mono.bytesPerRow shr 8) and 0xFF)
        out.write(mono.height and 0xFF)
        out.write((mono.height shr 8) and 0xFF)
        out.write(mono.packedRows)
        return out.toByteArray()
    }
}
