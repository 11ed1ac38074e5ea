/*
 * Feeds a RecyclerView of report cards, each showing a stored image and an editable comment.
 * Images come from the static FragmentActivity_slide.sReportBitmap, read by index through keyAt.
 * Comments and field heights live in the static sCardForReport, keyed 0..n-1 and built on this
 * adapter's first view holder creation. Each holder's TextWatcher is moved to the bound position,
 * so typing writes into that card, and reaching 500 characters shows a warning toast near the
 * field.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ReportActivityAdapter extends RecyclerView.Adapter<ReportActivityAdapter.ContactViewHolder> {

    private List<HomeScreensActivity.cardInfo> widgetList;
    private static Context mContext;
    boolean wasInflated = false;

    public class CardObject {
        String mComments = "";
        byte[] mReportBitmap;
        Integer mCommentsHeights;

        private CardObject(byte[] reportBitmap, String comments, Integer heights) {
            mReportBitmap = reportBitmap;
            mComments = comments;
            mCommentsHeights = heights;
        }

        private void updateCardComment(String comment) {
            mComments = comment;
        }

        private void updateCardHeight(int height) {
            mCommentsHeights = height;
        }

        public String getCardComment() {
            return mComments;
        }

        public int getCardHeight() {
            return mCommentsHeights;
        }

        public byte[] getWidgetBitmapAtBytes() {
            return mReportBitmap;
        }
    }

    /**
     * Keyed by adapter position, unlike sReportBitmap, whose keys may have gaps. The watcher and
     * onBindViewHolder both look cards up by position.
     */
    public static SparseArray<CardObject> sCardForReport = new SparseArray<>();

    /**
     * Largest decoded image width seen by any bind. This class only ever raises it.
     */
    public static int maxWidthBitmap;

    public ReportActivityAdapter(Context context, List<HomeScreensActivity.cardInfo> cinfo) {

        widgetList = cinfo;
        mContext = context;


    }

    @Override
    public int getItemCount() {
        // The count comes from widgetList. Its size must not exceed sReportBitmap.size(), or keyAt
        // and the card lookup in onBindViewHolder run past the stored entries.
        return widgetList.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder contactViewHolder, int i) {

        // Maps position i to the i-th key in ascending order, so position 0 shows the entry with
        // the smallest key, whatever its value.
        int idx = FragmentActivity_slide.sReportBitmap.keyAt(i);

        Bitmap scaledCopyBitmap = BitmapFactory.decodeByteArray(FragmentActivity_slide.sReportBitmap.get(idx), 0, FragmentActivity_slide.sReportBitmap.get(idx).length);

        if (maxWidthBitmap < scaledCopyBitmap.getWidth()) {
            maxWidthBitmap = scaledCopyBitmap.getWidth();
        }

        contactViewHolder.widgetElement.setImageBitmap(BitmapFactory.decodeByteArray(FragmentActivity_slide.sReportBitmap.get(idx), 0, FragmentActivity_slide.sReportBitmap.get(idx).length));
        // The position is updated before setText because setText calls onTextChanged. In this
        // order the restored comment is written back into card i, not into the card this holder
        // showed before.
        contactViewHolder.new_wathcer.updatePosition(i);
        contactViewHolder.comment.setText(sCardForReport.get(i).getCardComment());
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value 60 and the bytes hold the full
     * image.
     */
    public static byte[] convertTobytes(Bitmap img) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.PNG, 60, stream);
        return stream.toByteArray();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_item, viewGroup, false);

        // The e-th stored bitmap becomes card e with an empty comment and height 0, replacing any
        // card already at that key.
        if (!wasInflated) {
            for (int e = 0; e < FragmentActivity_slide.sReportBitmap.size(); e++) {

                int idx = FragmentActivity_slide.sReportBitmap.keyAt(e);
                sCardForReport.put(e, new CardObject(FragmentActivity_slide.sReportBitmap.get(idx), "", 0));
            }

            wasInflated = true;
        }
        return new ContactViewHolder(itemView, new MyCustomEditTextListener((EditText) itemView.findViewById(R.id.info_text)));
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        protected EditText comment;
        protected ImageView widgetElement;
        protected MyCustomEditTextListener new_wathcer;

        public ContactViewHolder(View v, MyCustomEditTextListener listener) {
            super(v);
            widgetElement = (ImageView) v.findViewById(R.id.widget);
            comment = (EditText) v.findViewById(R.id.info_text);
            new_wathcer = listener;
            comment.addTextChangedListener(new_wathcer);
        }

        public static byte[] convertTobytes(Bitmap img) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.PNG, 60, stream);
            return stream.toByteArray();
        }
    }

    private class MyCustomEditTextListener implements TextWatcher {
        Toast toast_digitRestrictionPassed;
        private int beforeCursorPosition = 0;

        private int position;
        public EditText et_client;

        public MyCustomEditTextListener(EditText editText) {
            this.et_client = editText;
        }

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeCursorPosition = start;
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            // Each change copies the whole text into the card at the current position, so
            // sCardForReport stays in sync without waiting for afterTextChanged.
            ReportActivityAdapter.sCardForReport.get(position).updateCardComment(sequence.toString());

            // Comment length limit reached: show a warning toast near the edit text
            if (sequence.length() >= 500) {
                // The first time the limit is reached, the text is set again with this watcher
                // detached, so that setText does not call back into it. The toast is built once
                // and reused afterwards.
                if (toast_digitRestrictionPassed == null) {
                    et_client.removeTextChangedListener(this);
                    et_client.setText(sequence.toString());
                    et_client.setSelection(beforeCursorPosition);

                    et_client.getSelectionStart();
                    // The toast's y offset is the bottom of the cursor's line, capped at the field
                    // height. x shifts a horizontally centered toast to the field's center: a 1200
                    // px wide display and a 400 px field at x=100 give 100 + 200 - 600 = -300.
                    int lineHeight = et_client.getLayout().getLineForOffset(et_client.getSelectionStart());
                    int positionY = et_client.getLayout().getLineBottom(lineHeight);
                    positionY = Math.min(et_client.getHeight(), positionY);

                    int[] clientLocation = new int[2];
                    et_client.getLocationOnScreen(clientLocation);

                    Point size = new Point();
                    ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

                    int width = size.x;

                    int positionX = clientLocation[0] + (et_client.getWidth() / 2) - (width / 2);

                    toast_digitRestrictionPassed = Toast.makeText(mContext, mContext.getResources().getString(R.string.reached_comment_characters_limit), Toast.LENGTH_LONG);
                    toast_digitRestrictionPassed.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, positionX, positionY);
                }
                toast_digitRestrictionPassed.show();

                // Detaching and then attaching leaves a single registration of this watcher,
                // including after the detach on the first limit hit.
                et_client.removeTextChangedListener(this);
                et_client.addTextChangedListener(this);
            }

            // A height of 0 means the field is not laid out yet, so the stored height is kept.
            if (et_client.getHeight() != 0) {
                ReportActivityAdapter.sCardForReport.get(position).updateCardHeight(et_client.getHeight());
            }

        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    }
}
