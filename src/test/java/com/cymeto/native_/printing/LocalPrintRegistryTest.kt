/*
 * Exercises LocalPrintRegistry, a shared object that keeps one print state per trimmed key in
 * SharedPreferences, plus a separate in-memory in-flight guard. stored writes raw records under
 * the "rec:" prefix so tests can set states and timestamps directly. The tests pin which updates
 * win: printed is final, printing counts only for 90 seconds, and blank keys are not tracked.
 */
package com.cymeto.native_.printing

import android.content.Context
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalPrintRegistryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val reg = LocalPrintRegistry

    /** A record as an earlier process left it. */
    private fun stored(key: String, json: String) =
        ctx.getSharedPreferences("cymeto_local_print_registry_v1", Context.MODE_PRIVATE)
            .edit().putString("rec:$key", json).commit()

    @After
    fun release() = reg.releaseInFlight("k1")

    @Test
    fun printedIsFinal() {
        reg.markFailed(ctx, "k", "paper out")
        // Keys are trimmed, so " k " marks the same record; no later mark or sync, even one with a
        // later timestamp, undoes PRINTED.
        reg.markPrinted(ctx, " k ", "j1")
        reg.markPrinting(ctx, "k")
        reg.markFailed(ctx, "k", "x")
        reg.syncFromJs(ctx, "k", "pending", null, Long.MAX_VALUE)
        assertTrue(reg.isPrinted(ctx, "k"))
        assertTrue(reg.isPrintedOrActivelyPrinting(ctx, "k"))
    }

    @Test
    fun printingGoesStaleAfter90Seconds() {
        val now = System.currentTimeMillis()
        reg.markPrinting(ctx, "a")
        assertTrue(reg.isPrintedOrActivelyPrinting(ctx, "a"))
        // A PRINTING record from 60 s ago is still active and one from 91 s ago is stale; an
        // unknown status and FAILED never count.
        stored("b", """{"status":"PRINTING","updatedAt":${now - 60_000}}""")
        assertTrue(reg.isPrintedOrActivelyPrinting(ctx, "b"))
        stored("c", """{"status":"PRINTING","updatedAt":${now - 91_000}}""")
        assertFalse(reg.isPrintedOrActivelyPrinting(ctx, "c"))
        stored("d", """{"status":"DONE"}""")
        assertFalse(reg.isPrintedOrActivelyPrinting(ctx, "d"))
        reg.markFailed(ctx, "e")
        assertFalse(reg.isPrintedOrActivelyPrinting(ctx, "e"))
    }

    @Test
    fun syncFromJsRules() {
        val now = System.currentTimeMillis()
        stored("s", """{"status":"PRINTING","updatedAt":${now - 100_000}}""")
        reg.syncFromJs(ctx, "s", "done", null, now)
        // A PRINTING sync stamped 200 s ago does not make the key active.
        reg.syncFromJs(ctx, "s", "PRINTING", null, now - 200_000)
        assertFalse(reg.isPrintedOrActivelyPrinting(ctx, "s"))
        reg.syncFromJs(ctx, "s", "failed", null, now - 200_000)
        // Status text is trimmed and matched in any case, so " printing " counts.
        reg.syncFromJs(ctx, "s", " printing ", null, now)
        assertTrue(reg.isPrintedOrActivelyPrinting(ctx, "s"))
        // PRINTED is accepted even with an old timestamp.
        reg.syncFromJs(ctx, "s", "printed", null, now - 200_000)
        assertTrue(reg.isPrinted(ctx, "s"))
        reg.syncFromJs(ctx, " ", "PRINTED", null, now)
        assertFalse(reg.isPrinted(ctx, " "))
    }

    @Test
    fun inFlightGuard() {
        assertTrue(reg.tryAcquireInFlight("k1"))
        // In-flight keys are trimmed too; a blank key is never held, so each attempt on it
        // succeeds.
        assertFalse(reg.tryAcquireInFlight(" k1 "))
        reg.releaseInFlight(" k1")
        assertTrue(reg.tryAcquireInFlight("k1"))
        assertTrue(reg.tryAcquireInFlight(" "))
        assertTrue(reg.tryAcquireInFlight(" "))
    }
}
