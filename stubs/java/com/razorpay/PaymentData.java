// Plain stand-in for the Razorpay Checkout SDK's PaymentData (a billing service that is not rebuilt here).
package com.razorpay;

import org.json.JSONObject;

public class PaymentData {
  private final JSONObject data;

  public PaymentData(JSONObject data) {
    this.data = data;
  }

  public JSONObject getData() {
    return data;
  }
}
