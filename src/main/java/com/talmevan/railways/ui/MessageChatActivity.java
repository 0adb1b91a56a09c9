/*
 * Shows the chat of one message board and lets the user post to it. onCreate reads the board id
 * and name from the intent extras, wires the send button and the title bar, and sets up a
 * bottom-stacked RecyclerView over the activity's list. It then loads the history once through
 * getAllChatMsg. The history load and each successful send both append to that same list, which
 * the inner adapter reads directly. Both then post a runnable that scrolls the ScrollView to the
 * bottom and puts focus back in the input box, and the adapter puts each message on the left or
 * right side by its type.
 */
package com.talmevan.railways.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.ChatMsgService;
import com.talmevan.railways.network.request.model.MsgChatAddReqBody;
import com.talmevan.railways.network.request.model.MsgChatListReqBody;
import com.talmevan.railways.network.response.MsgChatAddResponse;
import com.talmevan.railways.network.response.MsgChatListResponse;
import com.talmevan.railways.network.response.model.MsgChatResponseBody;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

public class MessageChatActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used in every log call and passed to the base class's request-error, failure and click
     * helpers.
     */
    private static final String TAG = "MessageChatActivity";
    /**
     * Created in onCreate. The layout listener checks it for null before posting, while the
     * request callbacks post through it directly.
     */
    private Handler      mHandler = null;

    private CustomTitleBar  titleBar;
    private EditText msg;
    private TextView send;
    private RelativeLayout inputLayout;
    private ScrollView scrollView;
    /**
     * The single list the adapter shows. The adapter keeps this same reference, so every add or
     * addAll here must be followed by notifyDataSetChanged to redraw.
     */
    private ArrayList<MsgChatResponseBody> list;

    private ChatMsgAdapter adapter;
    private RecyclerView recyclerView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_chat);
        mHandler = new Handler();
        // Expects the extras MessageListActivity puts under its MSG_BOARD_ID and MSG_BOARD_NAME
        // keys, which hold the same strings read here.
        Bundle bundle = getIntent().getExtras();
        msgBoardId = bundle.getString("msgBoardId");
        msgBoardName = bundle.getString("msgBoardName");
        titleBar = findViewById(R.id.titleBar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        msg = findViewById(R.id.msg);
        send = findViewById(R.id.send);
        send.setOnClickListener(this);
        inputLayout = findViewById(R.id.inputLayout);
        scrollView = findViewById(R.id.scrollView);
        recyclerView = findViewById(R.id.recycleView);

        //弹出输入框后，滑到底部显示聊天内容
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires on every layout change of the scroll view, for example when the window
                // shrinks for the soft keyboard. The scroll is posted so it runs after the current
                // layout pass, when fullScroll can see the new height.
                if(mHandler!=null){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            // These four focus calls are repeated after the history load and after
                            // a send; they make the input focusable by touch and give it focus, so
                            // typing can continue without tapping the box.
                            msg.setFocusable(true);
                            msg.setFocusableInTouchMode(true);
                            msg.requestFocus();
                            msg.findFocus();
                        }
                    });
                }
            }
        });

        //聊天记录从底部开始显示
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With stackFromEnd, a short history sits against the bottom next to the input instead of
        // at the top of the view.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        list = new ArrayList();
        // The adapter is given the list itself, not a copy, so later appends to the list are what
        // it displays.
        adapter = new ChatMsgAdapter(list);
        recyclerView.setAdapter(adapter);

        titleBar.setTitleText(msgBoardName);


        // Runs once per activity creation, so the list is still empty here and the history is not
        // appended twice.
        getAllChatMsg();
    }

    //获取聊天记录列表
    private void getAllChatMsg(){
        //获取用户id和用户token
        int userId  = SharedPrefsManager.getIntegerPreference(this,"preUserId",-1);
        // A missing preference gives a user id of -1; the token is sent as whatever the preference
        // helper returns.
        String userToken = SharedPrefsManager.getStringPreference(this,"preToken");

        //组装上传数据
        MsgChatListReqBody msgChatListReqBody = new MsgChatListReqBody(userId,userToken,msgBoardId);
        // The request model is serialized to JSON by Gson and posted as a body with a JSON content
        // type.
        String json = new Gson().toJson(msgChatListReqBody);
        BLog.i(TAG,"getMsgChatList&userId=" + userId + ",msgBoardId=" + msgBoardId);
        Call<MsgChatListResponse> getMsgChatList = RetrofitClient.getInstance().create(ChatMsgService.class).getMsgChatList(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),json));
        getMsgChatList.enqueue(new RequestListener<MsgChatListResponse>() {
            @Override
            protected void onSuccess(MsgChatListResponse response) {
                BLog.i(TAG,"getMsgChatList&" + new Gson().toJson(response));
                // Any other code goes to showRequestError and leaves the list untouched.
                if(response.code == Constant.REQUEST_CODE_200){
                    //聊天界面按时间由旧到新显示，这里将返回的列表置反
                    Collections.reverse(response.data);
                    list.addAll(response.data);
                    adapter.notifyDataSetChanged();
                    // Posted rather than run directly, so the scroll happens after the
                    // RecyclerView has laid out the new rows.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            msg.setFocusable(true);
                            msg.setFocusableInTouchMode(true);
                            msg.requestFocus();
                            msg.findFocus();
                        }
                    });
                }
                else{
                    showRequestError(TAG,response);
                }
            }

            @Override
            protected void onFailure(String errorMsg) {
                // On a transport failure only the base class's failure handler runs; the list
                // stays as it was.
                showReqFailure(TAG,"getMsgChatList",errorMsg);
            }
        });
    }

    //添加发出的消息
    private void addOneChatMsg(){
        // Trimming makes whitespace-only input count as empty.
        String content = msg.getText().toString().trim();
        if(content.equals("")){
            Toast.makeText(this, "输入内容不能为空！", Toast.LENGTH_SHORT).show();
            // Clears any leftover spaces so the box is truly empty after the warning.
            msg.setText("");
            return;
        }
        //获取用户id和用户token
        int userId  = SharedPrefsManager.getIntegerPreference(this,"preUserId",-1);
        String userToken = SharedPrefsManager.getStringPreference(this,"preToken");

        //组装上传数据
        MsgChatAddReqBody msgChatAddReqBody = new MsgChatAddReqBody(userId,msgBoardId,content,userToken);
        String json = new Gson().toJson(msgChatAddReqBody);
        BLog.i(TAG,"addOneMsgChat&userId=" + userId + ",msgBoardId=" + msgBoardId);
        Call<MsgChatAddResponse> addOneMsgChat = RetrofitClient.getInstance().create(ChatMsgService.class).addOneMsgChat(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),json));
        addOneMsgChat.enqueue(new RequestListener<MsgChatAddResponse>() {
            @Override
            protected void onSuccess(MsgChatAddResponse response) {
                BLog.i(TAG,"addOneMsgChat&" + new Gson().toJson(response));
                if(response.code == Constant.REQUEST_CODE_200){
                    // The row added is the message the server returns in data, not the local text,
                    // so what appears is the server's record of it.
                    list.add(response.data);
                    adapter.notifyDataSetChanged();
                    // The input is cleared only on success; after an error code or a failure the
                    // typed text stays in the box.
                    msg.setText("");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            msg.setFocusable(true);
                            msg.setFocusableInTouchMode(true);
                            msg.requestFocus();
                            msg.findFocus();
                        }
                    });
                }
                else{
                    showRequestError(TAG,response);
                }
            }

            @Override
            protected void onFailure(String errorMsg) {
                showReqFailure(TAG,"addOneMsgChat",errorMsg);
            }
        });

    }

    /**
     * Set once in onCreate from the extras. The id goes into both requests and the name becomes
     * the title.
     */
    private String msgBoardId,msgBoardName;
    @Override
    public void onClick(View v) {
        // Only the send button is registered with this listener; the default branch covers any
        // other view.
        switch(v.getId()){
            case R.id.send:
                userClick(TAG,"send");
                addOneChatMsg();
                break;
            default:
                break;
        }
    }

    /**
     * Adapter over the activity's list. Every row inflates one layout holding both a left and a
     * right text view, and binding shows one of them for a known type.
     */
    private class ChatMsgAdapter extends RecyclerView.Adapter<ChatMsgAdapter.ViewHolder> {

        private ArrayList<MsgChatResponseBody> list = null;

        public ChatMsgAdapter(ArrayList<MsgChatResponseBody> list) {
            this.list = list;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public TextView chatMsgLeft;
            public TextView chatMsgRight;


            public ViewHolder(View view) {
                super(view);
                this.view = view;
                chatMsgLeft = (TextView)this.view.findViewById(R.id.chat_msg_left);
                chatMsgRight = (TextView)this.view.findViewById(R.id.chat_msg_right);

            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_msg_content,parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // This local msg hides the activity's EditText field of the same name inside this
            // method.
            MsgChatResponseBody msg = list.get(position);
            // A type equal to neither constant changes neither text view, so a recycled holder
            // keeps the text and side from its previous row.
            if(msg.type == Constant.CHAT_MSG_TYPE_LEFT){     //msg.type = 2  收到的消息     显示到左边
                // Both visibilities are set on every bind because holders are recycled; a holder
                // last used for a sent message must have its right view hidden again.
                holder.chatMsgRight.setVisibility(View.GONE);
                holder.chatMsgLeft.setVisibility(View.VISIBLE);
                holder.chatMsgLeft.setText(msg.msg);
            }
            else if(msg.type == Constant.CHAT_MSG_TYPE_RIGHT){    //msg.type = 1 发出的消息       显示到右边
                holder.chatMsgLeft.setVisibility(View.GONE);
                holder.chatMsgRight.setVisibility(View.VISIBLE);
                holder.chatMsgRight.setText(msg.msg);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the live size of the shared list, so it reflects appends made by the activity.
            return list.size();
        }

    }

}
