/*
 * Writes debug log lines under tag "ccc", each with a fixed prefix before the message.
 */
package app.install.util;

import android.util.Log;

public class LogUtil
{
  public static void log(String s)
  {
   Log.d("ccc", "----: " + s);
  }
}
