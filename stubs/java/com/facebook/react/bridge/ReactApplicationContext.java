// Stand-in for React Native's ReactApplicationContext (the host program's side of the bridge): only the members
// that the modules call, and the few the host uses to say whether JS runs, to hear events and to hand on activity
// results.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  /** Hears each event that the modules send to JS. */
  public interface EventListener {
    void onEvent(String eventName, Object data);
  }

  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private volatile boolean jsRunning;
  private volatile EventListener eventListener;
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public boolean hasActiveReactInstance() {
    return jsRunning;
  }

  public void setJsRunning(boolean running) {
    jsRunning = running;
  }

  public void setEventListener(EventListener listener) {
    eventListener = listener;
  }

  public void runOnUiQueueThread(Runnable runnable) {
    uiHandler.post(runnable);
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    return (T)
        Proxy.newProxyInstance(
            moduleInterface.getClassLoader(),
            new Class<?>[] {moduleInterface},
            (proxy, method, args) -> {
              EventListener listener = eventListener;
              if (listener != null && args != null && args.length == 2) {
                listener.onEvent((String) args[0], args[1]);
              }
              return null;
            });
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
