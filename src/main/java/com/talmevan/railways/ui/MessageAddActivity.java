/*
 * Lets a user create a message board from a title and content. The create button checks both
 * trimmed fields and builds a JSON request with the user id and token saved at login. It posts the
 * request through a Retrofit-created ChatMsgService while a non-cancelable spinner blocks input.
 * On a 200 code, the new board's title and id go to the chat screen, which replaces this one. Any
 * other code or a transport failure dismisses the spinner and reports through base-class helpers.
 */
package com.talmevan.railways.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.ChatMsgService;
import com.talmevan.railways.network.request.model.MsgBoardAddReqBody;
import com.talmevan.railways.network.response.MsgBoardAddResponse;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 描述: 创建留言板页面
 */
public class MessageAddActivity extends BaseActivity {

  private static final String TAG = "MessageAddActivity";

  private CustomTitleBar titleBar;
  private EditText titleView;
  private EditText msgView;
  private Button createButton;

  /**
   * The dialog is created lazily on the first show and reused after that; cancelProgressDialog
   * dismisses it but keeps the instance.
   */
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_message_add);

    titleBar = findViewById(R.id.titleBar);
    titleBar.setLeftClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    titleView = findViewById(R.id.titleValue);
    msgView = findViewById(R.id.msgValue);
    createButton = findViewById(R.id.create);
    createButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BLog.d(TAG, "User Click Create MsgBoard Button.");
        createNewMsgBoard();
      }
    });

  }

  private void createNewMsgBoard() {
    String title = titleView.getText().toString().trim();
    // The title is checked before the content, whitespace-only text is rejected because of trim,
    // and an empty field returns before any request is built.
    if (title.equals("")) {
      Toast.makeText(MessageAddActivity.this, "标题不能为空", Toast.LENGTH_SHORT).show();
      return;
    }
    String content = msgView.getText().toString().trim();
    if (content.equals("")) {
      Toast.makeText(MessageAddActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
      return;
    }

    // 发送留言板数据
    int userId = SharedPrefsManager.getIntegerPreference(MessageAddActivity.this, "preUserId", -1);
    String token = SharedPrefsManager.getStringPreference(MessageAddActivity.this, "preToken");

    MsgBoardAddReqBody requestBody = new MsgBoardAddReqBody(userId, token, title, content);
    String postString = new Gson().toJson(requestBody);

    // 请求体含有token，不整体记录
    BLog.i(TAG, "addMsgBoard&" + userId + "&" + title);

    RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), postString);
    ChatMsgService msgService = RetrofitClient.getInstance().create(ChatMsgService.class);
    // The spinner is shown before enqueue and made non-cancelable, so back cannot close it; both
    // callbacks therefore cancel it themselves.
    showProgressDialog("正在创建留言板");
    msgService.addMsgBoard(body).enqueue(new RequestListener<MsgBoardAddResponse>() {
      @Override
      protected void onSuccess(MsgBoardAddResponse boardAddResponse) {
        // Dismissing first means the screen is unblocked whatever code the server returns.
        cancelProgressDialog();
        BLog.i(TAG, "addMsgBoard&" + new Gson().toJson(boardAddResponse));
        if (boardAddResponse.code == Constant.REQUEST_CODE_200) {
          Intent intent = new Intent(MessageAddActivity.this, MessageChatActivity.class);
          Bundle bundle = new Bundle();
          // The chat screen gets the title and id from the server's reply, not from the typed
          // field. Finishing afterwards keeps back from returning to this form.
          bundle.putString("msgBoardName", boardAddResponse.data.title);
          bundle.putString("msgBoardId", boardAddResponse.data.id);
          intent.putExtras(bundle);
          startActivity(intent);
          finish();
        } else {
          showRequestError(TAG, boardAddResponse);
        }
      }

      @Override
      protected void onFailure(String error) {
        cancelProgressDialog();
        showReqFailure(TAG, "addMsgBoard", error);
      }
    });
  }

  public void showProgressDialog(String message) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(MessageAddActivity.this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    progressDialog.setMessage(message);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  public void cancelProgressDialog() {
    // The null and isShowing checks make this a no-op when no dialog was ever created or it is
    // already closed, so callbacks and onDestroy can both call it.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    // Dismissing before super.onDestroy avoids leaving the dialog attached to a window being
    // destroyed when the activity closes mid-request.
    cancelProgressDialog();
    super.onDestroy();
  }
}
