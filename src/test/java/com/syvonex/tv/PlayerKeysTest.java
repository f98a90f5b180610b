package com.syvonex.tv;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import androidx.media3.exoplayer.ExoPlayer;
import org.json.JSONObject;
import org.junit.Test;

public class PlayerKeysTest extends AppTest {
  private ExoPlayer play(String options) throws Exception {
    ok("play", options);
    ExoPlayer p = player(page.front(), 0);
    ready(p);
    return p;
  }

  @Test public void liveKeysStepNudgeTheAudioDelayShowWhatsOnAndToggleCaptions() throws Exception {
    play("{\"url\":\"hls/live.m3u8\",\"title\":\"Channel One\",\"kind\":\"live\"}");
    page.key(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(-1, page.event("step").getInt("delta"));
    page.key(KeyEvent.KEYCODE_CHANNEL_UP);
    JSONObject step = page.event("step");
    assertEquals(1, step.getInt("delta"));
    assertEquals("main", step.getString("target"));
    page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    page.key(KeyEvent.KEYCODE_DPAD_LEFT);
    assertTrue(page.screen().contains("Audio sync: +50 ms"));
    assertEquals(50, ok("audioDelay", "{}").getInt("ms"));
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(page.screen().contains("Channel One\n  | ☰  captions on"));
    page.key(KeyEvent.KEYCODE_MENU);
    assertTrue(page.event("captions").getBoolean("on"));
    assertTrue(page.screen().contains("none on this one"));
    assertTrue(ok("captions", "{}").getBoolean("on"));
  }

  @Test public void vodKeysSeekToggleAndAskForTheNextEpisode() throws Exception {
    ExoPlayer p = play("{\"url\":\"hls/long.m3u8\",\"kind\":\"vod\",\"startMs\":20000}");
    long at = p.getCurrentPosition();
    page.key(KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals(at - 5000, p.getCurrentPosition(), 100);
    page.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    assertEquals(at + 10000, p.getCurrentPosition(), 100);
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(p.getPlayWhenReady());
    page.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(p.getPlayWhenReady());
    page.key(KeyEvent.KEYCODE_DPAD_DOWN);
    assertNotNull(page.event("next-ask"));
  }

  @Test public void skipIntroJumpsToTheWindowsEnd() throws Exception {
    ExoPlayer p = play("{\"url\":\"hls/long.m3u8\",\"kind\":\"vod\",\"introFromMs\":1000,\"introToMs\":30000}");
    assertTrue(page.until(() -> page.screen().contains("Skip intro"), 1000));
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(30000, p.getCurrentPosition(), 100);
    assertTrue(p.getPlayWhenReady());
    page.advance(600);
    assertFalse(page.screen().contains("Skip intro"));
  }

  @Test public void aForwardSkipStreakOfIntroLengthIsLearned() throws Exception {
    ExoPlayer p = play("{\"url\":\"hls/long.m3u8\",\"kind\":\"vod\"}");
    // 15 s on and 5 s back: shorter than an intro, not learned.
    page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    page.key(KeyEvent.KEYCODE_DPAD_LEFT);
    page.advance(3500);
    assertNull(page.event("intro"));
    long from = p.getCurrentPosition();
    page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    JSONObject intro = await("intro", 3500);
    assertEquals(from, intro.getLong("fromMs"));
    // Two 15 s skips and up to 3 s of playing while the streak settles.
    assertEquals(from + 31500, intro.getLong("toMs"), 1500);
  }
}
