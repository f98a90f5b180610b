package com.syvonex.tv;

import static org.junit.Assert.*;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import org.junit.Test;

public class HealthTest extends AppTest {
  @Test public void failedPlayerStartsAgainOnceTheServerAnswers() throws Exception {
    String port = page.server.url().replaceAll(".*:(\\d+)/$", "$1");
    page.server.close();
    ok("preview", "{\"url\":\"hls/live.m3u8\",\"kind\":\"live\",\"id\":\"ch1\"}");
    await("preview-error", 60000);
    ExoPlayer p = player(page.main(), 0);
    // The server still doesn't answer: the player stays failed through two checks.
    page.advance(30000);
    assertEquals(Player.STATE_IDLE, p.getPlaybackState());
    System.setProperty("server.port", port);
    try (MediaServer back = new MediaServer()) {
      assertTrue(page.until(() -> p.getPlaybackState() == Player.STATE_READY, 20000));
    } finally {
      System.clearProperty("server.port");
    }
  }
}
