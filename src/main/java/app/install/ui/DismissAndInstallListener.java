/*
 * Click handler that asks MainActivity to request permission, then dismisses the tips dialog held
 * by that same activity.
 */
package app.install.ui;

import android.view.View;

import com.yc.lele_installation.MainActivity;

public class DismissAndInstallListener implements View.OnClickListener
{
  public final MainActivity activity;

  public DismissAndInstallListener(MainActivity activity)
  {this.activity = activity;}

  @Override
  public void onClick(View p1)
  {
    MainActivity.requestPermission(activity);
    activity.tipsDialog.dialog.dismiss();
  }
}
