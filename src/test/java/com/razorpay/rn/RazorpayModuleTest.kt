/*
 * Robolectric test that opens Razorpay checkout through the JS host, runs the CheckoutActivity it
 * starts, and feeds that activity's result back to MainActivity, then checks the single event JS
 * receives.
 */
package com.razorpay.rn

import com.razorpay.Checkout
import com.razorpay.CheckoutActivity
import com.syravel.MainActivity
import com.syravel.example.JsHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RazorpayModuleTest {
    @Test
    fun open_startsCheckoutAndSendsItsResultToJs() {
        val host = JsHost()
        // setup() takes MainActivity through resume before open is called, and checkout is started
        // from it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.call("RNRazorpayCheckout", "open", JSONObject("""{"key":"rzp_test","amount":5000,"prefill":{"contact":"9999999999"}}"""))

        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(CheckoutActivity::class.java.name, started.intent.component?.className)
        assertEquals(Checkout.RZP_REQUEST_CODE, started.requestCode)
        assertEquals(5000.0, JSONObject(started.intent.getStringExtra("OPTIONS")!!).getDouble("amount"), 0.0)

        val checkout = shadowOf(Robolectric.buildActivity(CheckoutActivity::class.java, started.intent).setup().get())
        // Hands CheckoutActivity's own result code and data back to MainActivity as the answer to
        // the request started above.
        shadowOf(main).receiveResult(started.intent, checkout.resultCode, checkout.resultIntent)
        host.runUntil(2_000) { host.events.isNotEmpty() }
        val (name, data) = host.events.single()
        assertEquals("Razorpay::PAYMENT_ERROR", name)
        // Without a payment service the checkout ends unpaid, so JS gets an error event with code
        // 0.
        assertEquals("""{"code":0,"description":"Payment not completed: no payment service in this build"}""", JsHost.toJson(data).toString())
    }
}
