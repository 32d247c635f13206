/*
 * Reports whether the activity already holds both external-storage permissions in permissions,
 * without requesting any. The listener field is meant for a granted callback, but nothing in this
 * class invokes it.
 */
package app.install.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker
{
  public PermissionListener listener;

  public String[] permissions = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE};



  /**
   * Told once the storage permissions are held.
   */
  public interface PermissionListener
  {
    void onPermissionGranted();
  }


  /**
   * @param activity 上下文
   * @return true 已经被授予, false 没有获取权限
   */
  @TargetApi(Build.VERSION_CODES.M)
  public boolean hasPermissions(Activity activity)
  {
    // A null or empty list counts as granted. Otherwise, any permission not yet granted is
    // collected, and a non-empty collection makes the result false.
    if (permissions == null || permissions.length == 0) return true;
    List<String> permissionList = new ArrayList<>();
    for (String permission : permissions)
      if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
        permissionList.add(permission);

    return permissionList.size() == 0;
  }

}
