/*
 * Reads config.json into a ConfigBean, shows the game icon, name and version, and runs three
 * checks: storage permission, free space against totalSize, and minimum SDK. Each check stores its
 * result in a flag on mConfigBean. onResume and onRestart rerun the permission and storage checks
 * and then call checkFlag. checkFlag either schedules prepareInstall or refreshes the button.
 * prepareInstall unzips the data asset onto external storage on a worker thread, records
 * completion in SharedPreferences, and hands the extracted APK to InstallerViewModel. The button
 * then installs the game, or launches it once the package with the expected versionName is
 * present.
 */
package com.gh.gameinstaller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.aefyr.sai.viewmodels.InstallerViewModel;
import com.gh.gameinstaller.gyazq.R;
import com.gh.gameinstaller.interfaces.OnUnZipListener;
import com.gh.gameinstaller.utils.FileUtils;
import com.gh.gameinstaller.utils.HandlerUtils;
import com.gh.gameinstaller.utils.Storage;
import com.gh.gameinstaller.utils.StringAssist;
import com.gh.gameinstaller.utils.ToastUtils;
import com.gh.gameinstaller.utils.VersionUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String         WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final int            REQUEST_CODE           = 0x25;
    /**
     * Preference key set to true after a successful extraction; isUnzipDone reads it so later
     * launches skip extracting again.
     */
    private              String         spParam                = "isUnzipDone";
    private              String         spName                 = "data";
    private              Handler        mHandler;
    private              SharedPreferences sp;
    /**
     * Static so the no-argument setInstallBtnStatus() can read the install state; each onCreate
     * replaces it with the current activity's view model.
     */
    private static       InstallerViewModel mViewModel;
    private              ConfigBean     mConfigBean;
    private              File           mApkFile;
    private static       String         packageName;
    /**
     * isGameInstalled compares this string with the installed package's versionName.
     */
    private static       String         versionCode;
    public static        Context mContext;
    /**
     * 1 MiB; used both as the read buffer and as the BufferedOutputStream size in unZip and
     * copyApk.
     */
    private static final int    BUFFER          = 1048576;
    /**
     * Guards against starting a second extraction thread, since checkFlag can run again (for
     * example onRestart followed by onResume) while one is in progress.
     */
    private              boolean        isUnzipping     = false;
    private              boolean        isInstalled     = false;
    /**
     * Set on the worker thread by onSuccess; once true, checkFlag only refreshes the button
     * instead of scheduling prepareInstall.
     */
    private              boolean mSuccess;
    private static       TextView       mProgressView;
    private static       Button         mInstallBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gh_activity_main);
        mHandler = new Handler();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission result is not handled by a callback; the new state is picked up when
            // onResume reruns initPermissionLayout.
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }

        mViewModel = new ViewModelProvider(this).get(InstallerViewModel.class);

        try {
            // The opt getters fall back to 0 or the empty string, so only malformed JSON reaches
            // the catch.
            mConfigBean = new ConfigBean(new JSONObject(StringAssist.getString(this, ConfigBean.JSON_NAME)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // gameIcon
        ImageView imageView = findViewById(R.id.gameIcon);
        // The cast requires the layout's icon to be a BitmapDrawable; 60 is the corner radius in
        // pixels on both axes.
        Bitmap bitmap = toRoundCornerImage(((BitmapDrawable) imageView.getDrawable()).getBitmap(), 60);
        imageView.setImageBitmap(bitmap);

        // 游戏名字
        TextView textView = findViewById(R.id.activity_main_game_name);
        textView.setText(mConfigBean.gameName);

        // 游戏版本
        textView = findViewById(R.id.activity_main_version);
        textView.setText("游戏版本:" + mConfigBean.version_code);

        // 进度提示
        mProgressView = findViewById(R.id.activity_main_notice);
        mProgressView.setText("正在检测环境中...");

        packageName = mConfigBean.gamePackageName;
        mSuccess = false;
        versionCode = mConfigBean.version_code;

        // 安装按钮
        mInstallBtn = findViewById(R.id.button);
        mInstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isGameInstalled(MainActivity.this, packageName)) {
                    // mApkFile is assigned in prepareInstall, which runs 500 ms after checkFlag;
                    // the button stays hidden and unclickable until setInstallBtnStatus reveals
                    // it.
                    installAPKS(mApkFile.getAbsolutePath());
                } else {
                    Context context = v.getContext();
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // activity, so the null check skips the launch.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        context.startActivity(launchIntent);
                    }
                }
            }
        });

        mInstallBtn.setVisibility(View.INVISIBLE);
        mInstallBtn.setClickable(false);
        // 存储权限
        initPermissionLayout();
        // 存储空间
        initStoreLayout();
        // 适配信息
        initAdapterInfo();
    }

    /**
     * Draws an opaque rounded rectangle on a transparent ARGB_8888 canvas of the same size. It
     * then draws the source with SRC_IN, so source pixels survive only inside the rectangle and
     * the corners stay transparent.
     */
    public static Bitmap toRoundCornerImage(Bitmap bitmap, int pixels) {
        Bitmap roundCornerImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundCornerImage);
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return roundCornerImage;
    }

    /**
     * Sets write_flag. Before API 23 permissions are granted at install time, so the flag stays
     * true. Because onResume and onRestart call this again, a permission granted in the system
     * dialog is reflected on return.
     */
    private void initPermissionLayout() {
        // 包含存储权限子项
        View mRelativeLayout = findViewById(R.id.activity_main_permission);
        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                }
            }
        });

        // 存储权限标题
        TextView textView = mRelativeLayout.findViewById(R.id.activity_item_title);
        textView.setText("内存读取权限");

        //存储权限说明
        textView = mRelativeLayout.findViewById(R.id.activity_item_notice);
        boolean flag = true;
        String text = "已开启";
        ImageView status = mRelativeLayout.findViewById(R.id.activity_item_status);
        // The icon is reset to success on every call, so a later grant clears an earlier fail
        // icon.
        status.setImageResource(R.drawable.success);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
                text = "请点击开启内存读写权限";
                status.setImageResource(R.drawable.fail);
            }
        }
        mConfigBean.write_flag = flag;
        textView.setText(text);
    }

    private void initStoreLayout() {
        // 包含存储空间子项
        View mRelativeLayout = findViewById(R.id.activity_main_store);

        // 存储空间标题
        TextView textView = mRelativeLayout.findViewById(R.id.activity_item_title);
        textView.setText("存储空间");

        // 存储空间说明
        textView = mRelativeLayout.findViewById(R.id.activity_item_notice);
        ImageView status = mRelativeLayout.findViewById(R.id.activity_item_status);
        boolean flag = false;
        String text = "SD卡不可用，请检测SD卡是否被挂载";
        // storage_flag is true only when external storage is emulated and free space is strictly
        // greater than totalSize. Example: totalSize 2,000,000,000 and 1,500,000,000 free gives
        // false and the fail icon. When storage is not emulated, the SD-card-unavailable text
        // stays.
        if (Environment.isExternalStorageEmulated()) {
            long av = Storage.recordAvailableSpace(this);
            if (av > mConfigBean.totalSize) {
                flag = true;
            } else {
                flag = false;
                status.setImageResource(R.drawable.fail);
            }
            text = FileUtils.coverSize2String(mConfigBean.totalSize) + "/本机剩余" + FileUtils.coverSize2String(av);
        }
        mConfigBean.storage_flag = flag;
        textView.setText(text);
    }

    /**
     * Sets adapter_flag to true when adapter_version is at most SDK_INT; for example 21 on an API
     * 29 device passes. The CPU ABI comparison is only logged and does not affect the flag.
     */
    private void initAdapterInfo() {
        // 包含适配信息子项
        View mRelativeLayout = findViewById(R.id.activity_main_adapter);

        // 适配信息标题
        TextView textView = mRelativeLayout.findViewById(R.id.activity_item_title);
        textView.setText("适配信息");

        // 适配信息说明
        TextView tvAdapter = mRelativeLayout.findViewById(R.id.activity_item_notice);
        boolean flag;
        String text;
        String cpu_abi = Build.CPU_ABI.toUpperCase();
        String game_cpu = mConfigBean.cpu_abi.toUpperCase();
        ImageView status = mRelativeLayout.findViewById(R.id.activity_item_status);
        if (game_cpu.contains(cpu_abi)) {
            Log.d("xxxxx", "CPU_ABI 匹配");
        }

        if (mConfigBean.adapter_version <= Build.VERSION.SDK_INT) {
            flag = true;
        } else {
            flag = false;
            status.setImageResource(R.drawable.fail);
        }
        // versionMap falls back to "4.0" when it has no entry for adapter_version.
        text = String.format("Android%s以上", VersionUtils.versionMap.get(mConfigBean.adapter_version, "4.0"));
        mConfigBean.adapter_flag = flag;
        tvAdapter.setText(text);
    }

    /**
     * Returns the empty string when storage is not mounted. prepareInstall then builds a
     * root-relative path such as "/Android/apks/" followed by the apk name.
     */
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
        }
        Log.d("getSDPath is：", String.valueOf(sdDir));
        return sdDir == null ? "" : sdDir.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first launch as well, so the checks are evaluated twice at
        // startup before checkFlag.
        initPermissionLayout();
        initStoreLayout();
        checkFlag();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        initPermissionLayout();
        initStoreLayout();
        checkFlag();
    }

    @Override
    public int checkUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags) {
        return super.checkUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags);
    }

    //根据安装情况设置 闪屏页安装按钮的状态
    private void setInstallBtnStatus(Context mContext, String packageName) {
        // Does nothing unless all three flags hold. An installed matching version shows the run
        // label. A finished extraction defers to the view-model state. Otherwise the progress text
        // stays visible and the button stays hidden.
        if (mConfigBean.adapter_flag && mConfigBean.storage_flag && mConfigBean.write_flag) {
            //检测游戏是否安装
            mProgressView.setVisibility(View.INVISIBLE);
            if (isGameInstalled(mContext, packageName)) {
                mInstallBtn.setText("运行");
                mInstallBtn.setVisibility(View.VISIBLE);
                mInstallBtn.setClickable(true);
            } else {
                if (isUnzipDone()) {
                    setInstallBtnStatus();
                } else {
                    mProgressView.setVisibility(View.VISIBLE);
                    mInstallBtn.setVisibility(View.INVISIBLE);
                    mInstallBtn.setClickable(false);
                }
            }
        }
    }

    //根据安装情况设置 闪屏页安装按钮的状态
    public static void setInstallBtnStatus() {
        // Maps the view model's install state to the UI. Any state not listed, for example before
        // an install starts, shows the install button.
        switch (mViewModel.getInstallState()) {
            case INSTALLATION_SUCCEED:
                mProgressView.setVisibility(View.INVISIBLE);
                mInstallBtn.setText("运行");
                mInstallBtn.setVisibility(View.VISIBLE);
                mInstallBtn.setClickable(true);
                break;
            case INSTALLATION_FAILED:
                mProgressView.setText("安装失败");
                mProgressView.setVisibility(View.VISIBLE);
                mInstallBtn.setVisibility(View.INVISIBLE);
                mInstallBtn.setClickable(false);
                break;
            case INSTALLING:
                mProgressView.setText("后台安装中...");
                mProgressView.setVisibility(View.VISIBLE);
                mInstallBtn.setVisibility(View.INVISIBLE);
                mInstallBtn.setClickable(false);
                break;
            default:
                mInstallBtn.setText("安装");
                mInstallBtn.setVisibility(View.VISIBLE);
                mInstallBtn.setClickable(true);
                break;
        }
    }

    private boolean isUnzipDone() {
        // The flag persists across launches, so an extraction done earlier counts even after the
        // app restarts.
        sp = this.getSharedPreferences(spName, Context.MODE_PRIVATE);
        return sp.getBoolean(spParam, false);
    }

    /**
     * Counts as installed only when the package exists and its versionName equals version_code
     * exactly. A different installed version returns false, so the button offers installation
     * again.
     */
    private boolean isGameInstalled(Context c, String strPackageName) {
        if (strPackageName == null || strPackageName.isEmpty())
            return false;
        PackageInfo info = null;
        try {
            // A missing package throws NameNotFoundException, which is caught and leaves info
            // null, so the method returns false.
            info = c.getPackageManager().getPackageInfo(strPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            return false;
        } else {
            return versionCode.equals(info.versionName);
        }
    }

    public void checkFlag() {
        Log.d("INJECT", "call checkFlag");
        // The runnable is posted through mHandler, which was created on the main thread, so
        // prepareInstall runs on the UI thread.
        if (!mSuccess) {
            // 开始安装
            HandlerUtils.postDelayed(mHandler, new Runnable() {
                @Override
                public void run() {
                    prepareInstall();
                }
            }, 500);
        } else {
            //根据安装情况设置 闪屏页安装按钮的状态
            setInstallBtnStatus(this, mConfigBean.gamePackageName);
        }
    }

    /**
     * Only updates the progress text. The first failing check wins, in the order SDK support,
     * permission, storage.
     */
    public void checkRights(){
        if (!mConfigBean.adapter_flag) {
            mProgressView.setText("不支持当前手机");
        }
        else if (!mConfigBean.write_flag) {
            mProgressView.setText("请点击开启内存读取权限");
            // 申请存储权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        }
        else if (!mConfigBean.storage_flag) {
            mProgressView.setText("存储空间不足");
        }
    }

    private void prepareInstall() {
        // Built on every call. For example, with "/storage/emulated/0" as the storage root it
        // becomes "/storage/emulated/0/Android/apks/" plus the apk name. The file exists after
        // extraction only if the data zip holds an entry at Android/apks/ with that name.
        mApkFile = new File(getSDPath() + "/Android/apks/" + mConfigBean.apk);
        checkRights();
        // Extraction starts only when the game is absent, extraction has not finished before, and
        // none is in progress. Otherwise the else branch just refreshes the button.
        if (!isGameInstalled(this, packageName) && !isUnzipDone() && !isUnzipping) {
            if (mConfigBean.adapter_flag && mConfigBean.storage_flag && mConfigBean.write_flag) {
                try {
                    isUnzipping = true;
                    unZip(this, mConfigBean.data, getSDPath() + "/", 2, new OnUnZipListener() {
                        @Override
                        public void onFail() {
                            // Listener methods are called on the unzip worker thread; posting to
                            // mHandler moves the UI and field updates onto the main thread.
                            HandlerUtils.postDelayed(mHandler, new Runnable() {
                                @Override
                                public void run() {
                                    isUnzipping = false;
                                    mProgressView.setText("解压失败");
                                }
                            }, 100);
                        }

                        @Override
                        public void onProgress(long progress) {
                            HandlerUtils.postDelayed(mHandler, new Runnable() {
                                @Override
                                public void run() {
                                    isUnzipping = true;
                                    // progress is the cumulative number of uncompressed bytes. For
                                    // example, 500,000,000 of a totalSize of 2,000,000,000 shows
                                    // 25.0%. With totalSize 0 the division yields Infinity or NaN,
                                    // both fail percent < 100, so the completion text shows.
                                    double percent = progress * 100.0 / mConfigBean.totalSize;
                                    if (percent < 100) {
                                        mProgressView.setText(String.format("当前解压进度：%.1f%%", percent));
                                    } else {
                                        mProgressView.setText("解压完成，请稍后...");
                                    }
                                }
                            }, 40);
                        }

                        @Override
                        public void onSuccess() {
                            // Set right away on the worker thread, one second before the delayed
                            // task saves the preference and starts installation.
                            mSuccess = true;
                            HandlerUtils.postDelayed(mHandler, new Runnable() {
                                @Override
                                public void run() {
                                    isUnzipping = false;
                                    SharedPreferences mShared = MainActivity.this.getSharedPreferences(spName, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = mShared.edit();
                                    editor.putBoolean(spParam, true);
                                    // commit writes synchronously, so the flag is stored before
                                    // installAPKS runs.
                                    editor.commit();
                                    mProgressView.setText("解压完成，请稍后...");
                                    installAPKS(mApkFile.getAbsolutePath());
                                }
                            }, 1000);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mProgressView.setText("apk释放失败!");
                    ToastUtils.getIns().showLongToast("apk释放失败!");
                }
            } else {
                // Same order as checkRights, but the permission case shows the "not enabled"
                // wording and requests permission again.
                if (!mConfigBean.adapter_flag) {
                    mProgressView.setText("不支持当前手机");
                }
                else if (!mConfigBean.write_flag) {
                    mProgressView.setText("未开启内存读取权限");
                    // 申请存储权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                    }
                } else if (!mConfigBean.storage_flag) {
                    mProgressView.setText("存储空间不足");
                }
            }
        } else {
            //根据安装情况设置 闪屏页安装按钮的状态
            setInstallBtnStatus(this, packageName);
        }
    }

    //安装APK文件
    public void installAPKS(String mApkPath) {
        Log.d("xxxxx","path:"+mApkPath);
        List<File> apkFiles = new ArrayList<File>();
        // The single extracted APK is wrapped in a list, because installPackagesFromZip takes a
        // list of files.
        apkFiles.add(new File(mApkPath));
        mViewModel.installPackagesFromZip(apkFiles);
        // Once installation has been handed to the view model, this reflects its current state,
        // for example INSTALLING, provided extraction is recorded as done.
        setInstallBtnStatus(this, packageName);
    }

    //安装APK文件
    public void installApp(String mApkPath) {
        // Opens the system package installer. From API 24 a file URI cannot be passed to another
        // app, so a FileProvider content URI is used with a read grant. getUriForFile throws when
        // no provider is configured for that authority, and the catch below absorbs it.
        try {
            //启动安装界面
            setInstallBtnStatus(this, packageName);
            File file = new File(mApkPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //7.0及以上版本
                Uri uri = FileProvider.getUriForFile(this, "com.aefyr.sai.fdroid.dsnnqqj.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //修改文件读取权限
    public void chmod777(String filePath) {
        //只处理缓存目录下的文件，并逐级向上修改父目录
        if (filePath.startsWith(getCacheDir().getAbsolutePath())) {
            // Each call chmods the path and then recurses to its parent. The recursion stops at
            // the first ancestor outside the cache directory, so for cacheDir/a/b.apk it covers
            // b.apk, a and cacheDir. exec starts the process without waiting for it to finish.
            try {
                Runtime.getRuntime().exec("chmod 777 " + filePath);
                chmod777(new File(filePath).getParent());


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the asset named by the apk field into mApkFile in 1 MiB chunks; prepareInstall must
     * have set mApkFile, and its parent directory must exist.
     */
    public final void copyApk(Context context) throws IOException {
        InputStream is = context.getResources().getAssets().open(mConfigBean.apk);
        byte[] buffer = new byte[BUFFER];
        int count = 0;
        FileOutputStream fos = new FileOutputStream(mApkFile);
        while ((count = is.read(buffer)) != -1) {
            fos.write(buffer, 0, count);
        }
        fos.close();
        is.close();
    }

    /**
     * Extracts the named asset zip under outputDirectory on a new thread, so every listener
     * callback runs off the main thread. Any exception stops extraction and calls onFail, leaving
     * already-written entries on disk.
     */
    public final static void unZip(Context context, String fileName, String outputDirectory, int buffer, OnUnZipListener listener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ZipInputStream zis = new ZipInputStream(context.getAssets().open(fileName));
                    ZipEntry ze = null;
                    // per accumulates bytes across all entries, so progress covers the whole
                    // archive rather than one file.
                    long per = 0;
                    long time = 0;
                    while ((ze = zis.getNextEntry()) != null) {
                        File file = new File(outputDirectory, ze.getName());
                        if (ze.isDirectory()) {
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                        } else {
                            // Creates the parent folders for entries whose directories are not
                            // listed in the zip, or are listed after them.
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            byte[] byteout = new byte[BUFFER];
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), BUFFER);
                            int readByte = 0;
                            while ((readByte = zis.read(byteout, 0, BUFFER)) != -1) {
                                bos.write(byteout, 0, readByte);
                                per += readByte;
                                long curTime = System.currentTimeMillis();
                                // 限制进度回调频率
                                if (curTime - time > 40) {
                                    time = curTime;
                                    listener.onProgress(per);
                                }


                            }
                            bos.flush();
                            bos.close();
                        }
                    }
                    // Reports the final total, which may fall inside a throttled window, before
                    // onSuccess, so the UI can reach its completion text.
                    listener.onProgress(per);
                    zis.close();
                    listener.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFail();
                }
            }
        }).start();
    }

    /**
     * Needs mContext, which onCreate sets. Adding 0.5 before truncation rounds to nearest for
     * positive values; for example 10 dp at density 2.75 gives 27.5 + 0.5, which becomes 28.
     */
    public static int dp2px(float dpValue) {
        final float scale = mContext.getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
