package com.syvonex.tv;

import android.app.Activity;
import android.content.Context;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Display;
import android.view.Window;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Matches the display mode to the video's frame rate. The mode is stored as
 * 'off', 'vod' or 'all' under <code>autoFrameRateMode</code>; the older boolean
 * <code>autoFrameRate</code> is read as 'vod'.
 *
 * The frame rate comes from the video format when known, otherwise it is
 * measured from the spacing of presentation timestamps. In 'vod' mode live
 * streams keep the default display mode.
 */
final class FrameRate {
  /**
   * The boolean key is still read as a fallback for installs that only stored the older setting.
   */
  private static final String KEY = "autoFrameRate", MODE_KEY = "autoFrameRateMode";

  /** Relative error allowed when matching a refresh rate to a multiple of the frame rate. */
  private static final float TOLERANCE=0.002f;

  private static WeakReference<Activity> main=new WeakReference<>(null);
  /**
   * Keyed weakly so a dropped player doesn't keep its meter, and synchronized because meters are
   * read from the player's frame callback and from the UI thread.
   */
  private static final Map<ExoPlayer, Meter> meters = Collections.synchronizedMap(new WeakHashMap<>());
  /** The refresh rate while no preferred display mode was set. */
  private static float usualRefresh;

  private FrameRate() {}

  static void setMain(Activity a){main = new WeakReference<>(a);}

  /** 'off' | 'vod' | 'all'. The older boolean autoFrameRate reads as 'vod'. */
  static String mode(Context ctx){
    var p=ctx.getSharedPreferences("syvonex",Context.MODE_PRIVATE);
    var m=p.getString(MODE_KEY,null);
    if(m!=null)return m;
    return p.getBoolean(KEY,false)?"vod":"off";
  }
  static boolean enabled(Context ctx){return !"off".equals(mode(ctx));}

  static void setMode(Context ctx,String mode){
    // Any value other than 'vod' or 'all', including null, is stored as 'off'.
    if(!"vod".equals(mode)&&!"all".equals(mode))mode="off";
    ctx.getSharedPreferences("syvonex",Context.MODE_PRIVATE).edit().putString(MODE_KEY,mode).apply();
    // Turning it off restores the default display mode on the main window.
    if("off".equals(mode)){var a=main.get();if(a!=null)a.runOnUiThread(()->reset(a));}
  }

  /** Starts matching for a player: uses the format's frame rate if known, otherwise measures it. */
  static void apply(Activity a,ExoPlayer player){
    if(a==null||player==null)return;
    // One meter per player: the previous meter stops listening so it can't finish later and
    // override this one.
    var old=meters.remove(player);
    if(old!=null)player.clearVideoFrameMetadataListener(old);
    var m=new Meter(a,player);
    meters.put(player,m);
    var f=player.getVideoFormat();
    log("apply live="+Players.isLive(player)+" mode="+mode(a)+" format="+(f==null?"none":f.frameRate));
    if(f!=null&&f.frameRate>0)m.finish(f.frameRate);else player.setVideoFrameMetadataListener(m);
  }
  private static void log(String s){Log.i("SyvonexAFR",s);}

  /** Measured/known fps of a player. 0 when unknown. */
  static float fpsOf(ExoPlayer p){var m=meters.get(p);return m==null?0:m.fps;}

  private static void set(Activity a,float fps,boolean live){
    log("set fps="+fps+" live="+live+" mode="+mode(a)+" finishing="+a.isFinishing());
    if(a.isFinishing()||!enabled(a))return;
    var mainA=main.get();
    // In 'vod' mode live playback clears the preferred mode on both this window and the main
    // window.
    if(live&&"vod".equals(mode(a))){reset(a);if(mainA!=null&&mainA!=a)reset(mainA);return;}
    // The refresh rate is captured as the usual one only while neither window asks for a mode, so
    // it is the display's own rate and not one chosen here.
    boolean nothing=a.getWindow().getAttributes().preferredDisplayModeId==0
      &&(mainA==null||mainA.getWindow().getAttributes().preferredDisplayModeId==0);
    if(nothing)usualRefresh=a.getWindowManager().getDefaultDisplay().getMode().getRefreshRate();
    var id=modeFor(a,fps);
    log("mode for "+fps+" fps: "+id+" (now "+a.getWindowManager().getDefaultDisplay().getMode()+")");
    // -1 means no mode at the current resolution fits, so the display is left as it is.
    if(id<0)return;
    set(a.getWindow(),id);
    // The main window gets the same mode, so both windows ask the display for the same rate.
    if(mainA!=null&&mainA!=a)set(mainA.getWindow(),id);
  }

  /**
   * Mode id 0 means no preference, which lets the system pick the display mode.
   */
  static void reset(Activity a){if(a!=null)set(a.getWindow(),0);}

  private static void set(Window window,int id){
    var lp=window.getAttributes();
    // Skips setAttributes when nothing changes.
    if(lp.preferredDisplayModeId==id)return;
    lp.preferredDisplayModeId=id;window.setAttributes(lp);
  }

  private static int modeFor(Activity a,float fps){
    var d=a.getWindowManager().getDefaultDisplay();
    var cur=d.getMode();
    // Keep the current mode when it already fits.
    if(fits(cur.getRefreshRate(),fps))return cur.getModeId();
    Display.Mode best=null;
    for(var m:d.getSupportedModes()){
      // Only modes at the current physical resolution are considered, so matching never changes
      // the resolution.
      if(m.getPhysicalWidth()!=cur.getPhysicalWidth()||m.getPhysicalHeight()!=cur.getPhysicalHeight())continue;
      if(!fits(m.getRefreshRate(),fps))continue;
      if(best==null||rank(m)<rank(best))best=m;
    }
    return best==null?-1:best.getModeId();
  }

  /** Lower is better: rates of 47.5 Hz and up before lower ones, then the lower rate; the usual refresh rate gets a small bonus. */
  private static float rank(Display.Mode m){
    float r=m.getRefreshRate();
    // Example at 23.976 fps: 47.952 Hz ranks 47.952 and 119.88 Hz ranks 119.88, while 23.976 Hz
    // ranks 1023.976, so 47.952 Hz wins.
    float rank=r>=47.5f?r:1000+r;
    if(usualRefresh>0&&Math.abs(r-usualRefresh)/r<TOLERANCE)rank-=0.5f;
    return rank;
  }

  private static boolean fits(float refresh,float fps){
    // Example: 60 Hz at 24 fps gives round(2.5) = 3 and a 12 Hz error, so it doesn't fit; n is 0
    // when fps is more than twice the refresh rate.
    int n=Math.round(refresh/fps);
    return n>=1&&Math.abs(refresh-n*fps)/refresh<TOLERANCE;
  }

  /** Estimates the frame rate from the spacing of presentation timestamps around their median. */
  private static final class Meter implements VideoFrameMetadataListener{
    private static final int FRAMES=60;
    /**
     * Presentation timestamps are in microseconds, so each delta is in microseconds.
     */
    private final long[] deltas=new long[FRAMES];
    private int count; private long last=-1; private boolean done;
    private final WeakReference<Activity> activity; private final WeakReference<ExoPlayer> player;
    volatile float fps;

    Meter(Activity a,ExoPlayer p){activity=new WeakReference<>(a);player=new WeakReference<>(p);}

    @Override public void onVideoFrameAboutToBeRendered(long pts,long nanos,Format format,MediaFormat mf){
      if(done)return;
      if(format!=null&&format.frameRate>0){finish(format.frameRate);return;}
      if(last>=0){
        long d=pts-last;
        // Ignore non-increasing steps and gaps of 200 ms or more.
        if(d>0&&d<200000)deltas[count++]=d;
      }
      last=pts;
      if(count<FRAMES)return;
      // With 60 samples this takes the upper of the two middle values.
      var sorted=deltas.clone();Arrays.sort(sorted);long median=sorted[FRAMES/2];
      long sum=0;int n=0;
      // Keeps steps within 25% of the median. Example: median 41708 keeps 31281 to 52135.
      for(long d:deltas)if(Math.abs(d-median)*4<=median){sum+=d;n++;}
      // Too few steady frames: start over.
      if(n<FRAMES/2){count=0;return;}
      // Example: 60 steps of 41708 µs give 60e6/2502480, about 23.976 fps.
      finish(n*1e6f/sum);
    }

    private void finish(float f){
      // fps is stored even if the activity or player is gone, so fpsOf still reports it.
      done=true;fps=f;
      var a=activity.get();var p=player.get();
      log("measured "+f+" fps");
      if(a==null||p==null)return;
      a.runOnUiThread(()->{
        // Only the latest meter of this player may change the mode.
        if(meters.get(p)==this)set(a,f,Players.isLive(p));else log("skipped: a newer measurement is running");
      });
    }
  }
}
