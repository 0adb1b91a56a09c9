/*
 * Sets up process-wide state when the app starts: static device and version fields, a Volley
 * request queue, the Bluetooth service, crash reporting and the OSS client. It then queues a task
 * that resends failed monitor uploads and sends older log files. It also keeps a list of live
 * BaseActivity instances so finishAllActivity can close them together, and it lazily builds one
 * shared HTTP proxy cache in the audio cache directory. Static getters expose the application
 * context and the proxy to code that has no Application reference of its own.
 */
package com.talmevan.railways.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.talmevan.railways.network.MyOssClient;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.DataService;
import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.ui.BaseActivity;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.CommonUtils;
import com.talmevan.railways.utils.DateUtils;
import com.talmevan.railways.utils.DownloadUtils;
import com.talmevan.railways.utils.FileUtils;
import com.talmevan.railways.utils.OssUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 全局application
 */
public class RailwayApplication extends Application {

    private static final String TAG = RailwayApplication.class.getSimpleName();

    /**
     * Static reference to this application object, returned by getAppContext.
     */
    private static Context context;
    /**
     * Activities join through addActivity and leave through removeActivity; finishAllActivity
     * walks them in the order they were added.
     */
    private List<BaseActivity> activities;

    private HttpProxyCacheServer proxy;
    private RequestQueue mQueue;

    /**
     * Written in onCreate and read as plain statics elsewhere; they hold null or 0 until then.
     */
    public static String IMEI, DEVICE_NAME, APP_VERSION_NAME;
    public static int ANDROID_SDK_INT;

    @Override
    public void onCreate() {
        super.onCreate();
        IMEI = getDeviceId_2();
        // Strips underscores and spaces from the model name, e.g. "SM_G 960" becomes "SMG960".
        DEVICE_NAME = Build.MODEL.replaceAll("[_ ]", "");
        APP_VERSION_NAME = CommonUtils.getVersionName(this);
        ANDROID_SDK_INT = Build.VERSION.SDK_INT;

        BluetoothService.Start(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        MyOssClient.init();

        // Assigned after BluetoothService.Start and MyOssClient.init, so getAppContext still
        // returns null while those calls run.
        context = this;
        activities = new ArrayList<>();
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.start();

        BLog.d(TAG, "app onCreate!info:" + IMEI + "," + DEVICE_NAME + "," + APP_VERSION_NAME + "," + ANDROID_SDK_INT);

        // after launch: upload failed monitor data, upload old log files
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after onCreate has returned, since the Handler was
                // created there; the failed-data network calls are only enqueued at this point.
                uploadFailedData();
                uploadDebugLog();
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mQueue.stop();
    }

    public RequestQueue getmQueue() {
        return mQueue;
    }

    public static Context getAppContext() {
        return context;
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        RailwayApplication app = (RailwayApplication) context.getApplicationContext();
        // Built on the first call and reused afterwards; any context works, because it is mapped
        // to this application object.
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer.Builder(this)
                .cacheDirectory(FileUtils.getAudioCacheDir(this))
                .fileNameGenerator(new MyFileNameGenerator())
                .build();
    }

    public void addActivity(BaseActivity activity) {
        activities.add(activity);
    }

    public void removeActivity(BaseActivity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every activity still in the list; each leaves it when it is destroyed.
     */
    public void finishAllActivity() {
        if (activities != null) {
            for (int i = 0; i < activities.size(); i++) {
                Log.d("finishall", "正在杀掉" + activities.get(i));
                activities.get(i).finish();
            }
        }
    }

    /**
     * Returns the string "null" when there is no telephony service or the phone-state permission
     * is refused. getDeviceId itself may still return null.
     */
    public String getDeviceId_2() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);//取出TelephonyManager
        if (telephonyManager != null) {
            try {
                return telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                return "null";
            }
        } else {
            return "null";
        }
    }

    public class MyFileNameGenerator implements FileNameGenerator {
        @Override
        public String generate(String url) {
            // Cached files are named from the URL by DownloadUtils.generateMusicName instead of
            // the library's default naming.
            return DownloadUtils.generateMusicName(url);
        }
    }

    // upload previously failed monitor data
    private void uploadFailedData(){
        File failedDataFile = FileUtils.openOrCreateFile(FileUtils.DATA_DIR + FileUtils.MAIN_DIR + "/" + FileUtils.FAILED_BLUETOOTH_DATA_FILE);

        if(failedDataFile == null){
            BLog.d(TAG, "failedData file is null");
            return;
        }

        // Each line of the file becomes one request body, sent as JSON exactly as stored.
        List<String> failedData = FileUtils.readlines(failedDataFile);

        // The file is emptied before any upload starts, so a line returns to it only if its upload
        // fails again; lines that upload successfully are dropped.
        FileUtils.clearFile(failedDataFile);

        for(String data : failedData){
            // try to upload
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);

            RetrofitClient.getInstance()
                    .create(DataService.class)
                    .postBluetoothData(body)
                    .enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse baseResponse) {
                            BLog.d(TAG, "failed monitor data upload success!");
                        }

                        @Override
                        protected void onFailure(String msg) {
                            BLog.e(TAG, "failed monitor data upload failed! msg = " + msg);
                            // Reopens the file by its path instead of using the outer one, and
                            // appends the line back so the next launch tries it again.
                            File failedDataFile = FileUtils.openOrCreateFile(FileUtils.DATA_DIR + FileUtils.MAIN_DIR + "/" + FileUtils.FAILED_BLUETOOTH_DATA_FILE);

                            if(failedDataFile != null){
                                FileUtils.writeLine(failedDataFile, data);
                            }else {
                                BLog.e(TAG, "write failed monitor data to file error! file is null");
                            }

                        }
                    });

        }

    }

    private void uploadDebugLog(){
        File logDir = FileUtils.openOrCreateFile(FileUtils.DATA_DIR + FileUtils.MAIN_DIR + FileUtils.LOG_DIR);

        if(logDir == null){
            BLog.d(TAG, "open file error!");
            return;
        }

        // listFiles returns null if the path is not a directory or cannot be read; an empty
        // directory gives an empty array, so nothing is uploaded.
        File[] list = logDir.listFiles();
        if (list == null)
        {
            BLog.d(TAG, "no log file in log dir!");
            return;
        }

        // Midnight at the start of today, the cut-off that decides which log files count as old.
        long todayZeroTimestamp = DateUtils.getZeroTimestampToday(System.currentTimeMillis());
        for (File file: list){
            String fileTimestamp = BLog.getTimeStampFromLogFileName(file.getName());
            // Names that yield no timestamp are skipped, not uploaded.
            if(fileTimestamp == null) {
                BLog.e(TAG, "getTimeStampFromLogFileName error!");
                continue;
            }
            // Only files stamped before today's midnight are uploaded; for example, a stamp from
            // 23:00 yesterday falls below the cut-off and is sent, while one from 08:00 today
            // stays.
            if(Long.parseLong(fileTimestamp) < todayZeroTimestamp){
                // upload
                OssUtils.uploadFile(file);
            }
        }

    }
}
