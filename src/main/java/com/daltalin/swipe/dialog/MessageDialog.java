/*
 * Shows a single message in a dialog built the same way as the button dialog: a custom layout in a
 * wrap-content window with a transparent background. Unlike that dialog, setMessage returns
 * nothing, so its calls cannot be chained.
 */
package com.daltalin.swipe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltalin.swipe.R;

public class MessageDialog extends Dialog {
    TextView mTVMessage;

    public MessageDialog(Context context) {
        super(context, R.style.add_dialog);
        init();
    }

    private void init() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_message, null);
        mTVMessage = (TextView) mView.findViewById(R.id.mTVMessage);
        super.getWindow().setContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    public void setMessage(String message) {
        mTVMessage.setText(message);
    }
}
