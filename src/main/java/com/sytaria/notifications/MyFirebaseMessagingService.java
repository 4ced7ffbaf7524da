/*
 * Turns each incoming Firebase message into a high-priority notification whose title and text come
 * from the message data. Tapping it opens MainActivity in a fresh task. The "page" value is handed
 * on both through preferences and through STORAGE.notificationProject. Before posting, it deletes
 * an older channel "1208" if that channel carries the name "ImGoldcup", and it posts on channel
 * "12088", the channel that setupChannels builds.
 */
package com.sytaria.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sytaria.MainActivity;
import com.sytaria.R;
import com.sytaria.STORAGE;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    NotificationManager notificationManager;
    Context context;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel "1208" is deleted only when its name is "ImGoldcup". A channel with that id and
        // any other name is kept.
        NotificationChannel oldChannel = notificationManager.getNotificationChannel("1208");

        if (oldChannel != null) {
            if (oldChannel.getName().equals("ImGoldcup")) {
                notificationManager.deleteNotificationChannel("1208");
            }
        }

        // A random id from 0 to 59999, so a new message usually adds a notification rather than
        // replacing the last one. Equal draws replace it.
        int notificationId = new Random().nextInt(60000);
        String channelId = "12088";

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

        // Tapping starts MainActivity in a new task and clears any existing one.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The "page" value is also saved under the key "page", so it outlives this process. A
        // message without it removes the key.
        STORAGE.addToStorage("page", remoteMessage.getData().get("page"), getApplicationContext());

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
        // for the same intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.appleios_icons_11)
                        .setContentTitle(remoteMessage.getData().get("title"))
                        .setContentText(remoteMessage.getData().get("message"))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(resultPendingIntent)
                        .setSound(defaultSoundUri);

        // Mirrors the page in memory, with "" in place of a missing value.
        if (remoteMessage.getData().get("page") == null) {
            STORAGE.notificationProject = "";
        } else {
            STORAGE.notificationProject = remoteMessage.getData().get("page");
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Only forwards to the base class. The new token is neither sent nor stored here.
     */
    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
    }

    /**
     * Builds channel "12088" with high importance, red lights and vibration. It registers the
     * channel only once the notificationManager field has been set, which onMessageReceived does.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels(){

        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel("12088", "Goldcup", NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription("GoldCup");
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }
}
