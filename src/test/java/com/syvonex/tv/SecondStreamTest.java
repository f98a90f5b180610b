/*
 * Checks the second stream that a live play can carry beside the main one. It covers which player
 * has the sound, swapping the two, split screen, closing the second stream, and how its errors end
 * it. PIP is the pip option appended to play calls. In these tests, player index 0 is the main
 * stream and 1 the second. mainWidth reads the layout width of the main PlayerView's parent: -1
 * (MATCH_PARENT) when the main stream fills the screen, and half the display width in split
 * screen.
 */
package com.syvonex.tv;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class SecondStreamTest extends AppTest {
  /**
   * The ch=2 query keeps this url distinct from the main one, while the server, which reads only
   * the path, sends the same file.
   */
  private static final String PIP = "\"pip\":{\"url\":\"hls/live.m3u8?ch=2\",\"title\":\"Two\",\"format\":\"m3u8\"}";

  private static int mainWidth(Activity a) {
    return ((View) views(a).get(0).getParent()).getLayoutParams().width;
  }

  @Test public void soundFollowsArrowsOkSwapsMenuSplitsAndBackClosesItFirst() throws Exception {
    ok("play", "{\"url\":\"hls/live.m3u8\",\"title\":\"One\",\"kind\":\"live\"," + PIP + "}");
    Activity s = page.front();
    ExoPlayer main = player(s, 0), pip = player(s, 1);
    // At start only the main stream is heard and the second plays muted.
    assertEquals(1f, main.getVolume(), 0);
    assertEquals(0f, pip.getVolume(), 0);
    // Right moves the sound to the second stream, and the screen names it with a speaker mark.
    page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals(0f, main.getVolume(), 0);
    assertEquals(1f, pip.getVolume(), 0);
    assertTrue(page.screen().contains("🔊 Two"));
    // Center swaps the players between the two slots; the sound stays with the stream that had it,
    // now the main one.
    page.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertNotNull(page.event("swap"));
    assertSame(pip, player(s, 0));
    assertSame(main, player(s, 1));
    assertEquals(1f, pip.getVolume(), 0);
    // Menu splits the screen, giving the main view's parent half the display width.
    page.key(KeyEvent.KEYCODE_MENU);
    assertEquals(s.getResources().getDisplayMetrics().widthPixels / 2, mainWidth(s));
    // The first Back closes only the second stream, so the screen stays and the main view returns
    // to full width.
    page.key(KeyEvent.KEYCODE_BACK);
    assertNotNull(page.event("pip-closed"));
    assertSame(s, page.front());
    assertNull(player(s, 1));
    assertEquals(-1, mainWidth(s));
    // The pip call adds one to the open player, straight into split screen.
    ok("pip", "{\"url\":\"hls/live.m3u8\",\"title\":\"Three\",\"layout\":\"split\"}");
    assertNotNull(player(s, 1));
    assertEquals(s.getResources().getDisplayMetrics().widthPixels / 2, mainWidth(s));
    // The first Back closes the second stream and the second Back closes the player screen.
    page.key(KeyEvent.KEYCODE_BACK);
    page.key(KeyEvent.KEYCODE_BACK);
    assertSame(page.main(), page.front());
    // The swapped-in stream goes back to the preview under its own url.
    assertTrue(ok("preview", "{\"url\":\"hls/live.m3u8?ch=2\",\"kind\":\"live\"}").getBoolean("continued"));
  }

  @Test public void onlyLiveTakesASecondStream() throws Exception {
    ok("play", "{\"url\":\"hls/vod.m3u8\",\"kind\":\"vod\"," + PIP + "}");
    // A vod play ignores the pip option, so no second player exists.
    assertNull(player(page.front(), 1));
  }

  @Test public void secondStreamErrorsRetryOnceThenCloseIt() throws Exception {
    // Only the second url is missing, so only that stream fails.
    ok("play", "{\"url\":\"hls/live.m3u8\",\"kind\":\"live\",\"pip\":{\"url\":\"hls/missing.m3u8\"}}");
    ExoPlayer main = player(page.front(), 0);
    AtomicInteger errors = errors(player(page.front(), 1));
    await("pip-closed", 30000);
    // The first error retried; the second closed it, and a released player tells no later listener.
    assertEquals(1, errors.get());
    assertTrue(page.screen().contains("The second channel couldn’t play"));
    // The main stream keeps playing after the second one is closed.
    assertEquals(Player.STATE_READY, main.getPlaybackState());
  }
}
