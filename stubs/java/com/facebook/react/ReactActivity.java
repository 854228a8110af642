// Stand-in for React Native's ReactActivity: the host's activity. It is the current activity while it is resumed,
// and hands its activity results on to the modules' listeners.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
  protected abstract String getMainComponentName();

  private ReactApplicationContext reactContext() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext().setCurrentActivity(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext().onActivityResult(this, requestCode, resultCode, data);
  }
}
