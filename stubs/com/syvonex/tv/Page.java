// Stand-in for the guide page and for Android's activity manager, under Robolectric: starts
// MainActivity with Capacitor's real bridge, calls the SyvonexTV plugin through the androidBridge JS
// interface as the page does, collects what the calls resolve or reject and the `player` events,
// sends keys as a remote does, starts and finishes the activities the app asks for, and lets app and
// player time pass. Streams come from MediaServer, the provider's stand-in.
package com.syvonex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class Page implements AutoCloseable {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(", EVENTS = "L0";
  private static final long STEP_MS = 10;

  final MediaServer server;
  /** The activities, the one in front last. */
  final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  final List<JSONObject> events = new CopyOnWriteArrayList<>();
  /** Intents for other apps' activities, such as the system installer. */
  final List<Intent> others = new ArrayList<>();
  /** What the page's window.syvonexBack() answers. */
  volatile String backAnswer = "exit";
  Consumer<String> out = s -> {};
  private final Map<String, JSONObject> results = new ConcurrentHashMap<>();
  private int seen, calls;

  Page() throws Exception {
    // Display frames come as app time passes: by default Robolectric's choreographer moves the
    // clock on by itself while an animation runs.
    ShadowChoreographer.setPaused(true);
    RecordingShadowWebView.SCRIPTS.clear();
    RecordingShadowWebView.page = s -> {
      if (s.startsWith(FROM_NATIVE)) return null;
      // A script that mentions syvonexBack is never run: it gets backAnswer as a JSON string,
      // whatever it asks.
      String answer = s.contains("syvonexBack") ? JSONObject.quote(backAnswer) : null;
      out.accept("page runs " + s + (answer == null ? "" : " -> " + answer));
      return answer;
    };
    // Capacitor checks the installed WebView's version.
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview";
    wv.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(wv);
    server = new MediaServer();
    stack.add(Robolectric.buildActivity(MainActivity.class).setup());
    send("addListener", EVENTS, "{\"eventName\":\"player\"}");
  }

  MainActivity main() { return (MainActivity) stack.get(0).get(); }

  WebView webView() { return main().getBridge().getWebView(); }

  /** The activity in front, or null once the app has closed. */
  Activity front() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

  private void send(String method, String id, String options) throws Exception {
    Object bridge = shadowOf(webView()).getJavascriptInterface("androidBridge");
    String msg = "{\"callbackId\":\"" + id + "\",\"pluginId\":\"SyvonexTV\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}";
    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, msg);
  }

  /** Calls a plugin method as the page does; returns {success, data | error}. */
  JSONObject call(String method, String options) throws Exception {
    String id = "C" + (++calls);
    send(method, id, options);
    long end = System.currentTimeMillis() + 10000;
    // Plugin methods run on Capacitor's own thread; app time passes about as fast as real time.
    while (!results.containsKey(id)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no answer to " + method);
      tick(1);
    }
    return results.remove(id);
  }

  /**
   * A key pressed and released on the activity in front, as a remote sends it; then 50 ms pass,
   * time for a few display frames, which bring what the app sends to the page.
   */
  void key(int code) throws InterruptedException {
    Activity a = front();
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    tick(50);
  }

  void key(String name) throws InterruptedException { key(KeyEvent.keyCodeFromString("KEYCODE_" + name)); }

  /** Lets this much app and player time pass. */
  void advance(long ms) throws InterruptedException {
    for (long t = 0; t < ms; t += STEP_MS) tick(STEP_MS);
  }

  /** Lets time pass until cond holds, at most fakeMs of app time; returns whether it held. */
  boolean until(BooleanSupplier cond, long fakeMs) throws InterruptedException {
    for (long t = 0; t <= fakeMs; t += STEP_MS) {
      idle();
      if (cond.getAsBoolean()) return true;
      tick(STEP_MS);
    }
    return false;
  }

  /**
   * Moves the shared fake clock on by ms, then lets every player's playback thread run what is due
   * and gives the loader threads a moment of real time.
   */
  private void tick(long ms) throws InterruptedException {
    idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    for (Looper l : ShadowLooper.getAllLoopers()) {
      if (!l.getThread().getName().startsWith("ExoPlayer:Playback") || !l.getThread().isAlive()) continue;
      try { shadowOf(l).idle(); } catch (RuntimeException quitting) { /* released meanwhile */ }
    }
    Thread.sleep(1);
    idle();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    read();
    host();
  }

  /** Reads the scripts the app sent to the page: call results and player events. */
  private void read() {
    List<String> scripts = RecordingShadowWebView.SCRIPTS;
    while (true) {
      String s;
      synchronized (scripts) {
        if (seen >= scripts.size()) return;
        s = scripts.get(seen++);
      }
      if (!s.startsWith(FROM_NATIVE)) continue;
      try {
        JSONObject p = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
        if (!EVENTS.equals(p.optString("callbackId"))) results.put(p.getString("callbackId"), p);
        else if (p.has("data")) {
          events.add(p.getJSONObject("data"));
          out.accept("event " + p.getJSONObject("data"));
        }
      } catch (JSONException e) {
        throw new AssertionError(s, e);
      }
    }
  }

  /** Android's part: starts the activities asked for and closes the ones that finished. */
  private void host() {
    Intent i;
    while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) launch(i);
    for (int k = stack.size() - 1; k >= 0; k--) {
      ActivityController<? extends Activity> c = stack.get(k);
      if (!c.get().isFinishing()) continue;
      boolean top = k == stack.size() - 1;
      stack.remove(k);
      if (top) {
        c.pause();
        if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        c.stop();
      }
      c.destroy();
      out.accept("closed " + c.get().getClass().getSimpleName());
    }
  }

  @SuppressWarnings("unchecked")
  private void launch(Intent i) {
    String cls = i.getComponent() == null ? null : i.getComponent().getClassName();
    if (cls == null || !cls.startsWith(getClass().getPackageName() + ".")) {
      // An intent outside the app's package is only recorded, and the app's activity stays
      // resumed, whereas Android would open the other app over it and pause this one.
      others.add(i);
      out.accept("started " + i);
      return;
    }
    ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
    // Single-top with reorder-to-front: the open one gets the intent.
    for (ActivityController<? extends Activity> c : stack) {
      if (!c.get().getClass().getName().equals(cls) || c.get().isFinishing()) continue;
      if (c != top) {
        top.pause();
        stack.remove(c);
        stack.add(c);
        c.restart().resume();
        top.stop();
      }
      c.newIntent(i);
      out.accept("new intent for " + c.get().getClass().getSimpleName());
      return;
    }
    try {
      top.pause();
      stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cls), i).setup());
      top.stop();
      out.accept("opened " + front().getClass().getSimpleName());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The activity in front and the texts it shows. */
  String screen() {
    Activity a = front();
    if (a == null) return "(app closed)";
    StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
    texts(a.getWindow().getDecorView(), sb);
    return sb.toString();
  }

  private static void texts(View v, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0)
      sb.append("\n  | ").append(((TextView) v).getText().toString().replace("\n", "\n  | "));
    if (v instanceof ViewGroup)
      for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), sb);
  }

  /** The last event of this type, or null. */
  JSONObject event(String type) {
    for (int k = events.size() - 1; k >= 0; k--) if (type.equals(events.get(k).optString("type"))) return events.get(k);
    return null;
  }

  long count(String type) { return events.stream().filter(e -> type.equals(e.optString("type"))).count(); }

  /** The url of a file of the provider's stand-in. */
  String url(String path) { return server.url() + path; }

  @Override public void close() {
    for (int k = stack.size() - 1; k >= 0; k--) {
      ActivityController<? extends Activity> c = stack.get(k);
      if (k == stack.size() - 1) c.pause().stop();
      c.destroy();
    }
    stack.clear();
    server.close();
  }
}
