// Plain stand-in for the Razorpay Checkout SDK's checkout screen. No payment service is reached from here: the
// checkout always ends unpaid, with an error code and a description in its result.
package com.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CheckoutActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent result = new Intent()
        .putExtra(Checkout.EXTRA_ERROR_CODE, Checkout.PAYMENT_CANCELED)
        .putExtra(Checkout.EXTRA_ERROR_DESCRIPTION, "Payment not completed: no payment service in this build");
    setResult(RESULT_CANCELED, result);
    finish();
  }
}
