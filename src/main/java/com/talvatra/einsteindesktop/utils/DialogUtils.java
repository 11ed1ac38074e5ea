/*
 * Static helpers that build and show the app's dialogs. The read-timeout, modal progress and
 * transition dialogs are each cached in a static field along with the Context they were built for.
 * A later call with the same Context reshows the cached dialog, and a different Context builds a
 * new one. The error, missing-sensor and HTML popups are built fresh on every call. The HTML popup
 * uses MovementCheck so that a failing link tap shows an optional toast instead of propagating.
 */
package com.talvatra.einsteindesktop.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.einsteindesktop.R;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import java.util.ArrayList;

public abstract class DialogUtils
{
    private static final String TAG = DialogUtils.class.getName();

    /**
     * Each cached dialog below is reused only while the same Context object is passed in, since
     * the contexts are compared by reference.
     */
    private static ProgressDialog dialogModalProgress;
    private static Context dialogModalProgressLastContext;
    private static Dialog dialogTransition;
    private static Context dialogTransitionLastContext;
    private static AlertDialog dialogReadTimeOut;
    private static Context dialogReadTimeOutLastContext;

    public static void DialogReadTimeOut(Context _cntex)
    {
        // A dialog is bound to the Context it was created with, so a different Context always gets
        // a new dialog.
        if (dialogReadTimeOut != null && dialogReadTimeOutLastContext == _cntex)
        {
            // Avoids calling show again on a dialog that is already visible.
            if (!dialogReadTimeOut.isShowing())
            {
                dialogReadTimeOut.show();
            }
        }
        else
        {
            dialogReadTimeOutLastContext = _cntex;
            String cancelString = _cntex.getResources().getString(R.string.dialog_cancel_btn);
            AlertDialog.Builder build = new AlertDialog.Builder(_cntex);
            // Not cancelable, so the user must press a button; both buttons just close the dialog,
            // since the negative one has no listener and the positive one's listener is empty.
            build.setCancelable(false);
            build.setTitle(R.string.dialog_readTimeout_title).setNegativeButton(cancelString, null).setPositiveButton(R.string.dialog_readTimeout_reconnectBtn, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
            dialogReadTimeOut = build.create();
            dialogReadTimeOut.show();
        }

    }

    public static void showModalProgressDialog(Context _context)
    {
        if (dialogModalProgress != null && dialogModalProgressLastContext == _context)
        {
            dialogModalProgress.show();
        }
        else
        {
            // The old dialog belongs to the previous Context and is dismissed before being
            // replaced.
            if(dialogModalProgress != null)
            {
                dialogModalProgress.dismiss();
            }
            dialogModalProgressLastContext = _context;
            dialogModalProgress = new ProgressDialog(_context);
            dialogModalProgress.setCancelable(true);
            dialogModalProgress.setIndeterminate(true);
            dialogModalProgress.show();
            // Set after show, so this layout replaces the default progress view that
            // ProgressDialog installs when it is first shown.
            dialogModalProgress.setContentView(R.layout.dialog_progress);
        }
    }

    /**
     * hide keeps the dialog cached so showModalProgressDialog can reshow it with the same Context.
     */
    public static void hideModalProgressDialog()
    {
        if (dialogModalProgress != null)
        {
            dialogModalProgress.hide();
        }
    }

    public static void showTransitionDialog(Context _context)
    {
        if (dialogTransition != null && dialogTransitionLastContext == _context)
        {
            dialogTransition.show();
            dialogTransitionLastContext = _context;
        }
        else
        {
            if (dialogTransition != null)
            {
                dialogTransition.dismiss();
            }
            dialogTransitionLastContext = _context;
            // Uses the full-screen platform Theme, so the welcome layout covers the whole window.
            dialogTransition = new Dialog(_context, android.R.style.Theme);
            dialogTransition.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogTransition.setCancelable(false);
            dialogTransition.setContentView(R.layout.welcome_layout);
            ImageView ivDots = (ImageView) dialogTransition.findViewById(R.id.ivDotsAnim);
            ivDots.setBackgroundResource(R.anim.dots_anim);// Get the background, which has been compiled to an AnimationDrawable object.
            // The animation is started from a posted runnable, so it runs after the view is
            // attached instead of during setup.
            ivDots.post(new Runnable() {
                public void run() {
                    AnimationDrawable loadAnim = (AnimationDrawable) ivDots.getBackground();
                    loadAnim.start();
                }
            });

            ImageView iviewLoder = (ImageView) dialogTransition.findViewById(R.id.ivAnim);
            iviewLoder.setBackgroundResource(R.anim.loader_anim);
            iviewLoder.post(new Runnable() {
                public void run() {
                    AnimationDrawable loadAnim = (AnimationDrawable) iviewLoder.getBackground();
                    loadAnim.start();
                }
            });

            dialogTransition.show();
        }
    }

    /**
     * Hides without discarding, so the same Context can reshow this dialog.
     */
    public static void hideTransitionDialog()
    {
        if (dialogTransition != null)
        {
            dialogTransition.hide();
        }
    }

    public static void dismissTransitionDialog()
    {
        if (dialogTransition != null)
        {
            dialogTransition.dismiss();
            // Clearing the field makes the next showTransitionDialog build a new dialog even for
            // the same Context.
            dialogTransition = null;
        }
    }

    public static void showExpStoppedError(Context _context, String errorTitle, String errMsg)
    {
        AlertDialog.Builder build = new AlertDialog.Builder(_context);
        build.setCancelable(true).setTitle(errorTitle).setMessage(errMsg).setPositiveButton(R.string.dialog_ok_btn, null);
        build.create().show();
    }

    public static void showUserMissingSensors2(Context _context)
    {
        // Same shape as showUserMissingSensors but lists no sensors: only the start and end
        // strings, separated by a newline.
        String usrMsg = _context.getString(R.string.dialog_incompitable_exp_setup_msg_start) + "\n";
        usrMsg += _context.getString(R.string.dialog_incorrect_exp_setup_msg_end);
        AlertDialog.Builder build = new AlertDialog.Builder(_context);
        build.setCancelable(true).setTitle(R.string.dialog_incompitable_exp_setup_title).setMessage(usrMsg).setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        build.create().show();
    }

    public static void showUserMissingSensors(Context _context, ArrayList<Integer> missingSensor)
    {
        String usrMsg = _context.getString(R.string.dialog_incorrect_exp_setup_msg_start) + "\n";
        int arrayListSize = missingSensor.size();
        for (int i = 0; i < arrayListSize; i++)
        {
            // Each id is mapped to a sensor name through EnumSensors.toEnum and LabmatesHandler,
            // one bulleted line per sensor; ids for two sensors give "start\n* NameA\n*
            // NameB\nend".
            usrMsg = usrMsg + "* " + LabmatesHandler.getSensorInfo(EnumSensors.toEnum(missingSensor.get(i))).getSensorName();
            usrMsg += "\n";
        }
        usrMsg += _context.getString(R.string.dialog_incorrect_exp_setup_msg_end);
        AlertDialog.Builder build = new AlertDialog.Builder(_context);
        build.setCancelable(true).setTitle(R.string.dialog_incorrect_exp_setup_title).setMessage(usrMsg).setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        build.create().show();
    }

    public static void showHtmlTextPopup(final Context context, final String text, final String onExceptionMsg)
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the layout's own background shows
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_simple_text);

        TextView tv = (TextView) dialog.findViewById(R.id.tv_dialog_text);
        tv.setTextColor(Color.BLACK);
        // Html.fromHtml turns the markup into styled text; its links become tappable through the
        // movement method set next.
        tv.setText(Html.fromHtml(text));
        tv.setClickable(true);
        tv.setMovementMethod(new MovementCheck(context, onExceptionMsg));

        View btn = dialog.findViewById(R.id.button1);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * A LinkMovementMethod that catches any exception thrown while handling a touch, such as a
     * failure to open a tapped link.
     */
    private static class MovementCheck extends LinkMovementMethod
    {
        private final Context context;
        private final String onExceptionMsg;

        public MovementCheck(Context context, String onExceptionMsg)
        {
            this.context = context;
            this.onExceptionMsg = onExceptionMsg;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
        {
            try
            {
                // The normal link handling runs here, and any exception it throws is caught below
                // so the popup stays open.
                return super.onTouchEvent(widget, buffer, event);
            }
            catch (Exception ex)
            {
                {
                    // The toast appears only when a non-empty message was given; otherwise the
                    // failure is silent.
                    if (!StringUtils.isEmpty(onExceptionMsg))
                    {
                        Toast.makeText(context, onExceptionMsg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Reached only after an exception; returning true marks the touch as consumed.
            return true;
        }
    }
}
