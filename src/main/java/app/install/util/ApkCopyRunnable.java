package app.install.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies one asset to destPath. It writes size and progress into manager fields and posts 1, 2 and
 * 3 to manager.handler, or 8 when the copy fails. The copy is written beside destPath and takes
 * that name only once complete, so an APK still being copied is never taken for a whole one.
 */
public class ApkCopyRunnable implements Runnable {

    public final Context context;
    public final String assetName;
    public final String destPath;
    public final InstallFileManager manager;

    public ApkCopyRunnable(InstallFileManager manager,Context context,String assetName,String destPath){
        this.manager=manager;
        this.context=context;
        this.assetName=assetName;
        this.destPath=destPath;
    }

    @Override
    public void run() {
        try{
            FileOutputStream output;
            InputStream in = context.getClass().getClassLoader()
                    .getResourceAsStream("assets/" + assetName);
            // Set before message 1, because the handler reads it from here.
            manager.totalSize = in.available();
            File file = new File(destPath + ".part");
            Message m = new Message();
            m.what = 1;
            manager.handler.sendMessage(m);

            file.createNewFile();
            output = new FileOutputStream(file);
            byte[] by = new byte[1024 * 4];
            int resultInt = 0;
            int remindCount = 0; //已写入的4KB块数

            while ((resultInt = in.read(by)) > 0) {
                output.write(by, 0, resultInt);
                ++remindCount;
                // Same 4 KB formula as the OBB copy: 100 reads of a 1600 KB file give 25. It is
                // stored on manager, not in the message, so the handler shows the latest value
                // when it runs. An APK under 1 KB counts as 1 KB.
                manager.progress = remindCount * 4 * 100 / Math.max(1, manager.totalSize / 1024);

                Message msg = new Message();
                msg.what = 2;
                manager.handler.sendMessage(msg);
            }
            output.close();
            in.close();
            file.renameTo(new File(destPath));
            Message m1 = new Message();
            // Sent only after both streams close, so the file is complete when case 3 checks it.
            // On IOException 8 is sent instead.
            m1.what = 3;
            manager.handler.sendMessage(m1);
        }catch(IOException e){
            Log.d("ccc", "---copy-apk-IOException: " + e.getMessage());
            e.printStackTrace();
            manager.handler.sendEmptyMessage(8);
        }
    }

}
