package app.install.util;

/**
 * Holder of four string fields, all null until assigned.
 */
public  class FileInfo extends Object
{

  public String
      fileName,
      filePath,
      packageName,
      versionName;

}
