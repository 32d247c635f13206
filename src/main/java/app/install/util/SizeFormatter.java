/*
 * Turns a byte count into text by dividing by 1024 until the value drops below 1024 or GB is
 * reached.
 */
package app.install.util;

import java.util.Locale;

/**
 * Size text: a byte count as B, KB, MB or GB with one decimal, e.g. 2621440 gives "2.5MB".
 */
public class SizeFormatter
{
  public static String format(long size)
  {
    if (size < 1024) return size + "B";
    String[] units = {"KB", "MB", "GB"};
    double value = size / 1024.0;
    int unit = 0;
    // The unit cap keeps larger sizes in GB: 2^41 bytes prints as 2048.0GB.
    while (value >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.US, "%.1f%s", value, units[unit]);
  }
}
