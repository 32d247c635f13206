/*
 * Copy threads either write totalSize and progress onto this object or carry a percent in the
 * message. The main-side handler reads these values, updates MainActivity views, and toggles
 * copyingObb and obbReady. The installer is launched from case 3 or case 6, whichever first finds
 * the APK file present and obbReady true. installLaunched limits this to one launch. A message is
 * ignored while its listener is null, and a listener of another type fails the handler's cast.
 */
package app.install.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.yc.lele_installation.ApkDirListener;
import com.yc.lele_installation.CopyProgressListener;
import com.yc.lele_installation.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that measures and copies APK and OBB assets and turns copy messages into
 * UI updates. Codes: 1 APK size known, 2 APK progress, 3 APK copied, 4 OBB copy started, 5 OBB
 * progress (arg1 index, arg2 percent), 6 OBB copied, 7 OBB copy failed, 8 APK copy failed.
 */
public class InstallFileManager{


    /**
     * Created lazily by getInstance and shared by every caller.
     */
    public static InstallFileManager instance;
    /**
     * Written by ApkCopyRunnable on its copy thread and read by the handler for codes 1 and 2.
     * Only the value current when the message is handled is shown, not the value at send time.
     */
    public int totalSize, progress;
    /**
     * Set as a side effect of getAssetsSize to the names listed under the last path measured.
     */
    public String[] obbFiles;
    public InstallStateListener progressListener;
    public InstallListener installListener;
    public List<Long> obbProgressList=new ArrayList<>();
    /**
     * Overwritten by each copyAssetFile call, so earlier OBB threads are no longer referenced
     * here.
     */
    public Thread copyThread;
    /**
     * The inner null check under the lock stops two threads that both saw null from each creating
     * an instance. The handler field binds to the Looper of whichever thread runs the constructor.
     * The first call must therefore come from a Looper thread, such as the main thread.
     */
    public static InstallFileManager getInstance() {
        if (instance == null) {
            synchronized (InstallFileManager.class) {
                if (instance == null) {
                    instance = new InstallFileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Treats path as a folder when listing it yields entries, and sums available() over each child
     * it can open. A single-file path lists no entries and is measured alone. For example, a
     * folder holding files of 10 and 20 bytes returns 30. Children that fail to open are skipped.
     * The method returns 0 when path cannot be opened or an IOException occurs.
     */
    public long getAssetsSize(Context context,String path) {
        try{
            // Also keeps the listed names in obbFiles.
            obbFiles = context.getAssets().list(path);
            if (obbFiles.length>0) {
                //判断是obb文件夹，还是只是一个obb文件
                long totalSize=0;
                 for (String assetName : obbFiles) {
                    InputStream in = context.getClass().getClassLoader()
                            .getResourceAsStream("assets/" + path+"/"+assetName);
                    if (in!=null) {
                        totalSize += in.available();
                        in.close();
                    }
                }
                Log.d("ccc", "---ss--copyObbFromAssets: " + totalSize);
                return  totalSize;
            }
            InputStream in = context.getClass().getClassLoader()
                    .getResourceAsStream("assets/" + path);
            if (in!=null ) {
                long size = in.available();
                in.close();
                return size;
            }

        }catch(IOException e){
            e.printStackTrace();
            Log.d("ccc", "---ss--copyObbFromAssets: " + e.getMessage());
        }
        return 0;
    }

    /**
     * On API 24 and later, the file is exposed through FileProvider with authority packageName
     * plus ".DownloadProvider". For package "a.b" that is "a.b.DownloadProvider", which must match
     * a provider the app declares. Older versions pass a plain file URI. NEW_TASK lets a
     * non-activity context start the installer.
     */
    public void installApk(Context c,File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(c, c.getPackageName() + ".DownloadProvider", file);
        else uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//表示该Intent所携带的数据可由接收方以只读的方式访问
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        c.startActivity(intent);
    }

    /**
     * Copies one OBB asset to fullPath on a new thread. i is echoed as arg1 so the handler knows
     * which OBB the progress belongs to. copyThread holds only the most recently started thread.
     * The copy is written beside fullPath and takes that name only once complete, so a copy cut
     * short never passes for the OBB. A failed copy sends 7.
     */
    public void copyAssetFile(final Context context, final String fileInAssetsName, final String fullPath,final int i) {
        copyThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    FileOutputStream output;
                    InputStream in = context.getClass().getClassLoader()
                            .getResourceAsStream("assets/" + fileInAssetsName);
                    // Unlike the APK copy, the size stays local to this thread, since each OBB
                    // reports its own percent in the message.
                    int totalSize = in.available();
                    File file = new File(fullPath + ".part");
                    Message m = new Message();
                    m.what = 4;
                    // Code 4 is sent before the output file exists; the handler does nothing with
                    // it.
                    handler.sendMessage(m);
                    file.createNewFile();
                    output = new FileOutputStream(file);
                    byte[] by = new byte[1024 * 4];
                    int resultInt = 0;
                    int remindCount = 0; //已写入的4KB块数
                    // read returns -1 at end of stream, and the loop also stops on a zero-length
                    // read.
                    while ((resultInt = in.read(by)) > 0) {
                        output.write(by, 0, resultInt);
                        ++remindCount;
                        // Percent is reads times 4 KB over the size in KB. For example, 256 reads
                        // of a 2048 KB file give 256*4*100/2048 = 50. Each read counts as a full 4
                        // KB, so the value can pass 100; the handler caps it. An OBB under 1 KB
                        // counts as 1 KB.
                        int progress = remindCount * 4 * 100 / Math.max(1, totalSize / 1024);

                        Message msg = new Message();
                        msg.what = 5;
                        msg.arg1=i;
                        msg.arg2 = progress;
                        handler.sendMessage(msg);
                    }
                    output.close();
                    in.close();
                    // Code 6 follows only after both streams close and the rename, so a receiver
                    // sees the finished name.
                    file.renameTo(new File(fullPath));
                    Message m1 = new Message();
                    m1.what = 6;
                    handler.sendMessage(m1);
                }catch(IOException e){
                    Log.d("ccc", "---copy-obb--IOException: " + e.getMessage());
                    e.printStackTrace();
                    handler.sendEmptyMessage(7);
                }
            }
        });
        copyThread.start();
    }


    /**
     * Marker type; the handler casts progressListener to CopyProgressListener.
     */
    public interface InstallStateListener
    {
    }


    /**
     * Marker type; the handler casts installListener to ApkDirListener.
     */
    public interface InstallListener {
    }



    /**
     * Runs on the Looper it was bound to at construction. Every case reaches MainActivity through
     * the listener's callback field, never through a stored activity.
     */
    @SuppressLint("HandlerLeak")
    public  Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Shows gameVersion, a slash, then totalSize as formatted by SizeFormatter.
                // totalSize is read from the field, not the message.
                case 1:
                    if (installListener != null) {
                        long size = totalSize;
                        // installListener must be an ApkDirListener; any other InstallListener
                        // makes this cast fail.
                        ApkDirListener listener = (ApkDirListener) installListener;
                        LogUtil.log("---getSize" + size);
                        MainActivity activity = listener.callback.mainActivity;
                        activity.tvApkSize.setText(activity.configBeans.gameVersion + "/" + SizeFormatter.format(size));
                    }
                    break;
                // Hides the install button. The APK percent is written only while no OBB copy is
                // running, so OBB progress keeps the shared text view. Percents above 100 show as
                // 100; for example, 104 shows 100.
                case 2:
                    if (installListener != null) {
                        long size = progress;
                        ApkDirListener listener = (ApkDirListener) installListener;
                        MainActivity activity = listener.callback.mainActivity;
                        activity.tvInstall.setVisibility(View.GONE);
                        if (!activity.copyingObb) {
                            LogUtil.log("--apk-getProgressSize:" + size);
                            activity.tvProgress.setVisibility(View.VISIBLE);
                            long shown = size < 100 ? size : 100;
                            activity.tvProgress.setText("\u6b63\u5728\u89e3\u538b\u5b89\u88c5\u5305\uff0c\u8fdb\u5ea6"
                                    + shown + "%");
                        }
                    }
                    break;
                // Hides the progress text unless an OBB copy is under way. apkFile is then rebuilt
                // from listener.apkDir and the configured apkName. If the file exists, the install
                // button and installer wait on obbReady. Otherwise case 6 launches the installer
                // later, once every OBB finishes.
                case 3:
                    if (installListener != null) {
                        ApkDirListener listener = (ApkDirListener) installListener;
                        LogUtil.log("---getFinsh");
                        MainActivity activity = listener.callback.mainActivity;
                        if (!activity.copyingObb) {
                            activity.tvProgress.setVisibility(View.INVISIBLE);
                        }
                        activity.apkFile = new File(listener.apkDir, activity.configBeans.apkName);
                        if (activity.apkFile.exists()) {
                            if (activity.obbReady) {
                                activity.tvInstall.setVisibility(View.VISIBLE);
                                // Case 6 checks the same flag, so only one of the two paths ever
                                // opens the installer.
                                if (!activity.installLaunched) {
                                    activity.installLaunched = true;
                                    getInstance().installApk(activity, activity.apkFile);
                                }
                            }
                            try {
                                // Reads the package name from the copied archive. A null result
                                // leaves packageName unchanged.
                                PackageInfo packageInfo = activity.getPackageManager()
                                        .getPackageArchiveInfo(activity.apkFile.getPath(), PackageManager.GET_ACTIVITIES);
                                if (packageInfo != null) {
                                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                                    activity.packageName = applicationInfo.packageName;
                                    LogUtil.log("---\u5b89\u88c5apk:" + activity.packageName);
                                }
                            } catch (Exception e) {
                                Log.d("ccc", "---Exception--\u5b89\u88c5apk\u5931\u8d25-----: " + e.getMessage());
                            }
                            // Leaves the switch early, so the copy-failure log below runs only
                            // when the copied file is absent.
                            break;
                        }
                        LogUtil.log("---\u62f7\u8d1dApk\u5931\u8d25:" + activity.packageName);
                    }
                    break;
                case 4:
                    // obb开始拷贝，无需更新界面
                    break;
                // Any report below 95 clears obbReady, and every report marks an OBB copy as
                // running. With more than one entry in progressList, the percent is stored at its
                // index and the text is left unchanged. An out-of-range index is dropped. With one
                // entry or none, the capped percent is written directly.
                case 5:
                    if (progressListener != null) {
                        long size = msg.arg2;
                        int index = msg.arg1;
                        CopyProgressListener listener = (CopyProgressListener) progressListener;
                        MainActivity activity = listener.callback.mainActivity;
                        activity.tvInstall.setVisibility(View.GONE);
                        if (size < 95) {
                            activity.obbReady = false;
                        }
                        activity.copyingObb = true;
                        activity.tvProgress.setVisibility(View.VISIBLE);
                        if (activity.progressList.size() > 1) {
                            if (index < activity.progressList.size()) {
                                activity.progressList.set(index, size);
                            }
                            break;
                        }
                        LogUtil.log("--obb-getProgressSize:" + size);
                        long shown = size < 100 ? size : 100;
                        activity.tvProgress.setText("\u6b63\u5728\u89e3\u538b\u5b89\u88c5\u5305\uff0c\u8fdb\u5ea6"
                                + shown + "%");
                    }
                    break;
                // With several OBBs, each completion adds one entry to listener.list. obbReady
                // turns true only when that count equals progressList size; for example, the third
                // of three completions gives 3 == 3. A single OBB is ready at once. The installer
                // then opens if the APK was already copied and has not been launched.
                case 6:
                    if (progressListener != null) {
                        CopyProgressListener listener = (CopyProgressListener) progressListener;
                        MainActivity activity = listener.callback.mainActivity;
                        if (activity.progressList.size() > 1) {
                            listener.list.add(0);
                            if (listener.list.size() == activity.progressList.size()) {
                                activity.obbReady = true;
                            }
                        } else {
                            activity.obbReady = true;
                        }
                        // The install button is shown after every completion, whatever obbReady
                        // holds.
                        activity.tvInstall.setVisibility(View.VISIBLE);
                        activity.tvProgress.setVisibility(View.INVISIBLE);
                        File apkFile = activity.apkFile;
                        if (apkFile != null && apkFile.exists()) {
                            if (activity.obbReady) {
                                if (!activity.installLaunched) {
                                    activity.installLaunched = true;
                                    getInstance().installApk(activity, apkFile);
                                }
                            }
                        }
                        LogUtil.log("---\u62f7\u8d1dobb\u6210\u529f");
                    }
                    break;
                case 7:
                    if (progressListener != null) {
                        CopyProgressListener listener = (CopyProgressListener) progressListener;
                        MainActivity activity = listener.callback.mainActivity;
                        // The failed OBB never reaches 100, so the poll of the slowest file stops.
                        activity.progressHandler.removeMessages(3);
                        // Shows a fixed failure message in place of the percent.
                        activity.tvProgress.setVisibility(View.VISIBLE);
                        activity.tvProgress.setText("\u89e3\u538b\u5b89\u88c5\u5305\u5931\u8d25");
                    }
                    break;
                // The APK failure shows the same fixed message. Unlike code 7, it leaves
                // activity.progressHandler untouched.
                case 8:
                    if (installListener != null) {
                        ApkDirListener listener = (ApkDirListener) installListener;
                        MainActivity activity = listener.callback.mainActivity;
                        activity.tvProgress.setVisibility(View.VISIBLE);
                        activity.tvProgress.setText("\u89e3\u538b\u5b89\u88c5\u5305\u5931\u8d25");
                    }
                    break;
            }
        }
    };

}
