/*
 * Shows the user's profile screen: an avatar chosen from the stored sex, the stored name, and rows
 * leading to the user information screen in view mode and to the setup screen. A hidden gesture on
 * the title bar is armed by a long press, after which taps are counted. The third tap shows a
 * toast and the sixth a warning dialog, whose positive button uploads today's debug log file if it
 * exists. onStart clears both the armed flag and the count, so the gesture must be done again each
 * time the screen returns.
 */
package com.talmevan.railways.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmevan.railways.R;
import com.talmevan.railways.app.RailwayApplication;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.DateUtils;
import com.talmevan.railways.utils.FileUtils;
import com.talmevan.railways.utils.OssUtils;

import java.io.File;

public class MineActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "MineActivity";

    private CustomTitleBar titleBar;
    private RelativeLayout information,setup;
    private ImageView imageView;
    private TextView userNameText;

    //后门
    private boolean isBackDoorStarted = false;
    /**
     * Counts taps since arming. Only the values 3 and 6 trigger anything, so taps after the sixth
     * do nothing more until onStart resets it.
     */
    private int backDoorCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);

        information = findViewById(R.id.information);
        setup = findViewById(R.id.setup);
        titleBar = findViewById(R.id.titleBar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        information.setOnClickListener(this);
        setup.setOnClickListener(this);
        imageView = findViewById(R.id.image);
        userNameText = findViewById(R.id.username);

        //后门
        setBackDoor();

        //从缓存中获取性别和姓名
        String sex = SharedPrefsManager.getStringPreference(this, "preSex");
        String name = SharedPrefsManager.getStringPreference(this,"preUserName");
        //设置头像
        if(sex != null){
            if(sex.equals("男")){
                imageView.setBackground(getResources().getDrawable(R.drawable.boy_portrait));
            }else if(sex.equals("女")){
                imageView.setBackground(getResources().getDrawable(R.drawable.girl_portrait));
            }
        }
        //设置姓名
        if(name != null){
            userNameText.setText(name);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isBackDoorStarted = false;
        backDoorCount = 0;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;
        switch(v.getId()){
            case R.id.information:
                userClick(TAG,"information");
                intent = new Intent(MineActivity.this, UserInformationActivity.class);
                bundle = new Bundle();
                // Passes Constant.INFO_TYPE_LOOK under the key "infoType" for the user information
                // screen to read.
                bundle.putInt("infoType",Constant.INFO_TYPE_LOOK);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.setup:
                userClick(TAG,"setup");
                intent = new Intent(MineActivity.this, SetupActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void setBackDoor(){
        titleBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isBackDoorStarted = true;
                Log.d(TAG,"back door open!");
                // Returning true consumes the long press, so releasing the finger does not also
                // count as a tap.
                return true;
            }
        });
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isBackDoorStarted){
                    backDoorCount++;
                    // Exact equality checks make each message fire once per arming.
                    if(backDoorCount == 3){
                        showToastMessage("别点了，再点程序要崩溃了");
                    }
                    if(backDoorCount == 6){
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MineActivity.this);
                        alertDialog.setTitle("warning")
                                .setMessage("your mobile phone is going to call 110")
                                .setPositiveButton("it's ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showToastMessage("calling 110 ...");
                                        // Only the positive button uploads; the negative one shows
                                        // the same toast and does nothing else.
                                        uploadTodayLog();
                                    }
                                })
                                .setNegativeButton("stop it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showToastMessage("calling 110 ...");
                                    }
                                })
                                .create().show();
                    }
                }
            }
        });
    }

    private void uploadTodayLog(){
        // The name joins a fixed prefix, the value DateUtils returns for the current time, the
        // device name and the IMEI, separated by underscores; the upload finds the file only if
        // the log was saved under exactly this name.
        String filename = "railwaysDebug_"
                + DateUtils.getZeroTimestampToday(System.currentTimeMillis())
                + "_"
                + RailwayApplication.DEVICE_NAME
                + "_"
                + RailwayApplication.IMEI;
        // The directory is built by joining the FileUtils directory constants, then a slash and
        // the file name.
        File file = new File(FileUtils.DATA_DIR + FileUtils.MAIN_DIR + FileUtils.LOG_DIR + "/" + filename);
        Log.d(TAG,"log file today = " + file.getName());
        // A missing file shows a toast and logs an error, with no upload attempted.
        if(file.exists()){
            OssUtils.uploadFile(file);
        }else{
            showToastMessage("log doesn't exist");
            Log.e(TAG,"todays log doesn't exist!");
        }
    }
}
