/*
 * Exposes Android diagnostics to React Native JavaScript: whether Google Play Services is usable,
 * whether the device looks like an emulator, and a readiness summary for phone sign-in.
 * getShaRegistrationStatus combines a runtime resource lookup, the Play Services status code, and
 * the SHA-1/SHA-256 digests of the first signing certificate, which come from
 * signingCertFingerprints and digestHex. Each method works on its own with no shared state. It
 * catches any exception and rejects the promise with its own code, so a JS caller gets either a
 * result or a rejection.
 */
package com.cymeto.native_.auth

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.security.MessageDigest
import java.util.Locale

/**
 * Diagnostics for Firebase Phone Auth issues:
 *
 * - Detects whether the app runs on an emulator.
 * - Checks if Play Services is available and reports its status.
 * - Returns the app's SHA-1/SHA-256 signing-cert fingerprints so they can be
 *   compared against what's registered in Firebase Console.
 */
class FirebaseAuthDiagnosticsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds this module by the returned string, so changing it breaks every caller.
     */
    override fun getName() = "FirebaseAuthDiagnostics"

    /**
     * Reports only the first signer's digests and returns (null, null) on any failure or when
     * there are no signers, so callers can leave the fingerprint keys out instead of failing.
     */
    private fun signingCertFingerprints(): Pair<String?, String?> {
        return try {
            val pm = reactContext.packageManager
            val pkg = reactContext.packageName
            // On API 28+ GET_SIGNING_CERTIFICATES fills signingInfo, while older releases fill
            // signatures, so the SDK check below must match this one to read the field that was
            // requested.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }
            val info = pm.getPackageInfo(pkg, flags)

            val sigs: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                info.signatures ?: emptyArray()
            }

            if (sigs.isEmpty()) return null to null

            // A package signed by several signers has only this first one reported.
            val der = sigs[0].toByteArray()
            val sha1 = digestHex("SHA-1", der)
            val sha256 = digestHex("SHA-256", der)
            sha1 to sha256
        } catch (e: Exception) {
            null to null
        }
    }

    /**
     * Uppercase, colon-separated hex: digest bytes 0xAB, 0x0C become "AB:0C". SHA-1's 20 bytes
     * give 59 characters and SHA-256's 32 bytes give 95.
     */
    private fun digestHex(algorithm: String, bytes: ByteArray): String {
        val md = MessageDigest.getInstance(algorithm)
        return md.digest(bytes).joinToString(":") { "%02X".format(it) }
    }

    @ReactMethod
    fun getPlayServicesStatus(promise: Promise) {
        try {
            val api = GoogleApiAvailability.getInstance()
            val code = api.isGooglePlayServicesAvailable(reactContext)
            val map = Arguments.createMap()
            map.putInt("statusCode", code)
            // True only for SUCCESS; every other code, including SERVICE_UPDATING, counts as
            // unavailable.
            map.putBoolean("isAvailable", code == ConnectionResult.SUCCESS)
            map.putString(
                "statusMessage",
                when (code) {
                    // Known codes map to their constant names, and any other code falls to the
                    // else branch, so a code of 42 gives "UNAVAILABLE_42".
                    ConnectionResult.SUCCESS -> "SUCCESS"
                    ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
                    ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
                    ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
                    ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
                    ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
                    else -> "UNAVAILABLE_$code"
                }
            )
            // isUserResolvable is added only on failure, so JS should expect it to be absent when
            // isAvailable is true.
            if (code != ConnectionResult.SUCCESS) {
                map.putBoolean(
                    "isUserResolvable",
                    api.isUserResolvableError(code)
                )
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("E_PLAY_SERVICES", e.message, e)
        }
    }

    @ReactMethod
    fun isLikelyEmulator(promise: Promise) {
        try {
            // Lowercasing with Locale.ROOT makes the substring tests below behave the same
            // whatever the device's language is.
            val fp = Build.FINGERPRINT.lowercase(Locale.ROOT)
            val model = Build.MODEL.lowercase(Locale.ROOT)
            val hw = Build.HARDWARE.lowercase(Locale.ROOT)
            val product = Build.PRODUCT.lowercase(Locale.ROOT)
            val brand = Build.BRAND.lowercase(Locale.ROOT)
            val device = Build.DEVICE.lowercase(Locale.ROOT)

            // A single match on any field is enough to report an emulator; the brand and device
            // pair must both start with "generic".
            val emulator = fp.startsWith("generic") ||
                fp.startsWith("unknown") ||
                model.contains("google_sdk") ||
                model.contains("emulator") ||
                model.contains("android sdk built for x86") ||
                hw.contains("goldfish") ||
                hw.contains("ranchu") ||
                product.contains("sdk_google") ||
                product.contains("google_sdk") ||
                product.contains("sdk") ||
                product.contains("emulator") ||
                product.contains("simulator") ||
                (brand.startsWith("generic") && device.startsWith("generic"))

            // Resolves a bare boolean rather than a map, unlike the other two methods.
            promise.resolve(emulator)
        } catch (e: Exception) {
            promise.reject("E_EMULATOR_CHECK", e.message, e)
        }
    }

    /**
     * Returns OTP readiness for the current build: OAuth client config presence,
     * Play Services availability, signing fingerprints and a remediation hint.
     */
    @ReactMethod
    fun getShaRegistrationStatus(promise: Promise) {
        try {
            // getIdentifier looks the resource up by name at runtime and returns 0 when it does
            // not exist.
            val resId = reactContext.resources.getIdentifier(
                "default_web_client_id",
                "string",
                reactContext.packageName
            )
            // Only whether the resource exists is checked, not its value.
            val hasOAuthClient = resId != 0

            val playStatus = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(reactContext)
            val canUsePlayIntegrity = playStatus == ConnectionResult.SUCCESS

            val (sha1, sha256) = signingCertFingerprints()
            // In-app OTP readiness depends only on the Play Services status here, so it always
            // equals canUsePlayIntegrity.
            val canUseInAppOtp = canUsePlayIntegrity

            val map = Arguments.createMap()
            map.putBoolean("hasOAuthClient", hasOAuthClient)
            map.putBoolean("canUsePlayIntegrity", canUsePlayIntegrity)
            map.putBoolean("canUseInAppOtp", canUseInAppOtp)
            // Fingerprint keys are left out rather than set to null when they could not be read.
            if (sha1 != null) map.putString("appSha1", sha1)
            if (sha256 != null) map.putString("appSha256", sha256)
            map.putString(
                "remediation",
                when {
                    // The Play Services message takes priority over the OAuth message, and when
                    // both checks pass the remediation is an empty string.
                    !canUseInAppOtp ->
                        "Google Play Services is required for in-app OTP. Update Play Services from the Play Store, then try again."
                    !hasOAuthClient ->
                        "If OTP opens a browser, confirm all signing SHA fingerprints are in Firebase Console (npm run firebase:audit)."
                    else ->
                        ""
                }
            )
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("E_SHA_STATUS", e.message, e)
        }
    }
}
