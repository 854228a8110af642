// Plain stand-in for Firebase Cloud Messaging's FirebaseMessagingService: an Android service that the messaging
// host hands data messages and new tokens to. No messages come from any server here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
