/*
 * Click handler that opens the package installer for the activity's APK when that file exists and
 * is large enough. Otherwise it asks the activity to check for an existing game.
 */
package app.install.ui;

import android.view.View;

import app.install.util.InstallFileManager;
import app.install.util.LogUtil;
import com.yc.lele_installation.MainActivity;

public class InstallClickListener implements View.OnClickListener
{
  public final MainActivity activity;

  public InstallClickListener(MainActivity activity)
  {this.activity = activity;}

  @Override
  public void onClick(View p1)
  {
    if ((activity.apkFile == null) || (!activity.apkFile.exists())) activity.checkExistingGame();
    else {
      LogUtil.log("onClick:" + activity.apkFile.getPath() + "---" + activity.apkFile.length());
      // Integer division truncates, so the file must reach 2 MB. 2,000,000 bytes gives 1953 KB,
      // then 1, and is not installed; 2,097,152 bytes gives 2 and passes.
      if ((activity.apkFile.length()/1024/1024) > 1)
        {
          InstallFileManager.getInstance().installApk(activity,
                                                      activity.apkFile);
        }
      else activity.checkExistingGame();
    }
  }
}
