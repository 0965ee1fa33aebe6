/*
 * Builds a dialog from a custom layout holding a message and up to two buttons, shown in a
 * wrap-content window on a transparent background so only the layout's own drawing appears.
 * Setters return the dialog for chaining. Each button setter reveals its button and separator
 * lines, so which lines show depends on which buttons have been added.
 */
package com.daltalin.swipe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daltalin.swipe.R;

public class CustomDialog extends Dialog {
    TextView mTVMessage;
    Button button1;
    Button button2;
    View line1;
    View line2;

    public CustomDialog(Context context) {
        super(context, R.style.add_dialog);
        init();
    }

    private void init() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_custom, null);
        mTVMessage = (TextView) mView.findViewById(R.id.mTVMessage);
        button1 = (Button) mView.findViewById(R.id.mButton1);
        button2 = (Button) mView.findViewById(R.id.mButton2);
        line1 = mView.findViewById(R.id.mLine);
        line2 = mView.findViewById(R.id.mLine2);
        // Content goes on the window at wrap-content size, so the window takes the size of the
        // inflated layout.
        super.getWindow().setContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    public CustomDialog setMessage(String message) {
        mTVMessage.setText(message);
        return this;
    }

    public CustomDialog setNeutralButton(String text, View.OnClickListener listener) {
        line1.setVisibility(View.VISIBLE);
        // The second separator appears only when both buttons are visible: whichever button setter
        // runs second finds the other button visible and shows it.
        if (button2 != null && button2.getVisibility() == View.VISIBLE) {
            line2.setVisibility(View.VISIBLE);
        }
        button1.setText(text);
        button1.setVisibility(View.VISIBLE);
        button1.setOnClickListener(listener);
        return this;
    }

    public CustomDialog setPositiveButton(String text, View.OnClickListener listener) {
        line1.setVisibility(View.VISIBLE);
        if (button1 != null && button1.getVisibility() == View.VISIBLE) {
            line2.setVisibility(View.VISIBLE);
        }
        button2.setText(text);
        button2.setVisibility(View.VISIBLE);
        button2.setOnClickListener(listener);
        return this;
    }
}
