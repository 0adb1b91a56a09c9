/*
 * Sends a log file to object storage without blocking or telling the caller anything. The public
 * entry fixes a budget of 10 tries and the private overload counts it down. Each try asks
 * MyOssClient.getOSS for a client and, while there is none, posts itself again on the main looper
 * one second later. With a client it starts an asynchronous put, and the result is only written to
 * BLog.
 */
package com.talmevan.railways.utils;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.talmevan.railways.network.MyOssClient;

import java.io.File;

public class OssUtils {

    private static final String TAG = "OssUtils";

    /**
     * Uploads the file in the background to bucket MyOssClient.BUCKET_NAME as
     * MyOssClient.RAILWAY_LOG + its name. Without an OSS client yet (the token is fetched after
     * the app starts, and getOSS() asks for it) it tries again each second, ten times at most,
     * then logs the miss.
     */
    public static void uploadFile(File file) {
        uploadFile(file, 10);
    }

    private static void uploadFile(final File file, final int tries) {
        OSS oss = MyOssClient.getOSS();
        if (oss == null) {
            // tries counts the current attempt: 10 gives attempts at about 0, 1, and so on up to 9
            // seconds, and only a tenth miss is logged.
            if (tries > 1) {
                // Retries go through the main looper, so every attempt after the first runs on the
                // main thread, whatever thread made the first call.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadFile(file, tries - 1);
                    }
                }, 1000);
            } else {
                BLog.e(TAG, "oss is null, not uploaded: " + file.getName());
            }
            return;
        }
        // The key is the prefix followed by the bare file name, so uploading the same file again
        // targets the same key.
        final String objectKey = MyOssClient.RAILWAY_LOG + file.getName();
        PutObjectRequest request = new PutObjectRequest(MyOssClient.BUCKET_NAME, objectKey, file.getPath());
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                BLog.d(TAG, "upload success: " + objectKey);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Either exception may be null; each part of the message is added only when its
                // exception is present.
                BLog.e(TAG, "upload failed: " + objectKey
                        + (clientException != null ? " client: " + clientException.getMessage() : "")
                        + (serviceException != null ? " service: " + serviceException.getStatusCode()
                        + " " + serviceException.getErrorCode() : ""));
            }
        });
    }
}
