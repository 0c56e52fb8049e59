/*
 * Exercises RemoveAdUtil against playlists written to temporary files and, where a download is
 * needed, served by an in-process HTTP server on the loopback address. The tests cover the
 * end-to-end download and strip, the fallback of returning the input URL, how checkAdRemoveType
 * sorts a playlist (0 no ads, 1 inner playlist, 2 dominant folder, 4 ad ranges between
 * discontinuities), URL resolution and the MD5 helper. Each test makes its own server and files.
 * The server is stopped after every test, and the folder rule deletes the files.
 */
package com.bridenix.moveadlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdUtilTest {

  private static final String REMOTE = "http://h/v/index.m3u8";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final RemoveAdUtil util = new RemoveAdUtil();
  private HttpServer server;

  /**
   * Tests that never call serve leave server null, so the check avoids stopping a server that was
   * never made.
   */
  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Serves each path's text on 127.0.0.1 at a free port and returns the server's base URL. */
  private String serve(Map<String, String> files) throws Exception {
    // Port 0 lets the system pick a free port, which the returned URL then reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each map key becomes a context. An empty map therefore answers every path with 404, which
    // the fallback test relies on.
    files.forEach((path, text) -> server.createContext(path, exchange -> {
      byte[] body = text.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    }));
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private File playlist(String... lines) throws Exception {
    File file = tmp.newFile();
    // Lines are joined with "\n" and no trailing newline, so the expected outputs show how
    // removeAd ends each line.
    Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void downLoadM3UStripsTheFirstVariantOfAServedMasterPlaylist() throws Exception {
    // The master playlist points to a relative variant, so its segments must resolve against
    // base/hls rather than base. The 3-second segment 1o123.ts sits between two discontinuities
    // and is the one expected to vanish.
    String base = serve(Map.of(
        "/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhls/media.m3u8\n",
        "/hls/media.m3u8", "#EXTM3U\n#EXTINF:5,\na0.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:3,\n"
            + "1o123.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:5,\na1.ts\n#EXT-X-ENDLIST\n"));
    File dir = tmp.newFolder();

    String path = util.downLoadM3U(base + "/master.m3u8", dir);

    assertEquals(dir, new File(path).getParentFile());
    // The discontinuity tags around the ad are dropped along with it, and the kept segments become
    // absolute URLs.
    assertEquals("#EXTM3U\n#EXTINF:5,\n" + base + "/hls/a0.ts\n#EXTINF:5,\n" + base
        + "/hls/a1.ts\n#EXT-X-ENDLIST\n", read(path));
  }

  @Test
  public void downLoadM3UReturnsTheUrlWhenItCannotHelp() throws Exception {
    File dir = tmp.newFolder();
    assertEquals("http://h/v/video.mp4", util.downLoadM3U("http://h/v/video.mp4", dir));
    // A served URL that returns 404 gets the same fallback as a URL that is not a playlist.
    String missing = serve(Map.of()) + "/missing.m3u8";
    assertEquals(missing, util.downLoadM3U(missing, dir));
  }

  @Test
  public void removeAdCutsAdsFoundByNameAndDeletesTheDownload() throws Exception {
    // Two ad blocks are marked: 1o45.ts and the adjump path, each between discontinuity tags. All
    // four tags go, while a0, a1 and a2 stay.
    File download = playlist("#EXTM3U", "#EXTINF:5,", "a0.ts", "#EXT-X-DISCONTINUITY",
        "#EXTINF:3,", "1o45.ts", "#EXT-X-DISCONTINUITY", "#EXTINF:5,", "a1.ts",
        "#EXT-X-DISCONTINUITY", "#EXTINF:2,", "/video/adjump/time/ad.ts", "#EXT-X-DISCONTINUITY",
        "#EXTINF:5,", "a2.ts");

    String path = util.removeAd(REMOTE, download.getAbsolutePath(), tmp.getRoot());

    // The output is written to the given folder under the download's name with NAD in front.
    assertEquals(new File(tmp.getRoot(), "NAD" + download.getName()).getAbsolutePath(), path);
    assertEquals("#EXTM3U\n#EXTINF:5,\nhttp://h/v/a0.ts\n#EXTINF:5,\nhttp://h/v/a1.ts\n"
        + "#EXTINF:5,\nhttp://h/v/a2.ts\n", read(path));
    assertFalse(download.exists());
  }

  @Test
  public void removeAdKeepsOnlyTheMostCommonFolder() throws Exception {
    File download = playlist("#EXTM3U", "#EXT-X-TARGETDURATION:5", "#EXTINF:5,",
        "http://h/a/0.ts", "#EXTINF:3,", "http://ads/x/0.ts", "#EXTINF:5,", "http://h/a/1.ts",
        "#EXT-X-ENDLIST");

    RemoveAdBean bean = util.checkAdRemoveType(REMOTE, download.getAbsolutePath());
    assertEquals(2, bean.type);
    assertEquals("http://h/a", bean.maxCountUrl);

    String path = util.removeAd(REMOTE, download.getAbsolutePath(), tmp.getRoot());
    assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:5,\nhttp://h/a/0.ts\n#EXTINF:5,\n"
        + "http://h/a/1.ts\n#EXT-X-ENDLIST\n", read(path));
  }

  @Test
  public void fullPathsResolveAgainstThePlaylistUrl() {
    String m3u = "http://h/a/b/index.m3u8";
    assertEquals("http://h/a/b/x.m3u8", util.fullM3UPath(m3u, "x.m3u8"));
    assertEquals("http://h/a/b/c/x.m3u8", util.fullM3UPath(m3u, "b/c/x.m3u8"));
    // A leading slash resolves against the host, not the playlist's folder.
    assertEquals("http://h/a/x.m3u8", util.fullM3UPath(m3u, "/a/x.m3u8"));
    assertEquals("http://h/a/b/x.ts", util.fullTsPath(m3u, "x.ts"));
    assertEquals("http://h/a/b/c/x.ts", util.fullTsPath(m3u, "b/c/x.ts"));
    assertEquals("http://h/a/x.ts", util.fullTsPath(m3u, "/a/x.ts"));
    // "../" climbs one level from /a/b, giving /a/c.
    assertEquals("http://h/a/c/x.ts", util.fullTsPath(m3u, "../c/x.ts"));
  }

  @Test
  public void checkAdRemoveTypeFindsNoAdsOrAnInnerPlaylist() throws Exception {
    // Without discontinuity tags the 1o-named segment is not treated as an ad, and removeAd
    // returns the remote URL unchanged instead of a file.
    File plain = playlist("#EXTM3U", "#EXTINF:5,", "a0.ts", "#EXTINF:5,", "http://h/v/1o2.ts");
    RemoveAdBean none = util.checkAdRemoveType(REMOTE, plain.getAbsolutePath());
    assertEquals(0, none.type);
    assertEquals(REMOTE, util.removeAd(REMOTE, plain.getAbsolutePath(), tmp.getRoot()));

    File absolute = playlist("#EXTM3U", "#EXT-X-STREAM-INF:BANDWIDTH=1", "https://c/x/a.m3u8",
        "#EXT-X-STREAM-INF:BANDWIDTH=2", "https://c/y/b.m3u8");
    // When there are several variants, the first one is taken.
    RemoveAdBean inner = util.checkAdRemoveType(REMOTE, absolute.getAbsolutePath());
    assertEquals(1, inner.type);
    assertEquals("https://c/x/a.m3u8", inner.innerM3ULink);
    File relative = playlist("#EXT-X-STREAM-INF:BANDWIDTH=1", "low/a.m3u8");
    // A relative variant resolves against REMOTE's folder, not the local file.
    assertEquals("http://h/v/low/a.m3u8",
        util.checkAdRemoveType(REMOTE, relative.getAbsolutePath()).innerM3ULink);
  }

  @Test
  public void checkAdRemoveTypeRecordsClosedAdRangesOnly() throws Exception {
    File download = playlist("#EXTM3U", "#EXT-X-DISCONTINUITY", "#EXTINF:3,",
        "http://h/lz/1o7.ts", "#EXTINF:5,", "http://h/lz/a.ts", "#EXT-X-DISCONTINUITY",
        "#EXTINF:3,", "http://h/lz/1o8.ts");

    RemoveAdBean bean = util.checkAdRemoveType(REMOTE, download.getAbsolutePath());

    assertEquals(4, bean.type);
    // parentUrl comes from REMOTE's folder, not from the segments' /lz folder.
    assertEquals("http://h/v", bean.parentUrl);
    assertEquals(1, bean.removeList.size());
    assertEquals(2, bean.removeList.get(0).startLine);
    assertEquals(7, bean.removeList.get(0).endLine);
  }

  @Test
  public void md5IsThirtyTwoLowercaseHexDigits() {
    // A fixed known digest checks both the hash and the zero-padded lowercase hex.
    assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.getMd5("a"));
  }
}
