/*
 * Resets a forgotten password in two steps. getVerify makes a six-digit code on the device and
 * keeps it in randomVerify. It sends the code with the mobile number to testVerify and starts a
 * 60-second background countdown that disables the request button. resetPass then checks the typed
 * code against randomVerify before sending the mobile number, new password and code to
 * modifyPassword. isCountingDown is shared by the main thread and the countdown thread: getVerify
 * sets it, the thread clears it when time runs out, and onDestroy clears it to stop the thread.
 */
package com.talmevan.railways.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.UserInfoService;
import com.talmevan.railways.network.request.model.GetVerificationReqBody;
import com.talmevan.railways.network.request.model.ModifyPassReqBody;
import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.security.SecureRandom;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

public class ForgetPassActivity extends BaseActivity implements View.OnClickListener {
    private EditText mobileEdit;

    private EditText verificationEdit;

    private EditText passwordEdit;

    private Button reset;

    private TextView getVerification;

    private CustomTitleBar titleBar;

    private static final String TAG="ForgetPassActivity";

    //随机验证码
    private int randomVerify=0;

    /**
     * Seconds left in the countdown; getVerify resets it to 60 and only the countdown thread
     * decrements it.
     */
    private int time=60;

    /**
     * volatile because it is written on the main thread and read in the countdown thread's loop;
     * without it the thread might not see onDestroy clearing it.
     */
    private volatile boolean isCountingDown;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass);

        titleBar=findViewById(R.id.titleBar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //手机号
        mobileEdit=findViewById(R.id.mobileValue);
        //验证码
        verificationEdit=findViewById(R.id.verificationValue);
        //新密码
        passwordEdit=findViewById(R.id.passValue);

        reset=findViewById(R.id.resetPass);
        reset.setOnClickListener(this);

        getVerification=findViewById(R.id.get_verification);

        getVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerify();
            }
        });

        // -1 marks that no code has been generated yet; generated codes always lie between 100000
        // and 999999, so they never equal it.
        randomVerify=-1;
    }

    /**
     * Returns early while a countdown runs, so a second tap neither makes a new code nor starts a
     * second countdown thread.
     */
    private void getVerify(){
        // a countdown is running: the code just sent still holds
        if (isCountingDown){
            return;
        }
        String mobile=mobileEdit.getText().toString().trim();
        if (mobile.equals("")){
            Toast.makeText(this,"手机号不能为空",Toast.LENGTH_LONG).show();
            return;
        }
        //生成一个随机6位数验证码
        randomVerify=100000+new SecureRandom().nextInt(900000);
        // nextInt(900000) gives 0 to 899999, so the code above spans 100000 to 999999 and always
        // has six digits.
        GetVerificationReqBody body=new GetVerificationReqBody(mobile,String.valueOf(randomVerify));

        Gson gson=new Gson();
        String json=gson.toJson(body);
        BLog.i(TAG,"testVerify&"+mobile);
        UserInfoService service= RetrofitClient.getInstance().create(UserInfoService.class);

        RequestBody requestBody=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),json);
        // The code travels as a string inside the JSON body; the response is only logged or
        // reported and does not change randomVerify.
        Call<BaseResponse> call= service.testVerify(requestBody);
        call.enqueue(new RequestListener<BaseResponse>() {
            @Override
            protected void onSuccess(BaseResponse response) {
                BLog.i(TAG,"testVerify&"+gson.toJson(response));
                if (response.code==Constant.REQUEST_CODE_200){
                    Log.d(TAG,"提交验证码成功");

                }
                else {
                    showRequestError(TAG,response);
                }

            }

            @Override
            protected void onFailure(String errorStr) {
                showReqFailure(TAG,"testVerify",errorStr);
            }
        });

        // The countdown starts as soon as the request is queued, whether or not the request later
        // succeeds.
        time=60;
        isCountingDown=true;
        showTime();
    }

    /**
     * Each pass of the loop posts a label update to the main thread, since views may only be
     * touched there. It then decrements time and sleeps one second. After 60 passes time is 0, the
     * flag is cleared, and the button gets its original text, colour and enabled state back. The
     * posted runnable reads time when it runs, not when it is posted.
     */
    public void showTime(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isCountingDown){
                    try {
                        getVerification.post(new Runnable() {
                            @Override
                            public void run() {
                                getVerification.setText(time+"s后重新获取");
                                getVerification.setEnabled(false);
                                getVerification.setTextColor(getResources().getColor(R.color.verification_disabled));
                            }
                        });
                        time--;
                        //休眠一秒钟
                        Thread.sleep(1000);
                        if (time<=0){
                            isCountingDown=false;
                            getVerification.post(new Runnable() {
                                @Override
                                public void run() {
                                    getVerification.setText("获取验证码");
                                    getVerification.setEnabled(true);
                                    getVerification.setTextColor(getResources().getColor(R.color.main_color));
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only skips the rest of this pass; the loop keeps going
                        // while isCountingDown is true.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    @Override
    public void onClick(View view) {
        // Only the reset button is registered with this listener, so it is the only id handled.
        switch (view.getId()){
            case R.id.resetPass:
                resetPass();
                break;
        }
    }
    private void resetPass(){
        userClick(TAG,"reset");
        String mobile=mobileEdit.getText().toString().trim();
        if (mobile.equals("")){

            Toast.makeText(this,"手机号不能为空",Toast.LENGTH_LONG).show();
            return;
        }
        String password=passwordEdit.getText().toString().trim();
        if (password.equals("")){

            Toast.makeText(this,"密码不能为空",Toast.LENGTH_LONG).show();
            return;
        }
        // Blocks a reset until a code has been generated in this activity instance.
        if (randomVerify==-1){
            Toast.makeText(this,"请获取验证码",Toast.LENGTH_LONG).show();
            return;
        }
        Integer input;
        try {
            // Integer.valueOf throws NumberFormatException for empty, non-numeric or space-padded
            // input, e.g. "" or " 123456". Each of these becomes null and is treated as a wrong
            // code.
            input=Integer.valueOf(verificationEdit.getText().toString());
        } catch (NumberFormatException e) {
            input=null;
        }
        // The null check comes first, so input is unboxed for the != comparison only when it holds
        // a number; a wrong code clears the field for retyping.
        if (input==null||randomVerify!=input){
            Toast.makeText(this,"验证码错误，请重新输入",Toast.LENGTH_LONG).show();
            verificationEdit.setText("");
            return;
        }

        // Having passed the comparison above, the code sent here equals the one sent earlier to
        // testVerify.
        ModifyPassReqBody reqBody=new ModifyPassReqBody(mobile,password,String.valueOf(input));
        Gson gson=new Gson();
        String json=gson.toJson(reqBody);
        BLog.i(TAG,"modifyPassword&"+mobile);
        UserInfoService service=RetrofitClient.getInstance().create(UserInfoService.class);
        RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),json);
        Call<BaseResponse> call=service.modifyPassword(body);

        call.enqueue(new RequestListener<BaseResponse>() {
            @Override
            protected void onSuccess(BaseResponse response) {
                BLog.i(TAG,"modifyPassword&"+gson.toJson(response));
                if (response.code==Constant.REQUEST_CODE_200){
                    Log.d(TAG,"密码修改成功");
                    Toast.makeText(ForgetPassActivity.this,"密码修改成功",Toast.LENGTH_LONG).show();
                    // Only a 200 response closes the screen; any other code is reported and the
                    // user stays on the form.
                    finish();

                }else {
                    showRequestError(TAG,response);
                }

            }

            @Override
            protected void onFailure(String errorStr) {
                showReqFailure(TAG,"modifyPassword",errorStr);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // ends the countdown thread
        isCountingDown=false;
        super.onDestroy();
    }
}
