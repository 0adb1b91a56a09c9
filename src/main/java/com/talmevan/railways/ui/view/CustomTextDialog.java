/*
 * Shows the dialog_submit_success layout in the app's custom dialog theme, and the back key closes
 * it.
 */
package com.talmevan.railways.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.talmevan.railways.R;

public class CustomTextDialog extends Dialog {
    public CustomTextDialog(@NonNull Context context) {
        super(context, R.style.CustomDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setContentView(R.layout.dialog_submit_success);
    }
}
