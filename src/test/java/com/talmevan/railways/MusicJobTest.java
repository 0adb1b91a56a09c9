/*
 * Drives the relax and sleep music screens against one MusicPlayService instance built by
 * Robolectric. Its binder is registered as the result of binding to that service, so the activity
 * and the test share one player and one selection state. The StartingContextImpl shadow also
 * forwards each startService of MusicPlayService to that instance's onStartCommand, posted on the
 * main looper. Screen tests log in, open MusicPlayActivity, wait for the list to lay out, then
 * click rows or controls and check the player, binder, notification, logs and the progress the
 * stub server recorded. The remaining tests call the binder and DownloadUtils directly to check
 * switching rules, audio focus and the download cache.
 */
package com.talmevan.railways;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.JsonObject;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.service.MusicPlayService;
import com.talmevan.railways.ui.LoginActivity;
import com.talmevan.railways.ui.MainActivity;
import com.talmevan.railways.ui.MusicPlayActivity;
import com.talmevan.railways.utils.DownloadUtils;
import com.talmevan.railways.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Relax and sleep music: MusicPlayActivity with MusicPlayService. */
@RunWith(AppRunner.class)
@Config(shadows = MusicJobTest.StartingContextImpl.class)
public class MusicJobTest {
    /**
     * Set fresh before each test by bindLikeAPhone: service is the created controller and binder
     * is what its onBind returned.
     */
    private Application app;
    private ServiceController<MusicPlayService> service;
    private MusicPlayService.MusicPlayBinder binder;

    /**
     * Creates the service, takes its binder from onBind with a null intent, stores the instance
     * for the shadow, and registers the binder as the answer to bindService for MusicPlayService,
     * so each activity bound during a test gets this very binder.
     */
    @Before
    public void bindLikeAPhone() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicPlayService.class).create();
        binder = (MusicPlayService.MusicPlayBinder) service.get().onBind(null);
        // Must be set before any activity starts the service, because the shadow reads this field
        // at each startService call.
        StartingContextImpl.service = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayService.class), binder);
    }

    @Test
    public void relaxTrackIsDownloadedPlayedAndItsEndReported() throws Exception {
        // login returns the MainActivity that the login screen started, already set up.
        MainActivity main = login();
        main.findViewById(R.id.home_relax).performClick();
        // The relax button starts MusicPlayActivity; open builds it from that very intent.
        MusicPlayActivity a = open(shadowOf(main).getNextStartedActivity()).get();
        RecyclerView list = a.findViewById(R.id.musicList);
        AppRunner.await(() -> shown(list, 6)); // both pages of the 6 relax tracks
        assertEquals(a.getString(R.string.home_relax), text(a.findViewById(R.id.titleBar), R.id.title_text));
        View controls = a.findViewById(R.id.myView);
        assertFalse(controls.findViewById(R.id.exo_prev).isEnabled()); // nothing selected yet
        assertFalse(controls.findViewById(R.id.exo_next).isEnabled());

        // The number of progress entries the server holds before playing, so the entry this play
        // adds is found at that index at the end.
        int userId = SharedPrefsManager.getIntegerPreference(app, "preUserId", -1);
        int reported = AppRunner.Server.get().musicProgress(userId).size();
        row(list, 0).performClick();
        // Taken from the shared binder, so it is the same player the activity drives.
        ExoPlayer player = binder.getPlayer();
        // (the looper's clock may jump ahead while idling, so the track may already have ended)
        AppRunner.await(() -> player.getPlayWhenReady() && player.getDuration() > 0);
        // The download dialog was shown for the uncached track and is already dismissed once the
        // file is stored.
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载", shadowOf(download).getTitle().toString());
        assertFalse(download.isShowing());
        // The cache key is the https url on the stub server's TLS port; the stored file is
        // expected in the audio cache dir under the url's last path segment.
        String url = "https://localhost:" + AppRunner.Server.get().tlsPort() + "/media/relax-1.mp3";
        assertTrue(new File(FileUtils.getAudioCacheDir(app), "relax-1.mp3").length() > 0);
        assertTrue(DownloadUtils.isCached(app, url));

        // The foreground notification's RemoteViews are inflated into a throwaway FrameLayout so
        // its text views can be read like ordinary views.
        View note = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("林间晨曦", text(note, R.id.notify_name));
        assertEquals("放松系列", text(note, R.id.notify_desc));
        assertEquals(a.getString(R.string.home_relax), text(note, R.id.notify_type));
        assertEquals("林间晨曦", text(controls, R.id.music_name));
        // Row 0 of six is selected: prev stays disabled while next becomes enabled.
        assertFalse(controls.findViewById(R.id.exo_prev).isEnabled());
        assertTrue(controls.findViewById(R.id.exo_next).isEnabled());
        // a redraw of the selected row (a scroll, a page coming in) does not hand the track over again
        int handed = ShadowLog.getLogsForTag("MusicPlayActivity").size();
        list.getAdapter().notifyItemChanged(0);
        // 50 ms of looper time lets the rebind of row 0 run before the log is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(logged("MusicPlayActivity", "activity向service传送了数据", handed));

        // Advancing the looper by the track's duration plays it to its end, which leads to the
        // progress report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration()));
        AppRunner.await(() -> AppRunner.Server.get().musicProgress(userId).size() > reported);
        JsonObject progress = AppRunner.Server.get().musicProgress(userId).get(reported);
        // The new entry sits at the old count: track 1, finished, at 100 percent.
        assertEquals(1, progress.get("musicId").getAsInt());
        assertEquals(1, progress.get("finish").getAsInt());
        assertEquals(100.0, progress.get("progress").getAsDouble(), 0);
        assertTrue(logged("MusicPlayActivity", "MainActivity监听到了歌曲结束"));
    }

    @Test
    public void prevNextStayInsideTheListAndReopeningReattaches() throws Exception {
        login();
        // Type 1 opens the relax list directly, without going through the home screen.
        ActivityController<MusicPlayActivity> c = open(musicIntent(1));
        RecyclerView list = c.get().findViewById(R.id.musicList);
        AppRunner.await(() -> shown(list, 6));
        // Row 5 is the last of the six tracks.
        row(list, 5).performClick();
        AppRunner.await(() -> binder.getMusicIndex() == 5 && binder.getPlayer().getDuration() > 0);
        View controls = c.get().findViewById(R.id.myView);
        // At the last row prev is enabled and next is not.
        assertTrue(controls.findViewById(R.id.exo_prev).isEnabled());
        assertFalse(controls.findViewById(R.id.exo_next).isEnabled());

        // Going back one selects index 4, a track not downloaded yet.
        controls.findViewById(R.id.exo_prev).performClick();
        // the name is set as the downloaded track is prepared
        AppRunner.await(() -> text(controls, R.id.music_name).equals("午后阳光") && binder.getPlayer().getDuration() > 0);
        assertEquals(4, binder.getMusicIndex());
        assertTrue(controls.findViewById(R.id.exo_next).isEnabled());
        // Kept so that the identity check after moving forward proves no new download dialog
        // appeared.
        AlertDialog lastDownload = ShadowAlertDialog.getLatestAlertDialog();

        controls.findViewById(R.id.exo_next).performClick(); // back to the cached track: no download
        AppRunner.await(() -> text(controls, R.id.music_name).equals("山谷回声") && binder.getPlayer().getDuration() > 0);
        assertEquals(5, binder.getMusicIndex());
        assertSame(lastDownload, ShadowAlertDialog.getLatestAlertDialog());

        // Destroying the activity leaves the binder's index and play state in place for the
        // reopened screen to pick up.
        c.pause().stop().destroy();
        MusicPlayActivity again = open(musicIntent(1)).get();
        RecyclerView list2 = again.findViewById(R.id.musicList);
        // main_color is the text colour of the selected row; waiting for it on row 5 shows the
        // reopened list took the binder's index.
        int selected = again.getResources().getColor(R.color.main_color);
        AppRunner.await(() -> shown(list2, 6) && ((TextView) row(list2, 5).findViewById(R.id.music_name)).getCurrentTextColor() == selected);
        assertEquals("山谷回声", text(again.findViewById(R.id.myView), R.id.music_name));
        assertEquals(5, binder.getMusicIndex());
        assertTrue(binder.getPlayer().getPlayWhenReady());
    }

    @Test
    public void sleepScreenTitleAndMoreInfoTabs() throws Exception {
        login();
        // Type 2 is the sleep list, which has three tracks.
        MusicPlayActivity a = open(musicIntent(2)).get();
        RecyclerView list = a.findViewById(R.id.musicList);
        AppRunner.await(() -> shown(list, 3));
        assertEquals(a.getString(R.string.home_sleep), text(a.findViewById(R.id.titleBar), R.id.title_text));

        // title_right opens a dialog with three tabs; each tab button swaps the same info_content
        // text, so content is read from the decor view taken before the clicks.
        a.findViewById(R.id.title_right).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        View content = info.getWindow().getDecorView();
        assertEquals(a.getString(R.string.music_more_info_1), text(content, R.id.info_content));
        info.findViewById(R.id.info_bt_2).performClick();
        assertEquals(a.getString(R.string.music_more_info_2), text(content, R.id.info_content));
        info.findViewById(R.id.info_bt_3).performClick();
        assertEquals(a.getString(R.string.music_more_info_3), text(content, R.id.info_content));
        info.findViewById(R.id.info_close).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void setMusicUrlSkipsTheSameTrackWhileSetMusicUrl2AlwaysSwitches() throws Exception {
        String media = "localhost:" + AppRunner.Server.get().tlsPort() + "/media/";
        ExoPlayer player = binder.getPlayer();
        // A null url returns STATE_MUSIC_INVALID and leaves the index at -1, meaning nothing is
        // selected.
        assertEquals(MusicPlayActivity.STATE_MUSIC_INVALID, binder.setMusicUrl2(null, 0, 1, "a.png"));
        assertEquals(-1, binder.getMusicIndex());
        // not cached: nothing is prepared
        assertEquals(MusicPlayActivity.STATE_MUSIC_NOCACHED, binder.setMusicUrl2(media + "relax-3.mp3", 0, 1, "3.png"));
        assertEquals(ExoPlayer.STATE_IDLE, player.getPlaybackState());
        // After this download the same setMusicUrl2 call finds the track cached.
        DownloadUtils.download(app, "test", "https://" + media + "relax-3.mp3");
        // the same track again, now cached: prepared and playing
        assertEquals(MusicPlayActivity.STATE_MUSIC_CACHED, binder.setMusicUrl2(media + "relax-3.mp3", 0, 1, "3.png"));
        assertTrue(player.getPlayWhenReady());

        binder.setMusicUrl(media + "relax-4.mp3", 0, 1, "4.png"); // same type and index: ignored
        // The image url is still the one from setMusicUrl2, so the call changed nothing.
        assertEquals("3.png", binder.getMusicImageUrl());
        binder.setMusicUrl(null, 1, 1, "4.png"); // no url: ignored
        // The index is still 0 from the setMusicUrl2 call.
        assertEquals(0, binder.getMusicIndex());
        binder.setMusicUrl(media + "relax-4.mp3", 0, 2, "4.png"); // other type: switches
        // Type 2 differs from the current type 1, so the call switches even at the same index 0.
        assertEquals(2, binder.getMusicPlayingType());
        assertEquals("4.png", binder.getMusicImageUrl());
    }

    @Test
    public void refusedDownloadIsNotCached() throws Exception {
        String missing = "https://localhost:" + AppRunner.Server.get().tlsPort() + "/media/none.mp3";
        // none.mp3 is a path the stub server refuses; the failed download must leave no cache
        // entry.
        DownloadUtils.download(app, "test", missing);
        assertFalse(DownloadUtils.isCached(app, missing));
    }

    @Test
    public void focusLossPausesAndGainResumes() throws Exception {
        String url = "localhost:" + AppRunner.Server.get().tlsPort() + "/media/relax-2.mp3";
        DownloadUtils.download(app, "test", "https://" + url);
        ExoPlayer player = binder.getPlayer();
        // Playing the cached track requests audio focus; the shadow keeps that request's listener,
        // which the test then calls by hand.
        assertEquals(MusicPlayActivity.STATE_MUSIC_CACHED, binder.setMusicUrl2(url, 0, 1, null));
        AudioManager audio = (AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); // ignored
        assertTrue(player.getPlayWhenReady());
        // A permanent loss pauses and abandons focus through the same listener that was
        // registered.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.getPlayWhenReady());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());

        // focus refused: the track is prepared but does not start
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // Index 1 makes this a different track from the one already prepared.
        assertEquals(MusicPlayActivity.STATE_MUSIC_CACHED, binder.setMusicUrl2(url, 1, 1, null));
        assertFalse(player.getPlayWhenReady());
    }

    /**
     * Logs in as the demo account, then builds MainActivity from the intent that LoginActivity
     * started.
     */
    private MainActivity login() throws Exception {
        LoginActivity login = AppRunner.login("13800000000", "123456");
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static ActivityController<MusicPlayActivity> open(Intent intent) {
        // setup runs create, start, resume and makes the activity visible.
        return Robolectric.buildActivity(MusicPlayActivity.class, intent).setup();
    }

    /**
     * The activity reads musicType from a Bundle stored under the extra "bundle"; in these tests 1
     * is relax with 6 tracks and 2 is sleep with 3.
     */
    private Intent musicIntent(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("musicType", type);
        return new Intent(app, MusicPlayActivity.class).putExtra("bundle", bundle);
    }

    /** The list holds n rows and has laid them out. */
    private static boolean shown(RecyclerView list, int n) {
        // Requiring a holder at the last position checks that the rows are laid out and not only
        // counted; a count of 6 with no holder yet at position 5 gives false.
        return list.getAdapter().getItemCount() == n && list.findViewHolderForAdapterPosition(n - 1) != null;
    }

    private static View row(RecyclerView list, int position) {
        // Throws NullPointerException if that row is not laid out, so callers wait with shown
        // first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean logged(String tag, String message) {
        return logged(tag, message, 0);
    }

    /** Whether the tag logged the message at or after the index-th of its lines. */
    private static boolean logged(String tag, String message, int from) {
        // from must not exceed the number of lines, or subList throws.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        for (ShadowLog.LogItem item : items.subList(from, items.size())) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ContextImpl that also hands each start of MusicPlayService to the test's service, posted on
     * the main looper as a phone does: before the connection of a bind made after the start.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class StartingContextImpl extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow instances; bindLikeAPhone sets it for each
         * test.
         */
        static MusicPlayService service;

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            // Read now, so the posted call goes to the service that was current at start time even
            // if the field changes later.
            MusicPlayService s = service;
            // Only starts aimed at MusicPlayService are forwarded; the intent needs an explicit
            // component for this check.
            if (MusicPlayService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every forwarded start reaches onStartCommand with flags 0 and start id 1.
                new Handler(Looper.getMainLooper()).post(() -> s.onStartCommand(intent, 0, 1));
            }
            // The normal shadow start still runs, so Robolectric records the start as usual.
            return super.startService(intent);
        }
    }
}
