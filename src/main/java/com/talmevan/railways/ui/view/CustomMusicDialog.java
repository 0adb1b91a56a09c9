/*
 * Shows a cancelable dialog with a scrollable text panel and three tab-like buttons: each button
 * swaps in one of three string resources and recolors the buttons so only the pressed one uses the
 * selected color. A close button cancels the dialog. All four buttons share this dialog as their
 * click handler, so onClick can only fire after onCreate has looked up the views and wired the
 * listeners.
 */
package com.talmevan.railways.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmevan.railways.R;

/**
 * The view fields stay null until onCreate runs on the dialog's first show, so nothing should
 * touch them earlier.
 */
public class CustomMusicDialog extends Dialog implements View.OnClickListener {
    private TextView infoContent;
    private Button infoItem1;
    private Button infoItem2;
    private Button infoItem3;
    private Button close;

    public CustomMusicDialog(@NonNull Context context) {
        super(context, R.style.CustomDialogStyle);
    }

    public CustomMusicDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected CustomMusicDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setContentView(R.layout.dialog_music_info);
        infoContent = (TextView) findViewById(R.id.info_content);
        // A plain TextView does not scroll, so without this movement method long texts would be
        // cut off.
        infoContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        infoItem1 = (Button) findViewById(R.id.info_bt_1);
        infoItem2 = (Button) findViewById(R.id.info_bt_2);
        infoItem3 = (Button) findViewById(R.id.info_bt_3);
        close = (Button) findViewById(R.id.info_close);
        // One listener serves all four buttons, and onClick tells them apart by view id.
        infoItem1.setOnClickListener(this);
        infoItem2.setOnClickListener(this);
        infoItem3.setOnClickListener(this);
        close.setOnClickListener(this);

        // The dialog opens on the first text with button 1 highlighted, which is the same state
        // the first case of onClick produces.
        infoContent.setText(getContext().getResources().getString(R.string.music_more_info_1));
        infoItem1.setTextColor(getContext().getResources().getColor(R.color.music_info_text_selected));
        infoItem2.setTextColor(getContext().getResources().getColor(R.color.music_info_text_unselected));
        infoItem3.setTextColor(getContext().getResources().getColor(R.color.music_info_text_unselected));
    }

    @Override
    public void onClick(View v) {
        // The scroll offset is reset first, so switching away from a scrolled-down text shows the
        // new text from its top.
        infoContent.scrollTo(0, 0);
        // Each text case sets exactly one button to the selected color and the other two to
        // unselected. Any other id does nothing.
        switch (v.getId()) {
            case R.id.info_bt_1:
                infoContent.setText(getContext().getResources().getString(R.string.music_more_info_1));
                infoItem1.setTextColor(getContext().getResources().getColor(R.color.music_info_text_selected));
                infoItem2.setTextColor(getContext().getResources().getColor(R.color.music_info_text_unselected));
                infoItem3.setTextColor(getContext().getResources().getColor(R.color.music_info_text_unselected));
                break;
            case R.id.info_bt_2:
                infoContent.setText(getContext().getResources().getString(R.string.music_more_info_2));
                infoItem1.setTextColor(getContext().getResources().getColor(R.color.music_info_text_unselected));
                infoItem2.setTextColor(getContext().getResources().getColor(R.color.music_info_text_selected));
                infoItem3.setTextColor(getContext().getResources().getColor(R.color.music_info_text_unselected));
                break;
            case R.id.info_bt_3:
                infoContent.setText(getContext().getResources().getString(R.string.music_more_info_3));
                infoItem1.setTextColor(getContext().getResources().getColor(R.color.music_info_text_unselected));
                infoItem2.setTextColor(getContext().getResources().getColor(R.color.music_info_text_unselected));
                infoItem3.setTextColor(getContext().getResources().getColor(R.color.music_info_text_selected));
                break;
            case R.id.info_close:
                // cancel() also dismisses the dialog, and it notifies any cancel listener passed
                // through the protected constructor.
                cancel();
                break;
        }
    }
}
