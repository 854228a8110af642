// The example's host program under Robolectric: runs a steps file (JS calls, FCM pushes, broadcasts, device state) and prints what JS, the user and the printers see.
package com.syravel.example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.cymeto.native_.printing.NotificationPrintReceiver
import com.facebook.react.bridge.Promise
import com.google.firebase.messaging.RemoteMessage
import com.razorpay.CheckoutActivity
import com.syravel.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Robolectric runs the single test, run(), which walks the steps file. The PrinterSocket shadow
 * makes every BluetoothSocket the app opens feed btReceived.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ExampleHost.PrinterSocket::class])
class ExampleHost {
    /** Robolectric's BluetoothSocket shadow; what the app writes to a socket is read from its sink, as a printer would. */
    @Implements(BluetoothSocket::class)
    class PrinterSocket : ShadowBluetoothSocket() {
        init {
            // Each shadow socket starts a daemon thread that copies whatever the app writes to the
            // socket into the shared btReceived buffer. runCatching ends the thread quietly if the
            // copy throws.
            thread(isDaemon = true) { runCatching { outputStreamSink.copyTo(btReceived) } }
        }
    }

    companion object {
        /**
         * Shared by all sockets, so bytes from every connection land in one buffer; run() prints
         * only the part past btShown.
         */
        val btReceived = ByteArrayOutputStream()
        /**
         * Installing or removing this package is how the playServices host key switches
         * availability.
         */
        const val GMS = "com.google.android.gms"
    }

    private val js = JsHost()
    private val app = js.app
    /**
     * Set by a host activity step and null until then; checkout results are delivered only while
     * it is set.
     */
    private var main: Activity? = null
    /**
     * These counters mark what was already printed, so each report prints only the new tail:
     * events from js.events, bytes from btReceived, and texts from the current TTS instance's
     * spoken list.
     */
    private var eventsShown = 0
    private var btShown = 0
    /**
     * The TextToSpeech already told it is ready; ttsEngineReady compares against it by identity,
     * so each new instance is initialised once.
     */
    private var ttsReady: TextToSpeech? = null
    /**
     * Resets to 0 when a new TextToSpeech is adopted, because the spoken list belongs to that
     * instance.
     */
    private var voiceShown = 0
    /**
     * Keyed by object identity, so each Notification instance from the shadow manager is printed
     * once.
     */
    private val notificationsShown = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())

    @Test
    fun run() {
        // Sends android.util.Log output to stdout, interleaved with the printed step results.
        ShadowLog.stream = System.out
        // The path comes from the steps system property, else example/steps.json relative to the
        // working directory; the file must hold a JSON array of objects.
        val steps = JSONArray(File(System.getProperty("steps") ?: "example/steps.json").readText())
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            println("step $step")
            // A step is dispatched by the first key that matches, in this order, so a step holding
            // both call and fcm runs only the call. A step with none of these keys stops the run
            // with an error.
            when {
                step.has("call") -> call(step.getString("call"), step.optJSONArray("args") ?: JSONArray())
                step.has("fcm") -> fcm(step.getJSONObject("fcm"))
                step.has("broadcast") -> broadcast(step.getJSONObject("broadcast"))
                step.has("host") -> host(step.getJSONObject("host"))
                else -> error("Unknown step: $step")
            }
            // After every step, in this order: a new TTS instance is initialised, the looper runs
            // about 300 ms so posted work lands, requested services and activities are started,
            // then anything new is reported.
            ttsEngineReady()
            pump(300)
            startRequested()
            report()
            val bytes = btReceived.toByteArray()
            if (bytes.size > btShown) {
                // ISO-8859-1 maps each byte to one char, so ESC/POS commands stay visible. For
                // example, 1000 bytes received with btShown at 600 prints bytes 400 and the last
                // 400 chars.
                val text = String(bytes, btShown, bytes.size - btShown, Charsets.ISO_8859_1)
                out("bluetooth-printer", JSONObject().put("bytes", bytes.size - btShown).put("text", text))
                btShown = bytes.size
            }
        }
    }

    private fun call(name: String, args: JSONArray) {
        // A name without a dot throws here; with more than one dot, the third part is ignored.
        val (module, method) = name.split(".")
        // JSON args are passed as they stand. JsHost.call converts each one to its parameter's
        // type and, for a promise method, pumps the looper until the promise settles.
        val settled = js.call(module, method, *Array(args.length()) { args.get(it) })
        // Reporting before the promise line prints events emitted during the call ahead of its
        // result.
        report()
        // JsHost.call returns null both for methods without a Promise and for promises that did
        // not settle within its wait. This reflection check tells the two apart, and only the
        // second prints as pending.
        val hasPromise = js.modules.getValue(module).javaClass.methods
            .any { it.name == method && it.parameterTypes.lastOrNull() == Promise::class.java }
        when {
            // This branch takes every null, so settled is non-null in the branches below.
            settled == null -> if (hasPromise) out("promise", JSONObject().put("pending", method))
            settled.rejected -> out("promise", JSONObject().put("rejected", method).put("code", settled.code).put("message", settled.message))
            else -> out("promise", JSONObject().put("result", method).put("value", JsHost.toJson(settled.value) ?: JSONObject.NULL))
        }
    }

    private fun fcm(data: JSONObject) {
        // Each push gets a freshly built and created NotificationPrintReceiver, and the message is
        // handed straight to it.
        val service = Robolectric.buildService(NotificationPrintReceiver::class.java).create().get()
        service.onMessageReceived(RemoteMessage(data.keys().asSequence().associateWith { data.get(it).toString() }))
    }

    private fun broadcast(b: JSONObject) {
        // setPackage keeps delivery to the app's own receivers.
        val intent = Intent(b.getString("action")).setPackage(app.packageName)
        val extras = b.optJSONObject("extras") ?: JSONObject()
        // Every extra becomes a string; for example, 3 becomes "3" and a nested object becomes its
        // JSON text.
        for (k in extras.keys()) intent.putExtra(k, extras.get(k).toString())
        app.sendBroadcast(intent)
    }

    private fun host(h: JSONObject) {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        for (key in h.keys()) when (key) {
            "bluetooth" -> shadowOf(adapter).setEnabled(h.getBoolean(key))
            "bonded" -> {
                val list = h.getJSONArray(key)
                // Replaces the bonded set with devices built from each address and optional name,
                // each marked bonded. An empty array clears the set.
                shadowOf(adapter).setBondedDevices((0 until list.length()).map { list.getJSONObject(it) }.map { d ->
                    adapter.getRemoteDevice(d.getString("address")).also {
                        shadowOf(it).setName(d.optString("name"))
                        shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
                    }
                }.toSet())
            }
            "grant" -> shadowOf(app).grantPermissions(*strings(h.getJSONArray(key)))
            "deny" -> shadowOf(app).denyPermissions(*strings(h.getJSONArray(key)))
            "playServices" -> if (h.getBoolean(key)) {
                // The package is installed with just the name set, which is enough for the app to
                // see it as present.
                shadowOf(app.packageManager).installPackage(
                    PackageInfo().apply { packageName = GMS; applicationInfo = ApplicationInfo().apply { packageName = GMS } })
            } else {
                shadowOf(app.packageManager).removePackage(GMS)
            }
            "signature" -> shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
                SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(h.getString(key)))) }
            "js" -> js.reactContext.setJsRunning(h.getBoolean(key))
            "activity" -> {
                // Only MainActivity can be started. setup() drives it through to resumed, and it
                // becomes the target of activity results.
                require(h.getString(key) == "main") { "Only the main activity can be started" }
                main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            }
            "wait" -> pump((h.getDouble(key) * 1000).toLong())
            else -> error("Unknown host key: $key")
        }
    }

    /** Starts the services and activities the app asked for, as Android would, each run to its end. */
    private fun startRequested() {
        // Loops until both queues are empty, so work started by a service runs in the same pass.
        // Queued activities wait until no service is left.
        while (true) {
            val service = shadowOf(app).nextStartedService
            val activity = if (service == null) shadowOf(app).nextStartedActivity else null
            if (service != null) {
                out("service", describe(service))
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(service.component!!.className) as Class<Service>
                // Passes flags 0 and start id 1, as for a first start.
                val controller = Robolectric.buildService(type, service).create().startCommand(0, 1)
                val shadow = shadowOf(controller.get())
                // Waits up to 60 s of real time, stopping early once the service stops itself or
                // its foreground is stopped.
                pump(60_000) { shadow.isStoppedBySelf || shadow.isForegroundStopped }
                controller.destroy()
            } else if (activity != null) {
                out("activity", describe(activity))
                val from = main
                // Only a checkout started while main exists is run: its result is fed back to main
                // as an activity result. Other activities are just printed.
                if (activity.component?.className == CheckoutActivity::class.java.name && from != null) {
                    val checkout = shadowOf(Robolectric.buildActivity(CheckoutActivity::class.java, activity).setup().get())
                    shadowOf(from).receiveResult(activity, checkout.resultCode, checkout.resultIntent)
                }
            } else {
                break
            }
        }
    }

    /** As the device's TTS engine does, tells the app's newest TextToSpeech once that it is ready. */
    private fun ttsEngineReady() {
        // Does nothing until the app has created a TextToSpeech.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        // Runs after every step, but the identity check fires the ready callback once per
        // instance.
        if (tts === ttsReady) return
        ttsReady = tts
        voiceShown = 0
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** Runs the main looper for up to [ms] of real time (its clock kept in step), until [done]. */
    private fun pump(ms: Long, done: () -> Boolean = { false }) {
        // Each pass advances the looper clock 10 ms and then sleeps 10 ms, so simulated and real
        // time move together. done is checked before every pass.
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Reporting inside the loop prints output in the order it happened during long waits.
            report()
            Thread.sleep(10)
        }
    }

    /** Prints the events sent to JS, the notifications posted and the texts spoken since the last report. */
    private fun report() {
        // Only texts from the adopted TTS instance are printed, starting from voiceShown.
        ttsReady?.let { tts ->
            val spoken = shadowOf(tts).spokenTextList
            while (voiceShown < spoken.size) out("voice", JSONObject().put("text", spoken[voiceShown++]))
        }
        while (eventsShown < js.events.size) {
            val (name, data) = js.events[eventsShown++]
            out("event", JSONObject().put("event", name).put("data", JsHost.toJson(data) ?: JSONObject.NULL))
        }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            // Every report scans all posted notifications and skips those already shown.
            if (!notificationsShown.add(n)) continue
            out("notification", JSONObject()
                .put("title", n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
                .put("text", n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
                .put("subText", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString())
                .put("channel", n.channelId)
                .put("actions", JSONArray((n.actions ?: emptyArray()).map { it.title.toString() })))
        }
    }

    private fun describe(intent: Intent): JSONObject {
        val extras = JSONObject()
        // Uses the untyped Bundle.get so extras of any type can be printed.
        intent.extras?.let { b -> for (k in b.keySet()) extras.put(k, JSONObject.wrap(@Suppress("DEPRECATION") b.get(k))) }
        return JSONObject().put("component", intent.component?.className).put("action", intent.action).put("extras", extras)
    }

    /**
     * Turns a JSON array of permission names into the vararg form that grant and deny take.
     */
    private fun strings(a: JSONArray) = Array(a.length()) { a.getString(it) }

    private fun out(kind: String, json: JSONObject) = println("$kind $json")
}
