/*
 * Measures the game's install sizes for MainActivity: requiredSize gets the asset total for the
 * configured OBB name, and apkSize gets the bytes available from the APK asset. Each value is
 * followed by a message to progressHandler, so the handler reads a field that is already set. An
 * IOException is only printed, and the remaining steps are skipped.
 */
package app.install.ui;

import android.os.Message;

import app.install.util.InstallFileManager;
import com.yc.lele_installation.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public class AssetSizeTask implements Runnable
{
  public final MainActivity activity;

  public AssetSizeTask(MainActivity activity)
  {this.activity = activity;}

  @Override
  public void run()
  {
    try{
      // The asset total is measured first, then what=1 and what=2 go to progressHandler in that
      // order.
      activity.requiredSize = InstallFileManager.getInstance().getAssetsSize(
          activity,
          activity.configBeans.obbName);
      Message m = new Message();
      m.what = 1;
      activity.progressHandler.sendMessage(m);
      // The APK is opened as a class-loader resource under the assets/ prefix rather than through
      // AssetManager.
      InputStream in = getClass().getClassLoader()
          .getResourceAsStream("assets/" +
                               activity.configBeans.apkName);

      // apkSize comes from available() and is set before message 2 is sent.
      activity.apkSize = in.available();
      in.close();
      Message mm = new Message();
      mm.what = 2;

      activity.progressHandler.sendMessage(mm);
    }catch(IOException e){
      e.printStackTrace();
    }
  }

}
