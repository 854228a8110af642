// Stand-in for React Native's ReactNativeHost: holds the app's packages and, once asked, the context and the
// modules made from them.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;
  private Map<String, NativeModule> modules;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (reactContext == null) reactContext = new ReactApplicationContext(application);
    return reactContext;
  }

  /** The modules of every package, by the name JS asks for. */
  public synchronized Map<String, NativeModule> getModules() {
    if (modules == null) {
      modules = new LinkedHashMap<>();
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(getReactApplicationContext())) {
          modules.put(module.getName(), module);
        }
      }
    }
    return modules;
  }
}
