/*
 * Shows app dialogs: two reusable modal progress dialogs, each cached in static fields together
 * with the Context that built it, plus a one-off alert and an HTML text popup. A show call reuses
 * the cached dialog only when the same Context object is passed again. A different Context
 * dismisses the old dialog and builds a new one. The matching hide methods only hide, so the
 * dialog object stays cached for the next show. The HTML popup sends link taps through a movement
 * method that turns exceptions into an optional toast.
 */
package com.albeBex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

/**
 * common methods needed and used in dialogs.
 */
public abstract class DialogUtils {
    @SuppressWarnings("unused")
    private static final String TAG = DialogUtils.class.getCanonicalName();

    /**
     * Cached plain progress dialog; null until the first show, and replaced whenever a different
     * Context is passed.
     */
    static private ProgressDialog dialogModalProgress = null;
    /**
     * Context the cached dialog was created with, compared by reference rather than equals to
     * decide reuse.
     */
    static private Context dialogModalProgressLastContext = null;

    public static void showModalProgressDialog(Context context) {
        // Rebuilds when nothing is cached or when the caller's Context is a different object, for
        // example after moving to another activity.
        if (dialogModalProgress == null || dialogModalProgressLastContext != context) {
            if (dialogModalProgress != null) {
                // The dialog tied to the previous context is dismissed before the cached reference is
                // replaced.
                dialogModalProgress.dismiss();
            }

            dialogModalProgressLastContext = context;
            dialogModalProgress = new ProgressDialog(context);
            dialogModalProgress.setCancelable(false);
            dialogModalProgress.setIndeterminate(true);
            dialogModalProgress.show();
            // The custom layout is set after show() so that it replaces the layout ProgressDialog
            // installs when it is first shown.
            dialogModalProgress.setContentView(R.layout.dialog_progress);
        } else {
            dialogModalProgress.show();
        }
    }


    public static void hideModalProgressDialog() {
        if (dialogModalProgress != null) {
            // hide() keeps the window, so a later show with the same Context brings back this same
            // instance.
            dialogModalProgress.hide();
        }
    }

    static private ProgressDialog dialogModalProgressWithMsg = null;
    static private Context dialogModalProgressWithMsgLastContext = null;

    public static void showModalProgressDialogWithMsg(Context context, String msg) {
        if (dialogModalProgressWithMsg == null ||
                dialogModalProgressWithMsgLastContext != context) {
            if (dialogModalProgressWithMsg != null) {
                dialogModalProgressWithMsg.dismiss();
            }

            dialogModalProgressWithMsgLastContext = context;
            dialogModalProgressWithMsg = new ProgressDialog(context);
            dialogModalProgressWithMsg.setCancelable(false);
            dialogModalProgressWithMsg.setIndeterminate(true);
            dialogModalProgressWithMsg.show();
            dialogModalProgressWithMsg.setContentView(R.layout.dialog_progress_with_text);
            // The message view comes from the custom layout, so findViewById finds it only after
            // setContentView above.
            TextView textViewMessage = (TextView) dialogModalProgressWithMsg.findViewById(R.id.textViewMessage);
            textViewMessage.setText(msg);
        } else {
            // On reuse the text is updated before showing, so the dialog never appears with the
            // previous message.
            TextView textViewMessage = (TextView) dialogModalProgressWithMsg.findViewById(R.id.textViewMessage);
            textViewMessage.setText(msg);
            dialogModalProgressWithMsg.show();
        }
    }


    public static void hideModalProgressDialogWithMsg() {
        if (dialogModalProgressWithMsg != null) {
            dialogModalProgressWithMsg.hide();
        }
    }

    public static void showExpStoppedError(Context context, String title, String message) {
        AlertDialog.Builder builderExpError = new AlertDialog.Builder(context);
        builderExpError
                .setCancelable(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok_btn, null);
        AlertDialog alertDialogExpError = builderExpError.create();
        alertDialogExpError.show();
    }

    public static void showHtmlTextPopup(final Context context, String text, final String msgOnException) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the layout's own background is drawn around the
        // text.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_simple_text);

        TextView tv_dialog_txt = (TextView) dialog.findViewById(R.id.tv_dialog_text);
        tv_dialog_txt.setTextColor(Color.BLACK);

        // Converts the HTML markup to styled text; link tags become clickable spans handled by
        // MovementCheck.
        Spanned html_Text = Html.fromHtml(text);
        tv_dialog_txt.setText(html_Text);
        tv_dialog_txt.setClickable(true);
        tv_dialog_txt.setMovementMethod(new MovementCheck(context, msgOnException));
        View button1 = dialog.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Link movement method that catches any exception thrown while handling a touch on the text,
     * such as while following a link, instead of letting it propagate.
     */
    private static class MovementCheck extends LinkMovementMethod {

        private final Context context;

        private final String msgOnException;

        public MovementCheck(Context context, final String msgOnException) {
            this.context = context;
            this.msgOnException = msgOnException;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            try {
                return super.onTouchEvent(widget, buffer, event);
            } catch (Exception e) {
                // The toast appears only when a message was supplied; otherwise the failure passes
                // silently.
                if (!StringUtils.isEmpty(msgOnException)) {
                    Toast.makeText(context, msgOnException, Toast.LENGTH_LONG).show();
                }
                // Returning true reports the touch as consumed.
                return true;//true so app not crush
            }
        }
    }
}
