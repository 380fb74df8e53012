/*
 * Robolectric tests of MainActivity. They cover the screen filled from its config, the three check
 * rows (storage permission, free storage, Android version), and unpacking the game to
 * Android/apks/twst.apk on external storage. They also cover the button that installs or runs the
 * game, and the installApp, copyApk and chmod777 helpers called directly. Each test starts from
 * InstallerStart.phone with 64 MB free and launches through launch. Results are read from view
 * texts, from the drawable resource behind each row's status icon, and from the notice line that
 * idleUntil waits on while the activity's background threads work.
 */
package com.gh.gameinstaller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gh.gameinstaller.gyazq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File apk;

    @Before
    public void phone() {
        InstallerStart.phone();
        // Where the tests expect the unpacked APK, under the external storage root.
        apk = new File(Environment.getExternalStorageDirectory(), "Android/apks/twst.apk");
    }

    /**
     * The grant is given before the activity is built, so its first resume already sees it; setup
     * takes the activity through create, start and resume.
     */
    private void launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A row reads as its notice text followed by ok or fail, taken from the status icon's
     * drawable.
     */
    private String row(int row) {
        View view = activity.findViewById(row);
        int icon = shadowOf(((ImageView) view.findViewById(R.id.activity_item_status)).getDrawable()).getCreatedFromResId();
        return ((TextView) view.findViewById(R.id.activity_item_notice)).getText() + (icon == R.drawable.success ? " ok" : " fail");
    }

    /**
     * Up to 5000 rounds of 2 ms real sleep and 10 ms of looper time; if the expected notice never
     * shows, the closing assert reports the last one seen.
     */
    private void idleUntil(String notice) throws InterruptedException {
        for (int i = 0; i < 5000 && !notice.equals(text(R.id.activity_main_notice)); i++) {
            Thread.sleep(2);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(notice, text(R.id.activity_main_notice));
    }

    @Test
    public void launchScreenShowsTheGameFromConfig() {
        launch(false);
        assertEquals("twst", text(R.id.activity_main_game_name));
        assertEquals("游戏版本:1.0", text(R.id.activity_main_version));
        assertEquals("正在检测环境中...", text(R.id.activity_main_notice));
        assertEquals("Android5.0以上 ok", row(R.id.activity_main_adapter));
        Bitmap icon = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.gameIcon)).getDrawable()).getBitmap();
        // Shifting an ARGB pixel right by 24 leaves its alpha: the icon must be transparent at the
        // corner and fully opaque at the center.
        assertEquals(0, icon.getPixel(0, 0) >>> 24);
        assertEquals(0xff, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) >>> 24);
    }

    @Test
    public void permissionRowAsksUntilGrantedAndTapRequestsIt() throws Exception {
        launch(false);
        assertEquals("请点击开启内存读写权限 fail", row(R.id.activity_main_permission));
        // The denial notice appears only after the check has run on later looper time.
        idleUntil("未开启内存读取权限");
        activity.findViewById(R.id.activity_main_permission).performClick();
        assertArrayEquals(new String[]{WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // Pausing and resuming is how the activity sees the grant, as after the permission dialog.
        controller.pause().resume();
        assertEquals("已开启 ok", row(R.id.activity_main_permission));
    }

    @Test
    public void storageRowShowsSizesAndRefusesTooLittleSpace() throws Exception {
        launch(true);
        // 2.55KB is coverSize2String of a size near 2.6 KB, e.g. 2612 bytes / 1024 = 2.55; 64.00MB
        // is the 16384 blocks of 4096 bytes that phone registers.
        assertEquals("2.55KB/本机剩余64.00MB ok", row(R.id.activity_main_store));
        // With no free or available blocks, free space prints as 0B, since counts under 1024 print
        // raw, and the row fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16384, 0, 0);
        controller.pause().resume();
        assertEquals("2.55KB/本机剩余0B fail", row(R.id.activity_main_store));
        idleUntil("存储空间不足");
        // With too little space, no APK is written.
        assertFalse(apk.exists());
    }

    @Test
    public void storageRowWithoutEmulatedOrMountedStorage() throws Exception {
        // With storage neither emulated nor mounted, the row starts with the SD card message and
        // the checks end in 存储空间不足.
        ShadowEnvironment.setIsExternalStorageEmulated(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launch(true);
        assertTrue(row(R.id.activity_main_store).startsWith("SD卡不可用，请检测SD卡是否被挂载"));
        idleUntil("存储空间不足");
    }

    @Test
    public void adapterRowRefusesAnOlderAndroid() throws Exception {
        // Level 20 is below 21, Android 5.0, so the adapter row fails; the finally block puts
        // SDK_INT back to 35 so later tests don't run at level 20.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            launch(true);
            assertEquals("Android5.0以上 fail", row(R.id.activity_main_adapter));
            idleUntil("不支持当前手机");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void unpacksOnceShowingProgressThenInstalls() throws Exception {
        launch(true);
        // A full stop and restart before any unpacking; the single path: log checked at the end
        // shows the game is still unpacked only once.
        controller.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Task by task, as the unzip thread posts them: each notice shown, in turn.
        List<String> notices = new ArrayList<>();
        // runOneTask runs the main looper's posted tasks one at a time, so short-lived progress
        // notices are seen. Each distinct notice is kept in order of first appearance until
        // 后台安装中... shows.
        for (int i = 0; i < 5000 && !notices.contains("后台安装中..."); i++) {
            Thread.sleep(2);
            shadowOf(getMainLooper()).runOneTask();
            String notice = text(R.id.activity_main_notice);
            if (!notices.contains(notice)) {
                notices.add(notice);
            }
        }
        // Expected order: any earlier notices, then one or more progress notices with one decimal
        // such as 当前解压进度：12.5%, then 解压完成，请稍后... and finally 后台安装中....
        assertTrue(notices.toString(), String.join("|", notices)
                .matches("(.*\\|)?(当前解压进度：\\d+\\.\\d%\\|)+解压完成，请稍后...\\|后台安装中..."));
        // The unpacked APK must be exactly 2612 bytes.
        assertEquals(2612, apk.length());
        assertTrue(activity.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("isUnzipDone", false));

        // The session succeeds; the installer resumes: 运行. A later start doesn't unpack again.
        shadowOf(getMainLooper()).idle();
        controller.pause().resume();
        assertEquals("运行", text(R.id.button));
        assertTrue(apk.delete());
        // With isUnzipDone stored, a fresh launch must not write the APK again, and the button
        // reads 安装.
        launch(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(apk.exists());
        assertEquals("安装", text(R.id.button));
        // A single path: log under tag xxxxx across both launches and the stop/restart means one
        // unpack.
        assertEquals(1, ShadowLog.getLogsForTag("xxxxx").stream().filter(log -> log.msg.startsWith("path:")).count());
    }

    @Test
    public void brokenDataEndsInUnzipFailureAndAResumeTriesAgain() throws Exception {
        launch(true);
        // mConfigBean is read by reflection. Pointing its data at an asset that doesn't exist
        // drives the unzip failure; restoring it before a resume shows that a resume starts the
        // unzip again.
        ConfigBean config = ReflectionHelpers.getField(activity, "mConfigBean");
        config.data = "missing.zip";
        idleUntil("解压失败");
        config.data = "data.zip";
        controller.pause().resume();
        idleUntil("后台安装中...");
    }

    @Test
    public void buttonInstallsAgainUntilTheGameIsThereThenRunsIt() throws Exception {
        launch(true);
        idleUntil("后台安装中...");
        // Idling runs every queued task before the second launch.
        shadowOf(getMainLooper()).idle();
        launch(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("安装", text(R.id.button));
        // With the APK deleted and the game not installed, a tap reports 安装失败.
        assertTrue(apk.delete());
        activity.findViewById(R.id.button).performClick();
        assertEquals("安装失败", text(R.id.activity_main_notice));

        // With 0.9 installed, a tap starts nothing. With 1.0, the config's version, the tap starts
        // UnityPlayerActivity through the launcher filter that installGame adds.
        InstallerStart.installGame(activity.getPackageManager(), "0.9");
        // Cleared so that the null check below sees only what this tap started.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        activity.findViewById(R.id.button).performClick();
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
        InstallerStart.installGame(activity.getPackageManager(), "1.0");
        activity.findViewById(R.id.button).performClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", started.getComponent().getClassName());
    }

    @Test
    public void installAppHandsTheApkToTheSystemInstaller() {
        launch(true);
        // installApp must hand over a content URI for the APK's external storage path, the
        // package-archive MIME type, and a read grant so the system installer can open the file.
        activity.installApp(apk.getAbsolutePath());
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.aefyr.sai.fdroid.dsnnqqj.fileprovider/external/Android/apks/twst.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void copyApkAndChmod777() throws Exception {
        launch(true);
        // Waits for the unzip to finish before calling copyApk directly.
        idleUntil("解压完成，请稍后...");
        activity.copyApk(activity);
        try (InputStream asset = activity.getAssets().open("twst.apk")) {
            // The copy's length must match available() on the twst.apk asset stream.
            assertEquals(asset.available(), apk.length());
        }

        File cached = new File(activity.getCacheDir(), "apks/twst.apk");
        cached.getParentFile().mkdirs();
        Files.copy(apk.toPath(), cached.toPath());
        // chmod777 on the cache copy must make both the file and its folder executable, and the
        // loop allows about 5 s for that to show. The copy on external storage must stay
        // non-executable.
        activity.chmod777(cached.getPath());
        activity.chmod777(apk.getPath());
        for (int i = 0; i < 500 && !(cached.canExecute() && cached.getParentFile().canExecute()); i++) {
            Thread.sleep(10);
        }
        assertTrue(cached.canExecute() && cached.getParentFile().canExecute());
        assertFalse(apk.canExecute());
    }
}
