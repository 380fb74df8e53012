/*
 * Handles Firebase Cloud Messaging callbacks for the app. Data messages carrying a message key
 * become a system notification that opens UnityPlayerActivity when tapped; the notification
 * payload itself is only logged. A new token first makes sure the EVENT notification channel
 * exists on Android 8.0 and later, then forwards the token to the Unity SNSHelper object's
 * OnNewToken method. The remaining callbacks only write debug logs.
 */
package com.allatra.twst.jp.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.allatra.twst.jp.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {

    public static final String TAG = "FCMIntentService";

    private static final String CALLBACK_GAME_OBJECT_NAME = "SNSHelper";
    private static final String SEND_MESSAGE_METHOD_NAME = "OnNewToken";

    /**
     * Every notification is posted with this same ID, so a newer one replaces the one still on
     * screen.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * With this fixed request code and FLAG_UPDATE_CURRENT, every notification updates the single
     * existing PendingIntent instead of creating another.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * Channel ID used both when creating the channel and when posting; the Japanese text becomes
     * the user-visible channel name.
     */
    private static final String NOTIFICATION_CH = "EVENT";
    private static final String NOTIFICATION_CH_DESCRIPTION = "イベントの開催等、ゲーム内のお知らせを通知します。";

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            Log.d(TAG, entry.getKey() + " : " + entry.getValue());
        }
        Map<String, String> data = message.getData();
        Log.d(TAG, String.format("onMessageReceived[message:%s]",
                message.getNotification()));
        // Only the data payload drives notifications; a missing title falls back to an empty
        // string and a missing icon to the drawable name push_icon_small.
        if (data.containsKey("message")) {
            showNotification(this,
                    data.containsKey("title") ? data.get("title") : "",
                    data.containsKey("message") ? data.get("message") : "",
                    data.containsKey("icon") ? data.get("icon") : "push_icon_small");
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, String.format("onMessageSent[msgId:%s]", msgId));
    }

    // Creates the notification channel if needed and passes the new token to Unity.
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken");
        NotificationManager nm = getNotificationManager();
        // Channels exist only from API 26 on, and the null check creates this one just once rather
        // than on every token refresh.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT
                && nm.getNotificationChannel(NOTIFICATION_CH) == null) {
            Log.d(TAG, String.format("onNewToken:Create Notification Channel[channel:%s, description:%s]",
                    NOTIFICATION_CH, NOTIFICATION_CH_DESCRIPTION));
            nm.createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CH, NOTIFICATION_CH_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH));
        }

        // The raw token string is sent as-is, not wrapped in JSON like the registration results in
        // AWSUnityFCMWrapper.
        UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT_NAME, SEND_MESSAGE_METHOD_NAME, token);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        Log.d(TAG, String.format("onSendError[msgId:%s, exception:%s]",
                msgId, exception.getMessage()));
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showNotification(Context context, String title, String body, String icon) {
        Log.d(TAG, String.format("showNotification[title:%s, Body:%s, Icon:%s]", title, body, icon));
        NotificationManager manager = getNotificationManager();
        // The builder gets the application context, while the tap intent and resource lookups use
        // the context passed in.
        Notification notification = new NotificationCompat.Builder(context.getApplicationContext(), NOTIFICATION_CH)
                .setContentIntent(
                        PendingIntent.getActivity(context, REQUEST_CODE, new Intent(context, UnityPlayerActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(title)
                .setContentText(body)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon_round))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
