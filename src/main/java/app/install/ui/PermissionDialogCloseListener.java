/*
 * Close handler for MainActivity's permission dialog: it dismisses persionDialog and leaves the
 * refused permission as it is.
 */
package app.install.ui;

import android.view.View;

import com.yc.lele_installation.MainActivity;

public class PermissionDialogCloseListener implements View.OnClickListener
{
  public final MainActivity activity;

  public PermissionDialogCloseListener(MainActivity activity)
  {this.activity = activity;}

  /**
   * Only dismisses persionDialog; no settings screen is opened here.
   */
  @Override
  public void onClick(View p1)
  {activity.persionDialog.dialog.dismiss();}
}
