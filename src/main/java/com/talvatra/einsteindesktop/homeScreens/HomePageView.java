/*
 * Builds one page of the home screen as a table of menu tiles and keeps each tile's download
 * indicators in step with download callbacks. init inflates rows and tiles from a list of menu
 * items and registers each tile under its download and icon URLs in a static map that all pages
 * share. The download callbacks look a tile up by file URL and then update its progress bar,
 * pending arrow or icon. A tile's state is held in the visibility of its views: showProgress and
 * hideProgress set it, isItemReady and isPending read it, and clicks report it to a listener. The
 * info button opens a dialog that lists the activity's sensors and accessories, parsed from JSON
 * strings.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.database.DB_handler.EW_Activity;
import com.talvatra.einsteindesktop.database.DB_handler.EW_HomeMenu;
import com.talvatra.einsteindesktop.fileDownloader.CDownloadFileParams;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.einsteindesktop.fileDownloader.EFileState;
import com.talvatra.einsteindesktop.utils.Prefs;
import com.talvatra.lab_mate.EnumSensors;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per page. init must run before getPage, setSidePadding or the download callbacks
 * can do anything, since rootView and the tile list are filled there.
 */
public class HomePageView {

    Activity mActivity = null;
    Boolean state = false;
    TableLayout rootView;
    /**
     * Parallel arrays filled by showActivityInfoDialog from the sensors JSON; the sensor list
     * adapter reads all three at the same position, so they must be at least as long as the list
     * it shows.
     */
    String[] sensorlistIds;
    String[] sensorlistNameFromServer;
    String[] sensorInformation;
    Pair<String[], String[]> sensors;
    /**
     * Shown in a tile when an icon download ends but its file can't be decoded; it stays 0 until
     * setDefaultIconResourceId is called.
     */
    int defaultIconResourceId;
    Drawable buttonPlay, buttonPause;

    /**
     * Tile views built by the last init; the next init uses them to drop exactly those views from
     * map_urlToView.
     */
    ArrayList<View> list_viewItemHolders = new ArrayList<>();

    /**
     * When null, clicks go to WalkthroughActivity's static listener instead.
     */
    private HomeScreenPageFragment.IHomeScreenEvents homeScreenEventsListener;
    /**
     * Set by showActivityInfoDialog and read later by the getView of both list adapters, so those
     * adapters work only after a dialog has set it.
     */
    LayoutInflater inflater;

    private static final long DEBOUNCE_THRESHOLD_MILLIS = 200; //less than this will be considered a "double click"
    private static final String TAG = HomePageView.class.getSimpleName();

    /**
     * Elapsed-realtime of the previous click on any tile of this page. It is updated even when a
     * click is swallowed, so in a burst of taps spaced under 200 ms apart only the first fires:
     * taps at t, t+150 and t+300 give one event.
     */
    private long lastClickMillis;
    /**
     * Maps between a file download url to its appropriate view
     */
    public static HashMap<String, View> map_urlToView;
    /**
     * Keyed by icon file path and shared by all pages. Without a sizeOf override, LruCache counts
     * each entry as 1, so the 4 * 1024 * 1024 limit is a count of entries, not of bytes.
     */
    private static LruCache<String, Bitmap> mBitmapCache = new LruCache<>(4 * 1024 * 1024);

    public HomePageView() {
        // The map is static and shared by every page, so that each page's tiles keep receiving
        // download callbacks while the pages beside it are built.
        if (map_urlToView == null)
            map_urlToView = new HashMap<>();
    }

    void setDefaultIconResourceId(int resourceId) {

        defaultIconResourceId = resourceId;

    }

    /**
     * Keeps the current top and bottom padding and sets both sides. rootView is null until init
     * runs, so call this after init.
     */
    void setSidePadding(int sidePadding) {
        rootView.setPadding(sidePadding, rootView.getPaddingTop(), sidePadding, rootView.getPaddingBottom());
    }

    /**
     * Returns null before the first init.
     */
    ViewGroup getPage() {
        return rootView;
    }

    /**
     * Rebuilds the page from items. It clears the old tiles and their URL registrations, lays
     * tiles out row by row, and maps every download URL of each tile to that tile so the download
     * callbacks can find it. context must be an Activity because of the cast below.
     */
    public void init(final Context context, final LayoutInflater newInflater,
                     final ArrayList<EW_HomeMenu> items, TableParams tableParams) {
        this.mActivity = (Activity) context;
        // Stale views from an earlier build of this page must not keep receiving download updates.
        map_urlToView.values().removeAll(list_viewItemHolders);
        list_viewItemHolders.clear();

        // The container is inflated once and reused; later calls just empty it.
        if (rootView == null) {
            // Inflated with no parent, so the caller attaches the page itself through getPage.
            rootView = (TableLayout) newInflater.inflate(R.layout.home_page_container, null, false);

        } else if (rootView.getChildCount() > 0)
            rootView.removeAllViews();

        // Tiles come from items, this page's activities. Positions passed to the click listener
        // index this list.
        ArrayList<EW_HomeMenu> h_items = items;

        int size = h_items.size();
        TableRow currentRow = null;
        for (int i = 0; i < size; i++) {
            final EW_HomeMenu item = h_items.get(i);
            // Column of item i. A new TableRow starts at column 0, which happens at i = 0, so
            // currentRow is set before its first use. itemsInRow must be above 0 or the modulo
            // throws.
            int tableRowIndex = i % tableParams.itemsInRow;
            if (tableRowIndex == 0) {
                currentRow = (TableRow) newInflater.inflate(R.layout.home_page_row, null, false);
                rootView.addView(currentRow);
            }

            ViewGroup v = (ViewGroup) newInflater.inflate(R.layout.home_list_item, null, false);
            // The holder is stored as the view's tag; getViewHolder reads it back when a URL
            // lookup returns this view.
            final ViewHolderItem viewHolder = initItemView(context, i, v, item);
            v.setTag(viewHolder);

            // Set padding to the view

            // Offset the right padding for items of the last column
            int paddingRight = (tableRowIndex == tableParams.itemsInRow - 1) ? 0 : tableParams.itemPaddingRight;

            // Offset the bottom padding for items of the last row
            int paddingTop = tableParams.itemPaddingTop;
            // Both divisions are integer divisions that give row indexes, so ceil changes nothing.
            // With 3 per row and 7 items, the last index 6 is in row 2, so only item 6 loses its
            // bottom padding; item 2, in column 2, loses its right padding.
            int paddingBottom = (Math.ceil(i / tableParams.itemsInRow) ==
                    Math.ceil((size - 1) / tableParams.itemsInRow)) ? 0 : tableParams.itemPaddingBottom;

            v.setPadding(tableParams.itemPaddingLeft, paddingTop, paddingRight, paddingBottom);

            // Inserting at tableRowIndex keeps the tiles in item order within the row.
            currentRow.addView(v, tableRowIndex);
            list_viewItemHolders.add(v);

            if (item instanceof EW_Activity) {
                ArrayList<String> links = ((EW_Activity) item).getAllActivityLinks();
                if (links != null) {
                    for (String link : links) {
                        if (link != null) {
                            // Several links can point to one tile. If a link is already mapped, by
                            // this page or another, the tile put last wins.
                            map_urlToView.put(link, v);

                        }
                    }
                }

            }
            // The map key is this link, which is matched against a download's file URL. The holder
            // keeps getHomeIconPath instead, which is the file onDownloadEnded decodes.
            String homeIconPath = item.getHomeIconLink();

            if (homeIconPath != null) {
                // Associate between the url of the home icon and the view
                map_urlToView.put(homeIconPath, v);
            }

        }
    }

    /**
     * position is the tile's index in the page's list and is reported unchanged on click.
     */
    public ViewHolderItem initItemView(final Context context, final int position, ViewGroup rowView, EW_HomeMenu item) {

        // Finds the tile's child views and wires the info and click handlers, then sets the title
        // and the download indicators through updateItemView.
        final ViewHolderItem viewHolder = new ViewHolderItem();
        viewHolder.clickArea = rowView.findViewById(R.id.clickArea);
        viewHolder.info = (ImageButton) rowView.findViewById(R.id.activity_info);
        viewHolder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reads the activity's sensor and accessory JSON strings, so the item
                // is cast to EW_Activity here.
                showActivityInfoDialog(context,  (EW_Activity)item);

            }
        });

        viewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // elapsedRealtime is monotonic, so changing the wall clock can't skew the
                // debounce. Because lastClickMillis starts at 0, the first click passes once more
                // than 200 ms have elapsed since boot.
                final long currentMillis = SystemClock.elapsedRealtime();
                if (currentMillis - lastClickMillis > DEBOUNCE_THRESHOLD_MILLIS) {

                    if (homeScreenEventsListener != null) {
                        // The reported state comes from the tile's views at click time. Ready (no
                        // progress shown, arrow hidden) reports FULLY_EXIST, a visible arrow
                        // reports PENDING_DOWNLOAD, and anything else, such as a visible progress
                        // container, reports DOWNLOADING.
                        if (viewHolder.isItemReady()) {
                            homeScreenEventsListener.HomeScreenEvents_OnItemClicked(position, EFileState.FULLY_EXIST);
                        } else if (viewHolder.isPending()) {
                            homeScreenEventsListener.HomeScreenEvents_OnItemClicked(position, EFileState.PENDING_DOWNLOAD);
                        } else {
                            homeScreenEventsListener.HomeScreenEvents_OnItemClicked(position, EFileState.DOWNLOADING);

                        }
                    } else {
                        // When used from selection fragment
                        if (viewHolder.isItemReady()) {
                            WalkthroughActivity.homeScreenEventsListener.HomeScreenEvents_OnItemClicked(position, EFileState.FULLY_EXIST);
                        } else if (viewHolder.isPending()) {
                            WalkthroughActivity.homeScreenEventsListener.HomeScreenEvents_OnItemClicked(position, EFileState.PENDING_DOWNLOAD);
                        } else {
                            WalkthroughActivity.homeScreenEventsListener.HomeScreenEvents_OnItemClicked(position, EFileState.DOWNLOADING);

                        }
                    }

                }
                lastClickMillis = currentMillis;
            }
        });

        viewHolder.textViewItem = (TextView) rowView.findViewById(R.id.itemText);
        viewHolder.textViewItem.setText(item.getTitle());
        viewHolder.textViewPending = (TextView) rowView.findViewById(R.id.textViewPending);
        viewHolder.imageViewItem = (ImageView) rowView.findViewById(R.id.itemImage);
        viewHolder.downloadArrow = (ImageView) rowView.findViewById(R.id.downloadArrow);
        viewHolder.progressBarFileDownload = (ProgressBar) rowView.findViewById(R.id.progressBarFileDownload);
        viewHolder.itemProgressContainer = (ViewGroup) rowView.findViewById(R.id.downloadProgressContainer);
        viewHolder.homeIconPath = item.getHomeIconPath();

        // This check runs before updateItemView, so it reads the visibilities the freshly inflated
        // layout starts with, not the package state. When they read as ready, a preference flag is
        // set through WalkthroughActivity's stored context.
        if (viewHolder.isItemReady()) {
            Prefs.setBoolean(WalkthroughActivity.homeScreenEventsListenerContext, Prefs.KEY_INCOGNITO_ACTIVITY_DOWNLOADED, true);
        }
        updateItemView(context, item, viewHolder);

        return viewHolder;
    }

    /**
     * Sets the icon from the cache when its file decodes. Then, for activities only, it sets the
     * progress views from the package state that the download handler reports for the package id.
     */
    private void updateItemView(final Context context, EW_HomeMenu item, ViewHolderItem viewHolder) {
        final ViewHolderItem vh = viewHolder;
        Bitmap bitmap = null;
        String iconPath = item.getHomeIconPath();

        if (iconPath != null) {
            bitmap = getBitmapFromCache(iconPath);
        }

        // When no bitmap is found, the image view keeps whatever the layout gave it.
        if (bitmap != null) {
            viewHolder.imageViewItem.setImageBitmap(bitmap);
        }

        if (item instanceof EW_Activity) {

            EW_Activity a = (EW_Activity) item;

            String pkgId = a.getActivityPackageId();
            long fileSize = CServiceDownloadHandler.getDownloadPackageSizeAfterDownload(pkgId);

            long currentDownloadSize = CServiceDownloadHandler.getDownloadPackageCurrentSize(pkgId);

            EFileState fs = CServiceDownloadHandler.getPkgState(pkgId);

            // NOT_EXIST, CORRUPTED and FULLY_EXIST only hide the progress container. DOWNLOADING
            // shows the bar, and PENDING_DOWNLOAD shows the arrow and dims the icon. Both of those
            // set the bar's max to the package size, so the current size reads as a fraction of
            // it.
            switch (fs) {

                case NOT_EXIST:
                    // Clear the progress bar
                    hideProgress(viewHolder);
                    break;

                case CORRUPTED:
                    // Clear the progress bar
                    hideProgress(viewHolder);
                    break;

                case DOWNLOADING:
                    // The long sizes are narrowed to int for the ProgressBar.
                    vh.progressBarFileDownload.setMax((int) fileSize);
                    showProgress(vh, (int) currentDownloadSize, false);

                    break;

                case FULLY_EXIST:

                    // Hide all progress down views

                    hideProgress(viewHolder);
                    break;

                case PENDING_DOWNLOAD:

                    vh.progressBarFileDownload.setMax((int) fileSize);
                    showProgress(vh, (int) currentDownloadSize, true);

                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Builds and shows a cancelable dialog with no title that lists the activity's sensors and
     * accessories. Sensors are a JSON array of objects with id, family and range; accessories are
     * a JSON array of strings.
     */
    private void showActivityInfoDialog(Context context, EW_Activity item) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.dialog_activity_info, null);
        dialog.setContentView(v);

        try {

            // Each sensor fills position i of the three arrays: family is shown as its name, range
            // is shown under it, and id picks the icon.
            JSONArray sensors = new JSONArray(item.getActivitySensors());
            int sensorsSize = sensors.length();

            sensorlistIds = new String[sensorsSize];
            sensorlistNameFromServer = new String[sensorsSize];
            sensorInformation = new String[sensorsSize];
            for (int i = 0; i < sensorsSize; i++) {
                JSONObject sensor = (JSONObject) sensors.get(i);

                sensorlistIds[i] = String.valueOf(sensor.get("id"));
                sensorlistNameFromServer[i] = (String) sensor.get("family");
                sensorInformation[i] = (String) sensor.get("range");

            }
        } catch (Throwable e) {
            // Any failure, such as malformed JSON or a family that isn't a string, leaves empty
            // name and id arrays, so the sensor list shows no rows; sensorInformation keeps what
            // it had.
            sensorlistIds = new String[0];
            sensorlistNameFromServer = new String[0];
        }

        try {

            // setInfoLists runs first, so if convert throws on bad accessory JSON the sensor list
            // is already filled and only the accessories list is left without an adapter.
            setInfoLists(sensorlistNameFromServer, (ListView) v.findViewById(R.id.sensor_list));
            setAccessoriesLists(convert(item.getActivityAccessories()), (ListView) v.findViewById(R.id.accessories_list));
        } catch (JSONException e) {
        }

        // The missing labels depend on whether the raw strings are empty, not on how many entries
        // were parsed.
        if (item.getActivitySensors().isEmpty()) {
            ((TextView) v.findViewById(R.id.sensor_missing)).setVisibility(View.VISIBLE);
        }

        if (item.getActivityAccessories().isEmpty()) {
            ((TextView) v.findViewById(R.id.acc_missing)).setVisibility(View.VISIBLE);
        }

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(item.getTitle());

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Turns a JSON array string into its elements as strings. Null or empty input returns null,
     * which makes setAccessoriesLists leave the list without an adapter; malformed JSON throws
     * JSONException to the caller.
     */
    private ArrayList<String> convert(String acc) throws JSONException {

        if (acc == null || acc.length() == 0) {
            return null;

        } else {
            ArrayList<String> toReturn = new ArrayList<>();

            JSONArray con = new JSONArray(acc);
            for (int i = 0; i < con.length(); i++) {

                toReturn.add(con.getString(i));

            }
            return toReturn;
        }

    }

    /**
     * A null list sets no adapter. Each row shows list[position] as the name and reads
     * sensorInformation and sensorlistIds at the same position.
     */
    private void setInfoLists(final String[] list, ListView listView) {

        if (list == null) {
            return;
        }

        // getItem and getItemId return placeholders; the list only displays rows.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return list.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolderForSensorList holder;

                // Row views are recycled: a new row is inflated, with its holder as the tag, only
                // when the ListView has none to reuse.
                if (convertView == null) {
                    holder = new ViewHolderForSensorList();

                    convertView = inflater.inflate(R.layout.list_item_sensor, null);
                    holder.sensorName = (TextView) convertView.findViewById(R.id.sensorName);
                    holder.sensorLocation = (TextView) convertView.findViewById(R.id.sensorLocation);

                    holder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_image);


                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderForSensorList) convertView.getTag();
                }

                holder.sensorName.setText(list[position]);
                holder.sensorLocation.setText(sensorInformation[position]);
                // The id string is parsed as an int, mapped to an EnumSensors constant and then to
                // a drawable id.
                holder.sensorIcon.setImageResource(getIconToList(EnumSensors.toEnum(Integer.parseInt(sensorlistIds[position]))));

                return convertView;
            }
        });
    }

    /**
     * Same pattern as setInfoLists, with one row per accessory string.
     */
    private void setAccessoriesLists(final ArrayList<String> list, ListView listView) {

        if (list == null) {
            return;
        }

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolderForAccessoriesList holder;

                if (convertView == null) {
                    holder = new ViewHolderForAccessoriesList();

                    convertView = inflater.inflate(R.layout.list_item_accessories, null);
                    holder.accessories = (TextView) convertView.findViewById(R.id.accessoriessItem);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderForAccessoriesList) convertView.getTag();
                }

                holder.accessories.setText(list.get(position));

                return convertView;
            }
        });
    }


    /**
     * Holds a sensor row's views so that recycled rows skip findViewById.
     */
    private static class ViewHolderForSensorList {
        public TextView sensorName;
        public TextView sensorLocation;
        public ImageView sensorIcon;

    }

    private static class ViewHolderForAccessoriesList {
        public TextView accessories;
    }

    /**
     * Returns the decoded icon for path, decoding and caching it on a miss. Null or empty paths
     * return null. A file that fails to decode is not cached, so it is decoded again on the next
     * call.
     */
    private Bitmap getBitmapFromCache(String path) {
        Bitmap bitmap = null;
        if (path != null && path.length() > 0) {
            bitmap = mBitmapCache.get(path);

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(path, null);
                if (bitmap != null)
                    mBitmapCache.put(path, bitmap);
            }
        }

        return bitmap;
    }

    public void setHomeScreenEventsListener(HomeScreenPageFragment.IHomeScreenEvents homeScreenEventsListener) {
        this.homeScreenEventsListener = homeScreenEventsListener;
    }

    /**
     * Download callbacks: started and progress draw the bar, paused draws the pending arrow, and
     * ended sets the icon or hides the bar. Each one finds the tile by the file's URL, so a file
     * whose URL no tile has registered is ignored.
     */
    public void onDownloadStarted(CDownloadFileParams fileParams) {

        updateDownloadProgress(fileParams, false);
    }

    /**
     * Only the three package file types move the bar; icon files and any other types are ignored
     * here.
     */
    private void updateDownloadProgress(CDownloadFileParams fileParams, boolean isPending) {

        ViewHolderItem item = getViewHolder(fileParams);
        if (item == null) {
            return;
        }

        switch (fileParams.getFileType()) {
            case en_activityFormationFile:
            case en_activityResourcesArchive:
            case en_activityGalleryImagesArchive:
                // This is the whole package's downloaded size, not this file's, which is why the
                // bar's max is set to the package size.
                item.progressBarFileDownload.setMax((int) CServiceDownloadHandler.getDownloadPackageSizeAfterDownload(fileParams.getPackageId()));
                long size = CServiceDownloadHandler.getDownloadPackageCurrentSize(fileParams.getPackageId());
                showProgress(item, (int) size, isPending);
                break;
            default:
                break;
        }
    }

    public void onDownloadProgress(final CDownloadFileParams fileParams) {

        // No distinguish between progress or pending.
        updateDownloadProgress(fileParams, false);
    }

    /**
     * Looks up the tile registered for the file URL in the shared map, so one page's instance can
     * update a tile of another page. Returns null when no tile holds that URL.
     */
    private ViewHolderItem getViewHolder(CDownloadFileParams fileParams) {
        String fileUrl = fileParams.getFileUrl();

        View view = map_urlToView.get(fileUrl);
        if (view == null) {
            return null;
        }

        ViewHolderItem item = (ViewHolderItem) view.getTag();
        return item;
    }

    /**
     * A pause is drawn as pending: progress hidden, arrow shown, icon dimmed.
     */
    public void onDownloadPaused(CDownloadFileParams fileParams) {

        updateDownloadProgress(fileParams, true);
    }

    public void onDownloadEnded(CDownloadFileParams fileParams) {
        ViewHolderItem item = getViewHolder(fileParams);
        if (item == null) {
            return;
        }

        Bitmap bitmap;
        // Icon files are decoded straight from the tile's homeIconPath, not through mBitmapCache.
        // A failed decode shows defaultIconResourceId.
        switch (fileParams.getFileType()) {
            case en_topicsIcon:
            case en_activityIcon:
                bitmap = BitmapFactory.decodeFile(item.homeIconPath, null);
                if (bitmap == null)
                    item.imageViewItem.setImageResource(defaultIconResourceId);
                else
                    item.imageViewItem.setImageBitmap(bitmap);
                break;
            case en_activityFormationFile:
            case en_activityGalleryImagesArchive:
            case en_activityResourcesArchive:
                // A package has several files, so the bar hides only once the handler reports the
                // whole package as FULLY_EXIST; earlier file endings leave it showing.
                EFileState fs = CServiceDownloadHandler.getPkgState(fileParams.getPackageId());

                if (fs == EFileState.FULLY_EXIST) {
                    // All files finished
                    hideProgress(item);
                }

                break;
            default:
                break;
        }
    }

    /**
     * The container and the arrow are set opposite each other. After this call isPending returns
     * the isPending argument and isItemReady returns false, so a click reports PENDING_DOWNLOAD or
     * DOWNLOADING.
     */
    private void showProgress(ViewHolderItem item, int progress, boolean isPending) {
        item.itemProgressContainer.setVisibility(isPending ? View.INVISIBLE : View.VISIBLE);
        item.imageViewItem.setAlpha(isPending ? 0.6f : 1.0f);
        item.downloadArrow.setVisibility(isPending ? View.VISIBLE : View.INVISIBLE);

        item.progressBarFileDownload.setProgress(progress);
    }

    /**
     * Only the container is hidden; the arrow and the icon's alpha stay as they were. Afterwards a
     * tile reads as ready only if its arrow is already invisible.
     */
    private void hideProgress(ViewHolderItem item) {
        item.itemProgressContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Per-tile views and icon path. The tile's download state lives in the visibility of these
     * views, not in a field.
     */
    public class ViewHolderItem {

        TextView textViewItem;
        ImageView imageViewItem;

        ImageButton playStop;
        ProgressBar progressBarFileDownload;
        ImageView downloadArrow;
        ViewGroup itemProgressContainer;
        TextView textViewPending;
        RelativeLayout itemImageContainer;
        String homeIconPath;
        ImageButton info;
        View clickArea;

        /**
         * Ready when the progress container is not VISIBLE (INVISIBLE or GONE) and the arrow is
         * INVISIBLE. A holder whose container was never found returns false.
         */
        public boolean isItemReady() {

            if (itemProgressContainer == null) {
                return false;
            }

            return itemProgressContainer.getVisibility() != View.VISIBLE && downloadArrow.getVisibility() == View.INVISIBLE;
        }

        /**
         * Pending is true when the arrow is visible, so a downloading tile, whose arrow is hidden,
         * does not read as pending.
         */
        public boolean isPending() {

            if (itemProgressContainer == null) {
                return false;
            }

            return downloadArrow.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Only asks the page to redraw; no tile state is recomputed. Does nothing before init.
     */
    public void invalidateAll() {

        if (rootView != null) {
            rootView.invalidate();
        }
    }

    /**
     * Maps a sensor to its list icon through independent switches run in order. Each group that
     * contains ns overwrites icon, so a constant placed in more than one group would get the
     * drawable of the last such group.
     */
    private int getIconToList(EnumSensors ns) {

        int icon = 0;
        switch (ns) {
            case EN_TEMP_MINUS_40_PLUS_140_C:
            case DT_TEMP_MINUS_40_PLUS_140_C:
            case DT_TEMP_MINUS_25_PLUS_125_C:
            case DT_TEMP_MINUS_200_PLUS_400_C:
            case EN_TEMP_PT100_MINUS_200_PLUS_400_C:
            case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C:
            case EN_SURFACE_TEMP_MINUS_40_PLUS_140_C:
            case DT_TEMP_1200_C:
            case MATE_TEMPERATURE:
            case MATE_INTERNAL_TEMPERATURE:
            case MATE_REMOTE_TEMPERATURE:
            case EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C:
            case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C:
            case EN_OXYGEN_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C:
            case EN_THERMOCOUPLE_K_1200_C:
                icon = R.drawable.sensor_temperature;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID:
            case EN_HUMIDITY_5_PERCENT:
            case DT_HUMIDITY_5_PERCENT:
            case EN_INTERNAL_HUMIDITY:
            case MATE_HUMIDITY:

                icon = R.drawable.sensor_humidity;
                break;
            default:
                break;
        }

        switch (ns) {
            case MATE_AMBIENT_PRESSURE:
            case DT_PRESSURE_700_KPA:
            case EN_PRESSURE_20_400_KPA:
            case EN_INTERNAL_PRESSURE_400_KPA:
            case DT_PRESSURE_150_1150_MBAR:
            case EN_PRESSURE_150_1150_MBAR:

                icon = R.drawable.sensor_pressure;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_INTERNAL_HEART_RATE_200_BPM:
            case EN_DT_HEART_RATE_EXERCISE_250_BPM:
            case MATE_HEART_RATE:
            case DT_HEART_RATE_200_BPM:
            case DT_HEART_RATE_EXERCISE_200_BPM:
                icon = R.drawable.sensor_heart_rate;
                break;
            default:
                break;
        }

        switch (ns) {
            case DEVICE_INTERNAL_ACCELEROMETER:
            case MATE_ACCELERATION_X_AXIS:
            case EN_ACCELEROMETER_X_AXIS_PLUS_MINUS_6G:
            case MATE_ACCELERATION_Y_AXIS:
            case EN_ACCELEROMETER_Y_AXIS_PLUS_MINUS_6G:
            case MATE_ACCELERATION_Z_AXIS:
            case EN_ACCELEROMETER_Z_AXIS_PLUS_MINUS_6G:
            case DT_ACCELERATION_PLUS_MINUS_5G:
                icon = R.drawable.sensor_acceleration;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_SMARTPULLY
                    :
                icon = R.drawable.sensor_smart_pulley;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_UVA_1_WPM2:
            case EN_UVA_10_WPM2:
            case EN_UVA_200_WPM2:
            case EN_UVB_1_WPM2:
            case EN_UVB_10_WPM2:
            case EN_INTERNAL_UV_10_WPM2:
            case MATE_UVI:
            case EN_INTERNAL_UV_200_WPM2:

                icon = R.drawable.sensor_uv;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_INTERNAL_LIGHT_150_KLUX:
            case DT_LIGHT_150_KLUX:
            case EN_LIGHT_6000_LUX:
            case EN_INTERNAL_LIGHT_6000_LUX:
            case EN_LIGHT_600_LUX:
            case MATE_LIGHT_128_KLUX:
            case EN_INTERNAL_LIGHT_600_LUX:
            case EN_LIGHT_150_KLUX:
            case DT_LIGHT_600_LUX:
            case DT_LIGHT_6000_LUX:

                icon = R.drawable.sensor_light;
                break;
            default:
                break;
        }

        switch (ns) {
            case DEVICE_INTERNAL_MICROPHONE:
            case EN_MICROPHONE_NORMAL:
            case EN_MICROPHONE_SENSITIVE:
            case DT_MICROPHONE_PLUS_MINUS_2POINT5V:

                icon = R.drawable.sensor_microphone;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_BASE_ID_0POINT05_80_MS:
            case DT_CONDUCTIVITY_20_MS:
            case EN_SALINITY_WITH_TEMP_COMPENSATION_BASE_ID:

                icon = R.drawable.sensor_conductivity;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_ISE_LEAD:
            case EN_ISE_FLUORIDE:
            case EN_ISE_CALCIUM:
            case EN_ISE_NITRATE:
            case EN_ISE_POTASSIUM:
            case EN_ISE_CHLORIDE:
            case EN_ISE_BROMIDE:
            case EN_ISE_AMMONIUM:
            case EN_ISE_SODIUM:

                icon = R.drawable.sensor_electrodes;
                break;
            default:
                break;
        }

        switch (ns) {
            case DT_FORCE_PLUS_MINUS_50N:
            case EN_FORCE_PLUS_MINUS_10N:
            case DT_FORCE_PLUS_MINUS_10N:
            case EN_FORCE_PLUS_MINUS_50N:

                icon = R.drawable.sensor_force;
                break;
            default:
                break;
        }

        switch (ns) {
            case MATE_MAGNETIC_X_AXIS:
            case MATE_MAGNETIC_Y_AXIS:
            case MATE_MAGNETIC_Z_AXIS:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_0POINT2_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_40_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_100_MT:
            case EN_DUAL_AXIS_MAGNETIC_0POINT2_MT:
            case EN_DUAL_AXIS_MAGNETIC_40_MT:
            case EN_DUAL_AXIS_MAGNETIC_100_MT:
            case EN_DT_MAGNETIC_PLUS_MINUS_10_MT:
                icon = R.drawable.sensor_magnetic_field;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_CO2:
            case DT_CO2_5000_PPM:
            case EN_CO2_NDIR:

                icon = R.drawable.sensor_co2;
                break;
            default:
                break;
        }

        switch (ns) {
            case DT_ROTARY_MOTION:
            case EN_DT_ROTARY_MOTION:

                icon = R.drawable.sensor_rotary_motion;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_OXYGEN_DO2_25_PERCENT:
            case EN_OXYGEN_WITH_TEMP_COMPENSATION_BASE_ID_14_MG_PER_LITER:

                icon = R.drawable.sensor_oxygen;
                break;
            default:
                break;
        }

        switch (ns) {
            case DT_COLORIMETER_20_90_PERCENT:

                icon = R.drawable.sensor_colorimeter;
                break;
            default:
                break;
        }
        switch (ns) {
            case DEVICE_INTERNAL_SOUND:
            case EN_SOUND_45_80_DB:
            case DT_SOUND_45_110_DB:
            case EN_SOUND_65_110_DB:

                icon = R.drawable.sensor_sound_level;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_DISTANCE_0POINT2_10_M:
            case EN_DT_DISTANCE_0POINT2_10_M:
            case DT_DISTANCE_0POINT2_10_M:

                icon = R.drawable.sensor_distance;
                break;
            default:
                break;
        }

        switch (ns) {

            case EN_DT_VOLTAGE_25:
            case DT_VOLTAGE_5V:
            case DT_VOLTAGE_PLUS_MINUS_25V:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V:
            case DT_VOLTAGE_PLUS_MINUS_2POINT5V:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V:
            case DT_VOLTAGE_PLUS_MINUS_1V:
            case EN_VOLTAGE_PLUS_MINUS_30V:
            case EN_VOLTAGE_PLUS_MINUS_2POINT5V:
            case EN_VOLTAGE_PLUS_MINUS_25V:
            case DT_VOLTAGE_PLUS_MINUS_10V:

                icon = R.drawable.sensor_voltage;
                break;
            default:
                break;
        }

        switch (ns) {

            case EN_PHOTOGATE:
            case DT_PHOTOGATE:

                icon = R.drawable.sensor_photo_gate;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_EKG_3V:

                icon = R.drawable.sensor_ekg;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_BLOOD_PRESSURE:
            case DT_BLOOD_PRESSURE_250_MMHG:

                icon = R.drawable.sensor_blood_pressure;
                break;
            default:
                break;
        }

        switch (ns) {
            case DT_CURRENT_PLUS_MINUS_250_MA:
            case EN_CURRENT_PLUS_MINUS_2POINT5_A:
            case EN_CURRENT_PLUS_MINUS_250_MA:
            case DT_CURRENT_PLUS_MINUS_2POINT5_A:

                icon = R.drawable.sensor_current;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_DT_DROP_COUNTER:
            case DT_DROP_COUNTER:

                icon = R.drawable.sensor_drop_counter;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_PH_14_PH:
            case DT_PH_14_PH:

                icon = R.drawable.sensor_ph;
                break;
            default:
                break;
        }

        switch (ns) {
            case EN_DT_SPIROMETER_315_LITERS_PER_MINUTE:

                icon = R.drawable.sensor_spirometer;
                break;
            default:
                break;
        }
        // Still 0 when no group matched ns.
        return icon;
    }

    /**
     * Layout numbers for init: tiles per row and each tile's padding. The constructor leaves left
     * and top padding at 0.
     */
    public static class TableParams{

        int itemPaddingLeft=0, itemPaddingTop=0, itemPaddingRight=0, itemPaddingBottom=0;
        int itemsInRow;

         TableParams(int itemsInRow, int itemPaddingRight, int itemPaddingBottom){
             this.itemsInRow = itemsInRow;
             this.itemPaddingRight = itemPaddingRight;
             this.itemPaddingBottom = itemPaddingBottom;
        }

    }
}
