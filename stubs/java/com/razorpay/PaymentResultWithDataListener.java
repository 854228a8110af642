// Plain stand-in for the Razorpay Checkout SDK's PaymentResultWithDataListener.
package com.razorpay;

public interface PaymentResultWithDataListener {
  void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData);

  void onPaymentError(int code, String description, PaymentData paymentData);
}
