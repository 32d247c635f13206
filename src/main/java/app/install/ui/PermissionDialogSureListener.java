/*
 * Confirm handler for MainActivity's permission dialog: it dismisses persionDialog first, then
 * sends the user to this app's page in system settings, where a refused permission can be granted
 * by hand.
 */
package app.install.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.yc.lele_installation.MainActivity;

public class PermissionDialogSureListener implements View.OnClickListener
{
  public final MainActivity activity;

  public PermissionDialogSureListener(MainActivity activity)
  {this.activity = activity;}

  @Override
  public void onClick(View p1)
  {
    activity.persionDialog.dialog.dismiss();
    // 打开本应用的详情设置页
    Intent intent = new Intent();
    // This string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
    // The "package" scheme with this app's package name selects its own details page in system
    // settings.
    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
    activity.startActivity(intent);
  }
}
