/*
 * Handles navigation-bar events for the activity it was built with, and most events launch another
 * screen through a private helper that skips the launch when the current activity already has the
 * target class. The share event builds a PDF on a worker thread from a title bitmap and one bitmap
 * per stored report card, then offers the file through a send intent. UI work that this needs,
 * such as hiding the progress dialog and rendering the on-screen title, is posted back with
 * runOnUiThread. A static flag shared by all instances records whether the bar was last open; the
 * open and close events set it, and logout clears it. Subclasses supply slide and topic click
 * handling.
 */
package com.talvatra.einsteindesktop.navigationBarHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.einsteindesktop.AdminSettingsActivity;
import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.comm.HttpUtil;
import com.talvatra.einsteindesktop.homeScreens.ActivitiesScreenActivity;
import com.talvatra.einsteindesktop.homeScreens.HomeScreensActivity;
import com.talvatra.einsteindesktop.homeScreens.ReportActivityAdapter;
import com.talvatra.einsteindesktop.homeScreens.WalkthroughActivity;
import com.talvatra.einsteindesktop.meters.MetersActivity;
import com.talvatra.einsteindesktop.utils.DialogUtils;
import com.talvatra.einsteindesktop.utils.Prefs;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.libUiFragments.navigationBar.INavigationBarEvents;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class NavInterfaceHandler implements INavigationBarEvents, Serializable
{
    /**
     * Side margin in PDF units; it is added twice to the page width, once for each side.
     */
    private static final int SIDE_MARGIN = 40;
    /**
     * Static, so the state outlives this handler and can be read after the next activity creates
     * its own handler.
     */
    private static boolean isNavBarOpenOnLastActivity = false;
    /**
     * Set on each share; the failure path uses it to delete the partial file.
     */
    public static File pdfFolder;
    private Activity mCurrentActivity = null;
    /**
     * Last bitmap returned by either Convert method. Each call recycles the previous one, so a
     * caller must finish with a result (the share loop compresses it) before converting the next
     * view.
     */
    Bitmap bitmapForPdf;
    Rectangle pageSize;

    public abstract void NavigationBarEvents_OnSlideClicked(int page);

    public abstract void NavigationBarEvents_OnTopicClicked();

    public NavInterfaceHandler(Activity currentActivity)
    {
        mCurrentActivity = currentActivity;
    }

    @Override
    public final void NavigationBarEvents_OnNavBarClosed()
    {
        isNavBarOpenOnLastActivity = false;
    }

    @Override
    public final void NavigationBarEvents_OnNavBarOpened()
    {
        isNavBarOpenOnLastActivity = true;
    }

    @Override
    public final void NavigationBarEvents_OnReportClicked()
    {
        // CLEAR_TOP brings an existing HomeScreensActivity in the task to the front and finishes
        // the activities above it; reportData true asks for the report view.
        Intent intent = new Intent(mCurrentActivity, HomeScreensActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("homeData", HomeScreensActivity.allActivites);
        intent.putExtra("reportData", true);
        startActivity(mCurrentActivity, HomeScreensActivity.class, intent);

    }

    /**
     * With canShare false, no dialog is shown and the worker only opens the sliding panel. With
     * canShare true, the dialog shown here on the calling thread is hidden on both the success
     * path and the failure path.
     */
    @Override
    public final void NavigationBarEvents_OnShareClicked(final SlidingPaneLayout reportSlidingPannel, final CardView view, final RelativeLayout title, final boolean canShare)
    {
        if (canShare) {
            DialogUtils.showModalProgressDialog(view.getContext());
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (canShare) {
                    FileOutputStream output = null;
                    try {
                        // Folder under the external storage root; mkdir creates only its last
                        // level, and each share overwrites the same Report.pdf.
                        pdfFolder = new File(Environment
                                .getExternalStorageDirectory() + "/pdf/");
                        if (!pdfFolder.exists()) {
                            pdfFolder.mkdir();
                        }
                        File myFile = new File(pdfFolder + "/Report.pdf");
                        output = new FileOutputStream(myFile);
                        // Width is the card view's width or ReportActivityAdapter.maxWidthBitmap,
                        // whichever is larger, plus both margins; height is one view height per
                        // entry in sReportBitmap plus 200 for the title. Example: max 1000, three
                        // entries and a view height of 600 give 1080 by 2000.
                        if (view.getWidth() < ReportActivityAdapter.maxWidthBitmap) {
                            pageSize = new Rectangle(ReportActivityAdapter.maxWidthBitmap + SIDE_MARGIN * 2,
                                    FragmentActivity_slide.sReportBitmap.size() * (view.getHeight())
                                            + 200);
                        } else {
                            pageSize = new Rectangle(view.getWidth() + SIDE_MARGIN * 2, FragmentActivity_slide.sReportBitmap.size() * view.getHeight() + 200);
                        }
                        pageSize.setBackgroundColor(new BaseColor(204, 204, 204));
                        com.itextpdf.text.Document document = new com.itextpdf.text.Document(pageSize);
                        PdfWriter.getInstance(document, output);

                        document.open();


                        Bitmap resizedBitmap;

                        // Off the tablet path, a fresh title layout is inflated off-screen and
                        // rendered at the card view's width. The tablet path fills the title view
                        // already on screen, which must happen on the UI thread, so it runs as a
                        // FutureTask and get blocks this worker until that finishes.
                        if (!LabmatesHandler.getInstance().isEinsteinTablet()) {
                            LayoutInflater mInflater = LayoutInflater.from(mCurrentActivity);
                            RelativeLayout titleForBitmap = (RelativeLayout) mInflater.inflate(R.layout.report_title, null, false);
                            TextView name = (TextView) titleForBitmap.findViewById(R.id.txtUsernamew);
                            // sReportInfo holds the name as a String at index 0 and, at 1 to 3,
                            // views whose current text is copied.
                            name.setText((String) HomeScreensActivity.sReportInfo[0]);

                            TextView email = (TextView) titleForBitmap.findViewById(R.id.txtEmailw);
                            email.setText(((EditText) HomeScreensActivity.sReportInfo[1]).getText());

                            TextView date = (TextView) titleForBitmap.findViewById(R.id.report_date);
                            date.setText(((TextView) HomeScreensActivity.sReportInfo[2]).getText());

                            TextView title_doc = (TextView) titleForBitmap.findViewById(R.id.title_drawer);
                            title_doc.setText(((TextView) HomeScreensActivity.sReportInfo[3]).getText());
                            resizedBitmap = ConvertToBitmap(titleForBitmap, view.getWidth(), 200);
                        } else {
                            FutureTask<Bitmap> titleTask = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                                @Override
                                public Bitmap call() {
                                    TextView name = (TextView) title.findViewById(R.id.txtUsernamew);
                                    name.setText((String) HomeScreensActivity.sReportInfo[0]);

                                    TextView email = (TextView) title.findViewById(R.id.txtEmailw);
                                    email.setText(((EditText) HomeScreensActivity.sReportInfo[1]).getText());

                                    TextView date = (TextView) title.findViewById(R.id.report_date);
                                    date.setText(((TextView) HomeScreensActivity.sReportInfo[2]).getText());

                                    TextView title_doc = (TextView) title.findViewById(R.id.title_drawer);
                                    title_doc.setText(((TextView) HomeScreensActivity.sReportInfo[3]).getText());
                                    return ConvertToBitmap(title, 940, 200);
                                }
                            });
                            mCurrentActivity.runOnUiThread(titleTask);
                            resizedBitmap = titleTask.get();
                        }


                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument has no effect.
                        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                        com.itextpdf.text.Image png = com.itextpdf.text.Image.getInstance(stream.toByteArray());
                        document.add(png);
                        document.add(new Phrase("\n"));

                        document.add(new Phrase("\n"));
                        // one image per report card
                        for (int i = 0; i < ReportActivityAdapter.sCardForReport.size(); i++) {
                            LayoutInflater mInflater = LayoutInflater.from(mCurrentActivity);
                            CardView innerCard = (CardView) mInflater.inflate(R.layout.card_item, null, false);
                            // The loop index selects a key, and each card is then looked up by
                            // that key.
                            int pos = ReportActivityAdapter.sCardForReport.keyAt(i);

                            int height = ReportActivityAdapter.sCardForReport.get(pos).getCardHeight();
                            // The stored widget image bytes are decoded here; the decoded bitmap's
                            // size sets the card's size below.
                            Bitmap widget1 = BitmapFactory.decodeByteArray(ReportActivityAdapter.sCardForReport.get(pos).getWidgetBitmapAtBytes(), 0, ReportActivityAdapter.sCardForReport.get(pos).getWidgetBitmapAtBytes().length);

                            if (!LabmatesHandler.isEinsteinTablet()) {

                                // Off the tablet path, the info layout is sized to the widget plus
                                // the comment height.
                                FrameLayout.LayoutParams info = new FrameLayout.LayoutParams(widget1.getWidth(), widget1.getHeight() + height);
                                RelativeLayout layout = (RelativeLayout) innerCard.findViewById(R.id.info);
                                layout.setLayoutParams(info);

                            }
                            View info_card = innerCard.findViewById(R.id.info);
                            ImageView imageCard = (ImageView) info_card.findViewById(R.id.widget);

                            imageCard.setImageBitmap(widget1);
                            EditText commentCard = (EditText) info_card.findViewById(R.id.info_text);

                            // A comment height of 0 means no comment; INVISIBLE hides the field
                            // but keeps its space.
                            if (height != 0) {
                                commentCard.setHeight(height);
                                commentCard.setText(ReportActivityAdapter.sCardForReport.get(pos).getCardComment());
                            } else {
                                commentCard.setVisibility(View.INVISIBLE);
                            }


                            // Bitmap height is comment height plus widget height plus 20, and
                            // width is the widget width. Example: a 400 by 300 widget with a 100
                            // comment gives 400 by 420.
                            if (!LabmatesHandler.isEinsteinTablet()) {
                                resizedBitmap = ConvertCardToBitmap(innerCard, ReportActivityAdapter.sCardForReport.get(pos).getCardHeight() + widget1.getHeight() + 20, widget1.getWidth(), false);
                            } else {
                                resizedBitmap = ConvertCardToBitmap(innerCard, ReportActivityAdapter.sCardForReport.get(pos).getCardHeight() + widget1.getHeight() + 20, widget1.getWidth(), true);
                            }


                            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream2);
                            com.itextpdf.text.Image png2 = com.itextpdf.text.Image.getInstance(stream2.toByteArray());
                            document.add(new Phrase("\n"));

                            document.add(png2);
                        }
                        // Closing writes out the PDF, so it must come before the file is attached.
                        document.close();
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myFile));
                        // The message/rfc822 type steers the chooser toward email apps.
                        emailIntent.setType("message/rfc822");
                        mCurrentActivity.startActivity(emailIntent);

                        mCurrentActivity.runOnUiThread(new Runnable() { // the dialog belongs to the UI thread
                            @Override
                            public void run() {
                                DialogUtils.hideModalProgressDialog();
                            }
                        });


                    } catch (Exception e) {
                        // Any exception, including one from the blocking title task, lands here.
                        // The stream is closed and the partial file deleted only if the stream was
                        // opened. The dialog is hidden and a toast shown on the UI thread.
                        e.printStackTrace();
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException ignored) {
                            }
                            new File(pdfFolder + "/Report.pdf").delete();
                        }
                        mCurrentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.hideModalProgressDialog();
                                Toast.makeText(mCurrentActivity, "The report could not be shared", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    HomeScreensActivity.openSlidingPannel(reportSlidingPannel);
                }
            }
        });
        thread.start();
    }


    /**
     * Measures only a view not yet measured, lays it out at its measured size and reads its
     * drawing cache. If there is no cache, it draws the view into a new width by height bitmap.
     * The result replaces bitmapForPdf and is made before the cache is disabled.
     */
    protected Bitmap ConvertCardToBitmap(CardView view, int height, int width, boolean isTablet) {
        view.setDrawingCacheEnabled(true);
        if (view.getMeasuredHeight() <= 0) {
            if (isTablet) {
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.makeMeasureSpec((height), View.MeasureSpec.EXACTLY)));
            } else {
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED)), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED)));
            }
        }
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache(true);
        if (bitmapForPdf != null) {
            bitmapForPdf.recycle();
            bitmapForPdf = null;
        }

        if (view.getDrawingCache() == null) {

            this.bitmapForPdf = loadBitmapFromView(view, width, height);
            this.bitmapForPdf = Bitmap.createBitmap(bitmapForPdf);
        } else {

            this.bitmapForPdf = Bitmap.createBitmap(view.getDrawingCache());
        }
        view.setDrawingCacheEnabled(false); // clear drawing cache

        return bitmapForPdf;
    }

    /**
     * Forces layout to exactly width by height and draws into a new ARGB_8888 bitmap at 4 bytes
     * per pixel; 400 by 420 takes 672000 bytes.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {

        Bitmap returnedBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(returnedBitmap);

        v.layout(0, 0, width, height);


        v.draw(c);

        return returnedBitmap;
    }

    /**
     * A width of 940, as the tablet title passes, forces a remeasure on every call; other widths
     * measure only a view never measured. A measured width still under 100 triggers a remeasure at
     * the requested size.
     */
    protected Bitmap ConvertToBitmap(RelativeLayout view, int width, int height) {
        view.setDrawingCacheEnabled(true);

        if (width == 940) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)));
        } else if (view.getMeasuredHeight() <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.makeMeasureSpec(940, View.MeasureSpec.EXACTLY)), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)));
        }
        if (view.getMeasuredWidth() < 100) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)));

        }
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.buildDrawingCache(true);

        if (bitmapForPdf != null) {
            bitmapForPdf.recycle();
            bitmapForPdf = null;
        }

        this.bitmapForPdf = Bitmap.createBitmap(view.getDrawingCache());

        view.setDrawingCacheEnabled(false); // clear drawing cache

        return bitmapForPdf;
    }


    @Override
    public final void NavigationBarEvents_OnHomeClicked(Boolean isToShowSlideAnimation)
    {
        // With the animation, the walkthrough starts without CLEAR_TOP; otherwise the activities
        // screen is brought forward with the activities above it cleared.
        if (isToShowSlideAnimation)
        {
            Intent intent = new Intent(mCurrentActivity, WalkthroughActivity.class);

            intent.putExtra("goToAnimation", true);

            startActivity(mCurrentActivity, WalkthroughActivity.class, intent);
        }
        else
        {
            Intent intent = new Intent(mCurrentActivity, ActivitiesScreenActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("homeData", HomeScreensActivity.allActivites);
            intent.putExtra("reportData", false);
            startActivity(mCurrentActivity, ActivitiesScreenActivity.class, intent);
        }

    }

    @Override
    public final void NavigationBarEvents_OnLogoutClicked()
    {
        // logout sets this same preference again.
        Prefs.setBoolean(mCurrentActivity.getBaseContext(), Prefs.KEY_REMEMBER_USER, false);

        logout(mCurrentActivity);
    }

    /**
     * Static, so screens without a handler instance can open an activity by id; activity_id tells
     * the slide screen which activity to show.
     */
    public static final void NavigationBarEvents_OnActivityClicked(Activity currentActivity, int activityId)
    {
        Intent intent = new Intent(currentActivity, FragmentActivity_slide.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("reportData", false);
        startActivity(currentActivity, FragmentActivity_slide.class, intent);
    }

    @Override
    public final void NavigationBarEvents_OnMetersClicked()
    {
        Intent intent = new Intent(mCurrentActivity, MetersActivity.class);

        startActivity(mCurrentActivity, MetersActivity.class, intent);
    }

    /**
     * Compares exact classes, so a subclass of the target still launches. Example: pressing Meters
     * while on MetersActivity does nothing.
     */
    private static void startActivity(Activity currentActivity, Class<?> intentClass, Intent intent)
    {
        if (currentActivity.getClass() != intentClass)
        {
            currentActivity.startActivity(intent);
        }
    }

    /**
     * makeRestartActivityTask clears the task and starts login as its new root, and finishing this
     * activity removes it as well. Resetting the flag makes the next session start with the bar
     * recorded as closed.
     */
    public static final void logout(Activity activity)
    {
        Prefs.setBoolean(activity, Prefs.KEY_REMEMBER_USER, false);

        resetLastKnownState();

        Intent intent = Intent.makeRestartActivityTask(new Intent(activity, LoginActivity.class).getComponent());
        startActivity(activity, LoginActivity.class, intent);

        activity.finish();
    }

    public static final void goToHomeScreenActivities(Activity activity)
    {
        Intent intent = new Intent(activity, ActivitiesScreenActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("homeData", HomeScreensActivity.allActivites);
        intent.putExtra("reportData", false);
        startActivity(activity, ActivitiesScreenActivity.class, intent);
    }

    @Override
    public final void NavigationBarEvents_OnGetActivitesClicked(Context context)
    {
        // store matching the configured API server; unknown servers get the live store without a token
        String urlString = "http://activitystore.company.example/";
        // A switch on a string compares with equals, so only exact matches hit, trailing slash
        // included. Known servers get their own store URL with a token from HttpUtil appended.
        switch (AdminSettingsActivity.getCurrentServer(context))
        {
            case "https://api.dev-server.example/api/v1/":
                urlString = "https://store2-dev.company-info.example/".concat("?token=").concat(HttpUtil.passwordDigest);
                break;

            case "http://api-marketing.company-info.example/api/v1/":
                urlString = "https://store.company-info.example/".concat("?token=").concat(HttpUtil.passwordDigest);
                break;

            case "https://api.prod-server.example/api/v1/":
                urlString = "https://activitystore.company.example/".concat("?token=").concat(HttpUtil.passwordDigest);
                break;

            case "https://api.staging-server.example/api/v1/":
                urlString = "https://activitystore.staging.company.example/".concat("?token=").concat(HttpUtil.passwordDigest);
                break;

            case "https://api.qa-server.example/api/v1/":
                urlString = "https://store2-qa.company-info.example/".concat("?token=").concat(HttpUtil.passwordDigest);
                break;

            default:
                break;
        }

        // ACTION_VIEW hands the URL to whichever app handles it; if none does, startActivity
        // throws ActivityNotFoundException.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(urlString));
        mCurrentActivity.startActivity(browserIntent);
    }

    private static void resetLastKnownState()
    {
        isNavBarOpenOnLastActivity = false;
    }

    /**
     * Reads the static flag that all handlers share, not a value held by this instance.
     */
    public static boolean isNavBarOpenOnLastActivity()
    {
        return isNavBarOpenOnLastActivity;
    }
}
