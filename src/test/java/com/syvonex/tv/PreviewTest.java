/*
 * Checks the small preview player that the main activity shows over the page. It covers the
 * placement from previewRect, going on with the same url, keeping the player across a zap, the
 * delayed hide after previewStop, the keep-screen-on flag and the preview events. view() and
 * player() always read the main activity's first PlayerView, so every check follows the one player
 * the preview keeps. preview() only builds the options of a preview call.
 */
package com.syvonex.tv;

import static org.junit.Assert.*;

import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import org.json.JSONObject;
import org.junit.Test;

public class PreviewTest extends AppTest {
  private PlayerView view() { return views(page.main()).get(0); }

  private ExoPlayer player() { return (ExoPlayer) view().getPlayer(); }

  private String preview(String path, String kind, String id) {
    return "{\"url\":\"" + path + "\",\"format\":\"m3u8\",\"kind\":\"" + kind + "\",\"id\":\"" + id + "\"}";
  }

  /**
   * True while the main window carries FLAG_KEEP_SCREEN_ON, which the test expects only while a
   * preview is shown.
   */
  private boolean screenOn() {
    return (page.main().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test public void previewPlaysContinuesAndStopsWithDeferredHide() throws Exception {
    ok("previewRect", "{\"x\":100,\"y\":80,\"w\":640,\"h\":360,\"vw\":1280,\"visible\":true}");
    // A url not yet playing is started, so continued is false.
    assertFalse(ok("preview", preview("hls/live.m3u8", "live", "ch1")).getBoolean("continued"));
    ExoPlayer p = player();
    ready(p);
    assertEquals(View.VISIBLE, view().getVisibility());
    assertTrue(screenOn());
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view().getLayoutParams();
    // 640×360 CSS px of a 1280 px viewport in the 320 px wide WebView.
    assertEquals(160, lp.width);
    assertEquals(90, lp.height);
    // Each value is multiplied by 320/1280 = 0.25, so x 100 gives a 25 px left margin, while 640
    // and 360 give 160 and 90; y 80 would give 20, which is not checked.
    assertEquals(25, lp.leftMargin);
    // While a player runs, previewStats has a Buffer line; once the preview has stopped, it is an
    // empty string.
    assertTrue(ok("previewStats", "{}").getString("text").contains("Buffer"));
    // The same url again goes on playing.
    assertTrue(ok("preview", preview("hls/live.m3u8", "live", "ch1")).getBoolean("continued"));
    // Paused with the app, playing again on return.
    page.stack.get(0).pause();
    assertFalse(p.getPlayWhenReady());
    page.stack.get(0).resume();
    assertTrue(p.getPlayWhenReady());
    // A zap reuses the player.
    assertFalse(ok("preview", preview("hls/vod.m3u8", "vod", "ep1")).getBoolean("continued"));
    // A different url keeps the same ExoPlayer instance.
    assertSame(p, player());
    ok("previewStop", "{}");
    // The view is still visible right after previewStop and gone within 450 ms of app time, so the
    // hide is deferred for less than that.
    assertEquals(View.VISIBLE, view().getVisibility());
    page.advance(450);
    assertEquals(View.GONE, view().getVisibility());
    assertFalse(screenOn());
    assertEquals("", ok("previewStats", "{}").getString("text"));
    // Hidden by the page while playing.
    ok("preview", preview("hls/live.m3u8", "live", "ch1"));
    // Hiding through visible false takes effect at once, with none of previewStop's delay.
    ok("previewRect", "{\"visible\":false}");
    assertEquals(View.GONE, view().getVisibility());
  }

  @Test public void vodCheckpointsEveryFiveSecondsOnZapAndEnd() throws Exception {
    ok("preview", preview("hls/long.m3u8", "vod", "ep1"));
    // The first checkpoint arrives within 6 s of app time, with at least 3 s played.
    JSONObject first = await("preview-progress", 6000);
    assertEquals("ep1", first.getString("id"));
    assertTrue(first.getLong("positionMs") >= 3000);
    assertTrue(first.getLong("durationMs") > 40000);
    ok("preview", preview("hls/vod.m3u8", "vod", "ep2"));
    // Two events carry ep1: the timed checkpoint and the one sent when the zap to ep2 leaves it.
    assertEquals(2, page.events.stream().filter(e -> "ep1".equals(e.optString("id"))).count());
    // vod.m3u8 is short enough to end within 8 s, which gives preview-ended for ep2.
    assertEquals("ep2", await("preview-ended", 8000).getString("id"));
  }

  @Test public void errorsRetryThenPreviewErrorOnce() throws Exception {
    ok("preview", preview("hls/missing.m3u8", "live", "ch9"));
    JSONObject e = await("preview-error", 60000);
    assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", e.getString("code"));
    // The server answered 404, so the health check (every 15 s) leaves the player alone.
    page.advance(35000);
    // 35 s spans at least two health checks, yet the error is still reported once.
    assertEquals(1, page.count("preview-error"));
    assertEquals(Player.STATE_IDLE, player().getPlaybackState());
  }
}
