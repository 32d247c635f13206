/*
 * Pairs the PermissionCallback with an integer list as InstallFileManager's copy-state listener;
 * PermissionCallback sets it, with an empty list, after starting OBB copies.
 */
package com.yc.lele_installation;

import app.install.util.InstallFileManager;

import java.util.List;

public class CopyProgressListener implements InstallFileManager.InstallStateListener {
    public final PermissionCallback callback;
    public final List<Integer> list;

    public CopyProgressListener(PermissionCallback callback, List<Integer> list) {
        this.callback = callback;
        this.list = list;
    }
}
