/*
 * Runs once storage permission is held: checks free space, prepares the OBB directory and the APK
 * save directory, then copies whatever is missing from assets. When the OBB asset is a folder,
 * presence is decided per file. Missing files are copied through the shared InstallFileManager
 * with one progress slot each, which MainActivity's handler polls. A cached APK is reused only
 * when it parses as a package; otherwise a background thread copies it again. Results land in
 * MainActivity's public fields and views.
 */
package com.yc.lele_installation;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.install.util.ApkCopyRunnable;
import app.install.util.InstallFileManager;
import app.install.util.LogUtil;
import app.install.util.PermissionChecker;
import app.install.util.SizeFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PermissionCallback implements PermissionChecker.PermissionListener {
    /**
     * Activity whose fields and views this callback reads and updates; MainActivity also reads it
     * back after a denial.
     */
    public final MainActivity mainActivity;

    public PermissionCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onPermissionGranted() {

        mainActivity.tvSdStatus.setText("已开启 √");

        //检查存储空间
        if (0 != mainActivity.requiredSize && 0 != mainActivity.availableSize) {
            // Aborts only when both sizes are known and the need meets or exceeds free space, e.g.
            // 3,000 MB needed with 2,500 MB free shows the toast and copies nothing.
            if (mainActivity.requiredSize >= mainActivity.availableSize) {
                Toast.makeText(mainActivity, "存储空间不足，请先清理垃圾！", Toast.LENGTH_LONG).show();
                return;
            }
        }
        //开始安装
        if (mainActivity.configBeans != null && !TextUtils.isEmpty(mainActivity.configBeans.apkName)) {
            LogUtil.log("---configBeans有值");

            // Stays empty unless the OBB directory exists or can be created, and an empty path
            // skips all OBB work below.
            String path = "";
            // The configured OBB path is read as relative to the filesystem root, e.g. "data/game"
            // becomes "/data/game".
            String afterPath = "/" + mainActivity.configBeans.obbInstallPath;
            File file2 = new File(afterPath);
            if (!file2.exists()) {
                file2.mkdirs();
            }
            if (file2.exists()) {
                path = file2.getPath();
            }
            // APKs are saved in an apks folder under the app's external files directory, created
            // if absent.
            File filedir = new File(mainActivity.getExternalFilesDir(null) + "");
            if (!filedir.exists()) {
                filedir.mkdir();
            }
            String filepath = filedir.getAbsolutePath();
            File saveDir = new File(filepath+"/apks");
            if (!saveDir.exists()) {
                saveDir.mkdir();
            }
            String saveDirPath = saveDir.getAbsolutePath();
            mainActivity.apkFile = new File(saveDirPath,mainActivity.configBeans.apkName);

            LogUtil.log("---拷贝obb路径path" + path);
            if (!TextUtils.isEmpty(path)) {
                LogUtil.log("---拷贝obb路径成功");
                // Used only to log the OBB path.
                File file = new File(path, mainActivity.configBeans.obbName);
                // Marked ready for now; reset to false below if anything must be copied.
                mainActivity.obbReady = true;
                //判断obb文件是否存在
                InstallFileManager manager = InstallFileManager.getInstance();
                String obbName = mainActivity.configBeans.obbName;
                Log.d("ccc", "-----------isObbFileEx: '" + obbName + "--" + path);
                boolean obbExists;
                try {
                    // The asset listing is cached on the singleton; a non-empty listing means the
                    // OBB asset is a folder, an empty one means a single file.
                    if (manager.obbFiles == null) {
                        manager.obbFiles = mainActivity.getAssets().list(obbName);
                    }
                    if (manager.obbFiles.length > 0) {
                        //obb为文件夹时，逐个检查其中的文件
                        obbExists = true;
                        for (int i = 0; i < manager.obbFiles.length; i++) {
                            File obbFile = new File(path, manager.obbFiles[i]);
                            Log.d("ccc", "----isObbFileEx---obb文件夹路径----: '" + path + "/" + manager.obbFiles[i]);
                            // Every listed file must exist on disk; one missing file marks the OBB
                            // as absent, and then every file in the set is copied.
                            if (!obbFile.exists()) {
                                obbExists = false;
                            }
                        }
                    } else {
                        File obbFile = new File(path, obbName);
                        Log.d("ccc", "----isObbFileEx---obb文件路径----: '" + path + "/" + obbName);
                        obbExists = obbFile.exists();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("ccc", "---isObbFileEx--copyObbFromAssets: " + e.getMessage());
                    // A failed asset listing counts as absent, so a copy is attempted.
                    obbExists = false;
                }
                if (obbExists) {
                    //obb文件已存在
                    LogUtil.log("---obb路径" + file.getPath());
                    //隐藏进度文字
                    mainActivity.tvProgress.setVisibility(View.INVISIBLE);
                } else {
                    //obb不存在，开始拷贝obb
                    mainActivity.copyingObb = true;
                    // Not ready until the copy completes (6), so an APK copied first waits for it.
                    mainActivity.obbReady = false;
                    LogUtil.log("---开始拷贝obb");
                    try {
                        if (manager.obbFiles == null) {
                            manager.obbFiles = mainActivity.getAssets().list(obbName);
                        }
                        if (manager.obbFiles.length > 0) {
                            // Each file gets a 0% slot appended before its copy starts, and the
                            // same index i is passed to copyAssetFile.
                            for (int i = 0; i < manager.obbFiles.length; i++) {
                                manager.obbProgressList.add(0L);
                                manager.copyAssetFile(mainActivity, obbName + "/" + manager.obbFiles[i], path + "/" + manager.obbFiles[i], i);
                            }
                        } else {
                            manager.obbProgressList.add(0L);
                            manager.copyAssetFile(mainActivity, obbName, path + "/" + obbName, 0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("ccc", "---ss--copyObbFromAssets: " + e.getMessage());
                    }
                    // MainActivity reads the singleton's own list, so handler message 3 sees the
                    // values held there.
                    mainActivity.progressList = InstallFileManager.getInstance().obbProgressList;
                    List<Integer> list = new ArrayList<>();
                    // Polling starts only when more than one slot exists, e.g. for a three-file
                    // OBB folder, and the first check runs 500 ms later.
                    if(mainActivity.progressList.size()>1){
                        Message mes = new Message();
                        mes.what = 3;
                        mainActivity.progressHandler.sendMessageDelayed(mes, 500);
                    }
                    // The listener gets this callback and the empty list built above.
                    InstallFileManager.getInstance().progressListener = new CopyProgressListener(this, list);



                }
            } else {
                //创建本地obb路径失败
                LogUtil.log("---创建obb路径失败");
            }

            LogUtil.log("---创建apk路径" + mainActivity.apkFile.getPath()+"---"+mainActivity.apkFile.exists());
            // The APK is copied unless an existing file parses to a non-empty package name.
            boolean copyApk=true;
            if (mainActivity.apkFile.exists()) {
                try {
                    // getPackageArchiveInfo returns null for a file it cannot parse, which leaves
                    // copyApk true; a thrown exception does the same.
                    PackageInfo aPackageInfo = mainActivity.getPackageManager().getPackageArchiveInfo(mainActivity.apkFile.getPath(), PackageManager.GET_ACTIVITIES);
                    if (aPackageInfo!=null) {
                        mainActivity.packageName=aPackageInfo.packageName;
                        if (!TextUtils.isEmpty(mainActivity.packageName)) {
                            // A usable cached APK shows the install button and its real on-disk
                            // size at once.
                            mainActivity.tvInstall.setVisibility(View.VISIBLE);
                            mainActivity.tvApkSize.setText(mainActivity.configBeans.gameVersion+"/"+ SizeFormatter.format(mainActivity.apkFile.length()));
                            copyApk=false;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.log("---解析原有文件apk失败-Exception" + e.getMessage());
                }
            }

            if (copyApk) {
                // The install button stays hidden while the APK copies.
                mainActivity.tvInstall.setVisibility(View.GONE);
                InstallFileManager apkManager = InstallFileManager.getInstance();
                // Copies the asset named apkName into the apks folder on a new thread kept on the
                // manager.
                apkManager.copyThread = new Thread(new ApkCopyRunnable(apkManager, mainActivity, mainActivity.configBeans.apkName, saveDirPath + "/" + mainActivity.configBeans.apkName));
                apkManager.copyThread.start();
                // The install listener, carrying the save directory, is assigned only after the
                // thread has started.
                InstallFileManager.getInstance().installListener = new ApkDirListener(this,saveDirPath);
            }
        } else {
            //configBeans为空
            mainActivity.tvProgress.setVisibility(View.VISIBLE);
            mainActivity.tvProgress.setText("config配置文件读取失败");
        }
    }

}
