// Stand-in for Google Play services on the phone (package com.google.android.gms), the host that hands
// firebase-iid its tokens and that these machines lack. install() puts it on the Robolectric device:
// the package, holding the permission c2dm SEND, with the service that firebase-iid binds for
// c2dm REGISTER. It answers each token request with a token made from the request's installation id
// and sender, and each delete with "unregistered". (Firebase's attempts to reach Google's servers
// go to a closed port on this machine: the proxy settings in surefire's argLine.)
package com.google.android.gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class PlayServicesStandIn {
    private static final String PACKAGE = "com.google.android.gms";
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    public static void install(Application application) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = PACKAGE;
        gms.versionCode = 12451000;
        gms.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(application.getPackageManager()).installPackage(gms);
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".gcm.RegisterService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(REGISTER));
        // Requests are answered on this test's main looper, not in another process as on a phone,
        // so a token arrives only when Robolectric runs that looper.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), PlayServicesStandIn::answer));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REGISTER).setPackage(PACKAGE), service, messenger.getBinder());
    }

    private static boolean answer(Message request) {
        Bundle data = request.getData().getBundle("data");
        String appid = data.getString("appid");
        Bundle result = new Bundle();
        if (data.containsKey("delete")) {
            result.putString("unregistered", appid);
        } else {
            result.putString("registration_id",
                    appid + ":APA91b" + Integer.toHexString((data.getString("sender") + "/" + appid).hashCode()));
        }
        Message reply = Message.obtain();
        reply.arg1 = request.arg1;
        reply.setData(new Bundle());
        reply.getData().putBundle("data", result);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
