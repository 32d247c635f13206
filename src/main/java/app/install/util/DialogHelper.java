/*
 * Builds a centered dialog from a layout resource and widens its ll_bg container to 80% of the
 * default display width. The constructor captures the display. inflateView must run before
 * setDismissListen, since dialog stays null until then.
 */
package app.install.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import me.tigerhix.cytoid.qt6.R;

public class DialogHelper
{
  public Context context;
  public Dialog dialog;
  public LinearLayout contentLayout;
  public Display display;

  public DialogHelper(Context context)
  {
    this.context = context;
    WindowManager windowManager = (WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE);
    display = windowManager.getDefaultDisplay();
  }

  public View inflateView(int resource)
  {
    View v = LayoutInflater.from(context).inflate(resource, null);
    contentLayout = v.findViewById(R.id.ll_bg);
    dialog = new Dialog(context, R.style.center_dialog);
    dialog.getWindow().setGravity(Gravity.CENTER);
    dialog.setContentView(v);
    // For a display 1080 px wide, this gives an 864 px wide content area. Its height wraps the
    // content.
    contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
        (int) (display.getWidth() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT));
    return v;
  }


  public void setDismissListen(DialogInterface.OnDismissListener l)
  {
    dialog.setOnDismissListener(l);
  }
}
