// Small replacement for androidx.core's ContextCompat (served only from Google's repository): hands on to the
// framework.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ContextCompat {
  public static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;

  private ContextCompat() {}

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }

  public static Intent registerReceiver(
      Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return context.registerReceiver(receiver, filter, flags);
  }
}
