/*
 * Plays up to four streams side by side in a 2×2 grid, each tile owning its own ExoPlayer, an
 * empty-hint text and a title label. onCreate builds the tiles and the caption, then load(Intent),
 * which onNewIntent also calls, hands each tile a url and title and clamps the focus. applyFocus
 * paints the borders and mutes every player except the focused one. dispatchKeyEvent turns D-pad,
 * channel and OK keys into focus moves and plugin events. onStop pauses the players, onStart
 * resumes them at the default position, and onDestroy releases them and reports how the screen
 * closed.
 */
package com.syvonex.tv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;

/**
 * Multi-view: four channels at once in a 2×2 grid. Audio follows D-pad
 * focus: only the focused tile's volume is up (setVolume(0/1)).
 *
 *   intent extras, in:   focus (int 0-3), urls, titles (string lists)
 *   events out:          { type: "multi-focus",  index }     focus moved
 *                        { type: "multi-full",   index }     OK → fullscreen
 *                        { type: "multi-step",   index, delta } channel step
 *                        { type: "multi-closed", fullscreen } activity closed
 *
 * A translucent caption bar over the grid confirms every focus move and
 * channel step.
 */
public class MultiActivity extends AppCompatActivity {
    /**
     * Sizes the tile array and every loop, but the grid math in layoutTiles and dispatchKeyEvent
     * assumes exactly two columns and two rows.
     */
    static final int MAX_TILES = 4;

    /**
     * How long the caption stays up after the most recent showInfo call.
     */
    private static final long INFO_MS = 4000L;

    /**
     * Each tile gets two re-prepares after an error, then shows the error text. The count resets
     * on STATE_READY and whenever load() prepares the tile.
     */
    private static final int RETRIES = 2;
    /**
     * Default text of an empty tile; load restores it when a url is null, replacing any error text
     * left by a failed stream.
     */
    private static final String EMPTY_HINT = "Empty\n\nBack to the guide, hold OK on a channel\n›  Add to multi-view";
    /**
     * Border colour that shows through the 3 dp padding set by applyFocus; ACTIVE marks the
     * focused tile and IDLE the other three.
     */
    private static final int ACTIVE = 0xFF22D3EE;
    private static final int IDLE = 0x33FFFFFF;

    /**
     * Main-thread handler for the caption hide and the delayed tile retries; onDestroy clears all
     * its callbacks before the players are released.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Tile[] tiles = new Tile[MAX_TILES];
    private TextView info;
    /**
     * A single shared Runnable, so showInfo can cancel the pending hide before posting it again.
     */
    private final Runnable hideInfo = () -> info.setVisibility(View.GONE);
    /**
     * Set only when OK sends a tile to fullscreen; onDestroy reports it as the "fullscreen" field
     * of the multi-closed event.
     */
    private boolean leavingForFullscreen;

    /**
     * Row-major index into tiles: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, matching
     * the i % 2 and i / 2 placement in layoutTiles.
     */
    private int focus;

    /**
     * One grid cell. The frame stacks the video, the empty text and the label in that order, so
     * later views draw on top. load creates the player lazily and release drops it.
     */
    private final class Tile {
        final FrameLayout frame;
        final PlayerView view;
        final TextView empty;
        final TextView label;
        ExoPlayer player;
        String url;
        int retries;

        Tile() {
            frame = new FrameLayout(MultiActivity.this);
            view = new PlayerView(MultiActivity.this);
            view.setUseController(false);
            // Own buffering indicator on top of a black shutter.
            view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            view.setShutterBackgroundColor(Color.BLACK);
            View surface = view.getVideoSurfaceView();
            if (surface instanceof SurfaceView) ((SurfaceView) surface).setZOrderMediaOverlay(false);
            frame.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            empty = new TextView(MultiActivity.this);
            empty.setTextColor(0xAAFFFFFF);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            empty.setGravity(Gravity.CENTER);
            empty.setText(EMPTY_HINT);
            frame.addView(empty, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            label = new TextView(MultiActivity.this);
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setBackgroundColor(0xB30B0E1A);
            label.setPadding(dp(10), dp(4), dp(10), dp(4));
            label.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.START);
            lp.setMargins(dp(8), dp(8), dp(8), 0);
            frame.addView(label, lp);
        }

        /**
         * A null url releases the player and shows the hint. The same url on a player without an
         * error is left untouched. Any other url reuses or creates the player, prepares it and
         * resets the retry count. The label is hidden when the title is null or empty.
         */
        void load(String newUrl, String title) {
            label.setText(title != null ? title : "");
            label.setVisibility(title != null && !title.isEmpty() ? View.VISIBLE : View.GONE);
            if (newUrl == null) {
                release();
                empty.setText(EMPTY_HINT);   // not a failed stream's message
                empty.setVisibility(View.VISIBLE);
                return;
            }
            empty.setVisibility(View.GONE);
            // Untouched tiles keep playing; a failed one is prepared again.
            if (newUrl.equals(url) && player != null && player.getPlayerError() == null) return;

            if (player == null) {
                player = Players.create(MultiActivity.this);
                view.setPlayer(player);
                // Captures this player instance; the listener and any delayed retry compare it
                // with the tile's current player, so callbacks from a player that release() has
                // dropped do nothing.
                ExoPlayer current = player;
                current.addListener(new Player.Listener() {
                    @Override public void onPlayerError(PlaybackException error) {
                        if (current != player) return;
                        // The counter is post-incremented, so with RETRIES at 2 the first and
                        // second errors (retries 0 and 1) schedule a re-prepare 1.5 s later. The
                        // third error (retries 2) shows the error text instead.
                        if (retries++ < RETRIES) {
                            // Lightweight retry: re-prepare THIS tile only.
                            handler.postDelayed(() -> {
                                if (current != player) return;
                                // Restarts from the default position instead of the failed one;
                                // for a live stream that is the live edge.
                                current.seekToDefaultPosition();
                                current.prepare();
                            }, 1500);
                        } else {
                            empty.setText("Couldn’t play this channel\n" + error.getErrorCodeName());
                            empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override public void onPlaybackStateChanged(int state) {
                        if (current != player) return;
                        if (state == Player.STATE_READY) retries = 0;
                    }
                });
            }
            // Recorded before preparing so the same-url check above recognises this stream on the
            // next load.
            url = newUrl;
            retries = 0;
            player.setMediaItem(Players.item(newUrl, "m3u8"));
            player.prepare();
            player.setPlayWhenReady(true);
        }

        /**
         * Also clears url, so a later load with the same address prepares a fresh player instead
         * of returning early.
         */
        void release() {
            if (player != null) {
                view.setPlayer(null);
                player.release();
                player = null;
            }
            url = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as the grid is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        for (int i = 0; i < MAX_TILES; i++) {
            tiles[i] = new Tile();
            root.addView(tiles[i].frame);
        }
        info = new TextView(this);
        info.setTextColor(Color.WHITE);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        info.setBackgroundColor(0xE60B0E1A);
        info.setPadding(dp(20), dp(10), dp(20), dp(10));
        root.addView(info, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(root);

        // Tiles are arranged in a 2×2 grid.
        root.post(this::layoutTiles);

        // Back simply closes the screen; leavingForFullscreen stays false, so the closed event
        // reports fullscreen false.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                finish();
            }
        });

        load(getIntent());
        showInfo("Multi-view\n"
                + "← ↑ → ↓  choose (sound follows)   ·   ⏪ ⏩  change channel   ·   OK  fullscreen   ·   Back  close");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent returns it. Tiles whose url did not change keep
        // playing through the reload.
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        // A missing list leaves every tile empty. Missing entries and empty-string urls become
        // null; for example, urls ["a", ""] plays "a" in tile 0 and shows the hint in tiles 1 to
        // 3.
        ArrayList<String> urls = intent.getStringArrayListExtra("urls");
        ArrayList<String> titles = intent.getStringArrayListExtra("titles");
        for (int i = 0; i < MAX_TILES; i++) {
            String url = urls != null && i < urls.size() && !urls.get(i).isEmpty()
                    ? urls.get(i) : null;
            String title = titles != null && i < titles.size() ? titles.get(i) : null;
            tiles[i].load(url, title);
        }
        // A missing "focus" extra keeps the current focus, which is 0 on first creation.
        // Out-of-range values are clamped, so 7 becomes 3 and -2 becomes 0.
        focus = Math.max(0, Math.min(MAX_TILES - 1, intent.getIntExtra("focus", focus)));
        applyFocus();
    }

    /**
     * Sizes the tiles from the display metrics rather than the root view. For example, 1920×1080
     * at density 1 gives a 4 px gap and 958×538 tiles, and tile 3 sits at left 962, top 542.
     */
    private void layoutTiles() {
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        int gap = dp(4);
        int tw = (w - gap) / 2;
        int th = (h - gap) / 2;
        for (int i = 0; i < MAX_TILES; i++) {
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(tw, th);
            lp.leftMargin = (i % 2) * (tw + gap);
            lp.topMargin = (i / 2) * (th + gap);
            tiles[i].frame.setLayoutParams(lp);
        }
    }

    /**
     * Runs after the tiles load in load(Intent), so newly created players are muted too. Tiles
     * without a player get only the border.
     */
    private void applyFocus() {
        int pad = dp(3);
        for (int i = 0; i < MAX_TILES; i++) {
            boolean on = i == focus;
            tiles[i].frame.setPadding(pad, pad, pad, pad);
            tiles[i].frame.setBackgroundColor(on ? ACTIVE : IDLE);
            if (tiles[i].player != null) tiles[i].player.setVolume(on ? 1f : 0f);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean select = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean move = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean step = key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_CHANNEL_UP
                || key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_CHANNEL_DOWN;
        // Other keys, Back included, go through default dispatch so the back callback still runs.
        if (!select && !move && !step) return super.dispatchKeyEvent(event);
        // Key-ups and other actions of handled keys are consumed so they never reach default
        // handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;   // swallow on key-up too

        if (move) {
            // Left and right set the column, and up and down set the row, rather than stepping.
            // From focus 2, RIGHT gives column 1 and focus 3; pressing RIGHT again stays on 3 but
            // still re-emits the focus event and caption.
            int col = focus % 2, row = focus / 2;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) col = 0;
            else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) col = 1;
            else if (key == KeyEvent.KEYCODE_DPAD_UP) row = 0;
            else row = 1;
            focus = row * 2 + col;
            applyFocus();
            emitFocus();
            CharSequence label = tiles[focus].label.getText();
            showInfo(label != null && label.length() > 0
                    ? "🔊 " + label : "Empty tile");
        } else if (step) {
            // A held step key emits only once. Fast-forward and channel-up give delta +1; rewind
            // and channel-down give -1.
            if (event.getRepeatCount() > 0) return true;
            JSObject e = new JSObject();
            e.put("type", "multi-step");
            e.put("index", focus);
            e.put("delta", key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    || key == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
            MainActivity.SyvonexTVPlugin.emit(e);
            showInfo("…");
        } else if (event.getRepeatCount() == 0 && tiles[focus].url != null) {
            leavingForFullscreen = true;
            JSObject e = new JSObject();
            e.put("type", "multi-full");
            e.put("index", focus);
            MainActivity.SyvonexTVPlugin.emit(e);
            finish();
        }
        return true;
    }

    private void emitFocus() {
        JSObject e = new JSObject();
        e.put("type", "multi-focus");
        e.put("index", focus);
        MainActivity.SyvonexTVPlugin.emit(e);
    }

    /**
     * Cancelling first means the caption stays up for INFO_MS after the most recent call, not
     * after the first.
     */
    private void showInfo(String text) {
        info.setText(text);
        info.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, INFO_MS);
    }

    @Override
    public void finish() {
        super.finish();
        // The fade applies to every close, whether by Back or by fullscreen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses without releasing, so onStart can resume the same players.
        for (Tile t : tiles) if (t.player != null) t.player.setPlayWhenReady(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (Tile t : tiles) {
            if (t.player != null) {
                // On return, each player starts again from its default position, which for a live
                // stream is the live edge rather than the point where it was paused.
                t.player.seekToDefaultPosition();
                t.player.setPlayWhenReady(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears pending retries and the caption hide before the players are released, then
        // announces the close.
        handler.removeCallbacksAndMessages(null);
        for (Tile t : tiles) t.release();
        JSObject e = new JSObject();
        e.put("type", "multi-closed");
        e.put("fullscreen", leavingForFullscreen);
        MainActivity.SyvonexTVPlugin.emit(e);
        super.onDestroy();
    }

    /**
     * Rounds to the nearest pixel; 3 dp at density 1.5 gives 4.5, which becomes 5 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
