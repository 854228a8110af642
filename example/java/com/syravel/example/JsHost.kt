// The host's part of React Native, as the example and the tests play it under Robolectric: it creates
// MainApplication's packages' modules, delivers JS calls to their @ReactMethods (JSON objects and arrays become
// ReadableMap and ReadableArray), settles promises, hears events, and runs the main looper as Android would.
package com.syravel.example

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.turbomodule.core.interfaces.TurboModule
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class JsHost {
    /** One promise's outcome: a value, or a rejection's code and message. */
    class Settled(val value: Any?, val code: String? = null, val message: String? = null) {
        val rejected: Boolean get() = code != null
    }

    val app = RuntimeEnvironment.getApplication()
    private val reactHost = (app as ReactApplication).reactNativeHost
    val reactContext = reactHost.reactApplicationContext
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    init {
        reactContext.setJsRunning(true)
        reactContext.setEventListener { name, data -> events.add(name to data) }
    }

    val modules: Map<String, NativeModule> get() = reactHost.modules

    /** Calls [method] of module [module] with JSON arguments; a Promise parameter is filled in, and awaited. */
    fun call(module: String, method: String, vararg args: Any?): Settled? {
        val target = modules[module] ?: error("No module $module")
        val m = (if (target is TurboModule) target.javaClass.superclass else target.javaClass).methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        var settled: Settled? = null
        val promise = object : Promise {
            override fun resolve(value: Any?) { settled = Settled(value) }
            override fun reject(code: String, message: String?) { settled = Settled(null, code, message) }
            override fun reject(code: String, message: String?, throwable: Throwable?) { reject(code, message) }
        }
        val params = m.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) promise else fromJson(args.getOrNull(i), type)
        }
        m.invoke(target, *params.toTypedArray())
        if (m.parameterTypes.lastOrNull() != Promise::class.java) return null
        runUntil { settled != null }
        return settled
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs]. */
    fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(10)
        }
    }

    companion object {
        fun fromJson(value: Any?, type: Class<*>): Any? = when {
            value == null || value == JSONObject.NULL -> null
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
            type == Int::class.javaPrimitiveType -> (value as Number).toInt()
            type == Boolean::class.javaPrimitiveType -> value as Boolean
            value is JSONObject -> toReadableMap(value)
            value is JSONArray -> toReadableArray(value)
            else -> value
        }

        fun toReadableMap(o: JSONObject): ReadableMap = WritableNativeMap().apply {
            for (k in o.keys()) {
                when (val v = o.get(k)) {
                    is JSONObject -> putMap(k, toReadableMap(v))
                    is JSONArray -> putArray(k, toReadableArray(v))
                    is Number -> putDouble(k, v.toDouble())
                    is Boolean -> putBoolean(k, v)
                    JSONObject.NULL -> putNull(k)
                    else -> putString(k, v.toString())
                }
            }
        }

        fun toReadableArray(a: JSONArray): ReadableArray = WritableNativeArray().apply {
            for (i in 0 until a.length()) {
                when (val v = a.get(i)) {
                    is JSONObject -> pushMap(toReadableMap(v))
                    is JSONArray -> pushArray(toReadableArray(v))
                    is Number -> pushDouble(v.toDouble())
                    is Boolean -> pushBoolean(v)
                    JSONObject.NULL -> pushNull()
                    else -> pushString(v.toString())
                }
            }
        }

        /** Turns what a module hands JS back into JSON, for printing and for checks. */
        fun toJson(value: Any?): Any? = when (value) {
            is WritableNativeMap -> JSONObject().apply { value.entries().forEach { (k, v) -> put(k, toJson(v) ?: JSONObject.NULL) } }
            is WritableNativeArray -> JSONArray().apply { value.entries().forEach { put(toJson(it) ?: JSONObject.NULL) } }
            else -> value
        }
    }
}
