package com.syvonex.tv;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Display;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import java.lang.reflect.Proxy;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The stand-in server's media has no video and Robolectric renders no frames, so FrameRate is
 * driven here through the calls a player makes: its video format, and its frame-metadata listener.
 */
public class FrameRateTest extends AppTest {
  private VideoFrameMetadataListener meter;

  /** A player whose video format has this frame rate (0: not known, so it is measured). */
  private ExoPlayer player(float fps) {
    Format f = fps > 0 ? new Format.Builder().setFrameRate(fps).build() : null;
    return (ExoPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ExoPlayer.class}, (p, m, args) -> {
      if (m.getName().equals("getVideoFormat")) return f;
      if (m.getName().equals("setVideoFrameMetadataListener")) meter = (VideoFrameMetadataListener) args[0];
      if (m.getName().equals("hashCode")) return System.identityHashCode(p);
      if (m.getName().equals("equals")) return p == args[0];
      return null;
    });
  }

  private static int mode(Activity a) { return a.getWindow().getAttributes().preferredDisplayModeId; }

  @Test public void settingTakesModeOrTheOlderOnAndStoresAnythingElseAsOff() throws Exception {
    assertEquals("off", ok("frameRate", "{}").getString("mode"));
    JSONObject r = ok("frameRate", "{\"on\":true}");
    assertEquals("vod", r.getString("mode"));
    assertTrue(r.getBoolean("on"));
    assertEquals("all", ok("frameRate", "{\"mode\":\"all\",\"on\":false}").getString("mode"));
    r = ok("frameRate", "{\"mode\":\"always\"}");
    assertEquals("off", r.getString("mode"));
    assertFalse(r.getBoolean("on"));
  }

  @Test public void displayModeFollowsTheVideoAtTheCurrentResolution() throws Exception {
    Display d = page.main().getWindowManager().getDefaultDisplay();
    Display.Mode cur = d.getMode();
    int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
    ShadowDisplayManager.setSupportedModes(d.getDisplayId(), cur, new Display.Mode(11, w, h, 23.976f),
        new Display.Mode(14, w * 2, h * 2, 47.952f), new Display.Mode(12, w, h, 47.952f), new Display.Mode(13, w, h, 50f));
    ok("frameRate", "{\"mode\":\"all\"}");
    ok("play", "{\"url\":\"hls/live.m3u8\",\"kind\":\"live\"}");
    Activity screen = page.front();
    // Known from the format: 25 fps takes 50 Hz, on both windows.
    FrameRate.apply(screen, player(25f));
    page.advance(10);
    assertEquals(13, mode(screen));
    assertEquals(13, mode(page.main()));
    // Measured from frame timestamps 41 708 µs apart: 23.976 fps takes 47.952 Hz at this resolution.
    ExoPlayer measured = player(0);
    FrameRate.apply(screen, measured);
    for (int i = 0; i <= 60; i++) meter.onVideoFrameAboutToBeRendered(i * 41708L, 0, null, null);
    page.advance(10);
    assertEquals(12, mode(screen));
    assertEquals(23.976f, FrameRate.fpsOf(measured), 0.01f);
    // 'vod' leaves live alone: both windows go back to the default.
    ok("frameRate", "{\"mode\":\"vod\"}");
    ExoPlayer live = player(50f);
    Players.setLive(live, true);
    FrameRate.apply(screen, live);
    page.advance(10);
    assertEquals(0, mode(screen));
    assertEquals(0, mode(page.main()));
    // Off restores the default on the main window.
    ok("frameRate", "{\"mode\":\"all\"}");
    FrameRate.apply(screen, player(25f));
    page.advance(10);
    assertEquals(13, mode(page.main()));
    ok("frameRate", "{\"mode\":\"off\"}");
    assertEquals(0, mode(page.main()));
  }
}
