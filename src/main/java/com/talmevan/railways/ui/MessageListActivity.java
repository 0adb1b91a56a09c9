/*
 * Lists message boards page by page and opens a board's chat when a row is tapped. Each onStart
 * clears the list and requests page 1. Every scroll event checks whether the list has reached its
 * bottom and, if the server reported more pages and no request is pending, asks for the next one.
 * Successful replies append rows to the shared list and take the current page and page count from
 * the server. The loading flag, set before each request and cleared in both callbacks, keeps
 * requests one at a time. The title bar's right button opens MessageAddActivity, and the reload in
 * onStart starts again from page 1 on return.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.ChatMsgService;
import com.talmevan.railways.network.request.model.MsgBoardReqBody;
import com.talmevan.railways.network.response.MsgBoardResponse;
import com.talmevan.railways.network.response.model.MsgBoardResponseBody;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

public class MessageListActivity extends BaseActivity {
    private static final String TAG = "MessageListActivity";
    private RecyclerView recyclerView;
    private CustomTitleBar titleBar;
    private MessageAdapter adapter;
    private ArrayList<MsgBoardResponseBody> list;
    private ScrollView scrollView;
    /**
     * pageNow is 0 until onStart sets it to 1, and pageTotal starts at 1. Both are overwritten
     * with the server's pageNo and totalPage after each successful reply.
     */
    private int pageNow,pageTotal =1;
    /**
     * True from just before a request is enqueued until either of its callbacks runs.
     */
    private boolean loading;
    private View nothingView;

    /**
     * Keys for the extras read by MessageChatActivity, which reads the same literal strings.
     */
    public static final String MSG_BOARD_ID = "msgBoardId";
    public static final String MSG_BOARD_NAME = "msgBoardName";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        nothingView = findViewById(R.id.nothing);
        titleBar = findViewById(R.id.titleBar);
        scrollView = findViewById(R.id.scrollView);

        recyclerView = findViewById(R.id.recycleView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Called on every scroll step, not only when scrolling stops, so slideBottom can
                // be reached many times while at the bottom.
                slideBottom(isSlideToBottom(recyclerView));
            }
        });

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageListActivity.this,MessageAddActivity.class);
                startActivity(intent);
            }
        });

        // Starts the outer scroll view at its top.
        scrollView.smoothScrollTo(0,0);
        list = new ArrayList();
        adapter = new MessageAdapter(list);
        // The adapter holds the same list object, so appends in dealBoardList are what it shows.
        recyclerView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing before the reload keeps a return to this screen from duplicating rows; the
        // adapter is notified only once the first page arrives.
        list.clear();
        pageNow = 1;
        // Resetting pageTotal to 1 means no further page is requested until the first reply
        // reports the real count.
        pageTotal = 1;
        getMsgBoardList(pageNow);
    }

    private void slideBottom(boolean isSlide) {
        if(isSlide){
            // After a reply with pageNo 2 and totalPage 5, reaching the bottom asks for page 3.
            // Once pageNo equals totalPage, only the log line below runs.
            if(pageNow<pageTotal){
                // one page at a time: none is asked for while a reply is pending
                if(!loading){
                    getMsgBoardList(pageNow +1);
                }
            }else{
                Log.d(TAG,"没有更多留言主题了");
            }
        }
    }


    /**
     * Shows each board's title in a row and opens the chat screen for the tapped board.
     */
    class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

        private ArrayList<MsgBoardResponseBody> arrayList = null;
        public MessageAdapter(ArrayList<MsgBoardResponseBody> arrayList) {
            this.arrayList = arrayList;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView theme;


            public ViewHolder(View view) {
                super(view);
                this.view = view;
                theme = this.view.findViewById(R.id.theme);

            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_list,parent,false);
            final ViewHolder holder = new ViewHolder(view);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the holder may since have been
                    // bound to another row. A negative value means the holder no longer maps to a
                    // row, so the tap is ignored.
                    int position = holder.getAdapterPosition();
                    if(position<0){
                        return;
                    }
                    // Reads from the activity's list, the same object as arrayList.
                    MsgBoardResponseBody msgBoard = list.get(position);
                    Intent intent = new Intent(MessageListActivity.this,MessageChatActivity.class);
                    Bundle bundle = new Bundle();
                    // The board's id and title travel as extras; the chat screen uses the id in
                    // its requests and the title as its heading.
                    bundle.putString(MSG_BOARD_ID,msgBoard.id);
                    bundle.putString(MSG_BOARD_NAME,msgBoard.title);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.theme.setText(arrayList.get(position).title);

        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

    }

    /**
     * The pageNow field is set only from the server's pageNo.
     */
    private void getMsgBoardList(int page){
        int userId  = SharedPrefsManager.getIntegerPreference(this,"preUserId",-1);
        String userToken = SharedPrefsManager.getStringPreference(this,"preToken");
        MsgBoardReqBody msgBoardReqBody = new MsgBoardReqBody(userId,userToken,page);

        String json = new Gson().toJson(msgBoardReqBody);
        BLog.i(TAG,"getMsgBoards&userId="+userId+",page="+page);
        // Set before the call is enqueued, so scroll events during the request already see it.
        loading = true;
        Call<MsgBoardResponse> getMsgBoards = RetrofitClient.getInstance().create(ChatMsgService.class).getMsgBoards(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),json));
        getMsgBoards.enqueue(new RequestListener<MsgBoardResponse>() {
            @Override
            protected void onSuccess(MsgBoardResponse response) {
                loading = false;
                BLog.i(TAG,"getMsgBoards&" + new Gson().toJson(response));
                if(response.code == Constant.REQUEST_CODE_200){
                    dealBoardList(response);
                }
                else{
                    // Unlike the failure path, an error code hides the list even when earlier
                    // pages are loaded.
                    showRequestError(TAG,response);
                    scrollView.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFailure(String errorMsg) {
                loading = false;
                showReqFailure(TAG,"getMsgBoards",errorMsg);
                // rows already loaded stay shown
                if(list.isEmpty()){
                    scrollView.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Appends one page of boards, shows the list, and stores the paging state the server reports.
     */
    private void dealBoardList(MsgBoardResponse response) {
        // A null reply is handled like an empty result.
        if(response == null){
            scrollView.setVisibility(View.GONE);
            nothingView.setVisibility(View.VISIBLE);
            return;
        }
        list.addAll(response.data.datas);
        adapter.notifyDataSetChanged();
        // a reload after a failed one shows the list again
        scrollView.setVisibility(View.VISIBLE);
        nothingView.setVisibility(View.GONE);
        // Paging follows the server's numbers, not the page that was asked for.
        this.pageNow = response.data.pageNo;
        this.pageTotal = response.data.totalPage;
    }

}
