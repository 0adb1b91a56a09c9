package com.talmevan.railways.utils;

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
     * MyOssClient.RAILWAY_LOG + its name. Without an OSS client (token not fetched yet) nothing is
     * sent and the miss is logged.
     */
    public static void uploadFile(File file) {
        OSS oss = MyOssClient.getOSS();
        if (oss == null) {
            BLog.e(TAG, "oss is null, not uploaded: " + file.getName());
            return;
        }
        final String objectKey = MyOssClient.RAILWAY_LOG + file.getName();
        PutObjectRequest request = new PutObjectRequest(MyOssClient.BUCKET_NAME, objectKey, file.getPath());
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                BLog.d(TAG, "upload success: " + objectKey);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                BLog.e(TAG, "upload failed: " + objectKey
                        + (clientException != null ? " client: " + clientException.getMessage() : "")
                        + (serviceException != null ? " service: " + serviceException.getStatusCode()
                        + " " + serviceException.getErrorCode() : ""));
            }
        });
    }
}
