// Stand-in for the WebView that runs the guide page: keeps every script the app evaluates (Capacitor's
// results and events arrive that way) and lets the page's stand-in answer the app's own questions.
package com.syvonex.tv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
  public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
  /** The page's answer to a script, as JSON; null leaves the callback unanswered. */
  public static volatile Function<String, String> page = s -> null;
  @RealObject private WebView real;

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
    String answer = page.apply(script);
    // A WebView answers later, on the UI thread.
    if (callback != null && answer != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
  }

  /** Sized and placed by its parent as a WebView is (Robolectric's stays 0×0). */
  @Implementation
  protected void onMeasure(int widthSpec, int heightSpec) {
    reflector(Sizing.class, real).onMeasure(widthSpec, heightSpec);
  }

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return reflector(Sizing.class, real).setFrame(left, top, right, bottom);
  }

  /** View's own sizing, which WebView hands to its browser engine. */
  @ForType(View.class)
  interface Sizing {
    @Direct void onMeasure(int widthSpec, int heightSpec);
    @Direct boolean setFrame(int left, int top, int right, int bottom);
  }
}
