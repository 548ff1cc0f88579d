/*
 * Turns incoming FCM notification payloads into a local notification that opens MapActivity in a
 * fresh task. onMessageReceived downloads the payload's image, if there is one, on the calling
 * thread. It then passes the bitmap, or null, to showNotification, which creates the channel and
 * posts under notification id 0, so each message replaces the one shown before. Messages without a
 * notification part are ignored, and a new token causes no action.
 */
package com.melrevio.mac30driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FirebaseMessageReceiver extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            Uri imageUrl = remoteMessage.getNotification().getImageUrl();
            // Without an image URL, the notification is posted at once with no picture.
            if (imageUrl == null)
                showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), null);
            else {
                Bitmap img = null;

                // The image download blocks until it finishes. An IOException leaves img null, and
                // the notification still goes out without a picture.
                try {
                    URL url = new URL(imageUrl.toString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    img = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                } catch (IOException e) {
                }
                showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), img);
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
    }

    public void showNotification(String title, String body, Bitmap picture) {
        Intent intent = new Intent(this, MapActivity.class);
        // NEW_TASK together with CLEAR_TASK makes a tap clear any existing task of the app and
        // start MapActivity as its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for every
        // notification, and FLAG_IMMUTABLE stops its intent from being changed once it is handed
        // out.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call. Its id must match the one passed to the builder
        // below.
        NotificationChannel channel = new NotificationChannel("notification_mac30driver_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("نوتیفیکیشن ها از " + getString(R.string.app_name));
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        manager.createNotificationChannel(channel);

        // On API 26 and above, the channel's importance and vibration pattern apply, while
        // setPriority and setVibrate act only on older versions. setOnlyAlertOnce keeps updates to
        // a notification that is already shown from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notification_mac30driver_channel")
                .setSmallIcon(R.mipmap.logo_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(picture)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture))
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        NotificationChannel notificationChannel = new NotificationChannel("notification_mac30driver_channel", "web_app", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(notificationChannel);
        // Because the id is fixed at 0, a new message replaces the notification already shown.
        manager.notify(0, builder.build());
    }
}
