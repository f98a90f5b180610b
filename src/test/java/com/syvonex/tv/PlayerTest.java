/*
 * Drives the full-screen player through plugin calls and remote keys, and checks its player, its
 * screen and the events sent to the page. startPreview opens a preview on the main activity and
 * waits until that player is ready. The handoff tests then compare that ExoPlayer by identity as
 * it moves into PlayerActivity and back. missing.m3u8 is not among the served files, so the server
 * answers it with 404.
 */
package com.syvonex.tv;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;

public class PlayerTest extends AppTest {
  /**
   * Returns the main activity's first player once it is ready, so callers can later check with
   * assertSame that a handoff kept this very instance.
   */
  private ExoPlayer startPreview(String path, String kind) throws Exception {
    ok("preview", "{\"url\":\"" + path + "\",\"format\":\"m3u8\",\"kind\":\"" + kind + "\",\"id\":\"x\"}");
    ExoPlayer p = player(page.main(), 0);
    ready(p);
    return p;
  }

  @Test public void playWithHandoffMovesThePreviewsPlayerOverAndBack() throws Exception {
    ExoPlayer p = startPreview("hls/live.m3u8", "live");
    // handoff true makes play take over the preview's running player instead of building a new
    // one, which the assertSame below proves.
    ok("play", "{\"url\":\"hls/live.m3u8\",\"title\":\"Channel One\",\"kind\":\"live\",\"format\":\"m3u8\",\"handoff\":true}");
    PlayerActivity screen = (PlayerActivity) page.front();
    assertSame(p, player(screen, 0));
    assertEquals(Player.STATE_READY, p.getPlaybackState());
    assertTrue(page.screen().contains("Channel One"));
    // A second play reaches the open player.
    ok("play", "{\"url\":\"hls/vod.m3u8\",\"title\":\"Film\",\"kind\":\"vod\"}");
    assertSame(screen, page.front());
    // Still two activities, main and the one PlayerActivity, so the second play was delivered to
    // the open screen rather than stacking another.
    assertEquals(2, page.stack.size());
    ok("play", "{\"url\":\"hls/live.m3u8\",\"kind\":\"live\"}");
    // Back leaves the player screen, and the preview's player returns to the main activity still
    // set to play.
    page.key(KeyEvent.KEYCODE_BACK);
    assertSame(page.main(), page.front());
    assertSame(p, player(page.main(), 0));
    assertTrue(p.getPlayWhenReady());
    // Options without a url are rejected, so call is used here to read the error message.
    assertEquals("url is required", call("play", "{}").getJSONObject("error").getString("message"));
  }

  @Test public void pausedVodComesBackPausedAndClosedIsSentOnceWithItsPosition() throws Exception {
    ExoPlayer p = startPreview("hls/long.m3u8", "vod");
    ok("play", "{\"url\":\"hls/long.m3u8\",\"kind\":\"vod\",\"handoff\":true}");
    // Two seconds of app time so that the paused position is past the start.
    page.advance(2000);
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(p.getPlayWhenReady());
    // Read after pausing, so closed must carry exactly this value.
    long at = p.getCurrentPosition();
    page.key(KeyEvent.KEYCODE_BACK);
    // A second of app time lets the closed event reach the page before it is counted.
    page.advance(1000);
    assertSame(p, player(page.main(), 0));
    assertFalse(p.getPlayWhenReady());
    assertEquals(1, page.count("closed"));
    assertEquals(at, page.event("closed").getLong("positionMs"));
    assertTrue(page.event("closed").getLong("durationMs") > 40000);
  }

  @Test public void vodReportsProgressThenEndedAndClosedOnce() throws Exception {
    ok("play", "{\"url\":\"hls/long.m3u8\",\"kind\":\"vod\",\"startMs\":40000}");
    // Starting at 40000, a report within 5.1 s of app time must already show at least 3 s played,
    // so at least 43000.
    JSONObject progress = await("progress", 5100);
    assertTrue(progress.getLong("positionMs") >= 43000);
    await("ended", 5000);
    // Stop after ended still sends closed only once, with the end position of at least 48000.
    ok("stop", "{}");
    assertSame(page.main(), page.front());
    assertEquals(1, page.count("closed"));
    assertTrue(page.event("closed").getLong("positionMs") >= 48000);
  }

  @Test public void liveErrorsRetryThreeTimesThenShowTheMessage() throws Exception {
    ok("play", "{\"url\":\"hls/missing.m3u8\",\"kind\":\"live\"}");
    AtomicInteger errors = errors(player(page.front(), 0));
    // Waits up to 60 s of app time for the retries and the final message.
    assertTrue(page.until(() -> page.screen().contains("Couldn’t play this channel"), 60000));
    // Four errors means the first failure plus one for each of the three retries.
    assertEquals(4, errors.get());
    assertTrue(page.screen().contains("ERROR_CODE_IO_BAD_HTTP_STATUS"));
  }
}
