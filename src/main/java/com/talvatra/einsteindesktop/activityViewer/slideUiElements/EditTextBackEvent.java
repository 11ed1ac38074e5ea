package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when the back key closes the soft keyboard, with the text
 * typed so far.
 */
public class EditTextBackEvent extends EditText
{
	private EditTextImeBackListener mOnImeBack;

	public EditTextBackEvent(Context context)
	{
		super(context);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
			mOnImeBack.onImeBack(this, getText().toString());
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener)
	{
		mOnImeBack = listener;
	}
}
