/*
 * Checks PrintRenderer.decideBitmap for each RenderMode on ASCII, accented Latin and Devanagari
 * samples, using profiles resolved by PrinterProfiles.resolve for 32 columns.
 */
package com.cymeto.native_.printer.unicode

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintRendererTest {
    /** Built as UnicodePrintRuntime.rendererFor builds it. */
    private fun decide(mode: RenderMode, printer: String?, text: String) =
        PrintRenderer(null, PrinterProfiles.resolve(printer, 32), UnicodePrintConfig(renderMode = mode), null)
            .decideBitmap(text)

    @Test
    fun decideBitmapFollowsTheModeTheScriptAndTheProfile() {
        val texts = listOf("Tea", "Café", "पनीर")
        val expected = mapOf(
            RenderMode.TEXT_ONLY to listOf(false, false, false),
            RenderMode.BITMAP_ONLY to listOf(true, true, true),
            RenderMode.AUTO to listOf(false, false, true),
        )
        // With no printer name, TEXT_ONLY never chooses a bitmap, BITMAP_ONLY always does, and
        // AUTO does only for the Devanagari sample.
        for ((mode, want) in expected) assertEquals("$mode", want, texts.map { decide(mode, null, it) })
        // Latin text needs a bitmap only on a printer without a Unicode font.
        assertEquals(listOf(false, true, true), texts.map { decide(RenderMode.AUTO_BITMAP_FOR_UNICODE, "XP-58", it) })
        // The Epson TM-T82 profile keeps Café as text where XP-58 does not; ASCII stays text and
        // Devanagari is a bitmap on both.
        assertEquals(listOf(false, false, true), texts.map { decide(RenderMode.AUTO_BITMAP_FOR_UNICODE, "Epson TM-T82", it) })
    }
}
