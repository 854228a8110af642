// Plain stand-in for the Razorpay Checkout SDK's Checkout: turns the checkout screen's result into the listener's
// call. The stand-in checkout never takes a payment: every result is reported as a payment error.
package com.razorpay;

import android.app.Activity;
import android.content.Intent;
import org.json.JSONObject;

public class Checkout {
  public static final int RZP_REQUEST_CODE = 62442;
  public static final int PAYMENT_CANCELED = 0;
  static final String EXTRA_ERROR_CODE = "error_code";
  static final String EXTRA_ERROR_DESCRIPTION = "error_description";

  public static void handleActivityResult(
      Activity activity,
      int requestCode,
      int resultCode,
      Intent data,
      PaymentResultWithDataListener listener,
      ExternalWalletListener walletListener) {
    if (requestCode != RZP_REQUEST_CODE) return;
    int code = data == null ? PAYMENT_CANCELED : data.getIntExtra(EXTRA_ERROR_CODE, PAYMENT_CANCELED);
    String description =
        data == null || data.getStringExtra(EXTRA_ERROR_DESCRIPTION) == null
            ? "Payment cancelled"
            : data.getStringExtra(EXTRA_ERROR_DESCRIPTION);
    listener.onPaymentError(code, description, new PaymentData(new JSONObject()));
  }
}
