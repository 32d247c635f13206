/*
 * Click handler that only dismisses the activity's tips dialog; the clicked view is ignored.
 */
package app.install.ui;

import android.view.View;

import com.yc.lele_installation.MainActivity;

public class DismissOnClickListener implements View.OnClickListener
{
  public final MainActivity activity;

  public DismissOnClickListener(MainActivity activity)
  {this.activity = activity;}

  @Override
  public void onClick(View p1)
  {activity.tipsDialog.dialog.dismiss();}
}
