/*
 * Callback interface with one method that takes an EditTextBackEvent control and a text string.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

public interface EditTextImeBackListener
{
	public abstract void onImeBack (EditTextBackEvent ctrl, String text);
}
