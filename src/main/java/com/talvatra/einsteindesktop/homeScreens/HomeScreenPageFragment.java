/*
 * Shows one page of the home grid by wrapping a HomePageView. onCreateView reads the column count,
 * side padding and item list from the fragment arguments, registers with the download handler and
 * builds the page; onDestroy unregisters. Between those calls, download start, progress, pause and
 * end events are passed to the view, and each resume redraws all items. Item taps reach the
 * hosting screen through IHomeScreenEvents.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.fileDownloader.CDownloadFileParams;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.einsteindesktop.fileDownloader.EFileState;

import java.util.ArrayList;

public class HomeScreenPageFragment extends Fragment implements CServiceDownloadHandler.IDownloadedFileStateEventListener {

    public static final String bundleKey_pageMaxColumns = "maxColumns";
    public static final String bundleKey_sidePadding = "sidePadding";
    public static final String bundleKey_defaultIconResId = "defaultResourceId";

    private HomePageView homePageView = new HomePageView();
    IHomeScreenEvents homeScreenEventsListener = null;

    /**
     * The hosting screen implements this and receives the tapped item's position within this page,
     * not within the full list, together with its download state.
     */
    public interface IHomeScreenEvents {
        void HomeScreenEvents_OnItemClicked(int posinfragment, EFileState fileState);
    }

    /**
     * Stores the listener both on the view that raises the clicks and in this fragment.
     */
    public void setHomeScreenEventsListener(IHomeScreenEvents listener) {
        homePageView.setHomeScreenEventsListener(listener);
        this.homeScreenEventsListener = listener;
    }

    @Override
    public void onResume() {
        if (homePageView != null) {
            // invalidate every time the page is resumed.
            homePageView.invalidateAll();
        }
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments, the columns and padding stay 0 and the item list stays null, and
        // these are passed to the view unchanged.
        int maxColumns = 0;
        int sidePadding = 0;

        ArrayList listItemsData = null;

        if (bundle != null) {
            maxColumns = bundle.getInt(bundleKey_pageMaxColumns);
            sidePadding = bundle.getInt(bundleKey_sidePadding);
            listItemsData = bundle.getParcelableArrayList("homeData");
        }

        // Pairs with the unregistration in onDestroy; without it none of the download callbacks
        // below are called.
        CServiceDownloadHandler.getInstance().registerToAllEvents(HomeScreenPageFragment.this);

        int xSpacing = (int) getResources().getDimension(R.dimen.grid_item_horizontal_spacing);
        int ySpacing = (int) getResources().getDimension(R.dimen.grid_item_vertical_spacing);
        homePageView.init(getActivity(), inflater, listItemsData, new HomePageView.TableParams(maxColumns, xSpacing, ySpacing));
        homePageView.setSidePadding(sidePadding);

        // Return the page view for this fragment.
        return homePageView.getPage();


    }

    @Override
    public void onDestroy() {
        CServiceDownloadHandler.getInstance().unregisterToAllEvents(HomeScreenPageFragment.this);

        super.onDestroy();
    }

    @Override
    public void DownloadedFileStateEvents_DownloadStarted(CDownloadFileParams params) {
        homePageView.onDownloadStarted(params);
    }

    @Override
    public void DownloadedFileStateEvents_DownloadProgress(CDownloadFileParams params) {
        homePageView.onDownloadProgress(params);

    }

    @Override
    public void DownloadedFileStateEvents_DownloadPaused(CDownloadFileParams params) {
        homePageView.onDownloadPaused(params);
    }

    @Override
    public void DownloadedFileStateEvents_DownloadEnded(CDownloadFileParams params) {
        homePageView.onDownloadEnded(params);
    }

}
