/*
 * Robolectric tests of MainActivity's install flow, from the size check at start and the storage
 * permission request with its dialog to copying the OBB asset into the OBB folder and the APK into
 * app files. The flow ends by launching the package installer, or a tips dialog when the game is
 * already installed. Each test starts from Host.freshInstall and ends by waiting out the copy
 * threads, so none of them writes files or posts messages into the next test. Screen text is
 * compared with the app's own Chinese strings.
 */
package com.yc.lele_installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.install.util.FileInfo;
import app.install.util.InstallFileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.tigerhix.cytoid.qt6.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The package of the sample game.apk in assets. */
    private static final String GAME_PACKAGE = "com.example.sample";
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void freshInstall() throws ReflectiveOperationException {
        Host.freshInstall();
    }

    @After
    public void endCopies() throws InterruptedException {
        Host.waitForCopies();
    }

    @Test
    public void startShowsTheConfiguredGameVersion() throws Exception {
        MainActivity activity = Host.start();
        // The size messages must be handled on the looper before tvApkSize holds any text.
        Host.waitForCopies();
        String config = new String(read(activity, "config.json"), StandardCharsets.UTF_8);
        assertEquals("等待解压", activity.tvProgress.getText().toString());
        // The version is taken from config.json directly, not from configBeans, so a mistake in
        // parsing the config cannot hide itself here.
        assertTrue(activity.tvApkSize.getText().toString().startsWith(new JSONObject(config).getString("game_version") + "/"));
    }

    @Test
    public void grantedPermissionStartsTheCopyWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = Host.start();
        // With both permissions granted before start, no request is made, and the copy starts at
        // once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("已开启 √", activity.tvSdStatus.getText().toString());
        assertTrue(activity.copyingObb);
    }

    @Test
    public void refusedPermissionShowsTheDialogWhoseButtonsWork() {
        MainActivity activity = Host.start();
        Host.answer(activity, false);
        assertEquals("未开启", activity.tvSdStatus.getText().toString());
        assertTrue(activity.tvInstall.isShown());
        Dialog dialog = activity.persionDialog.dialog;
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
        // Whatever intent is next in the queue, it is not the settings one, so closing the dialog
        // opened no settings page.
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.tvInstall.performClick(); // nothing copied yet: the permission flow runs again
        Host.answer(activity, false);
        dialog = activity.persionDialog.dialog;
        dialog.findViewById(R.id.tv_sure).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Uri.fromParts with a null fragment gives "package:" followed by the package name.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void noSpaceOrBrokenConfigStopsBeforeCopying() throws InterruptedException {
        MainActivity activity = Host.start(4096);
        // With one 4 KiB block registered, the space check after the permission answer fails.
        Host.waitForCopies(); // the asset size is counted: 8 KiB needed, 4 KiB free
        Host.answer(activity, true);
        assertEquals("存储空间不足，请先清理垃圾！", ShadowToast.getTextOfLatestToast());
        // apkFile stays null because no copy was started.
        assertNull(activity.apkFile);

        shadowOf(activity.getApplication()).denyPermissions(STORAGE); // asked again on the next start
        activity = Host.start();
        activity.configBeans = new FileInfo(); // what a config.json with a key missing leaves
        Host.answer(activity, true);
        // The missing config values are found after the permission is granted, and reported in
        // tvProgress instead of a copy.
        assertEquals("config配置文件读取失败", activity.tvProgress.getText().toString());
        assertNull(activity.apkFile);
    }

    @Test
    public void copiesObbAndApkThenStartsTheInstallerOnce() throws Exception {
        MainActivity activity = Host.start();
        Host.answer(activity, true);
        Host.waitForCopies();
        FileInfo config = activity.configBeans;
        // The OBB copy matches the asset's length byte for byte.
        assertEquals(read(activity, config.obbName).length, new File(Host.OBB_DIR, config.obbName).length());
        assertEquals("正在解压安装包，进度100%", activity.tvProgress.getText().toString());
        File apk = new File(activity.getExternalFilesDir(null), "apks/" + config.apkName);
        assertEquals(read(activity, config.apkName).length, apk.length());
        // This is SizeFormatter's one-decimal KB form: any length from 2612 to 2713 bytes prints
        // as 2.6KB.
        assertEquals(config.gameVersion + "/2.6KB", activity.tvApkSize.getText().toString());
        assertTrue(activity.tvInstall.isShown());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content Uri from the app's own provider authority, not a plain file
        // path.
        assertEquals(activity.getPackageName() + ".DownloadProvider", install.getData().getAuthority());
        // The installer was started once: the intent after it is not another VIEW.
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void obbFolderIsCopiedFileByFile() throws Exception {
        MainActivity activity = Host.start();
        Host.waitForCopies();
        // As a config.json naming the test's OBB folder: its files are listed anew.
        activity.configBeans.obbName = "obb_parts";
        InstallFileManager.getInstance().obbFiles = null;
        Host.answer(activity, true);
        Host.waitForCopies();
        String[] parts = activity.getAssets().list("obb_parts"); // 6000 bytes, and 500: under 1 KiB
        // Both parts are expected, including the one under 1 KiB.
        assertEquals(2, parts.length);
        for (String part : parts)
            assertEquals(read(activity, "obb_parts/" + part).length, new File(Host.OBB_DIR, part).length());
        assertEquals("正在解压安装包，进度100%", activity.tvProgress.getText().toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void obbCopyFailureIsShownAndNothingInstalled() throws Exception {
        Host.OBB_DIR.getParentFile().mkdirs();
        Host.OBB_DIR.createNewFile(); // a file where the OBB folder goes: the copy can't write
        try {
            MainActivity activity = Host.start();
            Host.answer(activity, true);
            Host.waitForCopies();
            assertEquals("解压安装包失败", activity.tvProgress.getText().toString());
            assertNotEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            // The plain file is removed even when an assertion fails, so later tests find no file
            // at the folder's path.
            Host.OBB_DIR.delete();
        }
    }

    @Test
    public void obbAlreadyThereIsKeptAndItsProgressHidden() throws Exception {
        Host.OBB_DIR.mkdirs();
        File obb = new File(Host.OBB_DIR, "main.1.com.example.sample.obb");
        // A one-byte file under the shipped OBB name; the later length check proves it was kept,
        // not overwritten.
        Files.write(obb.toPath(), new byte[] {1});
        MainActivity activity = Host.start();
        Host.answer(activity, true);
        // The progress text is hidden as soon as the permission is answered, before the looper has
        // run.
        assertEquals(View.INVISIBLE, activity.tvProgress.getVisibility());
        Host.waitForCopies();
        assertEquals(1, obb.length());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void installButtonInstallsACopiedApkOfTwoMegabytes() throws Exception {
        MainActivity activity = copied();
        // An APK of a full 2 MiB is installed straight away from the install button.
        Files.write(activity.apkFile.toPath(), new byte[2 * 1024 * 1024]);
        activity.tvInstall.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
    }

    @Test
    public void installedGameIsOnlyReinstalledThroughTheTipsDialog() throws Exception {
        MainActivity activity = copied();
        PackageInfo installed = new PackageInfo();
        installed.packageName = GAME_PACKAGE;
        // Registering the sample's package makes the activity see the game as already installed.
        shadowOf(activity.getPackageManager()).installPackage(installed);

        activity.tvInstall.performClick(); // the sample APK is under 2 MiB
        Dialog tips = activity.tipsDialog.dialog;
        assertTrue(tips.isShowing());
        assertTrue(((TextView) tips.findViewById(R.id.tv_tips)).getText().toString().startsWith("您已经安装该游戏"));
        // Close, then cancel, each dismiss the tips dialog without deleting the copied APK.
        tips.findViewById(R.id.iv_close).performClick();
        assertFalse(tips.isShowing());
        activity.tvInstall.performClick();
        tips = activity.tipsDialog.dialog;
        tips.findViewById(R.id.tv_cancle).performClick();
        assertFalse(tips.isShowing());
        assertTrue(activity.apkFile.exists());

        File obb = new File(Host.OBB_DIR, activity.configBeans.obbName);
        // With the OBB gone, choosing install in the tips dialog reruns the permission flow; the
        // permission is already granted, so no answer is needed.
        obb.delete();
        activity.tvInstall.performClick();
        tips = activity.tipsDialog.dialog;
        tips.findViewById(R.id.tv_install).performClick();
        assertFalse(tips.isShowing());
        Host.waitForCopies();
        assertTrue(obb.exists()); // the permission flow ran again and copied it
    }

    @Test
    public void gameNotInstalledIsDeletedAndCopiedAnew() throws Exception {
        MainActivity activity = copied();
        // One byte short of 2 MiB, with the game not installed, the APK is deleted and copied
        // again from the assets.
        Files.write(activity.apkFile.toPath(), new byte[2 * 1024 * 1024 - 1]);
        activity.tvInstall.performClick();
        Host.waitForCopies();
        assertEquals(read(activity, activity.configBeans.apkName).length, activity.apkFile.length());
        // The tips dialog is never created on this path.
        assertNull(activity.tipsDialog);
    }

    /** Started, permission allowed, both copies done, the installer started and left. */
    private static MainActivity copied() throws InterruptedException {
        MainActivity activity = Host.start();
        Host.answer(activity, true);
        Host.waitForCopies();
        // packageName is read from the copied APK and must match the sample's package.
        assertEquals(GAME_PACKAGE, activity.packageName);
        // The installer intent from the first run is cleared, so each test sees only the
        // activities it starts itself.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static byte[] read(MainActivity activity, String asset) throws IOException {
        try (InputStream in = activity.getAssets().open(asset)) {
            return in.readAllBytes();
        }
    }
}
