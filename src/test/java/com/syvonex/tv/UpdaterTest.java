/*
 * Checks appInfo and installUpdate, which downloads an update file, checks its SHA-256 and starts
 * the system installer. install waits until the download thread named SyvonexUpdate has ended,
 * then lets queued UI work run. Each check after it therefore sees the finished outcome.
 */
package com.syvonex.tv;

import static org.junit.Assert.*;

import android.content.Intent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.json.JSONObject;
import org.junit.Test;

public class UpdaterTest extends AppTest {
  @Test public void appInfoGivesVersionBuildAndPackage() throws Exception {
    JSONObject info = ok("appInfo", "{}");
    assertEquals("1.0.0", info.getString("version"));
    assertEquals(1, info.getLong("build"));
    assertEquals("com.syvonex.tv", info.getString("package"));
  }

  private void install(String url, String sha256) throws Exception {
    ok("installUpdate", "{\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\"}");
    assertTrue(page.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SyvonexUpdate")), 5000));
    // What the thread posted to the UI thread before it ended, such as the installer's start, runs.
    page.advance(10);
  }

  @Test public void installChecksTheHashBeforeStartingTheInstaller() throws Exception {
    // The expected hash comes from the same file the server sends for tone.mp3.
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Path.of("stubs/media/tone.mp3"))));
    // The first two hex digits are set to 00, so this hash differs from the file's whenever the
    // file's first byte is not zero.
    install(page.url("tone.mp3"), "00" + sha.substring(2));
    // The file is missing, so the server answers 404; the hash is empty.
    install(page.url("missing.apk"), "");
    // Neither failed attempt started the installer or left update.apk in the cache.
    assertTrue(page.others.isEmpty());
    assertFalse(new java.io.File(page.main().getCacheDir(), "update.apk").exists());
    assertEquals("url is required", call("installUpdate", "{}").getJSONObject("error").getString("message"));
    // The correct hash in upper case is accepted, so hex case does not matter.
    install(page.url("tone.mp3"), sha.toUpperCase());
    assertEquals(1, page.others.size());
    Intent i = page.others.get(0);
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("application/vnd.android.package-archive", i.getType());
    // The installer receives a content uri from the app's file provider, together with read
    // permission, rather than a file path.
    assertEquals("content://com.syvonex.tv.fileprovider/updates/update.apk", i.getData().toString());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }
}
