/*
 * Checks the settings calls audioDelay, streamInfo, captions and frameRate. Values are clamped,
 * kept when the app starts again, and read back by a call with empty options. Changes reach
 * players that are already running as well as players made later. textOff tells whether a player's
 * track selection disables text tracks, which is how captions being off shows on a player.
 */
package com.syvonex.tv;

import static org.junit.Assert.*;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends AppTest {
  @Test public void settingsAreClampedKeptAcrossRestartAndReadBack() throws Exception {
    JSONObject d = ok("audioDelay", "{\"ms\":5000}");
    // 5000 is clamped to the 3000 maximum, and below -4000 is clamped to -3000; the answer also
    // reports the 50 ms step.
    assertEquals(3000, d.getInt("ms"));
    assertEquals(50, d.getInt("step"));
    assertEquals(3000, d.getInt("max"));
    assertEquals(-3000, ok("audioDelay", "{\"ms\":-4000}").getInt("ms"));
    ok("audioDelay", "{\"ms\":-150}");
    assertTrue(ok("streamInfo", "{\"on\":true}").getBoolean("on"));
    assertTrue(ok("captions", "{\"on\":true}").getBoolean("on"));
    assertEquals("all", ok("frameRate", "{\"mode\":\"all\"}").getString("mode"));
    // A new Page starts MainActivity again, so the values read below must have been kept from
    // before.
    page.close();
    page = new Page();
    assertEquals(-150, ok("audioDelay", "{}").getInt("ms"));
    assertTrue(ok("streamInfo", "{}").getBoolean("on"));
    assertTrue(ok("captions", "{}").getBoolean("on"));
    assertEquals("all", ok("frameRate", "{}").getString("mode"));
    // A given value still changes the setting after the restart.
    assertFalse(ok("streamInfo", "{\"on\":false}").getBoolean("on"));
  }

  private static boolean textOff(ExoPlayer p) {
    return p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
  }

  @Test public void captionsAndStreamInfoReachRunningPlayers() throws Exception {
    ok("preview", "{\"url\":\"hls/master.m3u8\",\"kind\":\"vod\",\"id\":\"ep1\"}");
    ok("play", "{\"url\":\"hls/live.m3u8\",\"kind\":\"live\"}");
    ExoPlayer preview = player(page.main(), 0), full = player(page.front(), 0);
    ready(preview);
    // With captions off, both the preview and the full-screen player start with text disabled.
    assertTrue(textOff(preview) && textOff(full));
    // master.m3u8 carries WebVTT subtitles, so once the preview is ready it reports captions.
    assertTrue(Players.hasCaptions(preview));
    ok("captions", "{\"on\":true}");
    assertFalse(textOff(preview) || textOff(full));
    // A player made later starts with the stored setting.
    assertFalse(textOff(Players.create(page.main())));
    ok("audioDelay", "{\"ms\":-150}");
    // Stream info is off, so no Buffer line is shown yet.
    assertFalse(page.screen().contains("Buffer"));
    ok("streamInfo", "{\"on\":true}");
    // Within a second of app time the info overlay appears, including the audio delay set above.
    page.advance(1000);
    assertTrue(page.screen().contains("Buffer"));
    assertTrue(page.screen().contains("Audio delay -150 ms"));
  }
}
