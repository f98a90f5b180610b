package com.syvonex.tv;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.json.JSONObject;
import org.junit.Test;

public class CardsTest extends AppTest {
  private void playVod() throws Exception {
    ok("play", "{\"url\":\"hls/long.m3u8\",\"kind\":\"vod\"}");
    page.advance(1000);
  }

  @Test public void upNextCountsDownToPlayAndBackCancels() throws Exception {
    assertEquals("player not open", call("upNext", "{\"title\":\"Ep 2\"}").getJSONObject("error").getString("message"));
    playVod();
    ok("upNext", "{\"title\":\"Ep 2\",\"seconds\":3}");
    assertTrue(page.screen().contains("Up next  ·  starts in 3"));
    assertTrue(page.screen().contains("Ep 2"));
    JSONObject play = await("upnext-play", 3100);
    assertFalse(play.getBoolean("credits"));
    assertTrue(play.getLong("positionMs") > 1000);
    assertFalse(page.screen().contains("Ep 2"));
    ok("upNext", "{\"title\":\"Ep 2\",\"seconds\":3}");
    page.key(KeyEvent.KEYCODE_BACK);
    assertNotNull(page.event("upnext-cancel"));
    assertEquals(1, page.count("upnext-play"));
    assertTrue(page.front() instanceof PlayerActivity);
  }

  @Test public void creditsCardHasNoCountdownAndAskedHidesAfterFifteenSeconds() throws Exception {
    assertFalse(call("credits", "{\"title\":\"Ep 2\"}").getBoolean("success"));
    playVod();
    ok("credits", "{\"title\":\"\",\"asked\":true}");
    assertTrue(page.screen().contains("This is the last episode"));
    ok("credits", "{\"title\":\"Ep 2\",\"asked\":true}");
    assertTrue(page.screen().contains("Keep watching"));
    page.advance(15100);
    assertFalse(page.screen().contains("Ep 2"));
    ok("credits", "{\"title\":\"Ep 2\"}");
    assertTrue(page.screen().contains("Watch credits"));
    page.advance(16000);
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(page.event("upnext-play").getBoolean("credits"));
    assertNull(page.event("upnext-cancel"));
  }

  private String alert(String id, String title) {
    return "{\"id\":\"" + id + "\",\"at\":" + (System.currentTimeMillis() - 1000) + ",\"until\":" + (System.currentTimeMillis() + 3600000)
        + ",\"title\":\"" + title + "\",\"channel\":\"Sport\"}";
  }

  @Test public void dueAlertShowsOnceOkWatchesBackOrAMinuteDismisses() throws Exception {
    ok("play", "{\"url\":\"hls/live.m3u8\",\"kind\":\"live\"}");
    ok("alerts", "{\"alerts\":[" + alert("a1", "Match") + "]}");
    assertTrue(page.until(() -> page.screen().contains("Match\n  | OK  watch on Sport"), 2100));
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals("a1", page.event("alert-watch").getString("id"));
    ok("alerts", "{\"alerts\":[" + alert("a1", "Match") + "," + alert("a2", "Race") + "]}");
    assertTrue(page.until(() -> page.screen().contains("Race"), 15100));
    assertFalse(page.screen().contains("Match"));
    page.key(KeyEvent.KEYCODE_BACK);
    assertEquals("a2", page.event("alert-dismiss").getString("id"));
    assertTrue(page.front() instanceof PlayerActivity);
    ok("alerts", "{\"alerts\":[" + alert("a3", "Final") + "]}");
    assertTrue(page.until(() -> page.screen().contains("Final"), 15100));
    page.advance(60100);
    assertEquals("a3", page.event("alert-dismiss").getString("id"));
    assertEquals(1, page.count("alert-watch"));
  }
}
