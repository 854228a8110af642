/*
 * React Native's host activity for the JS component main. On first creation and on every new
 * intent, it passes an intent carrying the QR-order View action to QrNotificationActionReceiver.
 */
package com.syravel

import android.content.Intent
import android.os.Bundle
import com.cymeto.native_.printing.QrNotificationActionReceiver
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleQrNotificationAction(intent)
    }

    /**
     * Covers the reused-activity path, where onCreate does not run again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleQrNotificationAction(intent)
    }

    /** A QR-order notification's View action opens this activity; the receiver records it for JS. */
    private fun handleQrNotificationAction(intent: Intent?) {
        if (intent?.action == QrNotificationActionReceiver.ACTION_VIEW_QR_ORDER) {
            QrNotificationActionReceiver().onReceive(this, intent)
        }
    }
}
