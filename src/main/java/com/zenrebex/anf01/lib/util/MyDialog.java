/*
 * Builds full-screen translucent, untitled dialogs from app layouts: a message with OK and Cancel,
 * a message with only OK, and a progress message. Each method creates a Dialog, removes the title,
 * sets a layout, fills its title and message views and wires its buttons. The OK-and-Cancel dialog
 * is returned unshown, so the caller must call show(); the others show themselves.
 */
package com.zenrebex.anf01.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrebex.anf01.R;

/**
 * 自定义Dialog
 * 
 */
public class MyDialog {
    public static Dialog showCustomMessageOkAndCancel(Context context, String pTitle, String pMsg, android.view.View.OnClickListener okListener) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The feature must be requested before setContentView, or the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_my);
        ((TextView) dialog.findViewById(R.id.title)).setText(pTitle);
        ((TextView) dialog.findViewById(R.id.msg)).setText(pMsg);
        Button ok = dialog.findViewById(R.id.ok);
        ok.setText(R.string.ok);
        // The caller's listener is the only OK handler, so the dialog stays open on OK unless that
        // listener dismisses it.
        ok.setOnClickListener(okListener);
        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setText(R.string.cancel);
        // Cancel only dismisses; the caller gets no callback for it.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Nothing is returned, so the caller cannot close this dialog; only its OK button does.
     */
    public static void showCustomMessageOK(Activity context, String pTitle, String pMsg) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_my_ok);
        ((TextView) dialog.findViewById(R.id.title)).setText(pTitle);
        ((TextView) dialog.findViewById(R.id.msg)).setText(pMsg);
        ((Button) dialog.findViewById(R.id.ok)).setText(R.string.ok);
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A failure in show() is printed and swallowed, so the caller sees no error.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Dialog showCustomMessageOK(Activity context, String pTitle, String pMsg, android.view.View.OnClickListener okListener) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_my_ok);
        ((TextView) dialog.findViewById(R.id.title)).setText(pTitle);
        ((TextView) dialog.findViewById(R.id.msg)).setText(pMsg);
        ((Button) dialog.findViewById(R.id.ok)).setText(R.string.ok);
        // Replaces any dismiss behaviour, so the listener must close the returned dialog itself.
        dialog.findViewById(R.id.ok).setOnClickListener(okListener);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned even when show() failed above.
        return dialog;
    }

    public static Dialog showProgressDialog(Context context, String message) {
        Dialog pd = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Here show() comes before setContentView, the reverse of the other methods; the dialog
        // has no button, so the caller must dismiss it.
        pd.show();
        pd.setContentView(R.layout.progress_dialog);
        // This lookup must follow setContentView, since the view exists only in that layout.
        TextView tv_mess = pd.findViewById(R.id.tv_mess);
        tv_mess.setText(message);
        return pd;
    }

}
