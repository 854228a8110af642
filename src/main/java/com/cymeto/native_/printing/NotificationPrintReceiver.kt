/*
 * Handles Firebase push messages for QR orders: it filters out fallback-only and non-order
 * messages, then decides whether the user should see an alert for this dispatch. For an alert it
 * speaks a Hindi announcement and posts a high-priority notification with View and Print actions.
 * It always caches the print context, and starts the KOT print foreground service whenever the app
 * is not flagged as foreground. Mute, sound, vibration, voice, repeat and foreground flags all
 * live in one private preferences file, which the companion also exposes to other classes.
 * Notification channel ids encode the sound and vibration choice, and one text-to-speech engine is
 * kept in a companion field for reuse across messages.
 */
package com.cymeto.native_.printing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.syravel.MainActivity
import com.syravel.R
import java.util.Locale

class NotificationPrintReceiver : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    // A message flagged as fallback-only returns before any wake lock, cache write or service
    // start.
    if (data["fallbackNotificationOnly"] == "true") return

    val type = data["type"]?.uppercase(Locale.US)
    // The type is upper-cased with Locale.US, so "qr_order" matches too. Any non-blank printJobId
    // also counts as an order whatever the type.
    val isQrOrder = type == "QR_ORDER" || type == "NEW_QR_ORDER" || !data["printJobId"].isNullOrBlank()
    if (!isQrOrder) return
    val suppressUserAlert = shouldSuppressUserAlert(data)
    // Because of the short circuit, a suppressed retry never reaches the dedupe check, so it
    // neither reads nor records a dedupe timestamp.
    val showUserAlert = !suppressUserAlert && shouldShowUserAlertOnce(data)

    // A 90-second partial wake lock covers the speech, the notification and the service start. The
    // lock releases itself at that timeout.
    holdWakeLock(this, "fcm", 90_000L)
    // Muting stops the alert sound and voice only, never the popup or the printing.
    val soundMuted = isFeedbackMuted()
    if (showUserAlert && !soundMuted && areVoiceAnnouncementsEnabled()) {
      speakKotOrder(data)
    }
    // The cache is written whether or not an alert is shown, so deduped and retry messages still
    // update the last print context.
    cacheNotificationPrintContext(data)
    // Visible popup first, then the background print service.
    if (showUserAlert) {
      showQrOrderNotification(data)
    }
    // The foreground flag defaults to false when unset, so the service is then started.
    if (!isAppForeground()) {
      startPrintForegroundService(data)
    }
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    Log.i("CymeTo_FCM", "FCM token refreshed: length=${token.length}")
  }

  private fun shouldSuppressUserAlert(data: Map<String, String>): Boolean {
    // A missing deliveryMode yields null, and the comparison with true turns that into false.
    if (data["suppressUserAlert"] == "true") return true
    val mode = data["deliveryMode"]
    return mode?.equals("retry", ignoreCase = true) == true
  }

  private fun alertDedupeKey(data: Map<String, String>): String {
    // Key priority is dispatchKey, then printJobId, then orderId, each trimmed. If all three are
    // blank the result is an empty string, which the caller treats as no key.
    data["dispatchKey"]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    data["printJobId"]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    return data["orderId"]?.trim()?.takeIf { it.isNotBlank() } ?: ""
  }

  private fun shouldShowUserAlertOnce(data: Map<String, String>): Boolean {
    val key = alertDedupeKey(data)
    // With no key, every message alerts and nothing is stored.
    if (key.isBlank()) return true
    val pref = getSharedPreferences(PREFS, MODE_PRIVATE)
    val storageKey = ALERT_DEDUPE_PREFIX + key
    val now = System.currentTimeMillis()
    val lastShown = pref.getLong(storageKey, 0L)
    // Example: shown at time T, the same key returns false at T+23h and shows again at T+25h,
    // overwriting the timestamp. A stored 0 means never shown. Entries here are overwritten, never
    // removed.
    if (lastShown > 0L && now - lastShown < ALERT_DEDUPE_TTL_MS) {
      return false
    }
    // apply() writes to disk asynchronously, but the in-memory preferences hold the new value at
    // once for the next message.
    pref.edit().putLong(storageKey, now).apply()
    return true
  }

  /**
   * A null map gives an intent with no extras. Any exception from the start, such as the system
   * refusing it, is logged and swallowed so the notification path still completes.
   */
  private fun startPrintForegroundService(data: Map<String, String>? = null) {
    try {
      val intent = Intent(this, QrKotPrintForegroundService::class.java).apply {
        if (data != null) {
          putExtra("printJobId", data["printJobId"])
          putExtra("orderId", data["orderId"])
          putExtra("kotPayload", data["kotPayload"])
          putExtra("reason", "fcm_native_wakeup")
        }
      }
      // From API 26, starting a service from the background needs startForegroundService, which
      // obliges the service to call startForeground soon after.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent)
      } else {
        startService(intent)
      }
    } catch (err: Exception) {
      Log.w("CymeTo_FCM", "KOT print service start failed: ${err.message}")
    }
  }

  private fun speakKotOrder(data: Map<String, String>) {
    // Speech is skipped while the app is flagged foreground, even when the caller's mute and voice
    // checks passed.
    if (isAppForeground()) return
    // A voiceMessage from the sender wins; otherwise a Hindi phrase is built from the order
    // fields.
    val message = data["voiceMessage"]?.trim()
      ?.takeIf { it.isNotBlank() }
      ?: buildHindiAlertMessage(data)
    ensureTtsReady { engine ->
      playChimeThenSpeak(engine, message)
    }
  }

  /**
   * An existing shared engine gets its voice settings reapplied and runs onReady at once. A new
   * engine runs onReady only after successful initialization.
   */
  private fun ensureTtsReady(onReady: (TextToSpeech) -> Unit) {
    tts?.let {
      configureTts(it)
      onReady(it)
      return
    }
    // The init listener reads the field rather than a local, because the field is assigned only
    // after the constructor returns. If the field was cleared in the meantime, the callback does
    // nothing.
    tts = TextToSpeech(applicationContext) { status ->
      val engine = tts ?: return@TextToSpeech
      // A failed engine is dropped, so the next order creates a new one instead of reusing it.
      if (status != TextToSpeech.SUCCESS) {
        tts = null
        engine.shutdown()
        return@TextToSpeech
      }
      configureTts(engine)
      onReady(engine)
    }
  }

  private fun configureTts(engine: TextToSpeech) {
    engine.setLanguage(Locale.forLanguageTag("hi-IN"))
    engine.setSpeechRate(0.90f)
    engine.setPitch(1.0f)
    // voices can be null on some engines, and orEmpty turns that into an empty list.
    val voices = engine.voices.orEmpty()
    // The first Hindi voice whose name has a female marker is chosen (case-insensitive), else any
    // Hindi voice. With neither, the voice picked by setLanguage is kept.
    val hindiFemale = voices.firstOrNull {
      it.locale.language == "hi" && (
        it.name.contains("female", true) ||
          it.name.contains("-f-", true) ||
          it.name.contains("_f_", true)
        )
    } ?: voices.firstOrNull {
      it.locale.language == "hi"
    }
    if (hindiFemale != null) {
      engine.setVoice(hindiFemale)
    }
  }

  private fun playChimeThenSpeak(engine: TextToSpeech, text: String) {
    // Speech starts 300 ms later on the main thread. QUEUE_FLUSH drops anything still being spoken
    // from an earlier order.
    Handler(Looper.getMainLooper()).postDelayed({
      val utteranceId = "kot-order-${System.currentTimeMillis()}"
      engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
      // With the repeat preference set, the same text is queued again 15 seconds after the first
      // speak call. The repeat uses QUEUE_ADD and an id derived from the first, so it waits behind
      // anything playing.
      if (isRepeatQrVoiceOnce()) {
        Handler(Looper.getMainLooper()).postDelayed({
          engine.speak(text, TextToSpeech.QUEUE_ADD, null, "kot-order-repeat-$utteranceId")
        }, 15_000)
      }
    }, 300)
  }

  /**
   * "Table 5" becomes "5" and "T12" becomes "12"; a T not followed by a number ("Terrace 2") stays.
   * A bare "Table" strips to blank and falls back to "Table".
   */
  private fun tableNumberForVoice(raw: String?): String {
    val table = raw?.trim().orEmpty()
    // Null or whitespace-only input gives an empty string, so callers leave out the table phrase.
    if (table.isBlank()) return ""
    return table
      .replace(Regex("^table\\s*", RegexOption.IGNORE_CASE), "")
      .replace(Regex("^t\\s*(?=\\d)", RegexOption.IGNORE_CASE), "")
      .trim()
      .ifBlank { table }
  }

  /**
   * orderEvent picks the template; a missing or unknown event falls through to the generic QR
   * order text. voiceItemSummary takes precedence over itemSummary.
   */
  private fun buildHindiAlertMessage(data: Map<String, String>): String {
    val tableNum = tableNumberForVoice(data["tableName"])
    val tableHi = if (tableNum.isNotBlank()) "टेबल नंबर $tableNum" else ""
    val customer = data["customerName"]?.trim()?.takeIf { it.isNotBlank() }
    val items = data["voiceItemSummary"]?.trim()?.takeIf { it.isNotBlank() }
      ?: data["itemSummary"]?.trim()?.takeIf { it.isNotBlank() }

    fun joinVoiceParts(parts: List<String>): String {
      // Each segment gets a closing "।" unless it already has one, and segments are joined with
      // spaces. For example, ["A", "B।"] becomes "A। B।".
      return parts.joinToString(" ") { segment ->
        if (segment.endsWith("।")) segment else "$segment।"
      }
    }

    // Every branch returns. PAYMENT_RECEIVED and WAITER_CALL use only the table and ignore
    // customer and items.
    when (data["orderEvent"]?.uppercase(Locale.US)) {
      "PAYMENT_RECEIVED" -> return if (tableNum.isNotBlank()) {
        "$tableHi का भुगतान प्राप्त हुआ।"
      } else {
        "भुगतान प्राप्त हुआ।"
      }
      "QR_ORDER_ADD_ITEMS" -> {
        val head = if (tableNum.isNotBlank()) {
          "$tableHi से अतिरिक्त ऑर्डर प्राप्त हुआ है"
        } else {
          "अतिरिक्त ऑर्डर प्राप्त हुआ है"
        }
        return if (!items.isNullOrBlank()) "$head। $items।" else "$head।"
      }
      "STAFF_ORDER", "WAITER_ORDER" -> {
        val parts = mutableListOf("स्टाफ द्वारा नया ऑर्डर दर्ज किया गया है")
        if (tableNum.isNotBlank()) parts.add(tableHi)
        if (!customer.isNullOrBlank()) parts.add("ग्राहक $customer")
        if (!items.isNullOrBlank()) parts.add(items)
        return joinVoiceParts(parts)
      }
      "WAITER_CALL" -> return if (tableNum.isNotBlank()) {
        "$tableHi से सहायता का अनुरोध।"
      } else {
        "टेबल से सहायता का अनुरोध।"
      }
      "COUNTER_ORDER" -> {
        val parts = mutableListOf("नया काउंटर ऑर्डर प्राप्त हुआ है")
        if (!customer.isNullOrBlank()) parts.add("ग्राहक $customer")
        if (!items.isNullOrBlank()) parts.add(items)
        return joinVoiceParts(parts)
      }
      "PARCEL_ORDER", "TAKEAWAY_ORDER" -> {
        val parts = mutableListOf("नया पार्सल ऑर्डर प्राप्त हुआ है")
        if (!customer.isNullOrBlank()) parts.add("ग्राहक $customer")
        if (!items.isNullOrBlank()) parts.add(items)
        return joinVoiceParts(parts)
      }
    }

    // The closing "कृपया ऑर्डर देखें" is added when there are no items, or when the item text does
    // not already contain "कृपया".
    val parts = mutableListOf("नया क्यूआर ऑर्डर प्राप्त हुआ है")
    if (tableNum.isNotBlank()) parts.add(tableHi)
    if (!customer.isNullOrBlank()) parts.add("ग्राहक $customer")
    if (!items.isNullOrBlank()) {
      parts.add(items)
      if (!items.contains("कृपया")) {
        parts.add("कृपया ऑर्डर देखें")
      }
    } else {
      parts.add("कृपया ऑर्डर देखें")
    }
    return joinVoiceParts(parts)
  }

  /**
   * Each message overwrites the previous context. Missing keys are stored as null, which
   * SharedPreferences treats as a removal, and any failure is ignored.
   */
  private fun cacheNotificationPrintContext(data: Map<String, String>) {
    try {
      getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("lastNotificationPrintJobId", data["printJobId"])
        .putString("lastNotificationOrderId", data["orderId"])
        .putString("lastNotificationKotPayload", data["kotPayload"])
        .apply()
    } catch (_: Exception) {
    }
  }

  private fun showQrOrderNotification(data: Map<String, String>) {
    // Mute is read once and passed into channel setup, so the builder sound and the channel agree.
    // From API 26 the channel's sound governs.
    val silent = isFeedbackMuted()
    val playSound = !silent && areSoundAlertsEnabled()
    val channelId = ensureQrOrderChannel(feedbackMuted = silent)
    // The key is printJobId, else orderId. If both are blank the key is empty, whose hash is 0, so
    // every such notification gets id 240200 and replaces the previous one.
    val notificationKey = (data["printJobId"]?.trim().orEmpty().ifBlank { data["orderId"]?.trim().orEmpty() })
    val notificationId = notificationIdFor(notificationKey)
    val viewPendingIntent = actionPendingIntent("com.cymeto.native.action.VIEW_QR_ORDER", data, notificationId)
    // Offsetting by 10,000 keeps print request codes (250200–254295) apart from view codes
    // (240200–244295), so the two PendingIntents stay distinct.
    val printPendingIntent = actionPendingIntent("com.cymeto.native.action.PRINT_QR_KOT", data, notificationId + 10_000)
    val tableName = data["tableName"] ?: "Table"
    val itemCount = data["itemCount"] ?: "0"
    val extensionNo = data["extensionNo"]?.trim()?.takeIf { it.isNotBlank() }
    val title = data["notificationTitle"] ?: "नया QR ऑर्डर"
    val body = data["notificationBody"] ?: buildHindiAlertMessage(data)
    val itemSummary = data["itemSummary"]?.trim()?.takeIf { it.isNotBlank() }
    // Example: table "T4", extension "2" and summary "2 Tea" give "T4 • Ext 2 • 2 Tea". Without a
    // summary the count is used, so no count at all reads "Table • 0 items".
    val subline = when {
      !itemSummary.isNullOrBlank() && extensionNo != null -> "$tableName • Ext $extensionNo • $itemSummary"
      !itemSummary.isNullOrBlank() -> "$tableName • $itemSummary"
      extensionNo != null -> "$tableName • Ext $extensionNo • $itemCount items"
      else -> "$tableName • $itemCount items"
    }

    // With onlyAlertOnce, re-posting the same id updates the notification without sounding again.
    // A tap and the View action share one intent.
    val builder = NotificationCompat.Builder(this, channelId)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setSubText(subline)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(viewPendingIntent)
      .addAction(R.mipmap.ic_launcher, "ऑर्डर देखें", viewPendingIntent)
      .addAction(R.mipmap.ic_launcher, "अभी प्रिंट करें", printPendingIntent)

    if (playSound) {
      builder.setSound(newOrderSoundUri())
    }

    val notification = builder.build()

    val manager = getSystemService(NotificationManager::class.java)
    // Posting with an id already shown replaces that notification.
    manager.notify(notificationId, notification)
  }

  /**
   * View opens MainActivity directly, as a receiver started by a notification tap may not start an
   * activity; MainActivity hands the intent to [QrNotificationActionReceiver]. Print is a broadcast.
   */
  private fun actionPendingIntent(action: String, data: Map<String, String>, requestCode: Int): PendingIntent {
    // An action equal to the receiver's view constant targets MainActivity; every other action
    // becomes a broadcast to the receiver.
    val view = action == QrNotificationActionReceiver.ACTION_VIEW_QR_ORDER
    val intent = Intent(this, if (view) MainActivity::class.java else QrNotificationActionReceiver::class.java).apply {
      this.action = action
      putExtra("orderId", data["orderId"])
      putExtra("printJobId", data["printJobId"])
      putExtra("kotPayload", data["kotPayload"])
      putExtra("tableName", data["tableName"])
    }
    // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request code.
    // The immutability flag is required from API 31.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return if (view) PendingIntent.getActivity(this, requestCode, intent, flags) else PendingIntent.getBroadcast(
      this,
      requestCode,
      intent,
      flags
    )
  }

  private fun isFeedbackMuted(): Boolean {
    return isFeedbackMuted(applicationContext)
  }

  private fun areSoundAlertsEnabled(): Boolean {
    return areSoundAlertsEnabled(applicationContext)
  }

  private fun areVoiceAnnouncementsEnabled(): Boolean {
    return areVoiceAnnouncementsEnabled(applicationContext)
  }

  private fun isQrVoiceMuted(): Boolean {
    return isFeedbackMuted()
  }

  private fun isRepeatQrVoiceOnce(): Boolean {
    // Defaults to false, so speech plays once unless the preference is set.
    return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("repeatQrVoiceOnce", false)
  }

  private fun isAppForeground(): Boolean {
    return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("appForeground", false)
  }

  // Stable id per key, kept within a small range above a fixed base.
  private fun notificationIdFor(key: String?): Int {
    // Masking keeps the low 12 bits (0–4095), giving ids 240200–244295. Distinct keys can collide
    // and replace each other's notification.
    val stable = (key ?: System.currentTimeMillis().toString()).hashCode() and 0x0fff
    return 240200 + stable
  }

  private fun ensureQrOrderChannel(feedbackMuted: Boolean = isFeedbackMuted()): String {
    return ensureQrOrderChannel(
      applicationContext,
      feedbackMuted,
      areVibrationsEnabled(applicationContext),
      areSoundAlertsEnabled(applicationContext)
    )
  }

  private fun newOrderSoundUri(): Uri {
    return Uri.parse("android.resource://${packageName}/${R.raw.new_order}")
  }

  companion object {
    const val QR_CHANNEL_ID = "qr_orders_critical_v2"
    private const val PREFS = "cymeto_qr_kot_native_config"
    private const val LEGACY_QR_CHANNEL_ID = "orders"
    private const val ALERT_DEDUPE_PREFIX = "qrAlertShown:"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val ALERT_DEDUPE_TTL_MS = 24 * 60 * 60 * 1000L
    /**
     * Held in the companion, so one engine per process is shared by every service instance.
     */
    private var tts: TextToSpeech? = null

    /**
     * Muted if the voice mute flag is set or muteUntil lies in the future. For example, muteUntil
     * set to now plus 30 minutes mutes until then, while 0 never mutes.
     */
    fun isFeedbackMuted(context: Context): Boolean {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val voiceMuted = prefs.getBoolean("qrVoiceMuted", false)
      if (voiceMuted) return true
      val muteUntil = prefs.getLong("muteUntil", 0L)
      return muteUntil > System.currentTimeMillis()
    }

    fun areSoundAlertsEnabled(context: Context): Boolean =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("soundAlerts", true)

    fun areVibrationsEnabled(context: Context): Boolean =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("vibrationsEnabled", true)

    fun areVoiceAnnouncementsEnabled(context: Context): Boolean =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("qrVoiceAnnouncements", true)

    /**
     * A non-reference-counted lock with a timeout is released only by that timeout. Each call
     * creates a new lock object, and failures are only logged.
     */
    fun holdWakeLock(context: Context, reason: String, timeoutMs: Long = 60_000L) {
      try {
        val powerManager = context.getSystemService(PowerManager::class.java)
        val wakeLock = powerManager.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "CymeTo:QrKotPrint:$reason"
        )
        wakeLock.setReferenceCounted(false)
        wakeLock.acquire(timeoutMs)
      } catch (err: Exception) {
        Log.w("CymeTo_FCM", "WakeLock acquire failed: ${err.message}")
      }
    }

    /**
     * Sound off with vibration on gives "qr_orders_critical_v2_silent"; both off gives
     * "qr_orders_critical_v2_silent_novibrate". That makes four ids in all.
     */
    private fun qrChannelId(playSound: Boolean, vibrate: Boolean): String =
      QR_CHANNEL_ID + (if (playSound) "" else "_silent") + (if (vibrate) "" else "_novibrate")

    fun ensureQrOrderChannel(
      context: Context,
      feedbackMuted: Boolean = false,
      enableVibration: Boolean = true,
      enableSound: Boolean = true
    ): String {
      // Before API 26 there are no channels, and the builder ignores the returned base id.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return QR_CHANNEL_ID
      val manager = context.getSystemService(NotificationManager::class.java)
      val soundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.new_order}")
      // Mute overrides both the sound and the vibration settings.
      val playSound = !feedbackMuted && enableSound
      val shouldVibrate = !feedbackMuted && enableVibration

      manager.getNotificationChannel(LEGACY_QR_CHANNEL_ID)?.let { legacy ->
        if (legacy.importance < NotificationManager.IMPORTANCE_HIGH) {
          manager.deleteNotificationChannel(LEGACY_QR_CHANNEL_ID)
        }
      }

      // Channel settings can't be changed after creation, and a deleted channel comes back with its
      // old settings, so each combination has its own id and the others are removed.
      val channelId = qrChannelId(playSound, shouldVibrate)
      for (s in listOf(true, false)) for (v in listOf(true, false)) {
        if (qrChannelId(s, v) != channelId) manager.deleteNotificationChannel(qrChannelId(s, v))
      }
      val existing = manager.getNotificationChannel(channelId)
      // A mismatch means a silent channel is wanted but the existing one has a sound, or a sound
      // is wanted but the existing URI differs, including null.
      val soundMismatch = if (!playSound) {
        existing?.sound != null
      } else {
        existing?.sound != soundUri
      }
      val vibrationMismatch = existing != null && existing.shouldVibrate() != shouldVibrate
      // An existing channel is also rebuilt when its importance is below high, for example after
      // being lowered in system settings.
      val mustRecreate = existing != null && (
        soundMismatch ||
          vibrationMismatch ||
          existing.importance < NotificationManager.IMPORTANCE_HIGH
        )
      if (mustRecreate) {
        manager.deleteNotificationChannel(channelId)
      }

      val channel = NotificationChannel(
        channelId,
        "QR Orders",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "High priority QR order alerts and KOT print wakeups"
        enableVibration(shouldVibrate)
        if (!playSound) {
          setSound(null, null)
        } else {
          val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
          setSound(soundUri, attrs)
        }
      }
      manager.createNotificationChannel(channel)
      // The returned id is the one the notification builder must use.
      return channelId
    }
  }
}
