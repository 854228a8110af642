/*
 * Runs one notification print pass with only a reason.
 */
package com.cymeto.native_.printing

import android.content.Context

suspend fun processOnceBody(context: Context, reason: String) {
    QrKotNativeWorker.processNotificationPrintAction(context, null, null, null, reason)
}
