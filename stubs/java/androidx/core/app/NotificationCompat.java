// Small replacement for androidx.core's NotificationCompat (served only from Google's repository): the builder
// hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.net.Uri;

public final class NotificationCompat {
  public static final String CATEGORY_ALARM = Notification.CATEGORY_ALARM;
  public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;
  public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
  public static final int VISIBILITY_SECRET = Notification.VISIBILITY_SECRET;
  public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
  public static final int PRIORITY_MIN = Notification.PRIORITY_MIN;

  private NotificationCompat() {}

  @SuppressWarnings("deprecation")
  public static class Builder {
    private final Context context;
    private final Notification.Builder builder;

    public Builder(Context context, String channelId) {
      this.context = context;
      // This framework constructor exists only from API 26, while androidx's builder takes a
      // channel id on any level.
      this.builder = new Notification.Builder(context, channelId);
    }

    public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
    public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
    public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
    public Builder setSubText(CharSequence text) { builder.setSubText(text); return this; }
    public Builder setCategory(String category) { builder.setCategory(category); return this; }
    public Builder setVisibility(int visibility) { builder.setVisibility(visibility); return this; }
    public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
    public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
    public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { builder.setOnlyAlertOnce(onlyAlertOnce); return this; }
    public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
    public Builder setSound(Uri sound) { builder.setSound(sound); return this; }
    public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }
    public Builder setShowWhen(boolean show) { builder.setShowWhen(show); return this; }
    public Builder setLocalOnly(boolean localOnly) { builder.setLocalOnly(localOnly); return this; }

    /** A silent notification makes no sound and no vibration. */
    public Builder setSilent(boolean silent) {
      if (silent) builder.setSound(null).setVibrate(null);
      return this;
    }

    public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
      builder.addAction(
          new Notification.Action.Builder(Icon.createWithResource(context, icon), title, intent).build());
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
