// Plain stand-in for the Razorpay Checkout SDK's ExternalWalletListener.
package com.razorpay;

public interface ExternalWalletListener {
  void onExternalWalletSelected(String walletName, PaymentData paymentData);
}
