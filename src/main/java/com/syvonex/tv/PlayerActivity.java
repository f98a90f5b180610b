package com.syvonex.tv;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/** Native playback + a second stream (picture-in-picture or side-by-side) + alert prompts. */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Weak, so the static calls from the page can reach the open screen without keeping a
     * destroyed one alive.
     */
    private static WeakReference<PlayerActivity> current = new WeakReference<>(null);

    static void closeCurrent() {
        PlayerActivity a = current.get();
        // Does nothing when no player screen is open. The finish runs on the UI thread even when
        // called from elsewhere.
        if (a != null) a.runOnUiThread(a::finish);
    }

    static void closeForGrid() {
        PlayerActivity a = current.get();
        if (a == null) return;
        // keepPlayer makes finish() skip both handBack and its "closed" report. onDestroy still
        // calls emitClosed afterwards.
        a.runOnUiThread(() -> { a.keepPlayer = true; a.finish(); });
    }

    // Called from the page: start the Up Next countdown. False when no player screen is open.
    static boolean showUpNext(String nextTitle, int seconds) {
        PlayerActivity a = current.get();
        DevLog.send("showUpNext from page, activity " + (a == null ? "NULL" : "ok") + " title=" + nextTitle);
        if (a == null) return false;
        a.runOnUiThread(() -> a.startUpNext(nextTitle, seconds));
        return true;
    }

    // Called from the page: show the next-episode card over the credits. False when no player screen is open.
    static boolean showCredits(String nextTitle, boolean asked) {
        PlayerActivity a = current.get();
        DevLog.send("showCredits from page, activity " + (a == null ? "NULL" : "ok") + " asked=" + asked + " title=" + nextTitle);
        if (a == null) return false;
        a.runOnUiThread(() -> a.startCredits(nextTitle, asked));
        return true;
    }

    // Alerts sent by the page, checked here while playback is native.
    private static final List<JSObject> alerts = new ArrayList<>();
    // Ids of alerts already shown, so each one shows only once.
    private static final Set<String> alertsShown = new HashSet<>();

    /**
     * Replaces the whole list. A null array empties it, and entries that fail to parse are dropped
     * silently.
     */
    static void setAlerts(JSArray arr) {
        // Locked because the page side can replace the list while checkAlerts iterates it on the
        // main thread.
        synchronized (alerts) {
            alerts.clear();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                try { alerts.add(JSObject.fromJSONObject(arr.getJSONObject(i))); } catch (JSONException ignored) {}
            }
        }
    }

    private static final long PROGRESS_MS = 5000, ALERT_CHECK_MS = 15000, ALERT_SHOW_MS = 60000, ALERT_WINDOW_MS = 30 * 60000L;
    private static final long INFO_MS = 4000, STATS_MS = 1000;
    private static final int LIVE_RETRIES = 3, PIP_RETRIES = 1;

    private PlayerView view, pipView; // main video; second video (PiP or split)
    private FrameLayout mainFrame, pipFrame;
    private ExoPlayer player, pipPlayer;
    private TextView info, error, alertView, statsView;
    // VOD "skip intro": the button shows for up to 10s of playback while the position is
    // inside the stored intro window of this episode.
    private TextView skipIntro;
    private long introMs;                   // ms shown of the 10s, at real playback speed
    private static final long INTRO_SHOW_MS = 10000, INTRO_TICK_MS = 500;
    private static final long INTRO_MIN_MS = 15_000, INTRO_MAX_MS = 240_000, INTRO_WINDOW_MS = 10 * 60_000L;
    private static final long INTRO_SETTLE_MS = 3000;
    private long introFromMs = -1, introToMs = -1; // stored window of this episode, if any
    private long skipBurstFromMs = -1;      // where this skip streak started, -1 if none
    private final Runnable introTick = new Runnable() {
        @Override public void run() {
            // Shown from 2 s before the stored start until 3 s before its end. From 60 000 to 90
            // 000 it covers 58 000–86 999. introToMs is -1 when no window is stored, and the card
            // takes precedence.
            boolean inWindow = !live && player != null && introToMs > 0 && upNext.getVisibility() != View.VISIBLE && player.getCurrentPosition() >= Math.max(0, introFromMs - 2000) && player.getCurrentPosition() < introToMs - 3000;
            // Leaving the window resets the 10 s budget, so seeking back into it shows the button
            // again.
            if (!inWindow) introMs = 0;
            boolean show = inWindow && introMs < INTRO_SHOW_MS;
            if (show) {
                // Rounds up. introMs 0 or 500 shows 10, and 9500 shows 1.
                long secs = (INTRO_SHOW_MS - introMs + 999) / 1000;
                skipIntro.setText("Skip intro  ▸▸   " + secs);
                // Time only counts while playing, so a paused player keeps the button up
                // indefinitely.
                if (player.isPlaying()) introMs += INTRO_TICK_MS;
            }
            skipIntro.setVisibility(show ? View.VISIBLE : View.GONE);
            // Reschedules itself for the life of the screen; only onDestroy removes it.
            handler.postDelayed(this, INTRO_TICK_MS);
        }
    };
    // Once a forward-skip streak has settled, a jump of intro length is remembered as this
    // episode's intro and reported to the page.
    private final Runnable learnIntro = () -> {
        if (player == null || skipBurstFromMs < 0) return;
        long from = skipBurstFromMs, now = player.getCurrentPosition();
        // Cleared before the length check, so a rejected streak doesn't carry into the next one.
        skipBurstFromMs = -1;
        // Measured from the press that started the streak to where playback is when this runs,
        // including the 3 s of settling. A streak from 30 000 to 120 000 gives 90 000 ms, inside
        // 15 000–240 000, so it is stored and reported.
        long len = now - from;
        if (len < INTRO_MIN_MS || len > INTRO_MAX_MS) return; // too short or too long for an intro
        introFromMs = from; introToMs = now;
        JSObject e = new JSObject(); e.put("type", "intro"); e.put("fromMs", from); e.put("toMs", now);
        MainActivity.SyvonexTVPlugin.emit(e);
    };
    private final Runnable statsTick = new Runnable() {
        @Override public void run() {
            // The setting is re-read every second, so turning it on or off applies without
            // reopening.
            boolean show = Players.streamInfo(PlayerActivity.this) && player != null;
            if (show) {
                String s = Players.stats(PlayerActivity.this, player);
                if (pipPlayer != null) s += "\n\nSmall window\n" + Players.stats(PlayerActivity.this, pipPlayer);
                statsView.setText(s);
            }
            statsView.setVisibility(show ? View.VISIBLE : View.GONE);
            handler.postDelayed(this, STATS_MS);
        }
    };
    private final Runnable alertTick = new Runnable() {
        @Override public void run() { checkAlerts(); handler.postDelayed(this, ALERT_CHECK_MS); }
    };
    private final Runnable alertTimeout = () -> closeAlert("alert-dismiss");
    /**
     * All ticks and retries run on the main thread, alongside the views and players.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so handBack can remove exactly the listener added here.
     */
    private final Map<ExoPlayer, Player.Listener> listeners = new HashMap<>();

    private String title = "";
    // Next-episode card in the bottom-right corner. "Up next" counts down this many
    // seconds then plays onward; over the credits it has no countdown, and when asked
    // for it hides again after NEXT_ASKED_MS if nothing's chosen.
    private static final long NEXT_ASKED_MS = 15000;
    private LinearLayout nowPlaying, upNext;
    private TextView nowLabel, nowName, nextLabel, nextName, nextOther, nextPlay;
    private View nextBar;
    private int upNextLeft;
    private boolean nextOnPlay = true;
    private boolean credits; // the card is shown over the current episode's credits, without a countdown
    private final Runnable upNextTick = new Runnable() {
        @Override public void run() {
            // Hiding the card ends the loop even if a tick is still queued.
            if (upNext.getVisibility() != View.VISIBLE) return;
            // With 3 seconds the label shows 3, 2 and 1 one second apart, and playback moves on at
            // 3 s.
            if (upNextLeft <= 0) { playUpNext(); return; }
            nextLabel.setText("Up next  ·  starts in " + upNextLeft);
            upNextLeft--;
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Only acts while the card is still in credits mode, so a countdown started since then isn't
     * cancelled.
     */
    private final Runnable hideAsked = () -> { if (credits && upNext.getVisibility() == View.VISIBLE) cancelUpNext(); }; // never auto-advance "Next episode"
    private String pipTitle = "";
    private final Runnable hideInfo = () -> info.setVisibility(View.GONE);
    private String mainUrl, pipUrl;
    private boolean split, pipActive, live, closedSent, started, keepPlayer;
    // Position of the main player when it was handed back, reported with "closed".
    private long handedPositionMs, handedDurationMs;
    private int retries, pipRetries; // retry counts of the main and the second player

    private final Runnable progress = new Runnable() {
        @Override public void run() {
            // Nothing is reported for live, or before playback has a position.
            if (!live && player != null && player.getCurrentPosition() > 0) emit("progress");
            handler.postDelayed(this, PROGRESS_MS);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new PlayerView(this);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setKeepContentOnPlayerReset(false);
        mainFrame = new FrameLayout(this);
        mainFrame.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(mainFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pipView = new PlayerView(this);
        pipView.setUseController(false);
        pipView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        pipView.setShutterBackgroundColor(Color.BLACK);
        // The small window's video surface has to draw above the main one.
        View pipVideo = pipView.getVideoSurfaceView();
        // Set before setContentView so it takes effect when the window attaches.
        if (pipVideo instanceof SurfaceView)
            ((SurfaceView) pipVideo).setZOrderMediaOverlay(true);
        pipFrame = new FrameLayout(this);
        pipFrame.setVisibility(View.GONE);
        pipFrame.addView(pipView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero size until applyLayout places it.
        root.addView(pipFrame, new FrameLayout.LayoutParams(0, 0));

        info = new TextView(this);
        info.setTextColor(Color.WHITE);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        info.setBackgroundColor(0xCC0B0E1A);
        int pad = dp(16);
        info.setPadding(pad, pad / 2, pad, pad / 2);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        ip.setMargins(dp(32), dp(24), dp(32), 0);
        root.addView(info, ip);

        error = new TextView(this);
        error.setTextColor(Color.WHITE);
        error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(0xCC0B0E1A);
        error.setPadding(pad * 2, pad, pad * 2, pad);
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        root.addView(buildNowPlaying(), nowPlayingLp());
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> showNowPlaying(visibility == View.VISIBLE));

        // Up next card, bottom-right.
        FrameLayout.LayoutParams up = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        up.setMargins(dp(40), 0, dp(48), dp(116));
        root.addView(buildNextCard(), up);

        // Same spot as the up next card.
        skipIntro = new TextView(this);
        skipIntro.setText("Skip intro  ▸▸");
        skipIntro.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        skipIntro.setTypeface(Typeface.DEFAULT_BOLD);
        skipIntro.setPadding(dp(26), dp(13), dp(26), dp(13));
        paintButton(skipIntro, true);
        skipIntro.setElevation(dp(10));
        skipIntro.setVisibility(View.GONE);
        // Copies the card's gravity and margins so the button appears in the same spot.
        root.addView(skipIntro, new FrameLayout.LayoutParams(up));
        handler.post(introTick);

        statsView = new TextView(this);
        statsView.setTextColor(Color.WHITE);
        statsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statsView.setTypeface(Typeface.MONOSPACE);
        statsView.setBackgroundColor(0xB30B0E1A);
        statsView.setPadding(pad, pad / 2, pad, pad / 2);
        statsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        sp.setMargins(dp(32), dp(96), 0, 0);
        root.addView(statsView, sp);
        handler.post(statsTick);


        alertView = new TextView(this);
        alertView.setTextColor(Color.WHITE);
        alertView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        alertView.setBackgroundColor(0xF00B0E1A);
        alertView.setPadding(pad * 2, pad, pad * 2, pad);
        alertView.setVisibility(View.GONE);
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        ap.setMargins(0, dp(32), dp(40), 0);
        root.addView(alertView, ap);

        setContentView(root);
        handler.postDelayed(alertTick, 2000);

        // Reuse a player already handed over for this URL, if there is one.
        String adopt = getIntent().getStringExtra("url");
        // A taken-over player is remembered by URL, so loadMain doesn't set its media again.
        player = adopt != null ? Players.take(adopt) : null;
        if (player != null) adoptedUrl = adopt;
        else player = Players.create(this);
        view.setPlayer(player);       watch(player); FrameRate.apply(this, player);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back goes one level at a time: an open alert first, then the card,
                // the small window, and only then the player.
                if (alertView.getVisibility() == View.VISIBLE) { closeAlert("alert-dismiss"); return; }
                if (upNext.getVisibility() == View.VISIBLE) { cancelUpNext(); return; }
                if (pipPlayer != null) {
                    closePip();
                    showInfo(title);
                    return;
                }
                finish();
            }
        });
        load(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new request. The same screen
        // and players are reused.
        setIntent(intent);
        load(intent);
    }

    // URL of the player taken over in onCreate, if any; loadMain doesn't prepare it again.
    private String adoptedUrl;

    private void load(Intent intent) {
        String main = intent.getStringExtra("url");
        String pip = intent.getStringExtra("pipUrl");
        // The main stream is loaded first because it sets live and closes the small window for
        // VOD.
        if (main != null) loadMain(intent, main);

        // The layout only changes when the intent says which one.
        if (intent.hasExtra("pipLayout")) split = "split".equals(intent.getStringExtra("pipLayout"));
        // A second stream is only taken while the main one is live. Otherwise the layout is
        // reapplied for a possible layout change.
        if (pip != null && live) loadPip(pip, intent.getStringExtra("pipFormat"), intent.getStringExtra("pipTitle"));
        else applyLayout();

        // Nothing to play: close instead of showing a black screen.
        if (!mainLoaded) finish();
    }

    /**
     * Stays true once set, so a later intent carrying only a second stream doesn't close the
     * screen.
     */
    private boolean mainLoaded;

    private TextView nextButton(String text) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(24), dp(12), dp(24), dp(12));
        return b;
    }

    private FrameLayout.LayoutParams nowPlayingLp() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        lp.setMargins(dp(40), 0, dp(40), dp(116));
        return lp;
    }

    // Now-playing title pill: shown with the controller, hidden when it hides.
    private View buildNowPlaying() {
        nowPlaying = new LinearLayout(this);
        nowPlaying.setOrientation(LinearLayout.VERTICAL);
        nowPlaying.setPadding(dp(20), dp(12), dp(20), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xD90B0E1A);
        bg.setCornerRadius(dp(14));
        nowPlaying.setBackground(bg);
        nowPlaying.setVisibility(View.GONE);

        nowLabel = new TextView(this);
        nowLabel.setTextColor(0xFF22D3EE);
        nowLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nowLabel.setTypeface(Typeface.DEFAULT_BOLD);
        nowLabel.setAllCaps(true);
        nowLabel.setLetterSpacing(0.12f);
        nowPlaying.addView(nowLabel);

        nowName = new TextView(this);
        nowName.setTextColor(Color.WHITE);
        nowName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        nowName.setTypeface(Typeface.DEFAULT_BOLD);
        nowName.setMaxLines(2);
        nowName.setEllipsize(TextUtils.TruncateAt.END);
        nowName.setMaxWidth(dp(400));
        nowPlaying.addView(nowName);
        return nowPlaying;
    }

    private void setNowPlaying(String title) {
        // Uses the first line only. "Show – S01E05 · Pilot" gives "Show · Season 01 · Episode 05"
        // and "Pilot". Without the " · name" part, the name becomes "Episode 05".
        String t = title == null ? "" : title.split("\n", 2)[0].trim();
        Matcher m = Pattern.compile("^(.*?) – S(\\w+)E(\\w+)(?: · (.*))?$").matcher(t);
        if (m.matches()) {
            nowLabel.setText(m.group(1) + "  ·  Season " + m.group(2) + "  ·  Episode " + m.group(3));
            nowLabel.setVisibility(View.VISIBLE);
            String ep = m.group(4);
            nowName.setText(ep != null && !ep.isEmpty() ? ep : "Episode " + m.group(3));
        } else {
            nowLabel.setVisibility(View.GONE);
            nowName.setText(t);
        }
        // An empty title hides the pill. A non-empty one leaves visibility to the controller.
        if (t.isEmpty()) nowPlaying.setVisibility(View.GONE);
    }

    private void showNowPlaying(boolean visible) {
        // Shown only for VOD with a title, and never together with the card.
        boolean on = visible && !live && nowName.getText().length() > 0 && upNext.getVisibility() != View.VISIBLE;
        nowPlaying.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private View buildNextCard() {
        upNext = new LinearLayout(this);
        upNext.setOrientation(LinearLayout.VERTICAL);
        upNext.setPadding(dp(24), dp(18), dp(24), dp(20));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF2111624);
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), 0xFF2B3550);
        upNext.setBackground(bg);
        upNext.setElevation(dp(12));
        upNext.setVisibility(View.GONE);

        nextLabel = new TextView(this);
        nextLabel.setTextColor(0xFF22D3EE);
        nextLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nextLabel.setTypeface(Typeface.DEFAULT_BOLD);
        nextLabel.setAllCaps(true);
        nextLabel.setLetterSpacing(0.12f);
        upNext.addView(nextLabel);

        nextName = new TextView(this);
        nextName.setTextColor(Color.WHITE);
        nextName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        nextName.setTypeface(Typeface.DEFAULT_BOLD);
        nextName.setMaxLines(2);
        nextName.setEllipsize(TextUtils.TruncateAt.END);
        nextName.setMaxWidth(dp(460));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np.topMargin = dp(4);
        upNext.addView(nextName, np);

        // Two buttons: left/right picks one, OK presses it.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        nextPlay = nextButton("▶   Next episode");
        nextOther = nextButton("Watch credits");
        row.addView(nextPlay);
        LinearLayout.LayoutParams cb = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cb.leftMargin = dp(16);
        row.addView(nextOther, cb);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(16);
        upNext.addView(row, rp);

        // Shrinks as the countdown runs; only shown while counting down.
        nextBar = new View(this);
        GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF8B5CF6, 0xFF22D3EE});
        track.setCornerRadius(dp(2));
        nextBar.setBackground(track);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
        bp.topMargin = dp(16);
        upNext.addView(nextBar, bp);

        return upNext;
    }

    private void paintButton(TextView b, boolean focused) {
        GradientDrawable btn = focused
                ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF8B5CF6, 0xFF6366F1, 0xFF22D3EE})
                : new GradientDrawable();
        if (!focused) btn.setColor(0x24FFFFFF);
        btn.setCornerRadius(dp(12));
        btn.setStroke(dp(focused ? 2 : 1), focused ? 0xFFFFFFFF : 0x40FFFFFF);
        b.setBackground(btn);
        b.setTextColor(focused ? 0xFFFFFFFF : 0xFFC9D1E6);
        b.animate().scaleX(focused ? 1.06f : 1f).scaleY(focused ? 1.06f : 1f).setDuration(120).start();
    }

    private void paintNext() {
        paintButton(nextPlay, nextOnPlay);
        paintButton(nextOther, !nextOnPlay);
    }

    private void openNextCard(String label, String title, String other) {
        nextLabel.setText(label);
        nextName.setText(title != null ? title : "");
        nextName.setVisibility(title != null && !title.isEmpty() ? View.VISIBLE : View.GONE);
        nextOther.setText(other);
        nowPlaying.setVisibility(View.GONE);
        // Every opening focuses the play button and stops a pending auto-hide.
        nextOnPlay = true;
        paintNext();
        handler.removeCallbacks(hideAsked);
        // Reopening a visible card only updates its text, without replaying the slide-in.
        if (upNext.getVisibility() != View.VISIBLE) {
            upNext.setAlpha(0f);
            upNext.setTranslationY(dp(24));
            upNext.setVisibility(View.VISIBLE);
            upNext.animate().alpha(1f).translationY(0).setDuration(220).start();
        }
    }

    private void closeNextCard() {
        handler.removeCallbacks(upNextTick);
        handler.removeCallbacks(hideAsked);
        nextBar.animate().cancel();
        upNext.animate().cancel();
        upNext.setVisibility(View.GONE);
    }

    // "Up next [next episode]": counts down, then plays onward. OK picks the focused
    // button, Back cancels.
    private void startUpNext(String title, int seconds) {
        DevLog.send("startUpNext card visible=" + (upNext.getVisibility() == View.VISIBLE));
        credits = false;
        // Zero or negative seconds become 1.
        upNextLeft = Math.max(1, seconds);
        openNextCard("Up next", title, "Cancel");
        nextBar.setVisibility(View.VISIBLE);
        nextBar.animate().cancel();
        nextBar.setPivotX(0);                   // scale collapses toward the start edge
        nextBar.setScaleX(1f);
        // The bar shrinks over the same number of seconds as the countdown, for example 5 → 5000
        // ms.
        nextBar.animate().scaleX(0f).setDuration(upNextLeft * 1000L).setInterpolator(new LinearInterpolator()).start();
        handler.removeCallbacks(upNextTick);
        // Runs once now so the first number shows without a 1 s wait.
        upNextTick.run();
    }

    // Next-episode card over the credits: no countdown. When asked for, it hides
    // itself after NEXT_ASKED_MS if nothing is picked.
    private void startCredits(String title, boolean asked) {
        DevLog.send("startCredits asked=" + asked + " card visible=" + (upNext.getVisibility() == View.VISIBLE));
        // Asked for, but there is no next episode: just say so.
        if (asked && (title == null || title.isEmpty())) { showInfo("This is the last episode"); return; }
        // A card already showing is left alone, including a running countdown.
        if (upNext.getVisibility() == View.VISIBLE) return;
        credits = true;
        handler.removeCallbacks(upNextTick);        // in case a countdown was running
        nextBar.setVisibility(View.GONE);
        openNextCard("Next episode", title, asked ? "Keep watching" : "Watch credits");
        if (asked) handler.postDelayed(hideAsked, NEXT_ASKED_MS);
    }

    // The "Next episode" button and the end of the countdown both land here: the page
    // plays the next episode.
    private void playUpNext() {
        DevLog.send("playUpNext credits=" + credits);
        closeNextCard();
        JSObject e = new JSObject();
        e.put("type", "upnext-play");
        e.put("credits", credits);
        // Where this episode was left, for the page's progress.
        if (player != null) {
            e.put("positionMs", player.getCurrentPosition());
            long dur = player.getDuration(); // TIME_UNSET until known; reported as 0
            e.put("durationMs", dur == C.TIME_UNSET ? 0 : dur);
        }
        credits = false;
        MainActivity.SyvonexTVPlugin.emit(e);
    }

    private void cancelUpNext() {
        DevLog.send("cancelUpNext credits=" + credits);
        closeNextCard();
        if (credits) { credits = false; return; }   // over the credits: just back to the episode
        // Countdown cancelled: tell the page.
        showInfo("Finished  ·  Back to return");
        JSObject e = new JSObject();
        e.put("type", "upnext-cancel");
        MainActivity.SyvonexTVPlugin.emit(e);
    }

    private void loadMain(Intent intent, String url) {
        closeNextCard();
        title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "";
        // Anything other than "vod", including a missing kind, is treated as live.
        live = !"vod".equals(intent.getStringExtra("kind"));
        if (!live) closePip(); // the second window is for live channels only
        long startMs = intent.getLongExtra("startMs", 0);

        // Resets the retry count and restarts the progress timer. The first report comes
        // PROGRESS_MS after this load.
        retries = 0;
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, PROGRESS_MS);
        error.setVisibility(View.GONE);

        view.setUseController(!live);
        Players.setLive(player, live);

        mainUrl = url;
        setNowPlaying(live ? "" : title);
        // Each load takes its intro window from the intent. Without one, or for live, it is -1 and
        // the button never shows.
        introFromMs = live ? -1 : intent.getLongExtra("introFromMs", -1);
        introToMs = live ? -1 : intent.getLongExtra("introToMs", -1);
        introMs = 0;
        skipBurstFromMs = -1; handler.removeCallbacks(learnIntro);
        credits = false; // every load starts without the credits card

        // Adopted: it's already playing exactly this, so don't prepare it again.
        if (url.equals(adoptedUrl)) adoptedUrl = null;
        else {
            // The taken-over URL is cleared after its first match, so loading the same URL again
            // later prepares it normally.
            MediaItem item = Players.item(url, intent.getStringExtra("format"));
            if (startMs > 0) player.setMediaItem(item, startMs);
            else             player.setMediaItem(item);
            player.prepare();
        }
        player.setPlayWhenReady(true);

        mainLoaded = true;
        applySound();
        // While the small window has the sound, its label is kept instead of the main title.
        if (!pipActive) showInfo(soundLabel(title));
    }

    // Bring in the second stream (or switch it) without re-opening the main one.
    private void loadPip(String url, String format, String title) {
        // Created once and reused when the page switches the second channel, so only the media
        // changes.
        if (pipPlayer == null) {
            pipPlayer = Players.create(this);
            pipView.setPlayer(pipPlayer);
            watch(pipPlayer);
            // A new small window starts muted, with the main one audible.
            pipActive = false;
        }
        pipTitle = title != null ? title : "";
        pipUrl = url;
        pipRetries = 0;

        pipPlayer.setMediaItem(Players.item(url, format));
        pipPlayer.prepare();
        pipPlayer.setPlayWhenReady(true);

        pipFrame.setVisibility(View.VISIBLE);
        // Lay the two out first, then say what they are.
        applyLayout();
        showInfo(pipActive ? soundLabel(pipTitle)
                : (split ? "Split screen: " : "Picture-in-picture: ") + pipTitle + "\n" + TWO_UP_HELP);
    }

    private void watch(ExoPlayer p) {
        Player.Listener l = new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Each listener captures its own player but checks it against the fields when the
                // event arrives. After swap() the old main's listener sees p == pipPlayer, so its
                // events go through the small-window rules without re-registering.
                if (p == player) {
                    if (state == Player.STATE_READY) { retries = 0; error.setVisibility(View.GONE); }
                    else if (state == Player.STATE_ENDED && !live) emit("ended");
                    // A live stream ending while two play: likely the provider's stream limit.
                    else if (state == Player.STATE_ENDED && pipPlayer != null)
                        { error.setText("Your provider stopped this channel when the second one started.\nIt may allow only one stream at a time (try HLS instead of TS).\n\nOK on the small window makes it big  ·  Back closes it"); error.setVisibility(View.VISIBLE); }
                }
                else if (p == pipPlayer) {
                    if (state == Player.STATE_READY) pipRetries = 0;
                    else if (state == Player.STATE_ENDED) { closePip(); showInfo("Your provider stopped the second channel.\nIt may allow only one stream at a time (try HLS instead of TS)."); }
                }
            }
            @Override public void onTracksChanged(Tracks tr) { if (p == player) FrameRate.apply(PlayerActivity.this, p); }
            @Override public void onPlayerError(PlaybackException e) {
                if (p == player) mainError(e);
                else if (p == pipPlayer) pipError(e);
            }
        };
        p.addListener(l);
        listeners.put(p, l);
    }

    // Hand a playing or buffering main player back so it can keep going after this screen closes.
    private void handBack() {
        // keepPlayer means closeForGrid asked to close. The player is then not handed on and is
        // released in onDestroy.
        if (keepPlayer || player == null || mainUrl == null) return;
        // Only a player that is playing or buffering is handed on. Idle or ended ones are released
        // in onDestroy.
        if (player.getPlaybackState() != Player.STATE_READY && player.getPlaybackState() != Player.STATE_BUFFERING) return;
        // Remember the position now for the "closed" report.
        if (!live) {
            handedPositionMs = player.getCurrentPosition();
            long d = player.getDuration();
            handedDurationMs = d == C.TIME_UNSET ? 0 : d;
        }
        // Removes this screen's listener so its callbacks don't run for a player it no longer
        // owns.
        Player.Listener l = listeners.remove(player);
        if (l != null) player.removeListener(l);
        view.setPlayer(null); // detach before it goes to another surface
        // The last argument is true only for a VOD that is paused.
        Players.pass(player, mainUrl, !live && !player.getPlayWhenReady());
        // Cleared so onDestroy doesn't release a player that now belongs elsewhere.
        player = null;
    }

    @Override public void finish() {
        handBack();   // before emitClosed, so the handed-back position is reported
        if (!keepPlayer) emitClosed();
        super.finish();
        // Fade out instead of the default window animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void mainError(PlaybackException e) {
        // Falling behind the live window jumps straight back to the live edge. It doesn't count as
        // a retry and is not limited.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition(); player.prepare(); return;
        }
        // A live stream retries up to 3 times, 2 s apart, and the count resets on STATE_READY. VOD
        // errors show the message at once.
        if (live && retries < LIVE_RETRIES) {
            retries++;
            // Skip the retry if the players were swapped meanwhile.
            ExoPlayer req = player;
            handler.postDelayed(() -> { if (req != player) return; player.seekToDefaultPosition(); player.prepare(); }, 2000);
            return;
        }
        error.setText("Couldn’t play this " + (live ? "channel" : "video") + "\n" + e.getErrorCodeName() + "\n\nPress Back to return");
        error.setVisibility(View.VISIBLE);
    }

    // The second stream dying must not take the first with it.
    private void pipError(PlaybackException e) {
        // With PIP_RETRIES at 1, the first error retries and the second closes the small window.
        // Behind-live-window errors always retry.
        if (e.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && pipRetries >= PIP_RETRIES) {
            closePip();
            showInfo("The second channel couldn’t play (" + e.getErrorCodeName() + ").\nYour provider may allow only one stream at a time.");
            return;
        }
        pipRetries++;
        // Skip the retry if the players were swapped or the second one closed meanwhile.
        ExoPlayer req = pipPlayer;
        // After closePip pipPlayer is null and no longer equals req, so a pending retry does
        // nothing.
        handler.postDelayed(() -> { if (req != pipPlayer) return; pipPlayer.seekToDefaultPosition(); pipPlayer.prepare(); }, 1500);
    }

    // OK: trade the two players. The one moving to the small window keeps playing, muted.
    private void swap() {
        // Urls, titles and retry counts travel with their players, so both windows keep their own
        // state.
        ExoPlayer oldMain = player, oldPip = pipPlayer;
        player = oldPip; pipPlayer = oldMain;
        String t = title; title = pipTitle; pipTitle = t;
        String u = mainUrl; mainUrl = pipUrl; pipUrl = u;
        int r = retries; retries = pipRetries; pipRetries = r;
        // Both views are cleared before either is set, so neither player is held by two views at
        // once.
        view.setPlayer(null); pipView.setPlayer(null);
        view.setPlayer(player); pipView.setPlayer(pipPlayer);
        // The player that just became the big one gets the sound.
        pipActive = false;
        error.setVisibility(View.GONE);
        applySound();
        FrameRate.apply(this, player);
        showInfo(soundLabel(title));
        JSObject e = new JSObject();
        e.put("type", "swap");
        MainActivity.SyvonexTVPlugin.emit(e);
    }

    private void closePip() {
        if (pipPlayer == null) return;
        pipView.setPlayer(null);
        listeners.remove(pipPlayer);
        pipPlayer.release();
        pipPlayer = null; pipActive = false;
        pipFrame.setVisibility(View.GONE);
        applyLayout();
        JSObject e = new JSObject();
        e.put("type", "pip-closed");
        MainActivity.SyvonexTVPlugin.emit(e);
    }

    private void applyLayout() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int border = dp(4);
        boolean twoUp = pipPlayer != null && split;

        FrameLayout.LayoutParams mainLp, pipLp;
        if (twoUp) {
            int half = width / 2;
            // Two 16:9 panels side by side. At 1920 px wide with density 2 (border 8 px), each
            // panel is 960 × 547: 944 × 9 / 16 = 531 plus 16.
            int panelH = (half - border * 2) * 9 / 16 + border * 2; // 16:9 video inside the border
            mainLp = new FrameLayout.LayoutParams(half, panelH, Gravity.CENTER_VERTICAL | Gravity.START);
            pipLp = new FrameLayout.LayoutParams(half, panelH, Gravity.CENTER_VERTICAL | Gravity.END);
            mainFrame.setPadding(border, border, border, border);
        } else {
            int pipW = Math.round(width * 0.30f);
            mainLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The small window is 30% of the width plus the border. At 1920 px and density 2 that
            // is 576 + 16 by 324 + 16.
            pipLp = new FrameLayout.LayoutParams(pipW + border * 2, pipW * 9 / 16 + border * 2, Gravity.BOTTOM | Gravity.END);
            pipLp.setMargins(0, 0, dp(40), dp(40));
            mainFrame.setPadding(0, 0, 0, 0);
        }
        pipFrame.setPadding(border, border, border, border);
        mainFrame.setLayoutParams(mainLp);
        pipFrame.setLayoutParams(pipLp);
        applySound();
    }

    // Only the selected window plays sound; its frame is highlighted.
    private void applySound() {
        if (player != null) player.setVolume(pipActive ? 0f : 1f);
        if (pipPlayer != null) pipPlayer.setVolume(pipActive ? 1f : 0f);
        pipFrame.setBackgroundColor(pipActive ? 0xFF22D3EE : 0x66FFFFFF);
        // The main frame only shows a highlight in split screen. Otherwise it is black, and with
        // zero padding no border shows.
        mainFrame.setBackgroundColor(pipPlayer != null && split ? (pipActive ? 0x66FFFFFF : 0xFF22D3EE) : 0xFF000000);
    }

    private String soundLabel(String title) {
        return pipPlayer != null ? "🔊 " + title : title;
    }

    // Hint shown while two windows are up.
    private static final String TWO_UP_HELP =
            "← →  choose which one you hear   ·   OK on the small one  makes it big   ·   ☰  split screen   ·   Back  closes it";

    // Claims only the keys this screen uses; everything else goes through as usual.
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int k = event.getKeyCode();
        boolean confirm = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean claim = live
                ? (confirm || k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                        || k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_CHANNEL_DOWN
                        || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MENU)
                // VOD: OK, left/right/down, media keys and menu.
                : (confirm || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_DPAD_DOWN
                        || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        || k == KeyEvent.KEYCODE_MEDIA_REWIND || k == KeyEvent.KEYCODE_MENU);
        // Keys not claimed reach the normal dispatch, including the player controller.
        if (!claim) return super.dispatchKeyEvent(event);
        // The alert comes first, then the card, then the skip button, then the remote. Only the
        // first press acts, but the key up and repeats are still claimed.
        if (confirm && alertView.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) closeAlert("alert-watch");
            return true;
        }
        // While the card is up, OK and the arrows belong to it.
        if (upNext.getVisibility() == View.VISIBLE
                && (confirm || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_DPAD_DOWN)) {
            // Down is claimed while the card shows, so it can't trigger next-ask underneath.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0) {
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) { nextOnPlay = k == KeyEvent.KEYCODE_DPAD_LEFT; paintNext(); }
                else if (confirm) { if (nextOnPlay) playUpNext(); else cancelUpNext(); }
                // Down does nothing while the card is up.
            }
            return true;
        }
        // OK while the skip button shows jumps past the intro.
        if (confirm && skipIntro.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                player.seekTo(introToMs);
                // Spends the whole budget so the button stays hidden until the position leaves the
                // window and comes back.
                introMs = INTRO_SHOW_MS;
                skipIntro.setVisibility(View.GONE);
            }
            return true;
        }
        // Only key-down reaches onRemote, with its repeat count. Claimed key-ups are dropped.
        if (event.getAction() == KeyEvent.ACTION_DOWN) onRemote(k, event.getRepeatCount());
        return true;
    }

    // Tells whether this stream has captions at all, instead of flipping a switch
    // that quietly does nothing.
    private void toggleCaptions() {
        boolean on = !Players.captions(this);
        Players.setCaptions(this, on);
        Players.applyCaptions(player, on);
        Players.applyCaptions(pipPlayer, on);
        JSObject e = new JSObject();
        e.put("type", "captions");
        e.put("on", on);
        MainActivity.SyvonexTVPlugin.emit(e);
        showInfo(on ? Players.hasCaptions(player)
                ? "Captions on"
                : "Captions on\nnone on this one — they'll show where available" : "Captions off");
    }

    private void onRemote(int k, int repeat) {
        // Menu with one window toggles captions; holding it doesn't repeat.
        if (k == KeyEvent.KEYCODE_MENU && pipPlayer == null) { if (repeat == 0) toggleCaptions(); return; }
        // Menu with a single window toggles captions before this point, in both live and VOD.
        if (live) {
            // Menu with two windows flips between picture-in-picture and split screen.
            if (k == KeyEvent.KEYCODE_MENU) {
                if (repeat > 0) return;
                split = !split;
                applyLayout();
                showInfo((split ? "Split screen" : "Picture-in-picture") + "\n" + TWO_UP_HELP);
            }
            // One window: left/right nudge the audio sync in 50 ms steps.
            else if ((k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) && pipPlayer == null) {
                // Each press moves the delay by 50 ms. The label shows the value the setter
                // returns.
                int ms = Players.setAudioDelayMs(this, Players.audioDelayMs(this) + (k == KeyEvent.KEYCODE_DPAD_RIGHT ? 50 : -50));
                showInfo("Audio sync: " + Players.audioDelayLabel(ms) + "\n→  sound earlier   ·   ←  sound later");
            }
            // Two windows: left/right pick which one you hear.
            else if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Right selects the small window, and left selects the main one.
                pipActive = k == KeyEvent.KEYCODE_DPAD_RIGHT;
                applySound();
                showInfo(soundLabel(pipActive ? pipTitle : title));
            }
            // Up/down and the channel keys ask the page to change channel in the window you hear.
            else if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                        || k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (repeat > 0) return;
                // Down and channel-up step +1, while up and channel-down step -1.
                int dir = k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1;
                JSObject e = new JSObject();
                e.put("type", "step"); e.put("delta", dir);
                e.put("target", pipActive && pipPlayer != null ? "pip" : "main");
                MainActivity.SyvonexTVPlugin.emit(e);
                showInfo("…"); // the page does the tuning
            }
            // OK: with the small window selected it becomes the big one; otherwise show what's on.
            else if (pipPlayer != null && pipActive) { if (repeat == 0) swap(); }
            else if (pipPlayer != null) showInfo(soundLabel(pipActive ? pipTitle : title) + "\n" + TWO_UP_HELP);
            else showInfo(title + "\n☰  " + (Players.captions(this) ? "captions off" : "captions on"));
            return;
        }
        // VOD: Down asks the page for the next episode.
        if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
            // The page answers through showCredits, possibly with asked set to true.
            if (repeat == 0) {
                JSObject e = new JSObject();
                e.put("type", "next-ask");
                MainActivity.SyvonexTVPlugin.emit(e);
            }
            return;
        }
        if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_MEDIA_REWIND) {
            player.seekBack();
        }
        else if (k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            long p = player.getCurrentPosition();
            // Only the first press of a streak records a start, using the position before the
            // seek. A streak starting at or after 10 minutes is never learned.
            if (skipBurstFromMs < 0 && p < INTRO_WINDOW_MS) skipBurstFromMs = p; // later than this it's no intro
            player.seekForward();
        }
        else {
            // OK and play/pause toggle. Held keys don't flip it back and forth.
            if (repeat == 0) player.setPlayWhenReady(!player.getPlayWhenReady());
        }
        // Learn the intro once the skipping settles.
        if (skipBurstFromMs >= 0 && k != KeyEvent.KEYCODE_DPAD_CENTER && k != KeyEvent.KEYCODE_ENTER) {
            // The timer restarts on every press except OK and Enter. learnIntro therefore runs
            // INTRO_SETTLE_MS after the last press, and a back seek inside the streak shortens the
            // measured jump.
            handler.removeCallbacks(learnIntro);
            handler.postDelayed(learnIntro, INTRO_SETTLE_MS);
        }
        view.showController();
    }

    // —— reminders arriving while you watch ——————————————————————————————

    private void checkAlerts() {
        // Only one alert at a time. Due alerts wait for the tick after this one closes.
        if (alertView.getVisibility() == View.VISIBLE) return;
        long now = System.currentTimeMillis();
        synchronized (alerts) {
            for (JSObject a : alerts) {
                String id = a.getString("id", "");
                // "at" and "until" are compared with wall-clock epoch ms.
                long at = (long) a.optDouble("at", 0);
                // Without "until" the alert lasts 30 minutes from "at". An alert missing both gets
                // a window ending 30 minutes after time zero, so it never shows.
                long until = a.has("until") ? (long) a.optDouble("until", 0) : at + ALERT_WINDOW_MS;
                if (id.isEmpty() || alertsShown.contains(id) || now < at || now > until) continue;
                // Marked before showing, so a dismissed or timed-out alert never comes back. The
                // set is static and survives setAlerts, so re-sending the same id doesn't show it
                // again.
                alertsShown.add(id);
                showAlert(id, a.getString("title", "Your team is on"), a.getString("channel", ""));
                return; // one at a time — the next shows itself on the next tick
            }
        }
    }

    private void showAlert(String id, String title, String channel) {
        alertId = id;
        alertView.setText(title + (channel.isEmpty()
                ? "\nOK  watch   ·   Back  not now"
                : "\nOK  watch on " + channel + "   ·   Back  not now"));
        alertView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(alertTimeout);
        // After 60 s an unanswered alert counts as dismissed.
        handler.postDelayed(alertTimeout, ALERT_SHOW_MS);
    }

    private String alertId;

    private void closeAlert(String reason) {
        handler.removeCallbacks(alertTimeout);
        alertView.setVisibility(View.GONE);
        // Without an alert id the view is only hidden and nothing is reported.
        if (alertId == null) return;
        JSObject e = new JSObject();
        e.put("type", reason);
        e.put("id", alertId);
        alertId = null;
        MainActivity.SyvonexTVPlugin.emit(e);
        // The page does the switch; show that something is happening.
        if ("alert-watch".equals(reason)) showInfo("…");
    }

    // —— chrome ––———————————————————————————————————————————————————

    private void showInfo(String text) {
        // Empty text leaves the current message as it is. Each call restarts the 4 s hide timer.
        if (text == null || text.isEmpty()) return;
        info.setText(text);
        info.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, INFO_MS);
    }

    // —— reporting ––————————————————————————————————————————————————

    private void emitClosed() {
        // Sent at most once, whether it comes from finish() or onDestroy.
        if (closedSent) return;
        closedSent = true;
        emit("closed");
    }

    private void emit(String type) {
        JSObject e = new JSObject();
        e.put("type", type);
        // Live streams report no position. After a hand-back, the saved position stands in, if
        // there is one.
        if (player != null && !live) {
            e.put("positionMs", player.getCurrentPosition());
            long d = player.getDuration();
            e.put("durationMs", d == C.TIME_UNSET ? 0 : d);
        } else if (!live && handedPositionMs > 0) {
            // handBack() let the player go; report the position it saved.
            e.put("positionMs", handedPositionMs);
            e.put("durationMs", handedDurationMs);
        }
        MainActivity.SyvonexTVPlugin.emit(e);
    }

    // Pause while hidden, resume on return.
    @Override protected void onStart() {
        super.onStart();
        DevLog.send("PlayerActivity onStart");
        // The first start is skipped because loadMain already started playback.
        if (started && player != null) {
            // A live stream resumes at the live edge rather than where it stopped.
            if (live) player.seekToDefaultPosition(); // resume at the live edge
            player.setPlayWhenReady(true);
            // The small window is always live, so it also rejoins at its live edge.
            if (pipPlayer != null) { pipPlayer.seekToDefaultPosition(); pipPlayer.setPlayWhenReady(true); }
        }
        started = true;
    }

    @Override protected void onStop() {
        super.onStop();
        DevLog.send("PlayerActivity onStop");
        if (player != null) player.setPlayWhenReady(false);
        if (pipPlayer != null) pipPlayer.setPlayWhenReady(false);
    }

    @Override protected void onDestroy() {
        // Stops every tick and pending retry first, so none runs on a released player.
        handler.removeCallbacksAndMessages(null);
        closePip();
        emitClosed();
        if (player != null) { player.release(); player = null; }
        // Only cleared if it still points here, since a newer screen may already have replaced it.
        if (current.get() == this) current = new WeakReference<>(null);
        super.onDestroy();
    }

    private int dp(int v) {
        // Rounds to whole pixels, so dp(4) is 8 px at density 2.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
