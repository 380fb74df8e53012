// Stand-in for SAI's InstallerViewModel (SAI, an outside installer library that no registry serves),
// written from MainActivity's calls: it installs APKs through android.content.pm.PackageInstaller and
// keeps the state of the last install, moved by the session's result.
package com.aefyr.sai.viewmodels;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class InstallerViewModel extends AndroidViewModel {
    public enum InstallerState { IDLE, INSTALLING, INSTALLATION_SUCCEED, INSTALLATION_FAILED }

    private InstallerState mState = InstallerState.IDLE;

    public InstallerViewModel(Application application) {
        super(application);
    }

    public InstallerState getInstallState() {
        return mState;
    }

    public void installPackagesFromZip(List<File> apkFiles) {
        PackageInstaller installer = getApplication().getPackageManager().getPackageInstaller();
        try {
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            installer.registerSessionCallback(new SessionResult(installer, sessionId), new Handler(Looper.getMainLooper()));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                for (File apk : apkFiles) {
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                        byte[] buffer = new byte[65536];
                        for (int count; (count = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, count);
                        }
                        session.fsync(out);
                    }
                }
                mState = InstallerState.INSTALLING;
                Intent status = new Intent("com.aefyr.sai.INSTALL_STATUS").setPackage(getApplication().getPackageName());
                session.commit(PendingIntent.getBroadcast(getApplication(), sessionId, status, 0).getIntentSender());
            }
        } catch (IOException e) {
            mState = InstallerState.INSTALLATION_FAILED;
        }
    }

    private class SessionResult extends PackageInstaller.SessionCallback {
        private final PackageInstaller mInstaller;
        private final int mSessionId;

        SessionResult(PackageInstaller installer, int sessionId) {
            mInstaller = installer;
            mSessionId = sessionId;
        }

        @Override
        public void onFinished(int sessionId, boolean success) {
            if (sessionId == mSessionId) {
                mState = success ? InstallerState.INSTALLATION_SUCCEED : InstallerState.INSTALLATION_FAILED;
                mInstaller.unregisterSessionCallback(this);
            }
        }

        @Override
        public void onCreated(int sessionId) {
        }

        @Override
        public void onBadgingChanged(int sessionId) {
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
        }
    }
}
