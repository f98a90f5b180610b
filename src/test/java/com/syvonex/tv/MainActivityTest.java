package com.syvonex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTest {
  private static Object nativeCall(Page on, String method) throws Exception {
    Object js = shadowOf(on.webView()).getJavascriptInterface("SyvonexNative");
    return js.getClass().getMethod(method).invoke(js);
  }

  private long scripts(String part) {
    return RecordingShadowWebView.SCRIPTS.stream().filter(s -> s.contains(part)).count();
  }

  @Test public void startsWithBridgePluginNativeObjectAndPreviewLayer() throws Exception {
    WebView wv = page.webView();
    assertEquals(0, shadowOf(wv).getBackgroundColor());
    assertFalse(wv.getSettings().getMediaPlaybackRequiresUserGesture());
    assertNotNull(page.main().getBridge().getPlugin("SyvonexTV"));
    assertEquals(true, nativeCall(page, "hasNativePlayer"));
    assertEquals(true, nativeCall(page, "hasNativePreview"));
    assertEquals(false, nativeCall(page, "isDev"));
    ViewGroup content = page.main().findViewById(android.R.id.content);
    assertSame(views(page.main()).get(0).getParent(), content.getChildAt(content.getChildCount() - 1));
    // A plugin call sent the way the page sends it comes back resolved.
    assertTrue(ok("streamInfo", "{\"on\":true}").getBoolean("on"));
  }

  @Test public void backAsksThePageAndOnlyExitCloses() throws Exception {
    page.backAnswer = "menu";
    page.key(KeyEvent.KEYCODE_BACK);
    page.advance(100);
    assertEquals(1, scripts("window.syvonexBack"));
    assertSame(page.main(), page.front());
    page.backAnswer = "exit";
    page.key(KeyEvent.KEYCODE_BACK);
    page.advance(100);
    assertNull(page.front());
  }

  @Test public void playKeysAskForFullScreenOncePerPress() throws Exception {
    page.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    page.key(KeyEvent.KEYCODE_MEDIA_PLAY);
    // A held key repeats without asking again.
    page.main().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 1));
    assertEquals(2, scripts("window.syvonexFullscreen()"));
  }

  @Test public void exitFromPluginAndFromNativeObjectCloses() throws Exception {
    ok("exit", "{}");
    // The plugin resolves first and then asks the UI thread to finish.
    assertTrue(page.until(() -> page.front() == null, 5000));
    try (Page again = new Page()) {
      nativeCall(again, "exit");
      again.advance(10);
      assertNull(again.front());
    }
  }

  @Test public void devLogWritesOnlyInTheDevPackage() {
    DevLog.send("not written");
    DevLog.init("com.syvonex.tv.dev");
    DevLog.send("written");
    DevLog.init(page.main().getPackageName());
    DevLog.send("not written either");
    assertEquals("[written]", ShadowLog.getLogsForTag("SyvonexDev").stream().map(l -> l.msg).toList().toString());
  }
}
