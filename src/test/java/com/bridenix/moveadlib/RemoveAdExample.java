/*
 * Runs the real download path once by hand and prints what came back.
 */
package com.bridenix.moveadlib;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Strips the ads from the playlist at the URL in the system property m3u8 and prints the result;
 * started from the README, it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdExample {

  @Test
  public void run() throws Exception {
    // A new temporary folder is made on each run and is never deleted.
    File dir = Files.createTempDirectory("moveadlib").toFile();
    String path = new RemoveAdUtil().downLoadM3U(System.getProperty("m3u8"), dir);
    System.out.println("\n" + path);
    // downLoadM3U can return the input URL instead of a file path, so the contents are printed
    // only when the result names an existing file.
    if (new File(path).isFile()) {
      System.out.print(new String(Files.readAllBytes(new File(path).toPath())));
    }
  }
}
