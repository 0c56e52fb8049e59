/*
 * Downloads a remote HLS playlist, scans it for advertising and writes a filtered copy beside it,
 * returning the path to play. downLoadM3U saves the playlist under an MD5-named file and hands off
 * to removeAd, which asks checkAdRemoveType for a RemoveAdBean. A master playlist makes removeAd
 * call downLoadM3U again for the inner playlist, and segment-level cases go to removeAdTs.
 * checkAdRemoveType and removeAdTs both count one line per readLine, so the TsAdInfo ranges
 * recorded by the first line up with the second's pass. Failure paths fall back to returning the
 * original remote URL.
 */
package com.bridenix.moveadlib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoveAdUtil {

  /**
   * Ad type codes stored in RemoveAdBean.type; 0, the field's default, means the playlist needs no
   * change.
   */
  private static final int TYPE_INNER_M3U = 1;
  private static final int TYPE_AD_DIFF_LINK = 2;
  private static final int TYPE_AD_DIFF_TIME = 3;
  private static final int TYPE_AD_TS_DIFF_NAME = 4;
  private static final String STREAM_INF = "#EXT-X-STREAM-INF";
  private static final String EXT_INF = "#EXTINF";
  private static final String DISCONTINUITY = "#EXT-X-DISCONTINUITY";
  public static final String JAR_SUFFIX = ".jar";


  public String downLoadM3U(String url, File saveDir) {
    // Only URLs ending in .m3u8 are processed; any other URL comes back unchanged because no ad
    // layout can be detected in it.
    if (!url.endsWith(".m3u8")) {  //不是.m3u8的去掉广告,判断不出来
      return url;
    }

    HttpURLConnection urlConnection = null;
    FileOutputStream fileOutput = null;
    // The local copy is named by the URL's MD5, so the same URL always maps to the same file name
    // in saveDir.
    File file = new File(saveDir, MD5Util.getMd5(url) + ".m3u8");
    try {
      URL path = new URL(url);
      urlConnection = (HttpURLConnection) path.openConnection();
      urlConnection.setReadTimeout(10000);
      urlConnection.setConnectTimeout(10000);
      urlConnection.setRequestMethod("GET");
      urlConnection.connect();
      fileOutput = new FileOutputStream(file);
      //得到输入流
      InputStream inputStream = urlConnection.getInputStream();
      //获取字节数组
      byte[] bytes = new byte[1024];
      int bufferLength = 0;
      while ((bufferLength = inputStream.read(bytes)) > 0) {
        fileOutput.write(bytes, 0, bufferLength);
      }
      // The stream is closed before removeAd reads the file back; removeAd's returned path, or the
      // URL on its fallback, becomes the result.
      fileOutput.close();
      return removeAd(url, file.getAbsolutePath(), saveDir);
    } catch (Exception e) {
      try {
        if (fileOutput != null) {
          fileOutput.close();
        }
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      } catch (Exception e1) {
      }
      // Any network or file error returns the original remote URL instead of a local path.
      return url;
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }


  /**
   * 判断广告类型
   *
   * @param m3uPath 远程地址
   * @param downLoadM3UPath 本地下载路径
   */
  public String removeAd(String m3uPath, String downLoadM3UPath, File saveDir) {
    RemoveAdBean removeAdBean = checkAdRemoveType(m3uPath, downLoadM3UPath);
    Log.e("RemoveAd:", removeAdBean.type + "");
    Log.e("RemoveAd:M3U8原始路径uuY==", m3uPath);
    //不需要处理广告
    if (removeAdBean.type == 0) {
      return m3uPath;
    }

    // A master playlist points to a variant; that variant URL goes through the whole download,
    // scan and removal path again.
    if (removeAdBean.type == TYPE_INNER_M3U) {
      return downLoadM3U(removeAdBean.innerM3ULink, saveDir);
    }

    // The remaining types are handled by rewriting the downloaded file; removeAdTs returns the new
    // local path or m3uPath.
    return removeAdTs(removeAdBean, m3uPath, downLoadM3UPath);
  }

  /**
   * 检测需要去广告的类型m3u8
   *
   * @param m3uPath 远程地址
   * @param downLoadM3UPath 本地下载路径
   * @return 检测结果
   */
  public RemoveAdBean checkAdRemoveType(String m3uPath, String downLoadM3UPath) {
    // If reading fails midway the partially filled bean is still returned, so type stays 0 when
    // nothing was detected yet.
    RemoveAdBean rb = new RemoveAdBean();
    InputStream is = null;
    try {
      /**去掉ts文件命名包含（1o      广告）**/
      String adNameRegex = "(1o)(\\d{0,9})(.ts)";
      String adJumpPath = "/video/adjump/time/";
      Pattern pattern = Pattern.compile(adNameRegex);
      is = new FileInputStream(downLoadM3UPath);
      String line; // 用来保存每行读取的内容
      BufferedReader bf = new BufferedReader(new InputStreamReader(is));
      int lineCount = 0;
      // adStartLine is -1 while no ad block is open; the first ad segment sets it and the next
      // discontinuity tag closes it into a TsAdInfo.
      int adStartLine = -1;

      while ((line = bf.readLine()) != null) { // 读取一行
        lineCount++;
        // A variant-stream tag means a master playlist: the next line is the variant URI, resolved
        // against m3uPath when relative, and scanning stops there.
        if (line.contains(STREAM_INF)) { /** 1 广告在M3U8内部，链接第二个M3U8**/
          String linkLine = bf.readLine();
          if (linkLine.startsWith("https") || linkLine.startsWith("http")) {
            rb.innerM3ULink = linkLine;
          } else {
            rb.innerM3ULink = fullM3UPath(m3uPath, linkLine);
          }
          rb.type = TYPE_INNER_M3U;
          break;
        } else if (line.contains(EXT_INF)) {
          line = bf.readLine();
          // The URI line after #EXTINF is counted too, keeping lineCount equal to the physical
          // line number removeAdTs will see.
          lineCount++;
          if (line.startsWith("https") ||line.startsWith("http")) {
            // Absolute segment URLs are tallied by everything before their last slash, so segments
            // from another host or directory show up as a second key.
            String parentLink = line.substring(0, line.lastIndexOf("/"));
            if (!rb.linkMap.containsKey(parentLink)) {
              rb.linkMap.put(parentLink, 1);
            } else {
              Integer count = rb.linkMap.get(parentLink);
              rb.linkMap.put(parentLink, ++count);
            }

            if (parentLink.contains("lz") || parentLink.contains("LZ")) {
              Matcher matcher = pattern.matcher(line);
              if (matcher.find()) {
                /***1o(\d{0,9})(.ts)   命名包含 1o的为广告  **/
                rb.type = TYPE_AD_TS_DIFF_NAME;
                rb.parentUrl = m3uPath.substring(0, m3uPath.lastIndexOf("/"));
                if (adStartLine == -1) {
                  // lineCount - 2 is the line before this segment's #EXTINF, normally the
                  // discontinuity tag opening the ad block; a tag at 5, #EXTINF at 6 and ad URI at
                  // 7 gives a start of 5.
                  adStartLine = lineCount - 2;
                }
              }
            }
          } else {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find() || line.contains(adJumpPath)) {
              /***1o(\d{0,9})(.ts)   命名包含 1o的为广告  ***/
              rb.type = TYPE_AD_TS_DIFF_NAME;
              rb.parentUrl = m3uPath.substring(0, m3uPath.lastIndexOf("/"));
              if (adStartLine == -1) {
                adStartLine = lineCount - 2;
              }
            }
          }
        }

        // After an #EXTINF pair line holds the URI, so only standalone tag lines match here; a tag
        // at 10 following the example block above records the range 5..10.
        if (DISCONTINUITY.equals(line)) {
          if (adStartLine != -1) {
            TsAdInfo tsAdInfo = new TsAdInfo();
            tsAdInfo.startLine = adStartLine;
            tsAdInfo.endLine = lineCount;
            rb.removeList.add(tsAdInfo);
            adStartLine = -1;
          }
        }
      }

      // More than one parent URL overrides any name-based result: the most frequent parent is
      // treated as content and the others as ads.
      if (rb.linkMap.size() > 1) {
        rb.type = TYPE_AD_DIFF_LINK;
        rb.handleMaxCountUrl();
      }

      is.close();
      return rb;
    } catch (Exception e) {
      System.out.print(e.getMessage());
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e1) {
      }
    }
    return rb;
  }

  /**
   * 按检测到的广告类型去掉广告，写出新的m3u8文件
   *
   * @param m3uPath 远程地址
   * @param downLoadM3UPath 本地下载后的路径
   * @return 去广处理后的m3u8路径, 失败时返回m3uPath
   */

  public String removeAdTs(RemoveAdBean removeAdBean, String m3uPath, String downLoadM3UPath) {
    File downLoadM3UFile = new File(downLoadM3UPath);
    // Output goes beside the download with an NAD prefix; an existing file is deleted first so the
    // append-mode writer starts empty.
    File removeAdM3U = new File(downLoadM3UFile.getParent(), "NAD" + downLoadM3UFile.getName());
    System.out.print("RemoveAd:M3U8处理广告后路径==" + removeAdM3U.getAbsolutePath());
    BufferedReader bf = null;
    BufferedWriter bw = null;
    try {
      if (!removeAdM3U.exists()) {
        removeAdM3U.createNewFile();
      } else {
        removeAdM3U.delete();
      }
      // 读取m3u8文件
      String line;
      bf = new BufferedReader(new InputStreamReader(new FileInputStream(downLoadM3UPath)));
      bw = new BufferedWriter(new FileWriter(removeAdM3U, true));
      int lineCount = 0;

      while ((line = bf.readLine()) != null) { // 读取一行
        lineCount++;
        switch (removeAdBean.type) {
          case TYPE_AD_DIFF_LINK: //利用链接不同去广告
            if (line.contains(EXT_INF)) {
              String nextOne = bf.readLine();
              lineCount++;
              // A segment URI without a slash makes substring throw, and the catch then returns
              // m3uPath.
              String parentLink = nextOne.substring(0, nextOne.lastIndexOf("/"));
              // Only #EXTINF and URI pairs whose parent equals maxCountUrl are copied; every other
              // tag line passes through unchanged.
              if (parentLink.equals(removeAdBean.maxCountUrl)) {
                bw.write(line + "\n");
                bw.write(nextOne + "\n");
              }
            } else {
              bw.write(line + "\n");
            }
            break;

          case TYPE_AD_TS_DIFF_NAME: //利用名字不同去广告.
            boolean remove = false;
            for (TsAdInfo tsAdInfo : removeAdBean.removeList) {
              // Ranges are inclusive at both ends, so the opening and closing discontinuity tags
              // are dropped along with the ad segments.
              if (lineCount >= tsAdInfo.startLine && lineCount <= tsAdInfo.endLine) {
                remove = true;
                break;
              }
            }

            if (!remove) {
              // Relative .ts URIs are made absolute because the rewritten playlist sits in a local
              // directory, where they would no longer resolve against the remote server.
              if (line.endsWith(".ts") && !line.startsWith("https") && !line.startsWith("http")) {
                line = fullTsPath(m3uPath, line);
              }
              bw.write(line + "\n"); //非广告部分（即内容）
            }
            break;
        }
      }

      bw.flush();
      bf.close();
      bw.close();
      return removeAdM3U.getAbsolutePath();
    } catch (Exception e) {
      System.out.print("TYPE:" + e.getMessage());
      try {
        if (bf != null) {
          bf.close();
        }
        if (bw != null) {
          bw.close();
        }
      } catch (Exception e1) {
      }
      return m3uPath;
    } finally {
      // The downloaded original is deleted on every outcome; only the NAD copy, if it was written,
      // remains.
      downLoadM3UFile.delete();
    }
  }


  public String fullM3UPath(String m3uPath, String innerPath) {
    String firstPath = "";
    if (innerPath.contains("/")) {
      int index;
      if (innerPath.startsWith("/")) {
        index = innerPath.indexOf("/", 1);
      } else {
        index = innerPath.indexOf("/");
      }

      if (index != -1) {
        firstPath = innerPath.substring(0, index);
      }
    }

    int lastIndexOf = m3uPath.lastIndexOf("/");
    // The trailing slash stays in parentUrl only when innerPath does not begin with its own, so
    // exactly one separator joins them.
    if (!innerPath.startsWith("/")) {
      lastIndexOf++;
    }
    String parentUrl = m3uPath.substring(0, lastIndexOf);
    if (!isStrEmpty(firstPath) && parentUrl.contains(firstPath)) {
      int levelIndex = parentUrl.indexOf(firstPath);
      parentUrl = parentUrl.substring(0, levelIndex);
    }
    return parentUrl + innerPath;
  }

  /**
   * Resolves a relative segment URI the same way as fullM3UPath, after stripping a leading ../,
   * //, .., ./, / or . prefix.
   */
  public String fullTsPath(String m3uPath, String tsPath) {
    String firstPath = "";
    if (tsPath.contains("/")) {

      if (tsPath.startsWith("../")) {
        tsPath = tsPath.substring(3);
        m3uPath = m3uPath.substring(0, m3uPath.lastIndexOf("/"));
      } else if (tsPath.startsWith("//") || tsPath.startsWith("..") || tsPath.startsWith("./")) {
        tsPath = tsPath.substring(2);
      } else if (tsPath.startsWith("/") || tsPath.startsWith(".")) {
        tsPath = tsPath.substring(1);
      }

      int index = tsPath.indexOf("/");
      if (index != -1) {
        firstPath = tsPath.substring(0, index);
      }
    }

    int lastIndexOf = m3uPath.lastIndexOf("/");
    if (!tsPath.startsWith("/")) {
      lastIndexOf++;
    }
    String parentUrl = m3uPath.substring(0, lastIndexOf);
    if (!isStrEmpty(firstPath) && parentUrl.contains(firstPath)) {
      int levelIndex = parentUrl.indexOf(firstPath);
      parentUrl = parentUrl.substring(0, levelIndex);
    }
    return parentUrl + tsPath;
  }

  private boolean isStrEmpty(CharSequence str) {
    return str == null || str.length() == 0;
  }
}
