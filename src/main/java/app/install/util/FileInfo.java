package app.install.util;

/**
 * The four values of assets/config.json, all null until assigned.
 */
public class FileInfo
{

  public String
      apkName,
      obbName,
      obbInstallPath,
      gameVersion;

}
