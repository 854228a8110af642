/*
 * Keeps a print status for each dispatch key as a small JSON record in SharedPreferences,
 * alongside an in-memory set that keeps two threads of one process from printing the same key at
 * once. A PRINTED record is sticky: markPrinting, markFailed and syncFromJs leave it alone, and
 * only markPrinted writes over any status. A PRINTING record counts as active only until it goes
 * stale, so a crashed print does not block the key forever.
 */
package com.cymeto.native_.printing

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import java.util.Collections

/**
 * Device-local print status per dispatch key, plus an in-process in-flight guard.
 */
object LocalPrintRegistry {
  private const val TAG = "CymeTo_LocalPrintRegistry"

  private const val PREFS = "cymeto_local_print_registry_v1"
  /**
   * A PRINTING record is stale once strictly more than this has passed; with updatedAt 1,000 and
   * now 91,001 the gap is 90,001, so it is stale.
   */
  private const val STALE_PRINTING_MS = 90_000L

  /**
   * Held only in memory, so it is empty after a restart and is not shared with other processes.
   */
  private val inFlightKeys = Collections.synchronizedSet(mutableSetOf<String>())

  enum class Status {
    PENDING,
    PRINTING,
    PRINTED,
    FAILED,
  }

  private data class Record(
    val key: String,
    val status: Status,
    val updatedAt: Long,
    val printJobId: String? = null,
    val reason: String? = null,
  )

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun recordKey(dispatchKey: String): String = "rec:" + dispatchKey.trim()

  /**
   * Returns null for a blank key, for a missing entry, or when the JSON or the status name does
   * not parse, since valueOf throws on unknown names. Missing fields fall back to PENDING and 0.
   */
  private fun readRecord(context: Context, dispatchKey: String): Record? {
    val key = dispatchKey.trim()
    if (key.isBlank()) return null
    val raw = prefs(context).getString(recordKey(key), null) ?: return null
    return try {
      val o = JSONObject(raw)
      Record(
        key = key,
        status = Status.valueOf(o.optString("status", Status.PENDING.name)),
        updatedAt = o.optLong("updatedAt", 0L),
        printJobId = o.optString("printJobId", "").trim().takeIf { it.isNotBlank() },
        reason = o.optString("reason", "").trim().takeIf { it.isNotBlank() },
      )
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Blank job ids and reasons are left out, which readRecord turns back into null; apply() writes
   * to disk in the background, but later reads in this process already see the new value.
   */
  private fun writeRecord(context: Context, record: Record) {
    val key = record.key.trim()
    if (key.isBlank()) return
    val o = JSONObject()
      .put("status", record.status.name)
      .put("updatedAt", record.updatedAt)
    if (!record.printJobId.isNullOrBlank()) o.put("printJobId", record.printJobId)
    if (!record.reason.isNullOrBlank()) o.put("reason", record.reason)
    prefs(context).edit().putString(recordKey(key), o.toString()).apply()
  }

  private fun isStalePrinting(record: Record, now: Long): Boolean {
    return record.status == Status.PRINTING && now - record.updatedAt > STALE_PRINTING_MS
  }

  fun isPrinted(context: Context, dispatchKey: String): Boolean {
    return readRecord(context, dispatchKey)?.status == Status.PRINTED
  }

  /** True if this key is recorded as printed, or as printing and not yet stale. */
  fun isPrintedOrActivelyPrinting(context: Context, dispatchKey: String): Boolean {
    val rec = readRecord(context, dispatchKey) ?: return false
    if (rec.status == Status.PRINTED) return true
    if (rec.status == Status.PRINTING) return !isStalePrinting(rec, System.currentTimeMillis())
    return false
  }

  /**
   * Reserve an in-process print slot. Returns false if this key is already held.
   */
  fun tryAcquireInFlight(dispatchKey: String): Boolean {
    val key = dispatchKey.trim()
    // A blank key is always granted and never stored, so it excludes nothing.
    if (key.isBlank()) return true
    // The check and the add run under one lock so two callers cannot both see the key as absent.
    synchronized(inFlightKeys) {
      if (key in inFlightKeys) return false
      inFlightKeys.add(key)
      return true
    }
  }

  fun releaseInFlight(dispatchKey: String) {
    val key = dispatchKey.trim()
    if (key.isBlank()) return
    synchronized(inFlightKeys) { inFlightKeys.remove(key) }
  }

  fun markPrinting(context: Context, dispatchKey: String, printJobId: String? = null) {
    val key = dispatchKey.trim()
    if (key.isBlank()) return
    // An existing PRINTED status is not downgraded; a missing job id keeps the one already stored.
    if (isPrinted(context, key)) return
    val prev = readRecord(context, key)
    writeRecord(
      context,
      Record(
        key = key,
        status = Status.PRINTING,
        updatedAt = System.currentTimeMillis(),
        printJobId = printJobId ?: prev?.printJobId,
      ),
    )
  }

  /**
   * Unlike the other writers, this replaces any record and drops a stored reason and job id.
   */
  fun markPrinted(context: Context, dispatchKey: String, printJobId: String? = null) {
    val key = dispatchKey.trim()
    if (key.isBlank()) return
    writeRecord(
      context,
      Record(
        key = key,
        status = Status.PRINTED,
        updatedAt = System.currentTimeMillis(),
        printJobId = printJobId,
      ),
    )
  }

  fun markFailed(context: Context, dispatchKey: String, reason: String? = null, printJobId: String? = null) {
    val key = dispatchKey.trim()
    if (key.isBlank()) return
    if (isPrinted(context, key)) return
    writeRecord(
      context,
      Record(
        key = key,
        status = Status.FAILED,
        updatedAt = System.currentTimeMillis(),
        printJobId = printJobId,
        reason = reason?.take(160),
      ),
    )
  }

  /** Applies a status reported from JS; never overrides a PRINTED record. */
  fun syncFromJs(context: Context, dispatchKey: String, status: String, printJobId: String?, updatedAt: Long) {
    val key = dispatchKey.trim()
    if (key.isBlank()) return
    val normalized =
      try {
        Status.valueOf(status.trim().uppercase())
      } catch (_: Exception) {
        return
      }
    val existing = readRecord(context, key)
    // A PRINTED record wins over anything JS reports.
    if (existing?.status == Status.PRINTED) return
    // A report is skipped only if it has the same status and is no newer. With PRINTING stored at
    // 5,000, PRINTING at 4,000 is skipped, but FAILED at 4,000 is written.
    if (existing != null && existing.updatedAt >= updatedAt && existing.status == normalized) return
    writeRecord(
      context,
      Record(
        key = key,
        status = normalized,
        updatedAt = updatedAt.coerceAtMost(System.currentTimeMillis()),
        printJobId = printJobId?.trim()?.takeIf { it.isNotBlank() } ?: existing?.printJobId,
        reason = existing?.reason,
      ),
    )
  }

  fun logEvent(
    event: String,
    source: String,
    orderId: String? = null,
    dispatchKey: String? = null,
    jobId: String? = null,
    extra: Map<String, String> = emptyMap(),
  ) {
    // Builds one line of space-separated key=value pairs after a fixed tag. Blank optional fields
    // are left out, and extra pairs follow in the map's iteration order without escaping.
    val sb = StringBuilder()
    sb.append("[QRKOT_EVT] ")
    sb.append("event=").append(event)
    sb.append(" source=").append(source)
    if (!orderId.isNullOrBlank()) {
      sb.append(" orderId=").append(orderId)
    }
    if (!dispatchKey.isNullOrBlank()) {
      sb.append(" dispatchKey=").append(dispatchKey)
    }
    if (!jobId.isNullOrBlank()) {
      sb.append(" printJobId=").append(jobId)
    }
    extra.forEach { (k, v) -> sb.append(' ').append(k).append('=').append(v) }
    Log.i(TAG, sb.toString())
  }
}
