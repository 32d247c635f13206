/*
 * Holds the PermissionCallback and APK save directory as InstallFileManager's install listener,
 * assigned when PermissionCallback starts copying the APK.
 */
package com.yc.lele_installation;

import app.install.util.InstallFileManager;

public class ApkDirListener implements InstallFileManager.InstallListener {
    public final PermissionCallback callback;
    public final String apkDir;

    public ApkDirListener(PermissionCallback callback, String apkDir) {
        this.callback = callback;
        this.apkDir = apkDir;
    }
}
