/*
 * Binds MainActivity's view fields from a source view by resource id and clears them on unbind;
 * ButterKnife.bind in MainActivity finds this class by its name suffix.
 */
package com.yc.lele_installation;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.tigerhix.cytoid.qt6.R;

public class MainActivity_ViewBinding implements Unbinder {
  public MainActivity activity;

  /**
   * findRequiredViewAsType fails at bind time if an id is missing from the layout or has another
   * view type, so the layout must hold all seven ids, tv_apkName included.
   */
  public MainActivity_ViewBinding(MainActivity activity, View source) {
    this.activity = activity;

    activity.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'ivLogo'", ImageView.class);
    Utils.findRequiredViewAsType(source, R.id.tv_apkName, "field 'tvApkName'", TextView.class);
    activity.tvApkSize = Utils.findRequiredViewAsType(source, R.id.tv_apkSize, "field 'tvApkSize'", TextView.class);
    activity.tvSdStatus = Utils.findRequiredViewAsType(source, R.id.tv_sdStatus, "field 'tvSdStatus'", TextView.class);
    activity.tvSdSize = Utils.findRequiredViewAsType(source, R.id.tv_sdSize, "field 'tvSdSize'", TextView.class);
    activity.tvInstall = Utils.findRequiredViewAsType(source, R.id.tv_install, "field 'tvInstall'", TextView.class);
    activity.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
  }

  /**
   * Nulls the activity reference first, so a second call throws IllegalStateException, then clears
   * every bound view field.
   */
  @Override
  public void unbind() {
    MainActivity activity = this.activity;
    if (activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.activity = null;

    activity.ivLogo = null;
    activity.tvApkSize = null;
    activity.tvSdStatus = null;
    activity.tvSdSize = null;
    activity.tvInstall = null;
    activity.tvProgress = null;
  }
}
