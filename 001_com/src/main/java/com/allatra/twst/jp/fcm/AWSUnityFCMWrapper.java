/*
 * Bridges Firebase instance-ID registration to a Unity scene: register and unregister report their
 * outcome by sending a JSON string to the SNSHelper game object's OnRegister or OnUnregister
 * method. A successful registration stores the token together with the current app version code in
 * a private SharedPreferences file. getRegistrationId later returns that token only while the
 * stored version still matches the installed one, so after an app update isRegistered is false
 * until register runs again. All members are static and share only that preferences file.
 */
package com.allatra.twst.jp.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import org.json.JSONObject;

public class AWSUnityFCMWrapper {

    /**
     * Unity game object and method names handed to UnitySendMessage; they must match the receiving
     * object and methods on the Unity side.
     */
    private static final String CALLBACK_GAMEOBJECT_NAME = "SNSHelper";
    private static final String REGISTER_METHOD_NAME = "OnRegister";
    private static final String UNREGISTER_METHOD_NAME = "OnUnregister";

    private static final String TAG = "AWSUnityFCMWrapper";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String PROPERTY_REG_ID = "registration_id";

    public static void register(String app_icon_type) {
        if (app_icon_type == null) {
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, REGISTER_METHOD_NAME, "");
        }
        // The token arrives asynchronously; each listener reports one outcome, with Status 0 for
        // success, 1 for failure and 2 for cancellation.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> {
                    String token = instanceIdResult.getToken();
                    // Storing before reporting means the token is already readable through
                    // getRegistrationId when Unity handles the success message.
                    storeRegistrationId(UnityPlayer.currentActivity, token);
                    onRegister(0, token, "succeed to register from fcm");
                }).addOnFailureListener(exception -> {
                    onRegister(1, "", "failed to register from fcm");
                }).addOnCanceledListener(() -> {
                    onRegister(2, "", "canceled to register from fcm");
                });
    }

    private static void onRegister(Integer status, String token, String message) {
        // Example: status 0 with token abc gives
        // {"Status":0,"Endpoint":{"endpointToken":"abc"},"Message":"succeed to register from
        // fcm"}; failure and cancellation send an empty endpointToken.
        UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, REGISTER_METHOD_NAME,
                String.format("{\"Status\":%d,\"Endpoint\":{\"endpointToken\":\"%s\"},\"Message\":\"%s\"}",
                        status, token, message));
    }

    public static void unregister() {
        try {
            // Success is reported only if deleteInstanceId returns without throwing; an
            // IOException becomes Status 1 with its message appended after a newline.
            FirebaseInstanceId.getInstance().deleteInstanceId();
            onUnregister(0, "");
        } catch (IOException exception) {
            onUnregister(1, "failed to unregister from fcm\n" + exception.getMessage());
        }
    }

    private static void onUnregister(Integer status, String message) {
        // JSONObject.quote adds the surrounding quotes and escapes the newline, so a failure reads
        // like {"Status":1,"Message":"failed to unregister from fcm\n..."}.
        UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, UNREGISTER_METHOD_NAME,
                String.format("{\"Status\":%d,\"Message\":%s}", status, JSONObject.quote(message)));
    }

    public static boolean isRegistered(Context context) {
        return !TextUtils.isEmpty(getRegistrationId(context));
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getFCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        long registeredVersion = prefs.getLong(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Example: a token saved under version 5 and read after an update to version 6 yields an
        // empty string, although the token itself stays in the preferences.
        long currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getFCMPreferences(context);
        long appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putLong(PROPERTY_APP_VERSION, appVersion);
        // Both keys go into one edit and commit writes synchronously, so the token and the version
        // it belongs to are stored together before the method returns.
        editor.commit();
    }

    private static SharedPreferences getFCMPreferences(Context context) {
        // The file name is the simple class name UnityPlayer, opened private to this app; reads
        // and writes here all go through this method so they see the same file.
        return context.getSharedPreferences(UnityPlayer.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static long getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is expected to succeed; any failure surfaces to
            // the caller as an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
