/*
 * Drives a music control panel from an ExoPlayer and keeps no playback state of its own beyond the
 * drag flag. setPlayer attaches one shared ComponentListener, which receives player events, play
 * and pause clicks and seek bar drags. Every change funnels into updateAll, which redraws the
 * play/pause pair, starts or stops the disc rotation and refreshes the time texts and bar.
 * updateProgress reposts itself every second only while playing, and myShow arms a delayed hide
 * that hideAction carries out. Prev and next clicks are handled by the hosting screen through its
 * own listeners.
 */
package com.talmevan.railways.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.talmevan.railways.R;
import com.talmevan.railways.app.RailwayApplication;
import com.talmevan.railways.utils.LruImageCache;

import java.util.Locale;

/**
 * Music controls (layout custom_playback_control): play/pause, prev/next, position, duration and a
 * seek bar bound to an ExoPlayer, the track name and a disc image that turns while playing.
 * Shown by myShow(); hidden again after the show timeout unless that is 0.
 */
public class CustomPlaybackControlView extends FrameLayout {

    /**
     * Told when the player reaches its ended state.
     */
    public interface EndedListener {
        /**
         * Called from onPlayerStateChanged on each state report of STATE_ENDED, after the controls
         * have already been redrawn.
         */
        void musicEnd();
    }

    /**
     * After myShow the panel hides 5 seconds later, unless another myShow or setShowTimeoutMs call
     * restarts the countdown.
     */
    private static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;
    /**
     * The position refresh only ticks while isPlaying is true, so a paused or ended player posts
     * no callbacks.
     */
    private static final int PROGRESS_UPDATE_MS = 1000;

    private ImageButton playButton, pauseButton, prevButton, nextButton;
    private TextView positionView, durationView, musicNameView;
    private SeekBar progressBar;
    private ImageView discView;
    /**
     * One instance is reused: updateDisc starts it only when the disc has no animation, so
     * repeated updates do not reset the turn to 0 degrees.
     */
    private RotateAnimation discAnimation;

    private ExoPlayer player;
    private EndedListener endedListener;
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
    /**
     * True while a finger is on the seek bar; updateProgress then leaves the bar and the position
     * text alone, so the one-second tick does not pull the thumb back.
     */
    private boolean dragging;

    /**
     * One object serves as the player, click and seek bar listener, so setPlayer can remove
     * exactly the instance it added.
     */
    private final ComponentListener componentListener = new ComponentListener();

    /**
     * Held in a field so that removeCallbacks can cancel the pending tick by identity.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Also held in a field, so that scheduleHide and onDetachedFromWindow can cancel a pending
     * hide by this exact Runnable.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public CustomPlaybackControlView(Context context) {
        this(context, null);
    }

    public CustomPlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With attachToRoot true the layout's views become children of this FrameLayout, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.custom_playback_control, this, true);
        playButton = findViewById(R.id.exo_play);
        pauseButton = findViewById(R.id.exo_pause);
        prevButton = findViewById(R.id.exo_prev);
        nextButton = findViewById(R.id.exo_next);
        positionView = findViewById(R.id.exo_position);
        durationView = findViewById(R.id.exo_duration);
        progressBar = findViewById(R.id.exo_progress);
        musicNameView = findViewById(R.id.music_name);
        discView = findViewById(R.id.disc);

        playButton.setOnClickListener(componentListener);
        pauseButton.setOnClickListener(componentListener);
        // Prev and next get no internal listener here; the screen supplies them through
        // setPrevClickListener and setNextClickListener.
        progressBar.setOnSeekBarChangeListener(componentListener);

        // The disc turns around its own centre (pivot 0.5, 0.5 of itself), one full turn every 20
        // seconds at even speed, until updateDisc clears it.
        discAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        discAnimation.setDuration(20000);
        discAnimation.setInterpolator(new LinearInterpolator());
        discAnimation.setRepeatCount(Animation.INFINITE);
        // nothing is selected yet: prev/next stay off until the screen enables them
        setButtonEnabled(prevButton, false);
        setButtonEnabled(nextButton, false);
        // This draws the no-player state: play shown but disabled, pause hidden, disc still, both
        // times 00:00 and a bar with maximum 0.
        updateAll();
    }

    /**
     * Binds the controls to player (null unbinds).
     */
    public void setPlayer(ExoPlayer player) {
        // Binding the same player again is a no-op, so it is never added twice as a listener.
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        // Redraws at once for the new player, or the empty state for null, instead of waiting for
        // the player's next event.
        updateAll();
    }

    public void setPrevClickListener(View.OnClickListener listener) {
        prevButton.setOnClickListener(listener);
    }

    public void setNextClickListener(View.OnClickListener listener) {
        nextButton.setOnClickListener(listener);
    }

    /**
     * A disabled button is also drawn at 30% opacity.
     */
    public void setPrevEnable(boolean enable) {
        setButtonEnabled(prevButton, enable);
    }

    public void setNextEnable(boolean enable) {
        setButtonEnabled(nextButton, enable);
    }

    public void setEndedListener(EndedListener listener) {
        this.endedListener = listener;
    }

    public void setMusicName(String name) {
        musicNameView.setText(name);
    }

    /**
     * Shows the track image ("https://" + imageUrl, through the app's Volley queue); it turns
     * while the player plays.
     */
    public void setDiscMove(Context context, String imageUrl) {
        // A null url keeps whatever image the disc already shows, but the rotation state is still
        // refreshed below.
        if (imageUrl != null) {
            RailwayApplication app = (RailwayApplication) context.getApplicationContext();
            // A new ImageLoader is made on each call, but the bitmap cache is the app-wide
            // LruImageCache, so a repeated url can be served from memory.
            ImageLoader loader = new ImageLoader(app.getmQueue(), LruImageCache.instance());
            // The launcher icon is shown both while the image loads and when loading fails.
            loader.get("https://" + imageUrl, ImageLoader.getImageListener(discView,
                    R.mipmap.logo_launcher, R.mipmap.logo_launcher));
        }
        updateDisc();
    }

    /**
     * Shows the controls; they hide again after the show timeout, unless it is 0.
     */
    public void myShow() {
        // The panel must be VISIBLE before scheduleHide runs, since it only arms the timer for a
        // visible panel.
        setVisibility(VISIBLE);
        updateAll();
        scheduleHide();
    }

    /**
     * @param showTimeoutMs time the controls stay shown after myShow(); 0 keeps them shown
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        // Takes effect at once: a visible panel's countdown restarts from now, and a value of 0
        // cancels the pending hide.
        scheduleHide();
    }

    private void scheduleHide() {
        removeCallbacks(hideAction);
        // With a 5000 ms timeout and a visible panel, the hide is posted for 5 seconds later; with
        // 0, or a hidden panel, nothing is posted and the earlier hide has already been removed.
        if (showTimeoutMs > 0 && getVisibility() == VISIBLE) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending ticks and hides are dropped so that no posted Runnable outlives the window.
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
        // the player lives on in the service: stop listening to it
        setPlayer(null);
    }

    /**
     * playWhenReady alone is not enough: an ended or idle player with playWhenReady true is drawn
     * as stopped, while buffering counts as playing.
     */
    private boolean isPlaying() {
        return player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != ExoPlayer.STATE_ENDED
                && player.getPlaybackState() != ExoPlayer.STATE_IDLE;
    }

    private void updateAll() {
        updatePlayPauseButton();
        updateDisc();
        updateProgress();
    }

    private void updatePlayPauseButton() {
        boolean playing = isPlaying();
        playButton.setVisibility(playing ? GONE : VISIBLE);
        pauseButton.setVisibility(playing ? VISIBLE : GONE);
        // Without a player the play button stays visible but cannot be pressed.
        playButton.setEnabled(player != null);
    }

    private void updateDisc() {
        if (isPlaying()) {
            // Starting only when no animation is set keeps the angle continuous across the many
            // updateAll calls.
            if (discView.getAnimation() == null) {
                discView.startAnimation(discAnimation);
            }
        } else {
            discView.clearAnimation();
        }
    }

    private void updateProgress() {
        // Cancelling first means each way into this method leaves at most one tick queued.
        removeCallbacks(updateProgressAction);
        // Negative values from the player, such as an unknown duration, are clamped to 0, so the
        // texts read 00:00 instead of a negative time.
        long duration = player == null ? 0 : Math.max(0, player.getDuration());
        long position = player == null ? 0 : Math.max(0, player.getCurrentPosition());
        durationView.setText(formatTime(duration));
        // The duration text updates even during a drag; only the position side stays frozen.
        if (!dragging) {
            positionView.setText(formatTime(position));
            // Milliseconds go straight into the bar; the int cast holds up to about 24 days of
            // audio.
            progressBar.setMax((int) duration);
            progressBar.setProgress((int) position);
        }
        if (isPlaying()) {
            postDelayed(updateProgressAction, PROGRESS_UPDATE_MS);
        }
    }

    private static String formatTime(long ms) {
        // Whole seconds, truncated, with minutes never wrapped into hours: 125999 ms gives 02:05
        // and 3725000 ms gives 62:05.
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static void setButtonEnabled(View button, boolean enable) {
        button.setEnabled(enable);
        button.setAlpha(enable ? 1f : 0.3f);
    }

    private final class ComponentListener implements ExoPlayer.EventListener,
            View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        @Override
        public void onClick(View view) {
            // Clicks before a player is bound do nothing; the play button is disabled then anyway.
            if (player == null) {
                return;
            }
            if (view == playButton) {
                // Play after the end restarts from 0; without the seek, setting playWhenReady on
                // an ended player leaves it at the end.
                if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                    player.seekTo(0);
                }
                player.setPlayWhenReady(true);
            } else if (view == pauseButton) {
                player.setPlayWhenReady(false);
            }
            // Redraws straight away instead of waiting for the state callback, which calls
            // updateAll again.
            updateAll();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // During a drag only the position text follows the thumb; the player is not moved
            // until the finger lifts.
            if (fromUser) {
                positionView.setText(formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            dragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The flag is cleared before updateProgress so that the bar and text are redrawn from
            // the player's new position.
            dragging = false;
            if (player != null) {
                player.seekTo(seekBar.getProgress());
            }
            updateProgress();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateAll();
            // The controls are redrawn first, then the screen is told, so its musicEnd handler
            // finds the ended state already drawn.
            if (playbackState == ExoPlayer.STATE_ENDED && endedListener != null) {
                endedListener.musicEnd();
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            // A new timeline can change the duration, so the texts and bar are refreshed at once.
            updateProgress();
        }

        @Override
        public void onPositionDiscontinuity() {
            // Seeks and track changes make the position jump, so it is shown now instead of at the
            // next tick.
            updateProgress();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    }
}
