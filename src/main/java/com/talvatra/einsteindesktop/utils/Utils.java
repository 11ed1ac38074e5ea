/*
 * Static helpers for an Android app that map sampling-rate codes to units, rates and intervals,
 * name and locate per-activity files, format numbers, measure text, and wrap file, stream,
 * network, dialog and device queries. The methods are independent apart from a few internal calls.
 * getFileByType and getCommonResourcePath build on getActivityMakerFullPath, Double2String rounds
 * through roundNumber, showUsrMsgsAccordingToIntent builds its dialogs with createUsrMsgDialog,
 * and getScreenSize picks one of two size readers by API level. The only shared state is the
 * isDebugBuild cache, which is filled on its first call and reused afterwards.
 */
package com.talvatra.einsteindesktop.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.einsteindesktop.R;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Utils {

    /**
     * Log tag used only by the two network logging helpers.
     */
    public static final String TAG_NET = "NET";
    /**
     * Stays null until isDebugBuild runs once. After that it holds the cached answer for the
     * process lifetime.
     */
    private static Boolean isDebugBuild = null;


    /**
     * @return null if not found
     */

    public static File getFileByType(final Context c, final String fileName, final EN_fileTypes type) {

        // Icons and the formation file live in the app's private files directory. Every other type
        // lives under the activity maker path.
        final boolean is_system_path;

        switch (type) {
            case en_topicsIcon:
            case en_activityIcon:
            case en_activityNavIcon:
            case en_topicNavIcon:
            case en_activityFormationFile:
                is_system_path = true;

                break;
            default:
                is_system_path = false;

                break;
        }

        final File f;

        if (is_system_path) {
            // getFileStreamPath resolves the name inside the app's private files directory, so
            // fileName must be a bare name without separators.
            f = c.getFileStreamPath(fileName);

        } else {
            // fileName is appended directly, because the base path already ends with a separator.
            f = new File(getActivityMakerFullPath(c) + fileName);

        }

        // A file that has not been downloaded yet yields null rather than a File that does not
        // exist.
        if (f.exists()) {
            return f;
        }


        return null;
    }


    /**
     * Returns the pair {unit ordinal, rate}. For example, ordinal 3 gives
     * {samplesPerMinute.ordinal(), 10}. Ordinal 0, negatives and anything above 17 give {-1, -1}.
     */
    public static int[] sampleTypeAndRateFromOrdinal(final int ordinal) {

        final EnumSamplingRateUnit unit;
        final int rate;

        switch (ordinal) {
            case 1:
                unit = EnumSamplingRateUnit.samplesPerHour;
                rate = 1;
                break;
            case 2:
                unit = EnumSamplingRateUnit.samplesPerMinute;
                rate = 30;
                break;
            case 3:
                unit = EnumSamplingRateUnit.samplesPerMinute;
                rate = 10;
                break;
            case 4:
                unit = EnumSamplingRateUnit.samplesPerMinute;
                rate = 6;
                break;
            case 5:
                unit = EnumSamplingRateUnit.samplesPerMinute;
                rate = 1;
                break;
            case 6:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 10;
                break;
            case 7:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 6;
                break;
            case 8:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 1;
                break;
            case 9:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 10;
                break;
            case 10:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 25;
                break;
            case 11:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 50;
                break;
            case 12:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 100;
                break;
            case 13:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 500;
                break;
            case 14:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 1000;
                break;
            case 15:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 10000;
                break;
            case 16:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 50000;
                break;
            case 17:
                unit = EnumSamplingRateUnit.samplesPerSecond;
                rate = 100000;
                break;
            default:
                unit = null;
                rate = -1;
        }

        // The -1 unit marks an unknown ordinal, so callers must check the first element before
        // converting it back to an enum.
        return new int[]{(null == unit ? -1 : unit.ordinal()), rate};
    }


    /**
     * The result comes only from timeInterval for the given rate.
     */
    public static int minTimeInterval(final EnumExperimentRate current_rate, int current_min_time_interval) {
        return Utils.timeInterval(current_rate);
    }

    /**
     * Returns seconds between samples for a rate code. For example, ordinal 4 gives 360 and
     * ordinal 7 gives 6. Ordinal 0 and anything past 17 give 0.
     */
    public static int timeInterval(EnumExperimentRate rate) {
        int timeInterval = 1;
        // by rate ordinal; ordinals 8 to 17 keep one second
        switch (rate.ordinal()) {
            case 1:
                timeInterval = 3600;
                break;
            case 2:
                timeInterval = 1800;
                break;
            case 3:
                timeInterval = 600;
                break;
            case 4:
                timeInterval = 360;
                break;
            case 5:
                timeInterval = 60;
                break;
            case 6:
                timeInterval = 10;
                break;
            case 7:
                timeInterval = 6;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                break;
            default:
                timeInterval = 0;
                break;
        }
        return timeInterval;
    }


    /**
     * Maps a unit ordinal and a count per unit back to a rate code. Any pair not listed, such as
     * 50 per second or 30 per minute, falls back to RATE_CODE_25_PER_SECOND.
     */
    public static EnumExperimentRate rateFrom(final int unit, final int rate) {

        EnumExperimentRate rate_code = EnumExperimentRate.RATE_CODE_25_PER_SECOND;

        switch (EnumSamplingRateUnit.toEnum(unit)) {

            case samplesPerSecond:
                switch (rate) {
                    case 1:
                        rate_code = EnumExperimentRate.RATE_CODE_EVERY_1_SECOND;
                        break;
                    case 10:
                        rate_code = EnumExperimentRate.RATE_CODE_10_PER_SECOND;
                        break;
                    case 25:
                        rate_code = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
                        break;
                    case 100:
                        rate_code = EnumExperimentRate.RATE_CODE_100_PER_SECOND;
                        break;
                    case 1000:
                        rate_code = EnumExperimentRate.RATE_CODE_1000_PER_SECOND;
                        break;
                    case 10000:
                        rate_code = EnumExperimentRate.RATE_CODE_10000_PER_SECOND;
                        break;
                    case 100000:
                        rate_code = EnumExperimentRate.RATE_CODE_100000_PER_SECOND;
                        break;
                    default:
                        break;
                }
                break;
            case samplesPerMinute:
                switch (rate) {
                    case 1:
                        rate_code = EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE;
                        break;
                    case 10:
                        // 10 samples per minute means one sample every 6 seconds.
                        rate_code = EnumExperimentRate.RATE_CODE_EVERY_6_SECONDS;
                        break;
                    default:
                        break;
                }
                break;
            case samplesPerHour:
                switch (rate) {
                    case 1:
                        rate_code = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
                        break;
                    case 2:
                        rate_code = EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES;
                        break;
                    case 10:
                        // 10 samples per hour means one sample every 6 minutes. Likewise 2 per
                        // hour maps to every 30 minutes.
                        rate_code = EnumExperimentRate.RATE_CODE_EVERY_6_MINUTES;
                        break;
                    default:
                        break;
                }
                break;
        }
        return rate_code;
    }

    /**
     * Picks the coarsest unit that still counts whole samples. For example, an interval of 0.5 s
     * gives per second, 30 s gives per minute and 600 s gives per hour.
     */
    private static EnumSamplingRateUnit getSamplingRateUnitByTimeInterval(float timeInterval) {
        final EnumSamplingRateUnit unit;

        if (timeInterval <= 1) {
            unit = EnumSamplingRateUnit.samplesPerSecond;
        } else if (timeInterval <= 60) {
            unit = EnumSamplingRateUnit.samplesPerMinute;

        } else {
            unit = EnumSamplingRateUnit.samplesPerHour;
        }

        return unit;
    }

    /**
     * Builds the stored name as a type prefix plus the activity name. For example, en_activityIcon
     * with "magnets" gives "activities_icon_magnets". A type without a prefix yields null.
     */
    public static String getFileNameBasedOnType(final Context c, final String activity_name, final EN_fileTypes type) {

        String fileName = "";

        final boolean validNameFound;

        switch (type) {
            case en_topicsIcon:
                fileName += "topics_icon_";
                validNameFound = true;

                break;
            case en_activityIcon:
                fileName += "activities_icon_";
                validNameFound = true;

                break;
            case en_activityNavIcon:
                fileName += "activities_nav_icon_";
                validNameFound = true;

                break;
            case en_topicNavIcon:
                fileName += "topic_nav_icon_";
                validNameFound = true;

                break;
            case en_activityFormationFile:
                fileName += "activity_formation_";
                validNameFound = true;

                break;
            case en_activityResourcesArchive:
                fileName += "activity_resources_";
                validNameFound = true;

                break;
            case en_activityGalleryImagesArchive:
                fileName += "activity_gallery_";
                validNameFound = true;

                break;
            default:

                validNameFound = false;
                break;
        }

        if (!validNameFound) {
            return null;
        }

        fileName += activity_name ;

        return fileName;
    }

    /**
     * Shared resources sit in a "common" folder under the activity maker path, ending with a
     * separator.
     */
    public static String getCommonResourcePath(final Context c) {
        return getActivityMakerFullPath(c) + "common" + File.separator;
    }

    public static String getActivityMakerFullPath(final Context c) {
        // Concatenates Global.ACTIVITIES_PATH, the package name and a separator, so callers can
        // append a file name directly.
        return Global.ACTIVITIES_PATH + c.getPackageName() + File.separator;
    }




    /**
     * Formats num with at most precision decimals and drops trailing zeros. When debug is set, or
     * when a nonzero value is too small for the precision, it keeps the full fixed precision
     * instead. String.format uses the default locale, so the decimal separator follows it.
     */
    public static String Double2String(final double number, int precision, final boolean showPlus, final boolean debug) {

        // Rounding to 6 places first removes floating-point noise before the digit test below.
        final double num = roundNumber(number, 6);

        // For example, 0.0005 with precision 2 is nonzero, below 0.001 and has precision < 3, so
        // it prints "0.00" (or "+0.00" with showPlus) rather than collapsing to "0".
        if (debug || num != 0 && (Math.abs(num) < 0.001 && precision < 3 || Math.abs(num) < 0.0001 && precision < 4 || Math.abs(num) < 0.00001 && precision < 5 || Math.abs(num) < 0.000001 && precision < 6 || Math.abs(num) < 0.0000001 && precision < 7)) {
            String str_format = "%";
            if (showPlus) {
                str_format += "+";
            }
            str_format += "." + precision + "f";

            String tmp_str = String.format(str_format, num);

            tmp_str.replace('e', 'E');
            return tmp_str;
        }

        // digits of the number scaled by 10^precision, e.g. 2.53 with precision 3 --> 2530
        String tmp_str = String.valueOf((int) (Math.pow(10.0, precision) * num));
        // The int cast saturates at the int range, so the text is at most 11 characters. Cutting
        // to 10 keeps it parseable as a long.
        final int MaxSize = 10;
        if (tmp_str.length() > MaxSize) {
            tmp_str = tmp_str.substring(0, MaxSize);
        }

        long tempLongValue2 = 0;
        try {
            tempLongValue2 = Long.valueOf(tmp_str);
        } catch (NumberFormatException e) {
            // value stays 0
        }

        // drop trailing zero digits: 2.530 is 2.53, 2.5000000 is 2.5
        while (precision > 0 && tempLongValue2 % 10 == 0) {

            // Example: 1.5 with precision 4 scales to 15000. Dividing gives 1500, 150 and then 15,
            // leaving precision 1, so the result is "1.5". Zero strips all the way to precision 0
            // and prints "0".
            tempLongValue2 /= 10;
            --precision;
        }
        String format = "%";
        if (showPlus) {
            format += "+";
        }
        format += "." + precision + "f";

        tmp_str = String.format(format, num);

        return tmp_str;
    }

    /**
     * Rounds half up at the given decimal place using Math.round. For example, 2.3456789 with 6
     * places becomes 2345678.9, then 2345679, then 2.345679.
     */
    public static double roundNumber(double number, final int decimalPlace) {
        double power_of_ten = 1;
        for (int i = 0; i < decimalPlace; i++) {
            power_of_ten *= 10.0;
        }
        return Math.round(number * power_of_ten) / power_of_ten;
    }

    public static void Log_network_warning(final Context c, final String message) {
        // Network logs are off unless the preference is set, because it defaults to false.
        if (Prefs.getBoolean(c, Prefs.KEY_SHOW_NETWORK_LOGS, false)) {
            Log.w(TAG_NET, message);
        }
    }

    public static void Log_network_error(final Context c, final String message, final Throwable e) {
        if (Prefs.getBoolean(c, Prefs.KEY_SHOW_NETWORK_LOGS, false)) {
            Log.e(TAG_NET, message, e);
        }
    }


    /**
     * Returns the width of the tight ink bounds of the text, which can differ from the advance
     * width that Paint.measureText reports.
     */
    public static int getStringWidth(final Paint paint, final String text) {
        final Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }


    /**
     * Font height from ascent to descent, without padding.
     */
    public static float getFontHeight(final Paint paint) {
        float descent = paint.descent();
        float ascent = paint.ascent();
        // ascent is negative above the baseline, so subtracting it adds both extents into a
        // positive height.
        return  descent - ascent;
    }


    /**
     * Truncates toward zero to a multiple of step. For example, 7.8 with step 2 gives 3 * 2 = 6.0,
     * and -7.8 gives -6.0.
     */
    public static double GetRoundVal(double val, double step) {
        if (val == 0) {
            return val;
        }
        return ((int) (val / step)) * step;
    }

    public static String stringToMD5(String str) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(str.getBytes());
            byte[] hashBytes = digest.digest();
            String hex = new BigInteger(1, hashBytes).toString(16);
            // BigInteger drops leading zero bytes, so the hex string is left-padded to the full 32
            // digits of an MD5 digest.
            while (hex.length() < 32) {
                hex = "0" + hex;
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers get null only when the MD5 algorithm is unavailable.
            return null;
        }
    }

    /**
     * Method to convert Stream To String
     *
     * @return String representation of stream
     */
    public static String streamToString(InputStream stream) {
        // The input is decoded as UTF-8 in 1024-char chunks. The stream is not closed here, so the
        // caller still owns it.
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // On a read error the text collected so far is returned, not null.
            e.printStackTrace();
        }
        return writer.toString();
    }


    public static void showToast(final Context context, int resid) {
        // Shows the string resource as a long toast, so context must be able to show UI.
        Toast.makeText(context, context.getString(resid), Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getObject(Message msg) {
        // The cast is unchecked here. A wrong T surfaces as a ClassCastException where the caller
        // assigns the result.
        return (T) msg.obj;
    }

    public static String removeExtension(String filename) {
        // Cuts at the last dot only. For example, "a.tar.gz" becomes "a.tar", and a name without a
        // dot is returned unchanged.
        if (filename.contains(".")) return filename.substring(0, filename.lastIndexOf('.'));
        else return filename;
    }

    public static String discardPath(String filename) {
        // With no separator, lastIndexOf gives -1 and +1 gives 0, so the whole name is returned.
        // For example, "/x/y.png" becomes "y.png".
        return filename.substring(filename.lastIndexOf(File.separator) + 1);
    }

    public static String getPath(String full_path) {
        // Keeps the trailing separator. For example, "/x/y.png" becomes "/x/". A name without a
        // separator yields "".
        return full_path.substring(0, full_path.lastIndexOf(File.separator) + 1);
    }


    public static String getAppVersionName(final Context c) {
        PackageManager manager = c.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    c.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // "0.0" stands in for the version when the package lookup fails.
            return "0.0";
        }
    }

    public static int getFileSizeFromUrl(String url) throws MalformedURLException, IOException {
        URL urlObject = new URL(url);
        URLConnection urlConnection = urlObject.openConnection();
        try {
            urlConnection.connect();
            // getContentLength returns -1 when the server sends no length, and also when the
            // length exceeds the int range.
            return urlConnection.getContentLength();
        } finally {
            // Only HTTP connections have disconnect, so other URL schemes are left as they are.
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }
    }



    /**
     * Reads two optional extras. If USR_MSG is non-empty it is shown as an HTML dialog, and if
     * UPGRADE_APK is true an upgrade notice is shown. Both dialogs can appear at once. An extra of
     * another type throws ClassCastException at the cast.
     */
    public synchronized static void showUsrMsgsAccordingToIntent(final Context context, final Intent intent) {
        if (intent == null)
            return;
        Bundle bundle = intent.getExtras();

        if (bundle == null)
            return;

        String usrMsg = (String) bundle.get("USR_MSG");

        if (usrMsg != null && !usrMsg.isEmpty()) {
            createUsrMsgDialog(context, usrMsg).show();
        }

        Boolean upgradeApk = (Boolean) bundle.get("UPGRADE_APK");

        if (upgradeApk != null && upgradeApk) {
            createUsrMsgDialog(context, context.getString(R.string.msg_activity_needs_new_apk)).show();
        }
    }

    /**
     * Builds a dialog whose text is parsed as HTML, with links made clickable through
     * LinkMovementMethod.
     */
    private static AlertDialog createUsrMsgDialog(final Context context, final String usrMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = inflater.inflate(R.layout.dialog_usr_msg, null);
        final TextView tvUsrMsg = (TextView) root.findViewById(R.id.tv_usrMsg);
        tvUsrMsg.setText(Html.fromHtml(usrMsg));
        tvUsrMsg.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(root);

        // The listener is empty because an AlertDialog button dismisses the dialog by itself.
        builder.setNeutralButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });


        AlertDialog alertDialog = builder.create();
        // Setting the view again with zero spacing removes the default padding around the custom
        // layout.
        alertDialog.setView(root,0,0,0,0);

        return alertDialog;

    }
    public static  String getDeviceUniqueId() {
        // Build.SERIAL may be empty. The fallback is a new random UUID on each call, so that id is
        // not stable between calls.
        String unique_id = Build.SERIAL;
        if (StringUtils.isEmpty(unique_id)) {
            unique_id = UUID.randomUUID().toString();
        }

        return unique_id;
    }

    @SuppressWarnings("deprecation")
    public static Point getScreenSize(final Display display) {

        Point size;

        Integer currentApiVersion = Integer.valueOf(Build.VERSION.SDK_INT);

        // API 13 added Display.getSize. Older devices use the deprecated getWidth and getHeight
        // instead.
        if (currentApiVersion.intValue() >= 13) {
            size = getScreenSizeAfterApi_13(display);
        } else {
            size = getScreenSizeBeforeApi_13(display);
        }

        return size;
    }

    @SuppressWarnings("deprecation")
    private static Point getScreenSizeBeforeApi_13(final Display display) {
        return new Point(display.getWidth(), display.getHeight());
    }

    @SuppressLint("NewApi")
    private static Point getScreenSizeAfterApi_13(final Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static boolean isDebugBuild(final Context c) {
        // The flag is read from the package manager once. Concurrent first calls may each compute
        // it, and they store the same value.
        if (isDebugBuild == null) {
            PackageManager pm = c.getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getPackageInfo(c.getPackageName(), 0).applicationInfo;
                isDebugBuild = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A failed lookup caches false, so later calls do not retry.
                isDebugBuild = false;
            }
        }

        return isDebugBuild;
    }



    public static int getRandomColor() {
        // Each channel lands in 0..254, because 255 * random() stays below 255 and the cast
        // truncates.
        int r = (int) (255 * Math.random());
        int g = (int) (255 * Math.random());
        int b = (int) (255 * Math.random());
        return Color.rgb(r, g, b);
    }

    public static int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            // A null element throws NullPointerException on unboxing.
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }

    public static boolean HasInternetConnection(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Reports only whether the active network is connected, not whether a remote host is
        // reachable.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static long getFileLength(final Context context, final String path, final String filename) {
        File file = null;
        // With no path, the file is read from the app's private files directory. There,
        // available() on a fresh FileInputStream gives the remaining bytes, which is the file
        // size. A missing file gives 0.
        if (path == null) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(context.getFilesDir() + File.separator + filename);
            } catch (FileNotFoundException e) {
                return 0;
            }
            try {
                return fis.available();
            } catch (IOException e) {
                return 0;
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            String full_path = path;
            // Adds the separator only when missing, so "/data/x" and "/data/x/" both resolve to
            // the same file. File.length returns 0 for a file that does not exist.
            if (!full_path.endsWith(File.separator)) {
                full_path += File.separator;
            }
            file = new File(full_path + filename);
            return file.length();
        }
    }


    public static void DeleteRecursive(File fileOrDirectory) {
        // Children are deleted first because a directory must be empty before delete succeeds.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    public static boolean isNeedToDownloadFile(final String activity, final String filetype, final EN_fileTypes type) {
        return true;
    }
    public static boolean isLangRussian() {
        // Compares the default locale's language code, so any Russian region variant counts.
        return "ru".equals(java.util.Locale.getDefault().getLanguage());
    }

    public static boolean isFileExists(final String path) {
        // A null path gives false instead of throwing.
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(final String path) {
        // A null path or a failed delete both give false.
        return path != null && new File(path).delete();
    }

    /**
     * Opens the package's page in the store app, or in the browser when no store app is installed.
     */
    public static void sendIntentOpenAppOnGooglePlay(final Context context, final String packageName) {
        // The market scheme targets an installed store app. The https fallback below is used when
        // resolveActivity finds nothing to handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent.setData(android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        context.startActivity(intent);
    }
}
