/*
 * Shows a paged list of tracks for the music type passed in the starting intent's "bundle" extra,
 * and hands the chosen track to MusicPlayService. Pages come from a Retrofit call and are appended
 * to musicBodyList, and scrolling to the bottom asks for the next page while hasNext is set and no
 * call is pending. Selecting a row, or pressing previous or next, only changes selPosition and
 * redraws the list; the redraw of the selected row then stores that track's URL, id, name and
 * image and rebinds the service with them. On connection, the state the service returns decides
 * whether playback details are shown at once or a download thread runs first, whose finish is
 * posted back to mHandler.
 */
package com.talmevan.railways.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.MusicService;
import com.talmevan.railways.network.request.model.MusicListRequestBody;
import com.talmevan.railways.network.response.MusicListResponse;
import com.talmevan.railways.network.response.model.MusicListResponseBody;
import com.talmevan.railways.service.MusicPlayService;
import com.talmevan.railways.ui.view.CustomMusicDialog;
import com.talmevan.railways.ui.view.CustomPlaybackControlView;
import com.talmevan.railways.ui.view.CustomRecyclerView;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * 展示放松或睡眠的音乐ui
 */
public class MusicPlayActivity extends BaseActivity implements CustomPlaybackControlView.EndedListener{
    private static final String TAG = "MusicPlayActivity";
    /**
     * Message code the download thread sends to mHandler once DownloadUtils.download returns,
     * whether or not the file arrived.
     */
    private static final int MUSIC_DOWN_FINISH = 0;
    /**
     * Last page number the server reported; the next request asks for pageNow + 1.
     */
    private int pageNow;
    /**
     * The server's hasNextPage flag from the latest page; false stops further page requests.
     */
    private boolean hasNext;
    /**
     * True from the moment a list request is enqueued until its success or failure callback runs.
     */
    private boolean loading;
    /**
     * -1 means no row is selected, and onBindViewHolder then skips both highlighting and the
     * previous/next button state.
     */
    private int selPosition = -1; //存储选中的音乐的位置
    private CustomRecyclerView recyclerView;
    private MusicAdapter musicAdapter;
    /**
     * The same list instance backs MusicAdapter; pages are only appended to it.
     */
    private List<MusicListResponseBody.MusicBody> musicBodyList;
    private CustomTitleBar titleBar;
    private CustomPlaybackControlView playbackControlView; //暂停，快进等播放控件
    /**
     * Picks the title and is sent both to the service and, as the first-level type, in every list
     * request.
     */
    private int musicType;
    public static final int STATE_MUSIC_INVALID = 0; //代表当前音乐播放状态无效
    public static final int STATE_MUSIC_CACHED = 1; //代表当前音乐处于已经缓存状态
    public static final int STATE_MUSIC_NOCACHED = 2; //代表当前音乐处于未缓存状态，正在下载
    private String targetUrl;
    /**
     * Set on the first bind and never cleared, so each later bind first unbinds the previous
     * connection, and onDestroy unbinds too.
     */
    private boolean bindFlag = false; //代表是否一直调用bindService
    private MusicPlayService.MusicPlayBinder musicPlayBinder;
    /**
     * Stays null unless a download has been started.
     */
    private AlertDialog dialog = null;
    /**
     * Android delivers these callbacks on the main thread, after onCreate has returned.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            musicPlayBinder = (MusicPlayService.MusicPlayBinder)iBinder; //拿到回调
            // If the service says an activity was already created and it is playing this same
            // music type, the view only reattaches to the existing player and restores the row
            // that was playing; otherwise the stored track is passed on.
            if(musicPlayBinder.getIsActivityCreated()){
                if(musicType == musicPlayBinder.getMusicPlayingType()){
                    if(musicPlayBinder.getPlayer()!=null){
                        playbackControlView.setPlayer(musicPlayBinder.getPlayer());
                        selPosition = musicPlayBinder.getMusicIndex();

                        musicAdapter.notifyDataSetChanged();
                    }
                }
            }else {
                Log.d(TAG, "activity向service传送了数据");
                if(musicPlayBinder.getPlayer()!=null){
                    playbackControlView.setPlayer(musicPlayBinder.getPlayer());
                    // result is compared with the STATE_MUSIC_* constants; STATE_MUSIC_INVALID
                    // matches neither branch below, so no name or disc image is set.
                    int result = musicPlayBinder.setMusicUrl2(targetUrl,selPosition,musicType,imageUrl);
                    if(result == STATE_MUSIC_NOCACHED){
                        Toast.makeText(MusicPlayActivity.this,"现在开始下载...",Toast.LENGTH_LONG).show();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MusicPlayActivity.this);
                        dialog = dialogBuilder.create();
                        dialog.setTitle("下载");
                        dialog.setMessage("正在下载歌曲"
                                + DownloadUtils.generateMusicName(targetUrl)
                                + "\n请不要退出,否则将终止下载");
                        // The user cannot dismiss it while downloading; the handler makes it
                        // cancelable again only when the file is still not cached.
                        dialog.setCancelable(false);
                        dialog.show();
                        new downloadThread().start(); //开始下载
                    }
                    if(result == STATE_MUSIC_CACHED){ //如果已经处于缓存状态
                        // Id, name and image come from the fields bindMusicService stored for this
                        // track.
                        musicPlayBinder.setMusicId(musicId); //设置id
                        playbackControlView.setMusicName(musicName);
                        playbackControlView.setDiscMove(MusicPlayActivity.this,imageUrl);
                    }
                }
            }
            // Only logs whether both a player and a track exist.
            if(musicPlayBinder.getPlayer()!=null && targetUrl!=null){
                Log.d(TAG, "player已经初始化"+targetUrl);
            }else {
                Log.d(TAG, "player暂未初始化"+targetUrl);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    }; //创建服务连接对象




    private ScrollView scrollView;
    private View nothingView;
    /**
     * Id, name and image of the track last handed to the service, stored together with targetUrl
     * in bindMusicService.
     */
    private int musicId;
    private String musicName;
    private String imageUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        pageNow = 1;
        hasNext = true;
        bindFlag = false;
        // The starting intent must carry a "bundle" extra; a missing musicType key reads as 0.
        musicType = getIntent().getBundleExtra("bundle").getInt("musicType");
        Log.d(TAG, "刚启动的时候，得到的musicType"+musicType);
        initTitleBar();
        playbackControlView =  findViewById(R.id.myView);
        playbackControlView.setPrevClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's enabled state is set in onBindViewHolder from selPosition; the
                // redraw then hands the newly selected row to the service.
                selPosition = selPosition - 1;
                musicAdapter.notifyDataSetChanged();
            }
        }); //设置上一首
        playbackControlView.setEndedListener(MusicPlayActivity.this);
        playbackControlView.setNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selPosition = selPosition + 1;
                musicAdapter.notifyDataSetChanged();
            }
        }); //设置下一首

        // Shown in place of the list when a page request fails or returns a non-200 code.
        nothingView = findViewById(R.id.nothing);
        //启动服务
        initService();

        playbackControlView.myShow();
        playbackControlView.setShowTimeoutMs(0);
        musicBodyList = new ArrayList<>();


        recyclerView = findViewById(R.id.musicList);
        scrollView = findViewById(R.id.scrollView);
        // Starts the page at the top, since the list sits inside this scroll view.
        scrollView.smoothScrollTo(0,0);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        musicAdapter = new MusicAdapter(musicBodyList);
        recyclerView.setAdapter(musicAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d(TAG, "isSlideToBottom:"+isSlideToBottom(recyclerView));
                // Called on every scroll event; slideBottom and its loading flag keep this from
                // requesting the same page twice.
                slideBottom(isSlideToBottom(recyclerView));
            }
        });


        // First page; later pages come only from scrolling to the bottom.
        getMusicList(pageNow);
        // Built on the main thread, so handleMessage runs there even though the download thread
        // sends the message. It is assigned before any download can start, because downloads begin
        // only in onServiceConnected.
        mHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                if(msg.what == MUSIC_DOWN_FINISH){
                    Log.d(TAG, "到底这就接到消息了？？？？");
                    // Success is judged by whether the file is now in the cache, not by anything
                    // the thread reports.
                    if(DownloadUtils.isCached(MusicPlayActivity.this,targetUrl)){
                        if(dialog!=null){
                            dialog.dismiss();
                        }
                        musicPlayBinder.setMusicId(musicId); //设置id
                        playbackControlView.setMusicName(musicName);
                        playbackControlView.setDiscMove(MusicPlayActivity.this,imageUrl);
                        // The track is handed to the service again now that the file is cached.
                        musicPlayBinder.setMusicUrl2(targetUrl,selPosition,musicType,imageUrl);
                    }else {
                        if(dialog!=null){
                            dialog.setMessage("下载失败"
                                    + DownloadUtils.generateMusicName(targetUrl));
                            dialog.setCancelable(true);
                        }
                    }
                }
            }
        };
    }
    /**
     * Called with the result of isSlideToBottom on every scroll; requests pageNow + 1 only while
     * the server reports more pages.
     */
    private void slideBottom(boolean slideToBottom) {
        if(slideToBottom){
            if(hasNext){
                Log.d(TAG, "应该获取更多的列表了");
                // one page at a time: none is asked for while a reply is pending
                if(!loading){
                    getMusicList(pageNow+1);
                }
            }else {
                Log.d(TAG, "没有更多了");
            }

        }
    }

    /**
     * Starts the service as a started service and then binds with no track, so onServiceConnected
     * can pick up a track that is already playing.
     */
    private void initService() {
        Intent service = new Intent(this, MusicPlayService.class);
        startService(service);
        bindMusicService(null); //null 表示没有新的音频进入播放服务
    }

    private void initTitleBar() {
        titleBar = findViewById(R.id.titleBar);
        // Any other musicType leaves the title bar text unchanged.
        if(musicType==Constant.MUSIC_TYPE_SLEEP){
            titleBar.setTitleText(getResources().getString(R.string.home_sleep));
        }else if(musicType==Constant.MUSIC_TYPE_RELAX){
            titleBar.setTitleText(getResources().getString(R.string.home_relax));
        }
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreInfo();
            }
        });
    }

    /**
     * Packs the music type and, for a non-null track, its name, description and URL into the
     * intent, and records that track's URL, id, image and name for later use by the connection and
     * download code. On the first call bindFlag is false, so it is set and nothing is unbound; on
     * every later call the old connection is unbound before startService and bindService run again
     * with the new extras.
     */
    private void bindMusicService(MusicListResponseBody.MusicBody musicBody) {
        Intent bindIntent = new Intent(this,MusicPlayService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("musicType",musicType);
        if(musicBody == null){
            bundle.putBoolean("null", true);
        }else {
            bundle.putBoolean("null", false);
            bundle.putInt("musicType",musicType);
            bundle.putString("musicName",musicBody.getName());
            bundle.putString("musicDesc",musicBody.getRecord());
            bundle.putString("musicUrl",musicBody.getMusicUrl());
            this.targetUrl = musicBody.getMusicUrl();
            this.musicId = musicBody.getId();
            this.imageUrl = musicBody.getImgUrl();
            this.musicName = musicBody.getName();


        }
        bindIntent.putExtras(bundle);
        if(bindFlag){
            unbindService(mConn);
        }
        if(!bindFlag){
            bindFlag = true; //首次调用bindService(有startcommond调用,or没有)
        }
        startService(bindIntent);
        bindService(bindIntent,mConn,Context.BIND_AUTO_CREATE);

    }

    private void initAudioCache(MusicListResponseBody.MusicBody musicBody) {
        Log.d(TAG, "initAudioCache");
        bindMusicService(musicBody);
    }

    /**
     * Shows the info dialog with a width of 87.73% of the screen, for example 1080 px wide gives
     * (int) 947.484 = 947 px.
     */
    private void showMoreInfo() {
        CustomMusicDialog customMusicDialog = new CustomMusicDialog(this);
        customMusicDialog.setCanceledOnTouchOutside(false);
        customMusicDialog.show();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // The window attributes are changed after show(), once the dialog's window exists.
        WindowManager.LayoutParams layoutParams = customMusicDialog.getWindow().getAttributes();
        layoutParams.width = (int) (width*0.8773);
        customMusicDialog.getWindow().setAttributes(layoutParams);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so a stale selection is not kept with this instance.
        selPosition = -1;
        // Unbinds only if bindMusicService has bound at least once; the started service itself is
        // not stopped here.
        if(bindFlag){
            unbindService(mConn);
        }
    }

    /**
     * 实现 EndedListener 接口 音乐结束要做啥
     */
    @Override
    public void musicEnd(){
        Log.d(TAG,"MainActivity监听到了歌曲结束");
    }

    /**
     * Builds the request from the stored token, user id (-1 if none is stored), mechanism code,
     * the music type and the page index, sends it as a JSON body, and hands the reply to
     * dealMusicList.
     */
    private void getMusicList(int index) {
        String userToken = SharedPrefsManager.getStringPreference(this,"preToken");
        int userId = SharedPrefsManager.getIntegerPreference(this,"preUserId",-1);

        int firstType = musicType; //获得一级的标签
        String mechanismCode = SharedPrefsManager.getStringPreference(this,"preMechanismCode");
        MusicListRequestBody musicListRequestBody = new MusicListRequestBody(userToken,userId,firstType,mechanismCode,index);
        String requestString = new Gson().toJson(musicListRequestBody);
        BLog.i(TAG,"getMusicList&userId=" + userId + ",page=" + index);
        // Set before enqueueing so scroll events arriving while the call is pending do not start
        // another request.
        loading = true;

        Call<MusicListResponse> call = RetrofitClient.getInstance().create(MusicService.class)
                .getMusicList(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestString));

        call.enqueue(new RequestListener<MusicListResponse>() {
            @Override
            protected void onSuccess(MusicListResponse response) {
                loading = false;
                BLog.i(TAG,"getMusicList&" + new Gson().toJson(response));
                // Only code 200 appends items. Any other code hides the whole list and shows the
                // empty view, even if earlier pages were loaded; a failure does so only before any.
                if (response.code == Constant.REQUEST_CODE_200) {
                    MusicListResponseBody musicListResponseBody = response.data;
                    dealMusicList(musicListResponseBody);
                    Log.d(TAG, "音乐列表"+musicListResponseBody.toString());
                } else {
                    showRequestError(TAG,response);
                    scrollView.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFailure(String error) {
                loading = false;
                showReqFailure(TAG,"getMusicList",error);
                // rows already loaded stay shown
                if(musicBodyList.isEmpty()){
                    scrollView.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Takes the page number and hasNextPage from the reply, so a reply with pageNum 3 makes the
     * next scroll request page 4, then appends every item and redraws the whole list.
     */
    private void dealMusicList(MusicListResponseBody musicListResponseBody) {
        pageNow = musicListResponseBody.pageNum;
        hasNext = musicListResponseBody.hasNextPage;
        for(MusicListResponseBody.MusicBody musicBody:musicListResponseBody.list){
            musicBodyList.add(musicBody);
            Log.d(TAG, musicBody.toString());
        }
        musicAdapter.notifyDataSetChanged();
    }

    /**
     * Binds musicBodyList rows, and also drives playback from the selected row: binding it
     * highlights the row, hands a new track to the service, and enables or disables the previous
     * and next buttons.
     */
    public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {
        private List<MusicListResponseBody.MusicBody> musicList;
        public MusicAdapter(List<MusicListResponseBody.MusicBody> musicList){
            this.musicList = musicList;
        }

        public  class ViewHolder extends RecyclerView.ViewHolder{ //包含一个view的子布局，也就是将会展示列表的子项
            //            整个子视图
            View musicView;
            //            子视图中的图片
            NetworkImageView imageView;
            //            子视图中的TextView
            TextView nameView;
            TextView descView;

            public ViewHolder(View view) {
                super(view);
                this.musicView = view;
                imageView = view.findViewById(R.id.music_picture);
                nameView = view.findViewById(R.id.music_name);
                descView = view.findViewById(R.id.music_desc);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
//            inflate的第三个参数规定是否直接挂载到父布局中
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_list,parent,false);
            ViewHolder viewHolder = new ViewHolder(view);

            //处理点击事件 on 子布局
            viewHolder.musicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the row that is already selected does nothing; any other row
                    // becomes selected through the position stored in its tag.
                    int position = viewHolder.getAdapterPosition();
                    if(position==selPosition){

                    }else {
                        selPosition = Integer.parseInt(v.getTag().toString()) ;
                        // A full redraw is needed so the old row loses its highlight and the new
                        // row's bind hands its track to the service.
                        notifyDataSetChanged();
                    }

                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Reads musicBodyList, which is the same list instance held as musicList.
            MusicListResponseBody.MusicBody musicBody = musicBodyList.get(position);
            holder.nameView.setText(musicBody.getName());
            holder.descView.setText(musicBody.getRecord());
            // Stores the position so the click listener can read it back.
            holder.musicView.setTag(position);

            setNetImage(holder.imageView,musicBody.getImgUrl());
            if(selPosition!=-1){
                Log.d(TAG, "selPosition="+selPosition+"  position="+position);
                if(selPosition==position){
                    holder.nameView.setTextColor(getResources().getColor(R.color.main_color));
                    Log.d(TAG, "name"+musicBody.getName());
                    //选中项交给播放服务
                    // Only a track other than the one handed over last, so a redraw of the row
                    // does not rebind the service.
                    if(targetUrl == null || !targetUrl.equals(musicBody.getMusicUrl())){
                        initAudioCache(musicBody);
                    }
                }else {
                    holder.nameView.setTextColor(getResources().getColor(R.color.music_name_black));
                }
                // Previous is enabled from the second row on; for example with 5 rows, selPosition
                // 0 disables it and 1 to 4 enable it.
                if(selPosition>=1){
                    playbackControlView.setPrevEnable(true);
                }else {
                    playbackControlView.setPrevEnable(false);
                }
                // Next is enabled up to the second-to-last row; with 5 rows, selPosition 0 to 3
                // enable it and 4 disables it.
                if(selPosition<=musicList.size()-2) {
                    playbackControlView.setNextEnable(true);

                }else {
                    playbackControlView.setNextEnable(false);
                }
            }else {
                Log.d(TAG, "  selposition"+selPosition);
            }



        }

        @Override
        public int getItemCount() {
            return musicList.size();
        }

    }

    /**
     * Runs the blocking download off the main thread and then reports to mHandler; it reads
     * targetUrl when run() starts.
     */
    class downloadThread extends Thread{
        @Override
        public void run() {
            DownloadUtils.download(MusicPlayActivity.this,TAG,"https://"+targetUrl);
            Message message = new android.os.Message();
            message.what = MUSIC_DOWN_FINISH;
            mHandler.sendMessage(message);

        }
    }

    /**
     * Assigned in onCreate and used by downloadThread to get back to the main thread.
     */
    private Handler mHandler;

}
