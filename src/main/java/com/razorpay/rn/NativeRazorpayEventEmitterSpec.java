/*
 * Declares an abstract React Native module, named by the constant below, whose subclasses
 * implement addListener and removeListeners, the two listener-bookkeeping calls JavaScript makes
 * around event subscriptions.
 */
package com.razorpay.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeRazorpayEventEmitterSpec extends ReactContextBaseJavaModule
    implements TurboModule {

  public static final String NAME = "RazorpayEventEmitter";

  public NativeRazorpayEventEmitterSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * The count is a double because JavaScript numbers cross the React Native bridge as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);
}
