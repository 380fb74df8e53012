/*
 * Robolectric tests that reach FCMIntentService in one of two ways: as the phone does, through a
 * broadcast that PluginStart.deliver routes to the started service, or by calling its callbacks on
 * a service built with Robolectric.setupService. Results are read back from the shadow
 * NotificationManager, the log under FCMIntentService.TAG and the Unity log that PluginStart.unity
 * returns. A data message with text must post notification 1 on channel EVENT, and tapping it must
 * open UnityPlayerActivity. Each new token must reach the game, and the remaining callbacks must
 * only log.
 */
package com.allatra.twst.jp.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FCMIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void pushMessagePostsANotificationThatOpensTheGame() throws Exception {
        // deliver returns once the service has run onStartCommand, but the message itself is
        // handled on Firebase's threads. So the test polls until a notification is posted instead
        // of asserting at once.
        PluginStart.deliver(app, new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "お知らせ").putExtra("message", "イベント開催中"));
        PluginStart.idleUntil(() -> shadowOf(notifications).size() > 0);
        // The service is expected to post under notification id 1.
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("EVENT", posted.getChannelId());
        assertEquals("お知らせ", shadowOf(posted).getContentTitle());
        assertEquals("イベント開催中", shadowOf(posted).getContentText());
        // Comparing the resource entry name instead of the id keeps the check independent of
        // generated resource numbers.
        assertEquals("push_icon_small", app.getResources().getResourceEntryName(posted.getSmallIcon().getResId()));
        assertNotNull(posted.getLargeIcon());
        assertEquals(new ComponentName(app, UnityPlayerActivity.class), shadowOf(posted.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void messageWithoutTextPostsNothingAndTitleDefaultsToEmpty() {
        FCMIntentService service = Robolectric.setupService(FCMIntentService.class);
        Bundle data = new Bundle();
        data.putString("title", "お知らせ");
        // Calling onMessageReceived directly runs it on the test thread, so the result can be
        // asserted with no waiting; a title alone posts nothing.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(notifications).size());
        data = new Bundle();
        data.putString("message", "イベント開催中");
        service.onMessageReceived(new RemoteMessage(data));
        // A message without a title is still posted, with an empty title rather than null.
        assertEquals("", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
    }

    @Test
    public void newTokenCreatesTheChannelOnceAndTellsTheGame() throws Exception {
        // Each token goes out as a MESSAGING_EVENT broadcast that wraps a NEW_TOKEN intent.
        // Waiting until the newest Unity line ends with that token keeps the second delivery from
        // overlapping the first, so the lines arrive in order.
        for (String token : new String[]{"token-1", "token-2"}) {
            PluginStart.deliver(app, new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setComponent(new ComponentName(app, "com.google.firebase.iid.FirebaseInstanceIdReceiver"))
                    .putExtra("wrapped_intent", new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)));
            PluginStart.idleUntil(() -> PluginStart.unity().size() > 0 && PluginStart.unity().get(PluginStart.unity().size() - 1).endsWith(token));
        }
        assertEquals(Arrays.asList("SNSHelper.OnNewToken: token-1", "SNSHelper.OnNewToken: token-2"), PluginStart.unity());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("EVENT").getImportance());
        assertEquals("イベントの開催等、ゲーム内のお知らせを通知します。", notifications.getNotificationChannel("EVENT").getName());
        // Two tokens must yield exactly one channel-creation log: the channel is made once, while
        // every token still reaches the game.
        assertEquals(1, logs().stream().filter(line -> line.startsWith("onNewToken:Create Notification Channel")).count());
    }

    @Test
    public void otherCallbacksOnlyLog() {
        FCMIntentService service = Robolectric.setupService(FCMIntentService.class);
        service.onDeletedMessages();
        service.onMessageSent("m1");
        service.onSendError("m2", new Exception("boom"));
        assertEquals(Arrays.asList("onDeletedMessages", "onMessageSent[msgId:m1]", "onSendError[msgId:m2, exception:boom]"), logs());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, PluginStart.unity().size());
    }

    /**
     * Message texts only, in the order they were logged.
     */
    private static java.util.List<String> logs() {
        return ShadowLog.getLogsForTag(FCMIntentService.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
