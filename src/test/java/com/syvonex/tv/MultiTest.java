package com.syvonex.tv;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.KeyEvent;
import androidx.media3.common.Player;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class MultiTest extends AppTest {
  private static float volume(Activity a, int tile) { return player(a, tile).getVolume(); }

  @Test public void gridClosesThePlayerFirstAndSoundFollowsFocus() throws Exception {
    ok("play", "{\"url\":\"hls/live.m3u8\",\"kind\":\"live\"}");
    ok("multi", "{\"tiles\":[{\"url\":\"hls/live.m3u8\",\"title\":\"A\"},{\"url\":\"hls/live.m3u8\",\"title\":\"B\"}],\"focus\":1}");
    Activity m = page.front();
    assertTrue(m instanceof MultiActivity);
    assertEquals(2, page.stack.size());
    assertEquals(1, page.count("closed"));
    assertNull(player(m, 2));
    assertEquals(0f, volume(m, 0), 0);
    assertEquals(1f, volume(m, 1), 0);
    page.key(KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals(0, page.event("multi-focus").getInt("index"));
    assertEquals(1f, volume(m, 0), 0);
    assertEquals(0f, volume(m, 1), 0);
    page.key(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals(2, page.event("multi-focus").getInt("index"));
    assertTrue(page.screen().contains("Empty tile"));
    assertEquals(0f, volume(m, 0), 0);
    page.key(KeyEvent.KEYCODE_CHANNEL_UP);
    assertEquals(2, page.event("multi-step").getInt("index"));
    assertEquals(1, page.event("multi-step").getInt("delta"));
    // OK on an empty tile does nothing; on a playing one it asks for full screen.
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertNull(page.event("multi-full"));
    page.key(KeyEvent.KEYCODE_DPAD_UP);
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(0, page.event("multi-full").getInt("index"));
    assertTrue(page.event("multi-closed").getBoolean("fullscreen"));
    assertSame(page.main(), page.front());
  }

  @Test public void tileErrorsRetryTwiceThenShowTextAndBackCloses() throws Exception {
    ok("multi", "{\"tiles\":[{\"url\":\"hls/missing.m3u8\",\"title\":\"A\"}]}");
    AtomicInteger errors = errors(player(page.front(), 0));
    assertTrue(page.until(() -> page.screen().contains("Couldn’t play this channel"), 60000));
    assertEquals(3, errors.get());
    // The same url again starts the failed tile over.
    ok("multi", "{\"tiles\":[{\"url\":\"hls/missing.m3u8\",\"title\":\"A\"}]}");
    assertFalse(page.screen().contains("Couldn’t play this channel"));
    assertEquals(Player.STATE_BUFFERING, player(page.front(), 0).getPlaybackState());
    page.key(KeyEvent.KEYCODE_BACK);
    assertFalse(page.event("multi-closed").getBoolean("fullscreen"));
    assertSame(page.main(), page.front());
  }
}
