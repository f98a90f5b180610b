package com.syvonex.tv;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Hosts the web UI in Capacitor's WebView with a native inline preview under it.
 * The full-screen player and the multi view run in their own activities.
 */
public class MainActivity extends BridgeActivity {

  /** The native inline preview shown under the transparent WebView. */
  private NativePreview preview;

  @Override public void onCreate(Bundle b){
    // Capacitor needs plugins registered before super.onCreate builds the bridge.
    registerPlugin(SyvonexTVPlugin.class);
    super.onCreate(b);
    FrameRate.setMain(this);
    Players.startHealth(this);
    WebView wv=getBridge().getWebView();
    WebSettings s=wv.getSettings();
    // Transparent background so the native preview under the WebView shows through.
    wv.setBackgroundColor(Color.TRANSPARENT);
    // Lets media start without a user gesture.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setUseWideViewPort(true);s.setLoadWithOverviewMode(true);
    preview=new NativePreview(this,wv);
    wv.addJavascriptInterface(new Object(){
    // Lets the web UI detect the native player.
    @JavascriptInterface public boolean hasNativePlayer(){return true;}
    // Lets the web UI detect the native inline preview.
    @JavascriptInterface public boolean hasNativePreview(){return true;}
    // JavaScript interface methods run off the UI thread, so finish is posted to it.
    @JavascriptInterface public void exit(){runOnUiThread(MainActivity.this::finish);}
    /** True for the ".dev" package. */
    @JavascriptInterface public boolean isDev(){return getPackageName().endsWith(".dev");}
    },"SyvonexNative");
    getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){
      @Override public void handleOnBackPressed(){
        // The web UI handles back first; it answers 'exit' (as does a missing
        // handler) when the app should close.
        wv.evaluateJavascript("window.syvonexBack ? window.syvonexBack() : 'exit'",v->{
          // evaluateJavascript returns a JSON value, so the string exit arrives with its quotes.
          if("\"exit\"".equals(v))finish();
        });
      }
    });
  }

  /** Play/pause and play keys open the web UI's fullscreen player. */@Override public boolean dispatchKeyEvent(KeyEvent e){
    int k=e.getKeyCode();
    if(k!=KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE&&k!=KeyEvent.KEYCODE_MEDIA_PLAY)return super.dispatchKeyEvent(e);
    // Act once per press.
    if(e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0)
      getBridge().getWebView().evaluateJavascript("window.syvonexFullscreen && window.syvonexFullscreen()",null);
    // Both keys are consumed for every action and repeat, so they never reach the WebView.
    return true;
  }

  @Override public void onResume(){
    super.onResume();
    DevLog.init(getPackageName());
    DevLog.send("MainActivity onResume");
    // A url passed on by the full-screen player means its player may be waiting to be taken back.
    if(preview!=null&&Players.passedUrl()!=null){
      var u=Players.passedUrl();
      var player=Players.take(u);
      // Adopt the handed-back player; without one, restore the default display mode.
      if(player!=null)preview.adopt(player,u);else FrameRate.reset(this);
    }else if(preview==null||!preview.justAdopted()){
      // Nothing handed back: restore the default display mode.
      FrameRate.reset(this);
    }
    // Runs on every resume, after any adopt above.
    if(preview!=null)preview.onResume();
    getBridge().getWebView().requestFocus();
  }

  @Override public void onPause(){
    DevLog.send("MainActivity onPause");
    if(preview!=null)preview.onPause();
    // Dark window background while the WebView isn't drawn.
    getWindow().setBackgroundDrawable(new ColorDrawable(0xFF07090F));
    super.onPause();
  }

  @Override public void onDestroy(){
    // The preview is released before the activity is torn down.
    if(preview!=null)preview.release();
    super.onDestroy();
  }

  /** Plugin the web UI uses for native playback and settings. */
  @CapacitorPlugin(name="SyvonexTV")
  public static class SyvonexTVPlugin extends Plugin {
    /**
     * Set when Capacitor loads the plugin; until then emit logs and drops events.
     */
    private static SyvonexTVPlugin inst;
    @Override public void load(){inst=this;}

    /** Sends player events to the web UI. */
    static void emit(JSObject data){
      var p=inst;DevLog.send("emit "+data.optString("type")+" pos="+data.optLong("positionMs")+" dur="+data.optLong("durationMs")+(p==null?" (NO PLUGIN)":""));
      if(p!=null)p.notifyListeners("player",data);
    }

    /** Closes the app. */
    @PluginMethod public void exit(PluginCall call){call.resolve();
      getActivity().runOnUiThread(()->getActivity().finish());
    }

    @PluginMethod public void play(PluginCall call){
      var url=call.getString("url");
      if(url==null){call.reject("url is required");return;}
      // With reorder-to-front and single-top an existing PlayerActivity is brought forward and
      // gets onNewIntent instead of a second instance being created.
      var i=new Intent(getContext(),PlayerActivity.class)
        .putExtra("url",url)
        .putExtra("title",call.getString("title",""))
        .putExtra("kind",call.getString("kind","live"))
        .putExtra("format",call.getString("format",""))
        .putExtra("startMs",(long) call.getData().optDouble("startMs",0))
        .putExtra("introFromMs",(long) call.getData().optDouble("introFromMs",-1))
        .putExtra("introToMs",(long) call.getData().optDouble("introToMs",-1))
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
          |Intent.FLAG_ACTIVITY_SINGLE_TOP);
      var pip=call.getObject("pip");
      // The pip stream is added only when it has a url.
      if(pip!=null&&pip.getString("url")!=null)putPip(i,pip);
      // With handoff the preview's player for this url is passed on to the full-screen player.
      var handoff=call.getBoolean("handoff",false);
      var a=(MainActivity)getActivity();
      // Plugin methods don't run on the UI thread; the preview is only touched on the UI thread.
      a.runOnUiThread(()->{
        if(handoff){
          // The player is passed on before startActivity, so it is already stored under this url
          // when the intent goes out.
          var player=a.preview.giveAway(url);
          if(player!=null)Players.pass(player,url);
        }
        a.startActivity(i);
        a.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        call.resolve();
      });
    }

    /** Opens the player with a picture-in-picture stream. */
    @PluginMethod public void pip(PluginCall call){
      if(call.getString("url")==null){call.reject("url is required");return;}
      var i=new Intent(getContext(),PlayerActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
      putPip(i,call.getData());
      getActivity().startActivity(i);
      call.resolve();
    }

    private static void putPip(Intent i,JSObject pip){
      i.putExtra("pipUrl",pip.getString("url"))
       .putExtra("pipTitle",pip.getString("title",""))
       .putExtra("pipFormat",pip.getString("format",""));
      if(pip.getString("layout")!=null) i.putExtra("pipLayout",pip.getString("layout"));
    }

    /** Shows the up-next countdown in the open player. See PlayerActivity.showUpNext. */
    @PluginMethod public void upNext(PluginCall call){
      if(PlayerActivity.showUpNext(call.getString("title",""),call.getInt("seconds",10)))call.resolve();
      else call.reject("player not open");
    }

    /** Opens the multi view with up to four tiles. */
    @PluginMethod public void multi(PluginCall call){
      var in=call.getArray("tiles");
      var urls=new ArrayList<String>();var titles=new ArrayList<String>();
      // Always four entries; missing tiles become empty strings so each tile keeps its position.
      for(int i=0;i<4;i++){
        var t=in==null?null:in.optJSONObject(i);
        urls.add(t==null?"":t.optString("url",""));titles.add(t==null?"":t.optString("title",""));
      }
      var i=new Intent(getContext(),MultiActivity.class)
        .putStringArrayListExtra("urls",urls).putStringArrayListExtra("titles",titles)
        .putExtra("focus",call.getInt("focus",0))
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
      var a=(MainActivity)getActivity();
      // Close the full-screen player before the grid opens.
      PlayerActivity.closeForGrid();
      // Stop the inline preview, then open the grid.
      a.runOnUiThread(()->{
        a.preview.stop();
        a.startActivity(i);
        a.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        call.resolve();
      });
    }

    @PluginMethod public void appInfo(PluginCall call){
      call.resolve(Updater.appInfo(getContext()));
    }

    /** Starts the update install from url with the expected sha256. */
    @PluginMethod public void installUpdate(PluginCall call){
      var url=call.getString("url");
      if(url==null){call.reject("url is required");return;}
      Updater.install(getActivity(),url,call.getString("sha256",""));
      call.resolve();
    }

    @PluginMethod public void setServer(PluginCall call){
      Players.setServer(getContext(),call.getString("url",""));call.resolve();
    }

    /** Gets, or sets when "ms" is given, the audio delay in milliseconds. */
    @PluginMethod public void audioDelay(PluginCall call){
      // The value the setter returns is what is reported back; step and max are fixed values for
      // the web UI.
      int ms=call.getData().has("ms")?Players.setAudioDelayMs(getContext(),call.getInt("ms",0)):Players.audioDelayMs(getContext());
      JSObject r=new JSObject();r.put("ms",ms);
      r.put("step",50);r.put("max",3000);
      call.resolve(r);
    }

    /** Shows the credits prompt in the open player. See PlayerActivity.showCredits. */
    @PluginMethod public void credits(PluginCall call){
      if(PlayerActivity.showCredits(call.getString("title",""),call.getBoolean("asked",false)))
        call.resolve();
      else call.reject("player not open");
    }

    @PluginMethod public void streamInfo(PluginCall call){
      if(call.getData().has("on"))Players.setStreamInfo(getContext(),call.getBoolean("on",false));
      JSObject r=new JSObject();r.put("on",Players.streamInfo(getContext()));
      call.resolve(r);
    }

    /** Gets, or sets when "on" is given, the captions setting. */
    @PluginMethod public void captions(PluginCall call){
      if(call.getData().has("on"))Players.setCaptionsEverywhere(getContext(),call.getBoolean("on",false));
      JSObject r=new JSObject();r.put("on",Players.captions(getContext()));
      call.resolve(r);
    }

    /** Gets or sets the auto frame rate mode: off | vod | all. */
    @PluginMethod public void frameRate(PluginCall call){
      // "mode" wins over the older "on" when both are given.
      if(call.getData().has("mode"))FrameRate.setMode(getContext(),call.getString("mode","off"));
      else if(call.getData().has("on"))FrameRate.setMode(getContext(),call.getBoolean("on",false)?"vod":"off");
      JSObject r=new JSObject();
      r.put("on",FrameRate.enabled(getContext()));r.put("mode",FrameRate.mode(getContext()));
      call.resolve(r);
    }

    /** Returns the inline preview's stats text. */
    @PluginMethod public void previewStats(PluginCall call){
      var a=(MainActivity)getActivity();
      a.runOnUiThread(()->{JSObject r=new JSObject();r.put("text",a.preview.stats());call.resolve(r);});
    }

    /** Passes the alerts to the player. See PlayerActivity.setAlerts. */
    @PluginMethod public void alerts(PluginCall call){
      PlayerActivity.setAlerts(call.getArray("alerts"));
      call.resolve();
    }

    /** Closes the full-screen player. */
    @PluginMethod public void stop(PluginCall call){
      PlayerActivity.closeCurrent();
      call.resolve();
    }

    /** Plays a stream in the inline preview. */
    @PluginMethod public void preview(PluginCall call){
      var url=call.getString("url");
      if(url==null){call.reject("url is required");return;}
      var fmt=call.getString("format","");
      var kind=call.getString("kind","live");
      var id=call.getString("id");
      var startMs=(long) call.getData().optDouble("startMs",0);
      var a=(MainActivity)getActivity();
      a.runOnUiThread(()->{
        // "continued" holds what play returns for this url.
        JSObject r=new JSObject();r.put("continued",a.preview.play(url,fmt,kind,id,startMs));
        call.resolve(r);
      });
    }

    @PluginMethod public void previewStop(PluginCall call){
      withPreview(call,NativePreview::stop);
    }

    @PluginMethod public void previewRect(PluginCall call){
      var d=call.getData();
      withPreview(call,p->p.setRect(
        d.optDouble("x",0),d.optDouble("y",0),d.optDouble("w",0),d.optDouble("h",0),
        d.optDouble("vw",0),d.optBoolean("visible",false)));
    }

    private void withPreview(PluginCall call,Consumer<NativePreview> action){
      var a=(MainActivity)getActivity();
      // Resolves only after the action has run on the UI thread.
      a.runOnUiThread(()->{action.accept(a.preview);call.resolve();});
    }
  }

}
