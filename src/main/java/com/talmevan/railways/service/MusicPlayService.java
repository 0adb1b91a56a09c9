/*
 * Plays audio in an Android service that clients both start and bind to, and it keeps one
 * ExoPlayer for the life of the service. A client sends track metadata in a start command and then
 * passes a URL through the binder. The service stores the URL, posts a foreground notification
 * built from the stored metadata, and reads the stream through an HttpProxyCacheServer before it
 * prepares the player. Playback begins only when audio focus is granted, and focus changes pause
 * or resume it. When a track reaches its end, the player listener posts a completion record for
 * the track id set through the binder.
 */
package com.talmevan.railways.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.app.RailwayApplication;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.MusicService;
import com.talmevan.railways.network.request.model.MusicProgressReqBody;
import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.ui.MusicPlayActivity;
import com.talmevan.railways.utils.DateUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 使用本地服务播放音乐
 */

public class MusicPlayService extends Service {
    private static final String TAG = "MusicPlayService";

    private static final int TIME = 3000;

    /**
     * activity是否刚被创建
     */
    private boolean isActivityOnCreated = true;

    /**
     * Type of the loaded track, set only by the binder's setMusicUrl methods. Together with
     * musicIndex it decides whether setMusicUrl treats a request as the track already loaded.
     */
    private int isPlayingMusicType;
    private int musicId;
    /**
     * Type sent by the client in the start command. It is kept apart from isPlayingMusicType, and
     * the binder returns both so callers can tell them apart.
     */
    private int musicType;
    /**
     * -1 means no track is loaded yet, and onDestroy sets it back. From this start value, a first
     * setMusicUrl call with index 0 fails the same-position test and loads the URL.
     */
    private int musicIndex = -1;
    private int userId;

    private String musicUrl;
    /**
     * Local proxy address of the current track, written by cacheWithPlay and cacheWithPause and
     * reused by playMusic.
     */
    private String proxyUrl;
    private String musicName;
    private String musicDesc;
    private String imageUrl;
    private String token, date;

    private Context context;
    /**
     * One binder instance goes to every client from onBind, so all bound clients read and change
     * the same service state.
     */
    private MusicPlayBinder binder = new MusicPlayBinder();
    /**
     * Created once in onCreate and released in onDestroy; each new track re-prepares this same
     * instance.
     */
    private SimpleExoPlayer mPlayer;
    private AudioManager audioManager;
    private MediaSource mediaSource;
    private PlayerEventListener playerEventListener;

    /**
     * Cache server taken from the application; streams are read through it so played tracks can be
     * kept locally.
     */
    private HttpProxyCacheServer proxy;
    private RailwayApplication railwayApplication;

    /**
     * 播放器的其他控制操作
     * 用来获取播放器的状态和播放来源信息
     */
    public class MusicPlayBinder extends Binder {

        public ExoPlayer getPlayer() {
            return mPlayer;
        }

        /**
         * Holds the result of the last start command that carried extras: true when it set the
         * "null" flag, false otherwise. It starts as true.
         */
        public boolean getIsActivityCreated() {
            return isActivityOnCreated;
        }

        public int getMusicType() {
            return musicType;
        }

        public int getMusicPlayingType() {
            return isPlayingMusicType;
        }

        public String getMusicName() {
            return musicName;
        }

        public String getMusicImageUrl() {
            return imageUrl;
        }

        public int getMusicIndex() {
            return musicIndex;
        }

        /**
         * Only stores the id. The track-end upload reads it, so it must be set for a track before
         * that track finishes.
         */
        public void setMusicId(int musicId) {
            MusicPlayService.this.musicId = musicId;
        }

        /**
         * 根据客户端传送过来的URL更换播放器的播放歌曲
         */
        public void setMusicUrl(String url, int index, int musicType, String imageUrl) {

            // A repeat of the loaded type and index is only logged, so opening the current track
            // again does not restart it. The URL is not compared.
            if (musicType == isPlayingMusicType && index == musicIndex) {
                Log.d(TAG, "是相同位置的，musicType=" + musicType + "isPlayingType:" + isPlayingMusicType);
            } else {
                // A null URL for a new position returns before any field changes, so the previous
                // track and its state stay as they were.
                if (url == null)
                    return;
                //如果是新的URL，则更新地址，音乐序号，音乐图片地址以及音乐类型
                musicUrl = url;
                musicIndex = index;
                MusicPlayService.this.imageUrl = imageUrl;
                isPlayingMusicType = musicType;

                /**
                 * 当开始播放一首歌时，更新notification，并在notification中显示当前播放音乐的信息
                 */
                Notification notification;

                Notification.Builder builder = new Notification.Builder(context);

                Intent intent = new Intent(context, MusicPlayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("musicType", isPlayingMusicType);//将正在播放的音乐的类型传过去
                Log.d(TAG, "我塞进去了一个正在播放的类别" + isPlayingMusicType);

                Log.d(TAG, "isPlayingMusicType" + isPlayingMusicType);

                intent.putExtra("bundle", bundle);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
                // its extras. Tapping the notification therefore opens the player screen with the
                // latest playing type.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.mipmap.logo_launcher);
                notification = builder.build();

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_music_fore);
                // Name and description come from the last start command, not from this call. The
                // client must send them through onStartCommand before it switches tracks, or the
                // text will not match the new track.
                remoteViews.setTextViewText(R.id.notify_name, musicName);
                remoteViews.setTextViewText(R.id.notify_desc, musicDesc);

                // Only the relax and sleep types get a label; any other type leaves the layout's
                // own text in place.
                if (isPlayingMusicType == Constant.MUSIC_TYPE_RELAX)
                    remoteViews.setTextViewText(R.id.notify_type, getResources().getString(R.string.home_relax));
                else if (isPlayingMusicType == Constant.MUSIC_TYPE_SLEEP)
                    remoteViews.setTextViewText(R.id.notify_type, getResources().getString(R.string.home_sleep));
                notification.contentView = remoteViews;
                // Id 1 is reused on every call, so each new track replaces the same notification
                // and keeps the service in the foreground.
                MusicPlayService.this.startForeground(1, notification);

                Log.d(TAG, "This is a new music." + "PlayingType" + musicType);
                // The cached or not-cached result is dropped here; setMusicUrl2 returns it to the
                // caller.
                cacheWithPause();
            }
        }

        /**
         * Works like setMusicUrl but skips the same-position check, so the same type and index
         * reload and restart the track. Returns STATE_MUSIC_INVALID for a null URL, otherwise the
         * state from cacheWithPause.
         */
        public int setMusicUrl2(String url, int index, int musicType, String imageUrl) {
            if (url == null) {
                return MusicPlayActivity.STATE_MUSIC_INVALID;
            }
            //如果是新的URL，则更新地址，音乐序号，音乐图片地址以及音乐类型
            musicUrl = url;
            musicIndex = index;
            MusicPlayService.this.imageUrl = imageUrl;
            isPlayingMusicType = musicType;

            /**
             * 当开始播放一首歌时，更新notification，并在notification中显示当前播放音乐的信息
             */
            Notification notification;

            Notification.Builder builder = new Notification.Builder(context);

            Intent intent = new Intent(context, MusicPlayActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("musicType", isPlayingMusicType);//将正在播放的音乐的类型传过去

            Log.d(TAG, "我塞进去了一个正在播放的类别" + isPlayingMusicType);

            Log.d(TAG, "isPlayingMusicType" + isPlayingMusicType);

            intent.putExtra("bundle", bundle);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.mipmap.logo_launcher);
            notification = builder.build();

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_music_fore);
            remoteViews.setTextViewText(R.id.notify_name, musicName);
            remoteViews.setTextViewText(R.id.notify_desc, musicDesc);

            if (isPlayingMusicType == Constant.MUSIC_TYPE_RELAX)
                remoteViews.setTextViewText(R.id.notify_type, getResources().getString(R.string.home_relax));
            else if (isPlayingMusicType == Constant.MUSIC_TYPE_SLEEP)
                remoteViews.setTextViewText(R.id.notify_type, getResources().getString(R.string.home_sleep));
            notification.contentView = remoteViews;
            MusicPlayService.this.startForeground(1, notification);

            Log.d(TAG, "This is a new music." + "PlayingType" + musicType);

            // When the track is not cached, the fields and notification already describe the new
            // track, but the player still holds its earlier source.
            return cacheWithPause();

        }
    }

    /**
     * Prepares and starts the current URL through the proxy whether or not it is cached. The toast
     * only reports the cache state, and an uncached track streams through the proxy.
     */
    private void cacheWithPlay() {
        proxyUrl = proxy.getProxyUrl("https://" + musicUrl, true);
        if (proxy.isCached(musicUrl)) {
            Toast.makeText(this, "已缓存", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "未缓存", Toast.LENGTH_LONG).show();
        }
        Uri uri = Uri.parse(proxyUrl);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "exoPlayerTest"));
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        mPlayer.prepare(mediaSource);
        play();
    }

    /**
     * A cached track is prepared and started at once. An uncached one returns STATE_MUSIC_NOCACHED
     * before the player is touched.
     */
    private int cacheWithPause() {
        proxyUrl = proxy.getProxyUrl("https://" + musicUrl, true);
        Log.d(TAG, "到底缓没缓存" + proxy.isCached(musicUrl));
        if (proxy.isCached(musicUrl)) {
            Toast.makeText(this, "已缓存", Toast.LENGTH_LONG).show();
        } else {
            return MusicPlayActivity.STATE_MUSIC_NOCACHED;
        }
        Uri uri = Uri.parse(proxyUrl);

        Log.d(TAG, "" + uri);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "exoPlayerTest"));
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        // prepare replaces the source the player held, so any previous track stops here.
        mPlayer.prepare(mediaSource);
        // play only starts output when audio focus is granted, but STATE_MUSIC_CACHED is returned
        // either way.
        play();
        return MusicPlayActivity.STATE_MUSIC_CACHED;
    }

    /**
     * Uses the proxyUrl left by the last cache method without working it out again, so it must run
     * after one of them. It does nothing when the track is not cached.
     */
    private void playMusic() {
        if (proxy.isCached(musicUrl)) {
            Toast.makeText(this, "已缓存", Toast.LENGTH_LONG).show();
        } else {
            return;
        }
        Uri uri = Uri.parse(proxyUrl);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "exoPlayerTest"));
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        mPlayer.prepare(mediaSource);
        play();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service 创建了Create");
        // The service itself serves as the context for notifications, data sources and toasts.
        context = this;
        playerEventListener = new PlayerEventListener();
        railwayApplication = (RailwayApplication) getApplication();
        proxy = RailwayApplication.getProxy(this);

        //实例化exoPlayer播放器
        mPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), new DefaultTrackSelector()
                , new DefaultLoadControl());
        // The listener is attached before any track is prepared, so the end of the very first
        // track is also reported.
        mPlayer.addListener(playerEventListener);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "service 开始了StartCommand");
        // START_STICKY is passed in the flags position; the method returns whatever the base
        // Service returns.
        int command = super.onStartCommand(intent, START_STICKY, startId);
        // A null intent, such as one from a system restart, or an intent without extras leaves
        // every field unchanged.
        Bundle bundle;
        //得到传递过来的信息，信息中包括当前播放器的音乐类型
        if ((bundle = intent != null ? intent.getExtras() : null) != null) {
            //判断是否被activiy的oncreat()初始化
            if (bundle.getBoolean("null")) {
                // The "null" flag marks a start from a newly created activity. In that case
                // musicType, name and description are not read, and their earlier values stay.
                Log.d(TAG, "activity刚被创建");
                isActivityOnCreated = true;
            } else {
                Log.d(TAG, "activity不是刚被创建");
                musicType = bundle.getInt("musicType");
                // The defaults fill in name and description when these keys are missing from the
                // bundle.
                musicName = bundle.getString("musicName", "音乐名字");
                musicDesc = bundle.getString("musicDesc", "音乐描述");
                isActivityOnCreated = false;
            }
        } else {
            Log.d(TAG, "bundle一直是空的");
        }

        return command;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlayer.release();
        // Giving up focus after release lets other apps take the audio output.
        audioManager.abandonAudioFocus(focusChangeListener);
        musicIndex = -1;
        Log.d(TAG, "service Destroy");
    }

    private void play() {
        // Playback starts only if the focus request is granted; otherwise the prepared track stays
        // silent.
        if (mPlayer != null && requestFocus()) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    private void pause() {
        if (mPlayer != null) {
            // Pausing keeps the focus registration, so a later gain can resume through the
            // listener.
            mPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * 音频焦点变化的回调事件
     */
    AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "音频焦点发生变化");
            // A transient loss pauses and keeps the registration, so a later gain resumes. A
            // permanent loss gives up focus before pausing. Other codes, such as the ducking
            // variant, are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // play asks for focus again before it resumes.
                play();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(focusChangeListener);
                pause();
            }
        }
    };

    /**
     * Asks for full, not transient, focus on the music stream. Returns true only when focus is
     * granted at once.
     */
    private boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(focusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * 播放完成后的行为
     */
    private class PlayerEventListener implements ExoPlayer.EventListener {

        /**
         * Only onPlayerStateChanged does anything; the other callbacks have empty bodies.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "service监听到了歌曲状态变化" + playbackState);
            //只有当音乐结束时才上传进度
            if (playbackState == ExoPlayer.STATE_ENDED) {
                //音乐播放结束时放弃焦点
                audioManager.abandonAudioFocus(focusChangeListener);
                // Focus is given up before the upload because playback has finished.
                Log.d(TAG, "service监听到了歌曲结束");

                // Token and user id are read again at each track end; a missing user id gives -1.
                token = SharedPrefsManager.getStringPreference(MusicPlayService.this, "preToken");
                userId = SharedPrefsManager.getIntegerPreference(MusicPlayService.this, "preUserId", -1);
                date = DateUtils.getTime();
                // The body sends the id last given to setMusicId (0 if it was never called), the
                // fixed values 1 and 100.0, and the current time.
                MusicProgressReqBody musicProgressReqBody = new MusicProgressReqBody(token,
                        userId, musicId, 1, 100.0, date);

                Gson gson = new Gson();
                String json = gson.toJson(musicProgressReqBody);

                // Sent as a raw JSON body, so Gson's field names are the names on the wire. The
                // call runs asynchronously, and its result only produces a toast and a log entry.
                MusicService musicService = RetrofitClient.getInstance().create(MusicService.class);
                musicService.postMusicProgress(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json))
                        .enqueue(new RequestListener<BaseResponse>() {
                            @Override
                            protected void onSuccess(BaseResponse response) {
                                // Only code 200 counts as success. Other codes reach onSuccess
                                // too, because that callback handles server replies, not transport
                                // errors.
                                if (response.code == Constant.REQUEST_CODE_200) {
                                    Log.d(TAG, "音乐听完上传成功");
                                    Toast.makeText(MusicPlayService.this, "听完音乐上传成功", Toast.LENGTH_LONG).show();
                                } else {
                                    // Codes 401, 403 and 404 show the server's message; any other
                                    // code shows a generic retry message.
                                    switch (response.code) {
                                        case Constant.REQUEST_CODE_401:
                                        case Constant.REQUEST_CODE_403:
                                        case Constant.REQUEST_CODE_404:
                                            Toast.makeText(MusicPlayService.this, response.msg + "", Toast.LENGTH_LONG).show();
                                            Log.d(TAG, response.code + "错误信息" + response.msg);
                                            break;
                                        default:
                                            Log.d(TAG, response.code + response.msg);
                                            Toast.makeText(MusicPlayService.this, "请求失败，请稍后重试", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            protected void onFailure(String message) {
                                // Runs on a transport failure. Nothing is retried, so this track
                                // end is not reported again.
                                Toast.makeText(MusicPlayService.this, "音乐进度上传失败" + message, Toast.LENGTH_LONG).show();
                                Log.d(TAG, "音乐进度上传失败，错误信息" + message);
                            }
                        });
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity() {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }
    }
}
