package com.syvonex.tv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

/**
 * The guide preview: an inline ExoPlayer instance positioned over the guide's
 * preview rect in the WebView.
 *
 * Handoff: the guide hands its running player to the fullscreen Activity
 * (giveAway), and a player handed back from fullscreen is adopted (adopt).
 */
final class NativePreview {
    /**
     * Cap for ordinary errors. Behind-live-window errors are retried regardless of it.
     */
    private static final int LIVE_RETRIES = 3;
    private static final long PROGRESS_MS = 5000;
    // Grace period before hiding a stopped preview: one channel step is
    // stop→play; hiding the instant stop runs would flicker the layer off
    // and back between the two.
    private static final long HIDE_AFTER_STOP_MS = 400;

    private final Activity activity;
    private final WebView webView;
    private final FrameLayout layer;
    private final PlayerView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks matches what postDelayed scheduled.
     */
    private final Runnable hideIfStopped = this::hideIfStopped;

    private ExoPlayer player;
    private String url;
    private String id;
    private int retries;
    private boolean active;        // a preview is playing
    private boolean wanted;        // the guide wants it on screen
    private boolean adopted;       // just adopted a handed-back player
    private boolean awake;         // last state pushed to the window flag
    private boolean resumePaused;  // handed back paused

    /**
     * Adds the layer over the activity content. The view starts at 0×0 and hidden until setRect
     * and play.
     */
    NativePreview(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;

        view = new PlayerView(activity);
        view.setUseController(false);
        view.setFocusable(false);
        // Own buffering indicator on top of a black shutter.
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setShutterBackgroundColor(Color.BLACK);
        view.setVisibility(View.GONE);
        View surface = view.getVideoSurfaceView();
        // Media-overlay z-order stacks this surface above other media surfaces in the window.
        if (surface instanceof SurfaceView) {
            ((SurfaceView) surface).setZOrderMediaOverlay(true);
        }

        // The layer and its children never take focus.
        layer = new FrameLayout(activity);
        layer.setFocusable(false);
        layer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        layer.addView(view, new FrameLayout.LayoutParams(0, 0));
        activity.addContentView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                retries = 0;
            } else if (state == Player.STATE_ENDED && vod()) {
                report("preview-ended");
            }
            updateAwake();
        }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { updateAwake(); }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (!isPlaying && vod()) report("preview-progress");   // pause = durable moment
            updateAwake();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Falling behind the live window always retries at once and is never reported. Other
            // errors retry every 2 s until retries reaches LIVE_RETRIES, then preview-error is
            // emitted and retrying stops. retries grows in both cases, so behind-window retries
            // also count toward the cap for later errors.
            boolean behind = error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
            if (!behind && retries >= LIVE_RETRIES) {
                JSObject e = new JSObject();
                e.put("type", "preview-error");
                e.put("code", error.getErrorCodeName());
                MainActivity.SyvonexTVPlugin.emit(e);
                return;
            }
            retries++;
            handler.postDelayed(() -> {
                // The preview may have been stopped, handed off or released during the delay.
                if (player != null && active) {
                    // Live restarts at the live edge; VOD resumes where it failed.
                    if (!vod()) player.seekToDefaultPosition();
                    player.prepare();
                }
            }, behind ? 0 : 2000);
        }
    };

    /**
     * Reposts itself every 5 s until release() clears the handler. It reports only while a VOD
     * preview is actually playing.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && active && vod() && player.isPlaying()) {
                report("preview-progress");
            }
            handler.postDelayed(this, PROGRESS_MS);
        }
    };

    /** Hold the display awake while a preview is actually playing. */
    private void updateAwake() {
        int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        boolean should = active && player != null && player.getPlayWhenReady()
                && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
        // The window flag is changed only when the wanted state differs; awake mirrors the last
        // value pushed.
        if (should == awake) return;
        awake = should;
        activity.runOnUiThread(() -> {
            if (should) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    private boolean vod() {
        return player != null && !Players.isLive(player);
    }

    /** Progress checkpoint for VOD previews. */
    private void report(String type) {
        // An adopted player has no id until play() supplies one, so nothing is sent for it
        // meanwhile.
        if (player == null || id == null) return;
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        JSObject e = new JSObject();
        e.put("type", type);
        e.put("id", id);
        e.put("positionMs", pos);
        // An unknown duration is sent as 0.
        e.put("durationMs", dur == C.TIME_UNSET ? 0L : dur);
        MainActivity.SyvonexTVPlugin.emit(e);
    }

    private void hideIfStopped() {
        // A play() that arrived after stop() leaves active true, so the layer stays shown.
        if (!active) view.setVisibility(View.GONE);
    }

    /**
     * `startMs` is the VOD start position — ignored for live. Returns true when
     * the player for this url was already running or was adopted from a
     * hand-back.
     */
    boolean play(String url, String format, String kind, String id, long startMs) {
        handler.removeCallbacks(hideIfStopped);  // a zap lands inside the debounce
        boolean live = !"vod".equals(kind);
        if (player != null && active && url.equals(this.url)
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED) {
            // Already playing this url: don't restart it.
            this.id = id;
            // A player handed back paused stays paused for this one call; the flag then clears.
            player.setPlayWhenReady(!resumePaused);
            resumePaused = false;
            applyVisibility();
            return true;
        }
        if (url.equals(Players.passedUrl())) {
            // A player was handed back for this url: adopt it (see adopt()).
            ExoPlayer taken = Players.take(url);
            // take() can return null. In that case a fresh start follows below.
            if (taken != null) {
                adopt(taken, url);
                this.resumePaused = false;
                this.id = id;
                return true;
            }
        }
        // Checkpoint for the outgoing VOD item before it is replaced.
        if (active && vod()) report("preview-progress");  // outgoing item checkpoint
        FrameRate.reset(activity);
        // The player instance is reused across zaps; stop() only clears its items.
        if (player == null) {
            player = Players.create(activity);
            view.setPlayer(player);
            player.addListener(listener);
        }
        active = true;
        retries = 0;
        this.url = url;
        this.id = id;
        Players.setLive(player, live);
        MediaItem item = Players.item(url, format);
        // startMs applies only to VOD with a positive start.
        if (live || startMs <= 0) {
            player.setMediaItem(item);
        } else {
            player.setMediaItem(item, startMs);
        }
        player.prepare();
        player.setPlayWhenReady(true);
        applyVisibility();
        // Restarts the timer so the first checkpoint comes 5 s after this start.
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, PROGRESS_MS);
        return false;
    }

    /**
     * Hand the running player to the fullscreen Activity: the layer view
     * detaches, the player keeps playing untouched. When nothing is previewing
     * this url, stops the preview and returns null.
     */
    ExoPlayer giveAway(String url) {
        handler.removeCallbacks(hideIfStopped);
        // Only a running player for the same url is handed over. Anything else stops the preview.
        if (player == null || !active || !url.equals(this.url)
                || player.getPlaybackState() == Player.STATE_IDLE
                || player.getPlaybackState() == Player.STATE_ENDED) {
            stop();
            return null;
        }
        if (vod()) report("preview-progress");
        resumePaused = false;

        ExoPlayer given = player;
        // Removing the listener first keeps the given player's later callbacks from changing this
        // preview's state.
        given.removeListener(listener);
        view.setPlayer(null);
        player = null;
        active = false;
        this.url = null;
        this.id = null;
        // Hidden at once, without the stop() grace period.
        view.setVisibility(View.GONE);
        // player is null now, so this clears the screen-on flag.
        updateAwake();
        return given;
    }

    /**
     * Adopt a player handed back from the fullscreen Activity — the inverse of
     * giveAway.
     */
    void adopt(ExoPlayer adopted, String url) {
        // Any current player is released; only one player is held here.
        if (player != null) player.release();
        player = adopted;
        adopted.addListener(listener);
        view.setPlayer(adopted);
        active = true;
        retries = 0;
        this.url = url;
        // id stays null until play() sets it, so report() sends nothing meanwhile.
        this.id = null;
        this.adopted = true;   // the upcoming onResume must not re-start it
        resumePaused = Players.takenPaused();
        adopted.setPlayWhenReady(!resumePaused);
        updateAwake();
        applyVisibility();
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, PROGRESS_MS);
    }

    /** True after adopt(), until the following onResume. */
    boolean justAdopted() {
        return adopted;
    }

    void stop() {
        resumePaused = false;
        if (active && vod()) report("preview-progress");
        if (active) FrameRate.reset(activity);
        active = false;
        url = null;
        id = null;
        if (player != null) {
            // stop() and clearMediaItems keep the instance for the next play() instead of
            // releasing it.
            player.stop();
            player.clearMediaItems();
        }
        updateAwake();
        // Deferred hide: a channel zap stops, then replays ~immediately —
        // hiding synchronously would flicker the layer off and back per step.
        // If play() lands inside the window it cancels this; otherwise the
        // layer really is gone by then.
        handler.removeCallbacks(hideIfStopped);
        handler.postDelayed(hideIfStopped, HIDE_AFTER_STOP_MS);
    }

    /**
     * Reposition over the guide's preview rect, given in CSS px of a viewport
     * `viewportWidth` wide and scaled to the WebView's width in window px.
     */
    void setRect(double x, double y, double w, double h, double viewportWidth, boolean visible) {
        wanted = visible;
        if (viewportWidth > 0 && webView.getWidth() > 0) {
            // Example: a 1280 CSS px viewport in a 1920 px WebView gives scale 1.5. x = 100 then
            // lands 150 px right of the WebView's left edge, plus the WebView's offset from the
            // layer.
            double scale = webView.getWidth() / viewportWidth;
            int[] pos = new int[2];
            int[] base = new int[2];
            webView.getLocationInWindow(pos);
            layer.getLocationInWindow(base);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.leftMargin = pos[0] - base[0] + (int) Math.round(x * scale);
            lp.topMargin = pos[1] - base[1] + (int) Math.round(y * scale);
            // Rounded sizes never go below 1 px.
            lp.width = Math.max(1, (int) Math.round(w * scale));
            lp.height = Math.max(1, (int) Math.round(h * scale));
            view.setLayoutParams(lp);
        }
        // Without a known width: keep the last position and only (de)show.
        applyVisibility();
    }

    /** Playback stats: "" when inactive. */
    String stats() {
        return active ? Players.stats(activity, player) : "";
    }

    void onPause() {
        // Pauses without stopping. onResume restarts playback unless a player was just adopted.
        if (player != null) player.setPlayWhenReady(false);
    }

    void onResume() {
        // A just-adopted player is already playing; skip the restart once.
        if (adopted) { adopted = false; return; }
        // Live previews jump back to the live edge on resume.
        if (player != null && active) {
            if (!vod()) player.seekToDefaultPosition();
            player.setPlayWhenReady(true);
        }
    }

    void release() {
        // Also ends the progress loop and any pending retry or hide.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        // player is null now, so the screen-on flag is cleared.
        updateAwake();
    }

    private void applyVisibility() {
        // Shown only when a preview is active and the guide wants it on screen.
        view.setVisibility(active && wanted ? View.VISIBLE : View.GONE);
    }
}
