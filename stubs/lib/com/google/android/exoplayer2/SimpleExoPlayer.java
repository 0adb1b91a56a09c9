// Stand-in for ExoPlayer 2's SimpleExoPlayer: plays nothing audible. prepare() learns the
// source's length in bytes and takes 128 kbit/s (16 bytes per ms, at least 1 s) as its duration;
// the state goes BUFFERING -> READY, the position runs on the main looper's clock
// (SystemClock.uptimeMillis) while playWhenReady and READY, and at the duration the state turns
// ENDED. Listeners are called on the main looper. Call it from the main thread.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private static final long BYTES_PER_MS = 16;
    private static final long MIN_DURATION_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            update(playWhenReady, STATE_ENDED);
        }
    };
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long durationMs;
    // position at clockBase; it advances from there while playing
    private long positionMs;
    private long clockBase;
    // bumped by prepare, stop and release so a late answer from an older source is dropped
    private int generation;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        final int gen = ++generation;
        positionMs = 0;
        durationMs = 0;
        update(playWhenReady, STATE_BUFFERING);
        mediaSource.prepareSource(new MediaSource.Listener() {
            @Override
            public void onSourceLength(final long bytes) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        durationMs = Math.max(MIN_DURATION_MS, bytes / BYTES_PER_MS);
                        update(playWhenReady, STATE_READY);
                    }
                });
            }

            @Override
            public void onSourceError(final IOException error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        update(playWhenReady, STATE_IDLE);
                        for (EventListener listener : listeners) {
                            listener.onPlayerError(new ExoPlaybackException(error));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        update(playWhenReady, state);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (playWhenReady && state == STATE_READY) {
            return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - clockBase);
        }
        return positionMs;
    }

    /** Clamped to 0..duration; seeking an ENDED player makes it READY again. */
    @Override
    public void seekTo(long position) {
        positionMs = Math.max(0, Math.min(position, durationMs));
        clockBase = SystemClock.uptimeMillis();
        update(playWhenReady, state == STATE_ENDED ? STATE_READY : state);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
    }

    @Override
    public void stop() {
        generation++;
        update(playWhenReady, STATE_IDLE);
    }

    /** Drops the listeners without telling them; the player must not be used afterwards. */
    @Override
    public void release() {
        generation++;
        handler.removeCallbacks(endTask);
        listeners.clear();
        state = STATE_IDLE;
    }

    /** Fixes the position so far, applies the new values, re-arms the end and tells listeners of a change. */
    private void update(boolean newPlayWhenReady, int newState) {
        positionMs = getCurrentPosition();
        clockBase = SystemClock.uptimeMillis();
        final boolean changed = newPlayWhenReady != playWhenReady || newState != state;
        playWhenReady = newPlayWhenReady;
        state = newState;
        handler.removeCallbacks(endTask);
        if (playWhenReady && state == STATE_READY) {
            handler.postDelayed(endTask, durationMs - positionMs);
        }
        if (changed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onPlayerStateChanged(newPlayWhenReady, newState);
                    }
                }
            });
        }
    }
}
