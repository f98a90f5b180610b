package com.syvonex.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Every ExoPlayer of the app: how it is built, its settings (audio delay, captions, stream info,
 * server) in the 'syvonex' preferences, the slot that hands one player between the inline
 * preview and the full-screen player, and the health check that restarts failed players.
 */
final class Players {
  private static final String DELAY_KEY="audioDelayMs", INFO_KEY="streamInfo", CAPTIONS_KEY="captions", SERVER_KEY="server";
  private static final int MAX_DELAY_MS=3000;
  private static final long HEALTH_MS=15000;

  /** Weak, so a dropped player isn't kept; released ones are skipped where they're read. */
  private static final Set<ExoPlayer> all=Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
  private static final Map<ExoPlayer,Boolean> live=Collections.synchronizedMap(new WeakHashMap<>());
  /** Read by every player's audio sink on its playback thread, so a change applies at once. */
  private static volatile long delayUs;
  /** Where item() and the health check read the stored server; set by the first create(). */
  private static Context app;

  // The hand-off slot: one player at a time.
  private static ExoPlayer passed;
  private static String passedUrl;
  private static boolean passedPaused, takenPaused;

  private Players() {}

  private static SharedPreferences prefs(Context ctx){return ctx.getSharedPreferences("syvonex",Context.MODE_PRIVATE);}

  static ExoPlayer create(Context ctx){
    app=ctx.getApplicationContext();
    delayUs=audioDelayMs(ctx)*1000L;
    var p=new ExoPlayer.Builder(ctx,new DefaultRenderersFactory(ctx){
      @Override protected AudioSink buildAudioSink(Context c,boolean floatOutput,boolean playbackParams){
        return new DelayedSink(super.buildAudioSink(c,floatOutput,playbackParams));
      }
    }).build();
    applyCaptions(p,captions(ctx));
    all.add(p);
    return p;
  }

  /**
   * Shifts the audio clock the video follows: with a positive delay the clock runs behind the
   * sound, so the picture comes later and the sound plays that much earlier against it.
   */
  private static final class DelayedSink extends ForwardingAudioSink{
    DelayedSink(AudioSink sink){super(sink);}
    @Override public long getCurrentPositionUs(boolean sourceEnded){
      long us=super.getCurrentPositionUs(sourceEnded);
      return us==CURRENT_POSITION_NOT_SET?us:Math.max(0,us-delayUs);
    }
  }

  /** 'm3u8' is HLS and 'ts' MPEG-TS; any other format leaves the type to ExoPlayer. */
  static MediaItem item(String url,String format){
    var b=new MediaItem.Builder().setUri(resolve(url));
    if("m3u8".equals(format))b.setMimeType(MimeTypes.APPLICATION_M3U8);
    else if("ts".equals(format))b.setMimeType(MimeTypes.VIDEO_MP2T);
    return b.build();
  }

  /** A url that isn't absolute is taken relative to the stored server. */
  private static String resolve(String url){
    var server=server();
    if(Uri.parse(url).isAbsolute()||server.isEmpty())return url;
    return URI.create(server).resolve(url).toString();
  }

  static void setLive(ExoPlayer p,boolean isLive){live.put(p,isLive);}
  static boolean isLive(ExoPlayer p){return Boolean.TRUE.equals(live.get(p));}

  static void pass(ExoPlayer p,String url){pass(p,url,false);}

  /** A player still waiting in the slot is released, since nobody will take it any more. */
  static synchronized void pass(ExoPlayer p,String url,boolean paused){
    if(passed!=null&&passed!=p)passed.release();
    passed=p;passedUrl=url;passedPaused=paused;
  }

  static synchronized String passedUrl(){return passedUrl;}

  /** The waiting player when it was passed for this url; otherwise null and the slot stays. */
  static synchronized ExoPlayer take(String url){
    if(passed==null||!url.equals(passedUrl))return null;
    var p=passed;
    takenPaused=passedPaused;
    passed=null;passedUrl=null;passedPaused=false;
    return p;
  }

  static synchronized boolean takenPaused(){return takenPaused;}

  static int audioDelayMs(Context ctx){return prefs(ctx).getInt(DELAY_KEY,0);}

  /** Clamped to ±3000 ms, stored and applied to every player at once. */
  static int setAudioDelayMs(Context ctx,int ms){
    ms=Math.max(-MAX_DELAY_MS,Math.min(MAX_DELAY_MS,ms));
    prefs(ctx).edit().putInt(DELAY_KEY,ms).apply();
    delayUs=ms*1000L;
    return ms;
  }

  static String audioDelayLabel(int ms){return ms==0?"0 ms":String.format(Locale.US,"%+d ms",ms);}

  static boolean streamInfo(Context ctx){return prefs(ctx).getBoolean(INFO_KEY,false);}
  static void setStreamInfo(Context ctx,boolean on){prefs(ctx).edit().putBoolean(INFO_KEY,on).apply();}

  static boolean captions(Context ctx){return prefs(ctx).getBoolean(CAPTIONS_KEY,false);}
  static void setCaptions(Context ctx,boolean on){prefs(ctx).edit().putBoolean(CAPTIONS_KEY,on).apply();}

  /** The page calls from its own thread; players are touched on the main thread only. */
  static void setCaptionsEverywhere(Context ctx,boolean on){
    setCaptions(ctx,on);
    new Handler(Looper.getMainLooper()).post(()->{for(var p:players())applyCaptions(p,on);});
  }

  static void applyCaptions(ExoPlayer p,boolean on){
    if(p==null)return;
    p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT,!on).build());
  }

  static boolean hasCaptions(ExoPlayer p){return p!=null&&p.getCurrentTracks().containsType(C.TRACK_TYPE_TEXT);}

  /** One fact a line; a fact not known yet is left out. */
  static String stats(Context ctx,ExoPlayer p){
    var lines=new ArrayList<String>();
    var v=p.getVideoFormat();
    if(v!=null){
      if(v.width>0&&v.height>0)lines.add("Video "+v.width+"×"+v.height);
      float fps=v.frameRate>0?v.frameRate:FrameRate.fpsOf(p);
      if(fps>0)lines.add(String.format(Locale.US,"Frame rate %.3f fps",fps));
      lines.add("Video codec "+codec(v)+(v.bitrate>0?String.format(Locale.US," · %.1f Mbps",v.bitrate/1e6):""));
    }
    var a=p.getAudioFormat();
    if(a!=null)lines.add("Audio codec "+codec(a)+(a.channelCount>0?" · "+a.channelCount+" ch":""));
    lines.add(String.format(Locale.US,"Buffer %.1f s",p.getTotalBufferedDuration()/1000.0));
    var d=((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    lines.add(String.format(Locale.US,"Display %.2f Hz",d.getMode().getRefreshRate()));
    int delay=audioDelayMs(ctx);
    if(delay!=0)lines.add("Audio delay "+audioDelayLabel(delay));
    return String.join("\n",lines);
  }

  private static String codec(Format f){return f.codecs!=null?f.codecs:String.valueOf(f.sampleMimeType);}

  /** Empty clears it. */
  static void setServer(Context ctx,String url){prefs(ctx).edit().putString(SERVER_KEY,url).apply();}

  private static String server(){return app==null?"":prefs(app).getString(SERVER_KEY,"");}

  /**
   * Every 15 s while the activity lives: players that failed and stopped while they should play,
   * because their server could not be reached or timed out, are prepared again once the server
   * answers. A player whose server answered with an error is left alone.
   */
  static void startHealth(Activity a){
    var main=new Handler(Looper.getMainLooper());
    main.postDelayed(new Runnable(){
      @Override public void run(){
        if(a.isDestroyed())return;
        main.postDelayed(this,HEALTH_MS);
        if(failed().isEmpty())return;
        var s=server();
        if(s.isEmpty()){restart();return;}
        new Thread(()->{if(answers(s))main.post(Players::restart);},"SyvonexHealth").start();
      }
    },HEALTH_MS);
  }

  private static ArrayList<ExoPlayer> players(){
    synchronized(all){
      var out=new ArrayList<ExoPlayer>();
      for(var p:all)if(!p.isReleased())out.add(p);
      return out;
    }
  }

  private static ArrayList<ExoPlayer> failed(){
    var out=new ArrayList<ExoPlayer>();
    for(var p:players()){
      var e=p.getPlayerError();
      if(p.getPlaybackState()==Player.STATE_IDLE&&e!=null&&p.getPlayWhenReady()
          &&(e.errorCode==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            ||e.errorCode==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))out.add(p);
    }
    return out;
  }

  /** A live player starts again at its live edge. */
  private static void restart(){
    for(var p:failed()){
      DevLog.send("health: restarting a failed player");
      if(isLive(p))p.seekToDefaultPosition();
      p.prepare();
    }
  }

  /** Any HTTP status counts as an answer. */
  private static boolean answers(String url){
    try{
      var c=(HttpURLConnection)new URL(url).openConnection();
      c.setConnectTimeout(5000);c.setReadTimeout(5000);
      try{c.getResponseCode();return true;}finally{c.disconnect();}
    }catch(Exception e){return false;}
  }
}
