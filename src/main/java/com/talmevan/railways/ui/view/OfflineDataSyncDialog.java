package com.talmevan.railways.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Horizontal bar from 0 to 100. It can't be cancelled by Back or an outside tap, so the caller has
 * to dismiss it.
 */
public class OfflineDataSyncDialog extends ProgressDialog {
    public OfflineDataSyncDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Fixed title text rather than a string resource.
        setTitle("正在同步数据");
        setMax(100);
    }

    // Messages are ignored; only the title and progress bar are shown.
    @Override
    public void setMessage(CharSequence message) {

    }
}
