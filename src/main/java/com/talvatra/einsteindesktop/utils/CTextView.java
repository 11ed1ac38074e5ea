package com.talvatra.einsteindesktop.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * posts a message when the view's size changes
 */
@SuppressLint("Instantiatable")
public class CTextView extends TextView
{
    /**
     * where we return messages a view sends
     */
    private Handler mHandler;
    /**
     * the type of message to return to the listener
     */
    private int MSG_VIEW_SIZE_CHANGED;

    /**
     * Handler and event id stay unset until setEventHandler is called, so size changes go
     * unreported until then.
     */
    public CTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

    }

    public CTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CTextView(Context context)
    {
        super(context);
    }

    /**
     * prepare to receive messages when the view size changes
     * @param h handler where to send messages to
     * @param eventId the type of message to return to the listener
     */
    public void setEventHandler(Handler h, int eventId)
    {
        mHandler=h;
        // eventId is copied into Message.what on every size change, so one handler can tell
        // several views apart by id or by the view in obj.
        MSG_VIEW_SIZE_CHANGED = eventId;
    }

    /**
     * send the handler message that the view's size has changed
     * @param newW the new width
     * @param newH the new height
     */
    void sendMsg_SizeChangedChanged(int newW, int newH)
    {
        if (mHandler==null)
            return;

        // arg1 carries the new width, arg2 the new height and obj this view; the old size is not
        // sent.
        Message msgObj = Message.obtain();
        msgObj.what = MSG_VIEW_SIZE_CHANGED;
        msgObj.arg1 = newW;
        msgObj.arg2 = newH;
        msgObj.obj = this;

        mHandler.sendMessage(msgObj);
    }

    /**
     * after changing the size, send a message to the listener class
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Nothing is posted before setEventHandler has given a non-null handler.
        if (mHandler != null)
            sendMsg_SizeChangedChanged(w,h);
    }
}
