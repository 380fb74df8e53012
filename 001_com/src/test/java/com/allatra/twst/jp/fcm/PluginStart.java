/*
 * Walks the plug-in through a whole session in Robolectric and prints what the game would see:
 * registration through AWSUnityFCMWrapper, a push message turned into a notification, a new token,
 * and unregistering from another thread. The static helpers are shared with the other tests.
 * startGame prepares the app and opens UnityPlayerActivity, deliver plays a broadcast through to
 * the service it starts, idleUntil advances the main looper while background work runs, and unity
 * reads what the game was sent.
 */
package com.allatra.twst.jp.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.google.android.gms.PlayServicesStandIn;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The plug-in's start, as the game and the phone run it: the host's part and no more. Not in the default
 * test run: {@code mvn -q test -pl 001_com -Dtest=PluginStart}
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {
    /**
     * Index of the first Unity line not yet printed; printUnity moves it forward so that each line
     * is printed once across the steps.
     */
    private int printed;

    @Test
    public void start() throws Exception {
        UnityPlayerActivity game = startGame(true);
        Application app = game.getApplication();
        System.out.println("The game starts. SNSHelper: isRegistered " + AWSUnityFCMWrapper.isRegistered(game)
                + ", getRegistrationId \"" + AWSUnityFCMWrapper.getRegistrationId(game) + "\"; register(\"round\")");
        // The run polls isRegistered after register instead of reading it straight away, since the
        // token is stored in the background.
        AWSUnityFCMWrapper.register("round");
        idleUntil(() -> AWSUnityFCMWrapper.isRegistered(game));
        printUnity();
        System.out.println("SNSHelper: isRegistered " + AWSUnityFCMWrapper.isRegistered(game)
                + ", getRegistrationId \"" + AWSUnityFCMWrapper.getRegistrationId(game) + "\"");

        System.out.println("A push message arrives");
        deliver(app, new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "お知らせ").putExtra("message", "イベント開催中"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(notifications).size() > 0);
        Notification posted = shadowOf(notifications).getNotification(1);
        System.out.println("  Notification 1 on channel " + posted.getChannelId() + ": title \"" + shadowOf(posted).getContentTitle()
                + "\", text \"" + shadowOf(posted).getContentText() + "\", small icon "
                + app.getResources().getResourceEntryName(posted.getSmallIcon().getResId()) + ", large icon "
                + (posted.getLargeIcon() != null ? "app_icon_round" : "none") + ", tap opens "
                + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        System.out.println("A new token arrives");
        // The token sent is the registration id just stored, so the game is told the same token
        // again.
        deliver(app, new Intent("com.google.firebase.MESSAGING_EVENT").setComponent(
                new ComponentName(app, "com.google.firebase.iid.FirebaseInstanceIdReceiver")).putExtra("wrapped_intent",
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", AWSUnityFCMWrapper.getRegistrationId(game))));
        idleUntil(() -> notifications.getNotificationChannel("EVENT") != null);
        printUnity();
        System.out.println("  Channel EVENT: " + notifications.getNotificationChannel("EVENT").getName());

        System.out.println("SNSHelper calls unregister() from Unity's scripting thread");
        // unregister runs on its own thread, the way Unity's scripting thread would call it;
        // UnregisterTest expects a call from the main thread to fail with MAIN_THREAD.
        Thread scripting = new Thread(AWSUnityFCMWrapper::unregister);
        scripting.start();
        idleUntil(() -> !scripting.isAlive());
        printUnity();
    }

    private void printUnity() {
        for (; printed < unity().size(); printed++) {
            System.out.println("  Unity gets " + unity().get(printed));
        }
    }

    // The phone starts the game, with or without Google Play services on it. Android creates the app's
    // content providers (FirebaseInitProvider) as its process starts: Robolectric leaves that out (robolectric#8461).
    static UnityPlayerActivity startGame(boolean playServices) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (playServices) {
            // Only when playServices is true; RegisterWithoutPlayServicesTest passes false and
            // expects register to report Status 1.
            PlayServicesStandIn.install(app);
        }
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider the package declares is loaded by class name and created with its own
            // ProviderInfo; Class.forName throws if a declared class is not on the test classpath.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        return Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    // What the plug-in has sent to the game, in order.
    static List<String> unity() {
        // ShadowLog keeps lines in logging order. Each call builds a new list, so callers must
        // call again to see later lines.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // The phone delivers a broadcast in the foreground; FirebaseInstanceIdReceiver then starts the service
    // that the app registered for it.
    static void deliver(Application app, Intent intent) throws Exception {
        // For a token event, the foreground flag goes on the wrapped inner intent, which is then
        // put back as the extra; a plain broadcast such as RECEIVE carries the flag itself.
        Intent inner = intent.getParcelableExtra("wrapped_intent");
        if (inner != null) {
            intent.putExtra("wrapped_intent", inner.addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        } else {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        // Cleared first so that the service taken below is the one this broadcast starts, not one
        // left over from an earlier delivery.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        // Resolves the manifest's service for that intent by name, then builds it with the same
        // intent and runs create and startCommand with flags 0 and start id 1. Robolectric only
        // records a started service; it does not run it.
        String service = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), started).create().startCommand(0, 1);
    }

    // Time passes on the main looper while Firebase's threads work.
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds, each sleeping 5 ms of real time and advancing the main looper
        // by 10 ms: about 5 s real and 10 s looper time in all. It returns without failing when
        // done never holds, leaving the failure to the caller's checks.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
