/*
 * Calls the FirebaseAuthDiagnostics module through JsHost, as JS would, and compares the JSON each
 * promise resolves with. The tests change Robolectric's package manager or Build values between
 * calls. Play services counts as present only after a package with its name is installed.
 */
package com.cymeto.native_.auth

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.syravel.example.JsHost
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class FirebaseAuthDiagnosticsModuleTest {
    private val host = JsHost()
    /**
     * Every method here must take a Promise that settles; a null from call fails the !! and the
     * test.
     */
    private fun result(method: String) = JsHost.toJson(host.call("FirebaseAuthDiagnostics", method)!!.value)

    private fun installPlayServices() =
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    @Test
    fun getPlayServicesStatus_missingThenInstalled() {
        assertEquals("""{"statusCode":1,"isAvailable":false,"statusMessage":"SERVICE_MISSING","isUserResolvable":true}""",
            result("getPlayServicesStatus").toString())
        installPlayServices()
        assertEquals("""{"statusCode":0,"isAvailable":true,"statusMessage":"SUCCESS"}""", result("getPlayServicesStatus").toString())
    }

    @Test
    fun isLikelyEmulator_fromBuildValues() {
        // Robolectric's default Build values must read as a real device. reset() keeps the ranchu
        // hardware value from also causing the second true.
        assertEquals(false, result("isLikelyEmulator"))
        ShadowBuild.setHardware("ranchu")
        assertEquals(true, result("isLikelyEmulator"))
        ShadowBuild.reset()
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15")
        assertEquals(true, result("isLikelyEmulator"))
    }

    @Test
    fun getShaRegistrationStatus_fingerprintsOfSigningCertificate() {
        // A fixed 64-byte certificate, each byte its index times 7 truncated to a byte, so the
        // expected digests are reproducible.
        val cert = ByteArray(64) { (it * 7).toByte() }
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature(cert)))
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).signingInfo = signing
        // Expected fingerprints are uppercase hex pairs joined by colons, computed over the same
        // certificate bytes.
        fun hex(alg: String) = MessageDigest.getInstance(alg).digest(cert).joinToString(":") { "%02X".format(it) }

        var status = result("getShaRegistrationStatus") as JSONObject
        assertEquals(hex("SHA-1"), status.getString("appSha1"))
        assertEquals(hex("SHA-256"), status.getString("appSha256"))
        // Without Play services, the status must refuse in-app OTP and explain that Play services
        // is required.
        assertFalse(status.getBoolean("canUseInAppOtp"))
        assertTrue(status.getString("remediation").startsWith("Google Play Services is required"))
        installPlayServices()
        status = result("getShaRegistrationStatus") as JSONObject
        assertTrue(status.getBoolean("canUsePlayIntegrity") && status.getBoolean("canUseInAppOtp"))
    }
}
