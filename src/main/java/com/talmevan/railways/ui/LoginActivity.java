/*
 * Shows a login form whose title-bar back action closes the screen and whose sign-up and
 * forgot-password buttons open their own screens. A login tap checks that both trimmed fields are
 * non-empty, serializes them with Gson into a JSON body and posts it asynchronously through a
 * Retrofit-created LogService. Only a 200 code inside the response counts as success: the returned
 * profile and token are then written to shared preferences and the main screen replaces this one.
 * Other codes and transport failures are reported through base-class helpers, and a transport
 * failure also clears both fields.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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
import com.talmevan.railways.network.request.LogService;
import com.talmevan.railways.network.request.model.LoginRequestBody;
import com.talmevan.railways.network.response.LoginResponse;
import com.talmevan.railways.network.response.model.LoginResponseBody;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 描述: 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = "LoginActivity";

  private CustomTitleBar titleBar;

  private EditText idEdit;
  private EditText passEdit;

  private Button signUp;
  private Button forgetPass;
  private Button login;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    titleBar = findViewById(R.id.titleBar);
    titleBar.setLeftClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    initView();
  }

  private void initView() {
    idEdit = findViewById(R.id.idValue);
    passEdit = findViewById(R.id.passValue);

    signUp = findViewById(R.id.signUp);
    forgetPass = findViewById(R.id.forget);
    login = findViewById(R.id.login);

    signUp.setOnClickListener(this);
    forgetPass.setOnClickListener(this);
    login.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // One listener serves all three buttons registered in initView, so the branch is chosen by
    // view id; ids not listed fall through to the default case and do nothing.
    switch (v.getId()) {
      case R.id.login:
        userClick(TAG, "login");
        checkLogin();
        break;
      case R.id.signUp:
        userClick(TAG, "signUp");
        Intent signUpIntent = new Intent(LoginActivity.this, UserInformationActivity.class);
        Bundle signUpBundle = new Bundle();
        // UserInformationActivity receives the sign-up constant under the infoType key, and finish
        // is not called, so back returns to this login screen.
        signUpBundle.putInt("infoType", Constant.INFO_TYPE_SIGNUP);
        signUpIntent.putExtras(signUpBundle);
        startActivity(signUpIntent);
        break;
      case R.id.forget:
        userClick(TAG, "forgetPass");
        startActivity(new Intent(LoginActivity.this, ForgetPassActivity.class));
        break;
      default:
        break;
    }
  }

  private void checkLogin() {
    // Because of trim, whitespace-only input counts as empty. The username is checked first, and
    // the method returns at the first failure without sending a request.
    if (idEdit.getText().toString().trim().equals("")) {
      Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
      return;
    }
    if (passEdit.getText().toString().trim().equals("")) {
      Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
      return;
    }

    // The trimmed values are the ones sent, so leading or trailing spaces typed into the password
    // are dropped before posting.
    String username = idEdit.getText().toString().trim();
    String password = passEdit.getText().toString().trim();

    String postString = new Gson().toJson(new LoginRequestBody(username, password));

    // 不记录密码
    BLog.i(TAG, "postLoginData&" + username);

    // The credentials are posted as a raw JSON body with an explicit UTF-8 charset, not as form
    // fields.
    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postString);

    LogService logService = RetrofitClient.getInstance().create(LogService.class);
    logService.postLoginData(requestBody).enqueue(new RequestListener<LoginResponse>() {
      @Override
      protected void onSuccess(LoginResponse loginResponse) {
        // 响应中含有token，只记录返回码
        BLog.i(TAG, "postLoginData&" + loginResponse.code);
        // A delivered response can still be a logical failure, so the code field decides: 200
        // stores the session, and anything else goes to showRequestError.
        if (loginResponse.code == Constant.REQUEST_CODE_200) {
          LoginSuccess(loginResponse.data);
        } else {
          showRequestError(TAG, loginResponse);
        }
      }

      @Override
      protected void onFailure(String error) {
        // Both inputs are cleared after a transport failure, so the user must type the credentials
        // again.
        showReqFailure(TAG, "postLoginData", error);
        // 登录失败-清除输入框
        idEdit.setText("");
        passEdit.setText("");
      }
    });
  }

  /**
   * Saves the profile under keys prefixed with pre, which other screens read back;
   * MessageAddActivity, for example, reads preUserId and preToken. The writes happen before
   * MainActivity starts so that the next screen sees them.
   */
  private void LoginSuccess(LoginResponseBody body) {

    Log.d("登录成功", "信息" + body.toString());

    SharedPrefsManager.setStringPreference(this, "preToken", body.token);
    SharedPrefsManager.setIntegerPreference(this, "preUserId", body.id);
    SharedPrefsManager.setStringPreference(this, "preUserName", body.userName);
    SharedPrefsManager.setStringPreference(this, "preUserCode", body.userCode);
    SharedPrefsManager.setStringPreference(this, "preIdcard", body.identification);
    SharedPrefsManager.setStringPreference(this, "preSex", body.sex);
    SharedPrefsManager.setStringPreference(this, "preMobile", body.mobile);
    SharedPrefsManager.setStringPreference(this, "preMechanismCode", body.mechanismCode);
    SharedPrefsManager.setStringPreference(this, "preMechanismName", body.mechanismName);
    SharedPrefsManager.setStringPreference(this, "preDepartmentCode", body.departmentCode);
    SharedPrefsManager.setStringPreference(this, "preDepartmentName", body.departmentName);
    SharedPrefsManager.setStringPreference(this, "prePosition", body.position);

    startActivity(new Intent(LoginActivity.this, MainActivity.class));
    // Finishing here drops login from the back stack, so back on the main screen does not return
    // to the form.
    finish();
  }

}
