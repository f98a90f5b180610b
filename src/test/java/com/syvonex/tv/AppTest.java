package com.syvonex.tv;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app with the page's stand-in and closes it afterwards. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  Page page;

  @Before public void start() throws Exception {
    page = new Page();
    assertTrue(call("setServer", "{\"url\":\"" + page.server.url() + "\"}").getBoolean("success"));
  }

  @After public void close() {
    page.close();
  }

  JSONObject call(String method, String options) throws Exception {
    return page.call(method, options);
  }

  /** What a call resolved with; fails when it was rejected. */
  JSONObject ok(String method, String options) throws Exception {
    JSONObject r = page.call(method, options);
    assertTrue(method + " rejected: " + r, r.getBoolean("success"));
    return r.optJSONObject("data");
  }

  /** Waits (app time) for an event of this type; fails without one. */
  JSONObject await(String type, long ms) throws Exception {
    assertTrue("no " + type + " event; got " + page.events, page.until(() -> page.event(type) != null, ms));
    return page.event(type);
  }

  /** The activity's player views in layout order: the preview's; main and small window; the tiles. */
  static List<PlayerView> views(Activity a) {
    List<PlayerView> out = new ArrayList<>();
    collect(a.getWindow().getDecorView(), out);
    return out;
  }

  private static void collect(View v, List<PlayerView> out) {
    if (v instanceof PlayerView) out.add((PlayerView) v);
    else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }

  static ExoPlayer player(Activity a, int index) {
    return (ExoPlayer) views(a).get(index).getPlayer();
  }

  /** Waits (app time) until the player is ready; fails otherwise. */
  void ready(ExoPlayer p) throws InterruptedException {
    assertTrue("player not ready", page.until(() -> p.getPlaybackState() == Player.STATE_READY, 5000));
  }

  /** Counts the errors the player reports from now on. */
  static AtomicInteger errors(ExoPlayer p) {
    AtomicInteger n = new AtomicInteger();
    p.addListener(new Player.Listener() {
      @Override public void onPlayerError(PlaybackException e) { n.incrementAndGet(); }
    });
    return n;
  }
}
