/*
 * Declares an abstract React Native module whose subclasses implement open, the one method
 * JavaScript can call on it; getName reports the fixed name the module is registered under.
 */
package com.razorpay.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeRazorpayCheckoutSpec extends ReactContextBaseJavaModule
    implements TurboModule {

  public static final String NAME = "RNRazorpayCheckout";

  public NativeRazorpayCheckoutSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Options arrive as a ReadableMap built from the JavaScript object passed to open.
   */
  @ReactMethod
  public abstract void open(ReadableMap options);
}
