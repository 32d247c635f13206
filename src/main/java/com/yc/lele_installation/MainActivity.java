/*
 * Installer screen that reads config.json from assets and shows the game version, sizes and
 * storage state, and drives copying of an APK and OBB data out of assets. onCreate parses the
 * config into configBeans, measures free external storage, starts AssetSizeTask on a background
 * thread, then calls requestStoragePermission. Once storage permission is held, that method hands
 * control to PermissionCallback. progressHandler refreshes the size and OBB progress texts on the
 * main thread for messages 1 to 3. DialogHelper dialogs cover a denied permission or an
 * already-installed game, and the public fields are state shared with PermissionCallback and with
 * the listeners that receive this activity.
 */
package com.yc.lele_installation;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import app.install.ui.AssetSizeTask;
import app.install.ui.DismissAndInstallListener;
import app.install.ui.DismissDialogListener;
import app.install.ui.DismissOnClickListener;
import app.install.ui.InstallClickListener;
import app.install.ui.PermissionDialogCloseListener;
import app.install.ui.PermissionDialogSureListener;

import app.install.util.DialogHelper;
import app.install.util.FileInfo;
import app.install.util.InstallFileManager;
import app.install.util.LogUtil;
import app.install.util.PermissionChecker;
import app.install.util.SizeFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import me.tigerhix.cytoid.qt6.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    @BindView(R.id.iv_logo)
    public ImageView ivLogo;
    @BindView(R.id.tv_apkSize)
    public TextView tvApkSize;

    @BindView(R.id.tv_sdStatus)
    public TextView tvSdStatus;
    @BindView(R.id.tv_sdSize)
    public TextView tvSdSize;
    @BindView(R.id.tv_install)
    public TextView tvInstall;
    @BindView(R.id.tv_progress)
    public TextView tvProgress;

    /**
     * Per-file OBB copy percentages, shared with InstallFileManager.obbProgressList. The lowest entry is
     * the one shown.
     */
    public List<Long> progressList;
    /**
     * Cleared at the start of each requestStoragePermission and set by PermissionCallback when an
     * OBB copy from assets begins.
     */
    public boolean copyingObb;
    /**
     * Built with no Looper argument, so it binds to the thread constructing the activity, the main
     * thread; what 1 shows required and free storage, what 2 shows version and APK size, what 3
     * polls OBB progress.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //刷新存储空间
                    tvSdSize.setText(SizeFormatter.format(requiredSize) + "/" + "剩余" + SizeFormatter.format(availableSize));
                    break;
                case 2:
                    tvApkSize.setText(configBeans.gameVersion + "/" + SizeFormatter.format(apkSize));
                    break;
                // Shows the slowest file's percentage capped at 100 and re-posts itself every 500
                // ms until that minimum reaches 100; e.g. [40, 100] shows 40% and polls again,
                // while [100, 120] shows 100% and stops.
                case 3:
                    //刷新obb进度
                    if (progressList != null) {
                        long size;
                        if (Collections.min(progressList) >= 100) {
                            size = 100;
                        } else {
                            size = Collections.min(progressList);
                        }
                        LogUtil.log("--getProgressSize:" + size);
                        tvProgress.setText("正在解压安装包，进度" + size + "%");
                        if (size < 100) {
                            Message mes = new Message();
                            mes.what = 3;
                            progressHandler.sendMessageDelayed(mes, 500);
                        }
                    }
                    break;
            }
        }
    };
    /**
     * APK copy target, set by PermissionCallback to the apks folder under the external files
     * directory; checkExistingGame deletes it so the next permission pass copies it afresh.
     */
    public File apkFile;



    /**
     * Package name read from the copied APK's archive info; set only when that APK parsed, and
     * used by checkExistingGame to look for an installed copy.
     */
    public String packageName;
    /**
     * Set true once the OBB directory is usable, and left false while an OBB copy from assets is
     * running.
     */
    public boolean obbReady;
    /**
     * Bytes the install needs, compared against availableSize in PermissionCallback; a zero in
     * either value skips that check.
     */
    public long requiredSize;
    /**
     * Free bytes on external storage, block size times available blocks, e.g. 4096 × 1,000,000 =
     * 4,096,000,000.
     */
    public long availableSize;
    /**
     * APK size in bytes, shown by handler message 2.
     */
    public long apkSize;
    /**
     * Parsed config; apkName stays empty when config.json could not be read or parsed, and that
     * blocks all copying.
     */
    public FileInfo configBeans;
    /**
     * Recreated by each requestStoragePermission; its listener is the PermissionCallback that
     * onRequestPermissionsResult invokes.
     */
    public PermissionChecker permissionHelper;


    public boolean installLaunched;

    /**
     * Dialog shown when storage permission is denied.
     */
    public DialogHelper persionDialog;
    /**
     * Dialog shown when the game's package is already installed.
     */
    public DialogHelper tipsDialog;

    /**
     * Static entry point that restarts the permission flow for the given activity.
     */
    public static void requestPermission(MainActivity activity) {
        activity.requestStoragePermission();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);


        // Lollipop and later: the app draws an opaque black status bar and sets the
        // light-status-bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }

        // Corner radius in pixels is 60 dp scaled by density and rounded, e.g. density 2.75 gives
        // 60 × 2.75 + 0.5 = 165.5, truncated to 165; if reading the density throws, the radius
        // stays at 10.
        int round = 10;
        try {
            final float scale = this.getResources().getDisplayMetrics().density;
            round = (int) (60 * scale + 0.5f);
        } catch (Exception e) {

        }

        Glide.with(this).load(R.mipmap.ic_launcher).apply(new RequestOptions().transform(new GranularRoundedCorners(round, round, round, round)))
                .into(ivLogo);

        // Install button hands its clicks to InstallClickListener, which gets this activity.
        tvInstall.setOnClickListener(new InstallClickListener(this));

        //读取config
        InstallFileManager.getInstance();
        // Stays empty if the asset cannot be opened or read, so the JSON parse below throws and
        // configBeans keeps an empty FileInfo.
        String json = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open("config.json"));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String result = "";
            String line;
            // Lines are joined without separators, which JSON parsing tolerates.
            while ((line = bufReader.readLine()) != null) {
                result = result + line;
            }
            bufReader.close();
            json = result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileInfo fileInfo = new FileInfo();
        try {
            // getString throws on any missing key, and the fields are assigned only after all four
            // reads, so a config missing one key leaves every field unset.
            JSONObject jsonObject = new JSONObject(json);
            String apk_name = jsonObject.getString("apk_name");
            String obb_name = jsonObject.getString("obb_name");
            String obb_install_path = jsonObject.getString("obb_install_path");
            String game_version = jsonObject.getString("game_version");
            fileInfo.apkName = apk_name;
            fileInfo.gameVersion = game_version;
            fileInfo.obbInstallPath = obb_install_path;
            fileInfo.obbName = obb_name;
            LogUtil.log("---解析成功configBeans--apk_name:" + apk_name + "----abb_name：" + obb_name + "---obb_install_path：" + obb_install_path + "---game_version：" + game_version);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.log("---解析失败configBeans---configBeans" + e.getMessage());
        }
        // Assigned whether or not parsing succeeded; later steps test apkName to tell which.
        configBeans = fileInfo;

        // Only with a parsed config: measure free space once and start the background AssetSizeTask.
        if (!TextUtils.isEmpty(fileInfo.apkName)) {
            LogUtil.log("---configBeans有值");
            tvProgress.setVisibility(View.VISIBLE);
            tvProgress.setText("等待解压");
            //计算存储空间
            File filedir = Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(filedir.getPath());
            long blocksize = fs.getBlockSizeLong();
            long allblocks = fs.getAvailableBlocksLong();
            availableSize = blocksize * allblocks;
            // AssetSizeTask gets this activity and runs off the main thread.
            new Thread(new AssetSizeTask(this)).start();
        }


        //检测权限 或者判断obb有没有安装好
        requestStoragePermission();

    }

    /**
     * Restarts the whole flow: clears copyingObb, builds a new checker with a fresh
     * PermissionCallback, and calls onPermissionGranted at once when permission is already held.
     * Before Android M, permissions are granted at install time, so no runtime request is made.
     * Otherwise the system dialog answers through onRequestPermissionsResult with request code
     * 1024.
     */
    public final void requestStoragePermission() {
        copyingObb = false;
        permissionHelper = new PermissionChecker();
        PermissionCallback callback = new PermissionCallback(this);
        permissionHelper.listener = callback;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onPermissionGranted();
        } else if (permissionHelper.hasPermissions(this)) {
            callback.onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissionHelper.permissions, 1024);
        }

    }

    /**
     * Re-checks with the checker instead of reading grantResults; only code 1024 with permission
     * now held goes on to onPermissionGranted, and any other code or a denial shows the permission
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1024 && permissionHelper.hasPermissions(this)) {
            PermissionChecker.PermissionListener listener = permissionHelper.listener;
            if (listener != null) {
                listener.onPermissionGranted();
            }
        } else {
            PermissionChecker.PermissionListener listener = permissionHelper.listener;
            if (listener != null) {
                //未授权，弹出权限弹窗
                MainActivity activity = ((PermissionCallback) listener).mainActivity;
                activity.persionDialog = new DialogHelper(activity);
                View view = activity.persionDialog.inflateView(R.layout.persion_dialog_layout);
                TextView tv_sure = view.findViewById(R.id.tv_sure);
                view.findViewById(R.id.iv_close).setOnClickListener(new PermissionDialogCloseListener(activity));
                tv_sure.setOnClickListener(new PermissionDialogSureListener(activity));
                activity.persionDialog.dialog.show();
                // Shows the install button and marks storage as not enabled, so the screen
                // reflects the denial.
                activity.tvInstall.setVisibility(View.VISIBLE);
                activity.tvSdStatus.setText("未开启");
            }
        }

    }


    /**
     * If packageName names an installed package, shows the already-installed dialog and stops.
     * Otherwise it deletes any cached APK and restarts the permission flow, which copies the APK
     * again because the file is gone.
     */
    public void checkExistingGame() {
        if (!TextUtils.isEmpty(packageName)) {
            boolean installed = false;
            PackageManager packageManager = getPackageManager();
            // Flags 0 asks for basic package info only; the list is scanned linearly for an exact
            // package-name match.
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            if (packageInfos != null) {
                for (PackageInfo packageInfo : packageInfos) {
                    if (packageInfo.packageName.equals(packageName)) {
                        installed = true;
                        break;
                    }
                }
            }
            if (installed) {
                //安装包已存在，弹出存在 弹窗
                tipsDialog = new DialogHelper(this);
                View view = tipsDialog.inflateView(R.layout.tips_dialog_layout);
                TextView tv_install = view.findViewById(R.id.tv_install);
                TextView tv_cancle = view.findViewById(R.id.tv_cancle);
                TextView tv_tips = view.findViewById(R.id.tv_tips);
                view.findViewById(R.id.iv_close).setOnClickListener(new DismissDialogListener(this));
                tv_tips.setText( "您已经安装该游戏，若要保存游戏进度，可尝试覆盖安装，若覆盖安装失败，请选择卸载旧版本再安装新版(此方式将重置游戏进度)");
                tv_install.setOnClickListener(new DismissAndInstallListener(this));
                tv_cancle.setOnClickListener(new DismissOnClickListener(this));
                tipsDialog.dialog.show();
                return;
            }
        }

        // Removing the cached APK makes PermissionCallback's apkFile.exists() check fail, so a
        // fresh copy is started.
        if (apkFile != null && apkFile.exists()) {
            apkFile.delete();
        }

        //检测权限
        requestStoragePermission();

    }
}
