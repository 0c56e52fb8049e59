/*
 * Plain holder for a downloadable dex's URL, MD5 checksum and version.
 */
package com.bridenix.moveadlib;

public class DexUpdateInfo {

  public String dexDownloadUrl;
  public String md5;
  public String version;
}
