/*
 * Runs MainActivity through one phone session in Robolectric and prints its screen whenever the
 * text changes. The session covers launch without the storage permission, the grant, the game's
 * install, a drawn screenshot and a tap on the button. phone and installGame are shared with
 * MainActivityTest; they set up the storage and the installed game package. Real time passes with
 * sleeps while the main looper is advanced by hand, so both the activity's own threads and its
 * posted work progress.
 */
package com.gh.gameinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gh.gameinstaller.gyazq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The installer's start, as a phone runs it: the host's part and no more. Not in the default test run:
 * {@code mvn -q test -pl 002_gameinstaller -Dtest=InstallerStart}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallerStart {
    /**
     * Screen text printed last; print writes only when the new screen differs from it.
     */
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        phone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        print("The installer starts", activity);
        waitFor(activity, 1000);

        // The user grants the storage permission; the activity resumes after the dialog.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        controller.pause().resume();
        print("The user grants the storage permission", activity);
        // Five seconds give the checks and the unpacking time to run after the grant.
        waitFor(activity, 5000);

        // The device finishes the install: the game is on the phone; the installer resumes.
        installGame(activity.getPackageManager(), "1.0");
        // Pausing and resuming mirrors the return to the installer after the system has installed
        // the game.
        controller.pause().resume();
        print("The device has installed the game", activity);

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw; the NATIVE graphics mode on the class is what makes draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream png = new FileOutputStream("target/installer.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen drawn into target/installer.png");

        activity.findViewById(R.id.button).performClick();
        // getNextStartedActivity gives null when the tap started nothing.
        System.out.println("The user taps the button; it starts: " + shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    // The phone: external storage mounted and emulated, with 64 MB free.
    static void phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // Robolectric's StatFs blocks are 4096 bytes, so 16384 total, free and available blocks
        // give 16384 × 4096 = 67108864 bytes, shown as 64.00MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16384, 16384, 16384);
    }

    // The device installs the game: its package at that version, with its launcher activity.
    static void installGame(PackageManager packageManager, String versionName) {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.allatra.twst.jp";
        // Only the package name and versionName are set; MainActivityTest expects the button to
        // start the game for 1.0 and not for 0.9.
        game.versionName = versionName;
        shadowOf(packageManager).installPackage(game);
        ComponentName player = new ComponentName(game.packageName, "com.unity3d.player.UnityPlayerActivity");
        // The MAIN/LAUNCHER filter lets a launch intent for the package resolve to
        // UnityPlayerActivity.
        shadowOf(packageManager).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(player, launcher);
    }

    // Time passes on the main looper, while the installer's own threads run, printing each new screen.
    private void waitFor(MainActivity activity, long millis) throws InterruptedException {
        // Runs for the given span of real time. Each round advances the main looper 10 ms, prints
        // any changed screen, then sleeps 5 ms so the other threads progress.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            print("", activity);
        }
    }

    private void print(String stage, MainActivity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append(text(activity.findViewById(R.id.activity_main_game_name))).append(" | ")
                .append(text(activity.findViewById(R.id.activity_main_version))).append('\n');
        // All three rows reuse one item layout, so the same child ids are looked up inside each.
        for (int row : new int[]{R.id.activity_main_permission, R.id.activity_main_store, R.id.activity_main_adapter}) {
            View view = activity.findViewById(row);
            ImageView status = view.findViewById(R.id.activity_item_status);
            screen.append("  ").append(text(view.findViewById(R.id.activity_item_title))).append(": ")
                    .append(text(view.findViewById(R.id.activity_item_notice))).append(" [")
                    .append(shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.success ? "success" : "fail")
                    .append("]\n");
        }
        screen.append("  notice: ").append(text(activity.findViewById(R.id.activity_main_notice)))
                .append("\n  button: ").append(text(activity.findViewById(R.id.button)));
        if (!screen.toString().equals(lastScreen)) {
            System.out.println((stage.isEmpty() ? "Time passes" : stage) + ":\n  " + screen);
            lastScreen = screen.toString();
        }
    }

    private static String text(View view) {
        String text = "\"" + ((TextView) view).getText() + "\"";
        // Anything not VISIBLE, whether INVISIBLE or GONE, is marked hidden.
        return view.getVisibility() == View.VISIBLE ? text : text + " (hidden)";
    }
}
