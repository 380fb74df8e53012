/*
 * Callbacks an unzip reports through: failure, progress and success.
 */
package com.gh.gameinstaller.interfaces;

public interface OnUnZipListener {
    void onFail();

    void onProgress(long progress);

    void onSuccess();
}
