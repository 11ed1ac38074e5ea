/*
 * Manages one page of meters laid out as a 2x4 grid of small containers, with top row 0–3 and
 * bottom row 4–7, under two large containers: 8 covers 0, 1, 4 and 5, and 9 covers 2, 3, 6 and 7.
 * onCreateView places the page's MeterInfo list into containers, fills every other container with
 * a dummy meter, and commits one child-fragment transaction, so each container then holds a
 * MeterInfo with a MeterFragment. Most later edits overwrite the MeterInfo a container already
 * holds through mimicMeterInfo, and a getDummySensorInfo dummy stands for an empty slot. Real
 * meters pushed off the page go to the host activity as copies through onSurplusMetersRemoved.
 * Resize taps from a MeterFragment are passed on through onMeterResizeRequested.
 */
package com.talvatra.einsteindesktop.meters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.talvatra.einsteindesktop.R;
import com.talvatra.lab_mate.EnumSensors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The host activity must implement OnMetersPageRequestListener, and each MeterFragment created
 * here reports resize taps back to this page as its OnMeterRequestListener.
 */
public class ScreenSlidePageFragment extends Fragment implements MeterFragment.OnMeterRequestListener
{
    /**
     * Eight small slots per page; with LARGE_METER_SIZE_IN_SMALL_METERS at 4, the two large
     * containers together cover all eight, which onGlobalLayout uses to derive container sizes.
     */
    public static final int MAX_SMALL_METERS_IN_PAGE = 8;
    /**
     * Positions of the two large containers; isPositionLarge and isValidLargePosition test
     * membership here, and getSensorPosition scans it after the small positions.
     */
    static int[] large_positions_arr = new int[]{8,9};
    public static final int MAX_LARGE_METERS_IN_PAGE = 2;
    /**
     * A large meter covers a 2x2 block of four small slots, so getFreeMetersCount subtracts four
     * for each occupied large container.
     */
    public static final int LARGE_METER_SIZE_IN_SMALL_METERS = 4;
    /**
     * Argument keys written by init and read back in onCreate.
     */
    public static final String KEY_PAGE_INDEX = "page_index";
    public static final String KEY_METERS_LIST = "meters_list";

    public interface OnMetersPageRequestListener
    {
        /**
         * Receives copies of real meters that an insertion, shift or large-meter change pushed off
         * this page, so the host can place them elsewhere.
         */
        public void onSurplusMetersRemoved(ScreenSlidePageFragment pageFragment, ArrayList<MeterInfo> sensorInfo);
        public void onMeterResizeRequested(ScreenSlidePageFragment pageFragment, MeterInfo sensorInfo);
    }

    /**
     * A planned move of one meter between two positions; lists of these are built first and
     * applied afterwards, so collecting the moves is not disturbed by the moves themselves.
     */
    private class MeterReposition
    {
        int fromPosition;
        int toPosition;

        MeterReposition(int fromPosition, int toPosition)
        {
            this.fromPosition = fromPosition;
            this.toPosition = toPosition;
        }
    }
    /***
     * constants for implementation of metres in container
     ***/
    final static int POS_NONE = -1;
    /**
     * Small positions double as indices into layout_meterContainters_small: _P1 and _P2 are the
     * second and third columns of each row.
     */
    final static int POS_SMALL_TOP_LEFT = 0;
    final static int POS_SMALL_TOP_LEFT_P1 = 1;
    final static int POS_SMALL_TOP_LEFT_P2 = 2;
    final static int POS_SMALL_TOP_RIGHT = 3;
    final static int POS_SMALL_BOTTOM_LEFT = 4;
    final static int POS_SMALL_BOTTOM_LEFT_P1 = 5;
    final static int POS_SMALL_BOTTOM_LEFT_P2 = 6;
    final static int POS_SMALL_BOTTOM_RIGHT = 7;
    /**
     * Large positions follow the small ones, so a single int addresses every container;
     * getLargePosition maps each small slot to the large one drawn over it.
     */
    final static int POS_LARGE_LEFT = 8;
    final static int POS_LARGE_RIGHT = 9;


    /**
     * Set in onAttach from the host activity; the insert, shift and resize paths dereference it
     * directly.
     */
    OnMetersPageRequestListener mCallback;
    /**
     * Stays -1 when the fragment was created without arguments.
     */
    int pageIndex;
    /**
     * Meters read from the arguments; onCreateView uses them only to populate the containers.
     */
    ArrayList<MeterInfo> list_metersInfo;
    /**
     * Child fragment manager, because the meter fragments are nested inside this page's own
     * container views.
     */
    FragmentManager mFragmentManager;

    View[] views_meterContainters_small;
    /**
     * Index i of this array holds position i; shiftSmallMeters, removeSmallMeters and
     * getRepositionListForAvilableSmallEmptySpaces index it directly by position, so the order
     * must match the position constants.
     */
    ContainerView[] layout_meterContainters_small =
            {
                    new ContainerView(R.id.meter_container_small0, POS_SMALL_TOP_LEFT),
                    new ContainerView(R.id.meter_container_small1, POS_SMALL_TOP_LEFT_P1),
                    new ContainerView(R.id.meter_container_small2, POS_SMALL_TOP_LEFT_P2),
                    new ContainerView(R.id.meter_container_small3, POS_SMALL_TOP_RIGHT),
                    new ContainerView(R.id.meter_container_small4, POS_SMALL_BOTTOM_LEFT),
                    new ContainerView(R.id.meter_container_small5, POS_SMALL_BOTTOM_LEFT_P1),
                    new ContainerView(R.id.meter_container_small6, POS_SMALL_BOTTOM_LEFT_P2),
                    new ContainerView(R.id.meter_container_small7, POS_SMALL_BOTTOM_RIGHT)
            };
    /**
     * Index 0 is the left large container (8) and index 1 the right (9); onCreateView assigns
     * large meters in that order.
     */
    ContainerView[] layout_meterContainters_large =
            {
                    new ContainerView(R.id.meter_container_large0, POS_LARGE_LEFT),
                    new ContainerView(R.id.meter_container_large2, POS_LARGE_RIGHT)
            };

    /**
     * Identity list of small positions; getFirstSmallNonEmptyMeterPositionFromLeft treats its
     * indices as positions, which holds only while it stays 0..7 in order.
     */
    int[] small_positions_arr = new int[] {0,1,2,3,4,5,6,7};
    /**
     * Small slots under the left large container; RightLargeMeterBlock lists those under the right
     * one and is where small meters are stacked when a large meter takes the left block.
     */
    int[] LeftLargeMeterBlock = new int[] {0,1,4,5};
    int[] RightLargeMeterBlock = new int[] {2,3,6,7};

    /**
     * Root view, null until onCreateView runs; showPage checks for that.
     */
    View parentView;

    //===================================Public Methods===========================================//

    public static boolean isPositionLarge(int position)
    {
        // True only for 8 and 9.
        for (int pos: large_positions_arr)
        {
            if(pos == position)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by identity, so a copy from getMimicedMeterInfo never matches even when its content
     * is equal; null never matches.
     */
    boolean isOnLargeRightContainer(MeterInfo meterInfo)
    {
        if(meterInfo == null)
        {
            return false;
        }

        MeterInfo rightMeterInfo = getContainerByPosition(POS_LARGE_RIGHT).getMeterInfo();
        return rightMeterInfo != null && rightMeterInfo == meterInfo;
    }


    /**
     * Stores only the sublist at pageIndex in the arguments, so pageIndex must be a valid index
     * into list_listMetersInfo; keeping it in the arguments lets the fragment rebuild it after
     * recreation.
     */
    static ScreenSlidePageFragment init(int pageIndex, ArrayList<ArrayList<MeterInfo>> list_listMetersInfo)
    {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        // Supply meterIdx as an argument.
        Bundle arg = new Bundle();
        arg.putInt(KEY_PAGE_INDEX, pageIndex);
        arg.putSerializable(KEY_METERS_LIST, list_listMetersInfo.get(pageIndex));
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Child fragment manager, so the meter fragments live and are removed with this page.
        mFragmentManager = getChildFragmentManager();

        // Initialize members with default values for a new instance.
        Bundle args = getArguments();
        if (args != null)
        {
            // A missing list becomes empty, so onCreateView then places only dummy meters.
            pageIndex = args.getInt(KEY_PAGE_INDEX, -1);
            list_metersInfo = (ArrayList<MeterInfo>)args.getSerializable(KEY_METERS_LIST);
            if(list_metersInfo == null)
            {
                list_metersInfo = new ArrayList<>();
            }
        }
        else
        {
            pageIndex = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        parentView = inflater.inflate(R.layout.meters_slide_screen_relative_layout, container, false);
        // Binds each ContainerView to its ViewGroup before the sizing listener or setMetersSizes
        // calls getView on it.
        initContainerViews(parentView);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {
                // gets called after layout has been done but before display,
                // so the parent size is known here

                int parentWidth = parentView.getWidth();
                int parentHeight = parentView.getHeight();

                // Width divides by 8/(4/2) = 4 and height by 4/2 = 2, so on an 800x400 page each
                // small container is 200x200 and each large one 400x400, half the width and the
                // full height.
                setMetersSizes(parentView, (int) (parentWidth/(MAX_SMALL_METERS_IN_PAGE/(LARGE_METER_SIZE_IN_SMALL_METERS/2))),
                        (int)(parentHeight/(LARGE_METER_SIZE_IN_SMALL_METERS/2)),
                        (int)(parentWidth/2), parentHeight);

                // Removed after the first pass so sizing runs once; later layout passes keep these
                // sizes.
                parentView.getViewTreeObserver().removeGlobalOnLayoutListener( this );


            }
        });

        // Every placement below goes into this one transaction, committed after all containers are
        // filled.
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        int small_index = 0, large_index = 0;

        // Becomes true only once a large meter is met in list order, so small meters listed before
        // the first large meter still start at position 0.
        boolean hasLargeMeterInList = false;
        for(MeterInfo meterInfo : list_metersInfo)
        {
            // Dummy entries in the list are skipped; the loops below refill their slots with fresh
            // dummies.
            if(meterInfo.isDummyMeter())
            {
                continue;
            }

            if(meterInfo.isLarge)
            {
                // Large meters take container 0 then container 1, that is positions 8 then 9, in
                // list order.
                MeterFragment new_fragment = createNewFragment(meterInfo, POS_LARGE_LEFT + large_index);

                mFragmentTransaction.replace(layout_meterContainters_large[large_index].getViewId(), new_fragment);
                meterInfo.fragment = new_fragment;
                layout_meterContainters_large[large_index].setMeterInfo(meterInfo);
                hasLargeMeterInList = true;
                large_index++;
                continue;
            }


            // Without a large meter, small meters fill 0, 1, 2 and so on; after one, they go
            // through RightLargeMeterBlock, so for example the third small meter lands at position
            // 6.
            int position = small_index;
            if(hasLargeMeterInList)
            {
                position = RightLargeMeterBlock[small_index];
            }
            MeterFragment new_fragment = createNewFragment(meterInfo, POS_SMALL_TOP_LEFT + position);

            mFragmentTransaction.replace(layout_meterContainters_small[position].getViewId(), new_fragment);

            meterInfo.fragment = new_fragment;
            layout_meterContainters_small[position].setMeterInfo(meterInfo);

            small_index++;
        }

        // Every small container not filled above gets its own dummy meter and fragment, so after
        // this no small container holds null.
        for(small_index = 0; small_index < layout_meterContainters_small.length; small_index++)
        {
            if( layout_meterContainters_small[small_index].getMeterInfo() == null ||
                    layout_meterContainters_small[small_index].getMeterInfo().fragment == null )
            {
                MeterInfo dummyMeterInfo = getDummySensorInfo();
                MeterFragment new_fragment = createNewFragment(dummyMeterInfo, POS_SMALL_TOP_LEFT + small_index);

                mFragmentTransaction.replace(layout_meterContainters_small[small_index].getViewId(), new_fragment);

                dummyMeterInfo.fragment = new_fragment;
                layout_meterContainters_small[small_index].setMeterInfo(dummyMeterInfo);
            }
        }

        for(large_index = 0; large_index < layout_meterContainters_large.length; large_index++)
        {
            if( layout_meterContainters_large[large_index].getMeterInfo() == null ||
                    layout_meterContainters_large[large_index].getMeterInfo().fragment == null )
            {
                MeterInfo dummyMeterInfo = getDummySensorInfo();
                // Flagged large so createNewFragment picks the large icon and getEnumMeterSize
                // reports large for it.
                dummyMeterInfo.isLarge = true;
                MeterFragment new_fragment = createNewFragment(dummyMeterInfo, POS_LARGE_LEFT + large_index);

                mFragmentTransaction.replace(layout_meterContainters_large[large_index].getViewId(), new_fragment);
                dummyMeterInfo.fragment = new_fragment;
                layout_meterContainters_large[large_index].setMeterInfo(dummyMeterInfo);
            }
        }

        mFragmentTransaction.commit();


        return parentView;
    }

    /**
     * Builds the fragment for a MeterInfo at a given position: the frame edges come from the
     * position through createBundleForNewFragment, the icon from isLarge, and the page registers
     * itself for resize requests.
     */
    private MeterFragment createNewFragment(MeterInfo meterInfo, int position)
    {
        MeterFragment new_fragment= new MeterFragment();
        new_fragment.setMeterRequestListener(this);
        new_fragment.setArguments(createBundleForNewFragment(meterInfo, position, meterInfo.getMeterType(),getEnumMeterSize(meterInfo)));
        new_fragment.setMeterUnit(meterInfo.sensorUnit);
        new_fragment.setMeterName(meterInfo.sensorName);
        new_fragment.setMeterValue(meterInfo.currentVal);
        if(meterInfo.isLarge)
        {
            new_fragment.setMeterImg(meterInfo.iconResId_large, true);
        }
        else
        {
            new_fragment.setMeterImg(meterInfo.iconResId_small, true);
        }

        return new_fragment;
    }

    /**
     * Looks up each container's ViewGroup in the inflated layout by its id; both arrays must be
     * bound before setMetersSizes runs.
     */
    void initContainerViews(View parent)
    {
        for(ContainerView meterContainer : layout_meterContainters_small)
        {
            ViewGroup container = (ViewGroup) parent.findViewById(meterContainer.getViewId());
            meterContainer.setView(container);
        }

        for(ContainerView meterContainer : layout_meterContainters_large)
        {
            ViewGroup container = (ViewGroup) parent.findViewById(meterContainer.getViewId());
            meterContainer.setView(container);
        }
    }

    //not implemented!
    boolean addLargeMeter(MeterInfo meterInfo)
    {
        if(meterInfo == null)
        {
            return false;
        }

        ContainerView large_meter_container = getFirstFreeLargeContainer();
        if(large_meter_container == null)
        {
            return false;
        }

        ContainerView existing_meter_container = getContainerByMeter(meterInfo);
        if(existing_meter_container!=null)
        {
            if(existing_meter_container.isLarge())//already large
            {
                return false;
            }
        }
        else
        {
            large_meter_container.setMeterInfo(meterInfo);
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.replace(large_meter_container.getViewId(), meterInfo.fragment);

            executePendingTransactions();
        }


        return false;

    }

    /**
     * Chooses the fragment size purely from the isLarge flag.
     */
    private MeterFragment.E_meterSizes getEnumMeterSize(MeterInfo meterInfo)
    {
        if(meterInfo.isLarge)
        {
            return MeterFragment.E_meterSizes.large;
        }

        return MeterFragment.E_meterSizes.small;
    }
    // this method shift meters to right after insertion position,

    public void insertNewSmallMeters(ArrayList<MeterInfo> meterInfo_arrayList, int insertPosition, int swapPos)
    {
        // Counts how many containers from insertPosition onward are already dummy, stopping at the
        // first real one, shifts the rest right by only the shortfall, then writes the new meters
        // from insertPosition. Example: inserting two meters at 3 when 3 is empty and 4 holds a
        // meter finds one empty space, so meters from 3 shift right by one and the two are written
        // to 3 and 4.
        int listSize = meterInfo_arrayList.size();

        // An empty list changes nothing.
        if(listSize == 0)
        {
            return;
        }

        int emptySpacesCount = 0;
        for(int i=0; i < listSize; i++)
        {
            MeterInfo meterInfo = getContainerByPosition(insertPosition + i).getMeterInfo();
            if(meterInfo.isDummyMeter())
            {
                emptySpacesCount++;
            }
            else
            {
                break;
            }
        }

        int shiftCount = listSize - emptySpacesCount;
        shiftSmallMeters(E_shiftDirection.right, shiftCount, insertPosition);

        int i = 0;
        Iterator<MeterInfo> iter = meterInfo_arrayList.iterator();
        while (iter.hasNext())
        {
            replaceMeter(iter.next(), insertPosition + i, swapPos + i);
            i++;
        }
    }

    public void insertNewSmallMeter(MeterInfo meterInfo, int insert_position, int swap_position)
    {
        ArrayList<MeterInfo> toAdd = new ArrayList<>();
        toAdd.add(meterInfo);
        insertNewSmallMeters(toAdd, insert_position, swap_position);
    }


    //swapPos integer that referenced to the real view position on page
    //insert_position integer that referenced to the real view position on page
    public void insertNewLargeMeter(MeterInfo meterInfo, int insert_position, int swapPos)
    {
        // Positions other than 8 and 9 are ignored.
        if(!isValidLargePosition(insert_position))
        {
            return;
        }


        // The large containers behave like a two-slot queue: inserting at 8 pushes the old left
        // meter to 9 and the old right meter off the page, while inserting at 9 displaces only the
        // old right meter.
        MeterInfo large_meterInfo = replaceMeter(meterInfo, insert_position, swapPos);

        if(insert_position == POS_LARGE_LEFT)
        {
            large_meterInfo = replaceMeter(large_meterInfo, POS_LARGE_RIGHT, POS_LARGE_LEFT);
        }

        // A displaced real meter is handed to the host as a one-element surplus list; a displaced
        // dummy is dropped.
        if(!large_meterInfo.isDummyMeter())
        {
            ArrayList<MeterInfo> unmoved_meters = new ArrayList<MeterInfo>();
            unmoved_meters.add(large_meterInfo);

            mCallback.onSurplusMetersRemoved(this, unmoved_meters);
        }
    }
    /**
     * Same membership test as isPositionLarge.
     */
    private boolean isValidLargePosition(int large_meter_position)
    {
        for (int valid_pos : large_positions_arr)
        {
            if(valid_pos == large_meter_position)
            {
                return true;
            }
        }
        return false;
    }
    //swapPos integer that referenced to the real view position on page
    //insert_position integer that referenced to the real view position on page
    MeterInfo replaceMeter(MeterInfo meterInfo, int insert_position, int swapPos)
    {
        // Overwrites the MeterInfo already held at insert_position with meterInfo's content and
        // returns a separate copy of what was there, so callers can move or report the displaced
        // meter. The container keeps the same MeterInfo object. The target container must exist
        // and hold a non-null MeterInfo.
        ContainerView container = getContainerByPosition(insert_position);
        MeterInfo swappedMeter = container.getMeterInfo();
        MeterInfo mimicedSwappedMeter = getMimicedMeterInfo(swappedMeter);
        // The copy takes isLarge from the displaced meter, so it keeps the size of the slot it
        // came from.
        mimicedSwappedMeter.isLarge = swappedMeter.isLarge;
        swappedMeter.mimicMeterInfo(meterInfo, meterInfo.getMeterType());

        // Read after the overwrite; when the target is large, small meters are packed, restacked
        // or evicted around the new large meter, sparing meterInfo itself.
        if(swappedMeter.isLarge)//meter is large, remove after insertion position small meters
        {
            shiftOrRemoveSmallMetersBehindLargeMeters(meterInfo);
        }
        return mimicedSwappedMeter;
    }

    /**
     * Returns a new MeterInfo with the given meter's content and no container, so later overwrites
     * of the container's object do not change it.
     */
    static MeterInfo getMimicedMeterInfo(MeterInfo meterInfo)
    {
        MeterInfo mimicedSwappedMeter = new MeterInfo();
        mimicedSwappedMeter.mimicMeterInfo(meterInfo, meterInfo.getMeterType());
        return mimicedSwappedMeter;
    }

    // if after insertion there are moved small meters, call this function for shift there meters to fill the hole left on the page
    public void shiftOrRemoveSmallMetersBehindLargeMeters(MeterInfo meterInfo)
    {
        // Rearranges small meters after the large containers change: they are first packed to the
        // left, then evicted or restacked depending on which large containers hold real meters.
        // Evicted meters are collected as copies and reported to the host once at the end.
        ArrayList<MeterInfo> unmoved_meters;
        MeterInfo meterToRemove;
        MeterInfo meterToKeep;

        ContainerView left_large_container = getContainerByPosition(POS_LARGE_LEFT);
        ContainerView right_large_container = getContainerByPosition(POS_LARGE_RIGHT);

        boolean isLeftLargeContainerNotFree = !left_large_container.isFree();
        boolean isRightLargeContainerNotFree = !right_large_container.isFree();

        if(!isLeftLargeContainerNotFree && !isRightLargeContainerNotFree)
        {
            return;
        }

        // Packing first means the loops below meet small meters in left-to-right order with no
        // gaps between them.
        fillHolesByShiftingLeft();

        unmoved_meters = new ArrayList<MeterInfo>();

        // When only the right large container holds a meter, neither branch runs, so the packing
        // above is the only change; when both do, every real small meter except meterToKeep is
        // evicted.
        if (isLeftLargeContainerNotFree && isRightLargeContainerNotFree)//both large containers are occupied - remove all small meters
        {
            meterToKeep = meterInfo;
            for (ContainerView meterContainer : layout_meterContainters_small)
            {
                meterToRemove = meterContainer.getMeterInfo();
                // meterToKeep is compared by identity, so only that exact object is spared.
                if(!meterToRemove.isDummyMeter() && meterToRemove != meterToKeep)
                {
                    MeterInfo mimicedMeterInfo = getMimicedMeterInfo(meterToRemove);
                    unmoved_meters.add(mimicedMeterInfo);
                    removeMeter(meterToRemove);
                }
            }
        }
        else if(isLeftLargeContainerNotFree )// small meters are stacked into the right block
        {
            ArrayList<MeterReposition> metersToReposition= new ArrayList<MeterReposition>();

            meterToKeep = meterInfo;
            int holeStackIndex = 0;
            // Real meters are assigned in turn to 2, 3, 6 and 7; from the fifth on there is no
            // slot left, so they are evicted and reported instead.
            for (ContainerView meterContainer : layout_meterContainters_small) {
                meterToRemove = meterContainer.getMeterInfo();
                if(meterToRemove.isDummyMeter() || meterToRemove == meterToKeep)
                {
                    continue;
                }
                if (holeStackIndex > RightLargeMeterBlock.length-1) //no room for stacking meter
                {
                    unmoved_meters.add(getMimicedMeterInfo(meterContainer.getMeterInfo()));
                    removeMeter(meterContainer.getMeterInfo());
                }
                else
                {
                    int fromPosition = meterContainer.getPosition();
                    int toPosition = RightLargeMeterBlock[holeStackIndex];
                    metersToReposition.add(new MeterReposition(fromPosition, toPosition));

                    holeStackIndex++;
                }
            }

            // Moves are applied last to first, so each target is emptied before it is written.
            // With meters at 0, 1, 2 and 3 planned for 2, 3, 6 and 7, moving 0 to 2 first would
            // overwrite the meter at 2 before it moved to 6; reverse order moves 3 to 7 and 2 to 6
            // first, and each source is then blanked with removeMeter.
            for (int i= metersToReposition.size()-1; i >= 0; i--) {
                MeterReposition meterReposition = metersToReposition.get(i);

                MeterInfo fromMeter = getMeterByPosition(meterReposition.fromPosition);
                replaceMeter(fromMeter, meterReposition.toPosition, meterReposition.fromPosition);
                removeMeter(fromMeter);
            }

        }

        // Surplus meters are reported in a single callback after all moves are done.
        if(unmoved_meters.size() > 0)
        {
            mCallback.onSurplusMetersRemoved(this, unmoved_meters);
        }
    }
    // clear existing meter by it position on page
    void clearMeter(int position)
    {
        // Unlike removeMeter, this removes the fragment in its own committed transaction and
        // leaves the container with a null MeterInfo, which isContainerAvailable and
        // getPageMetersInfos treat as empty. Nothing happens if the container, its MeterInfo or
        // its fragment is null.
        ContainerView container = getContainerByPosition(position);
        if(container != null && container.getMeterInfo() != null && container.getMeterInfo().fragment != null)
        {

            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.remove(container.getMeterInfo().fragment).commit();
            container.setMeterInfo(null);
        }
    }

    /**
     * Linear search over small then large containers; positions with no container, such as
     * POS_NONE, give null.
     */
    MeterInfo getMeterByPosition(int position)
    {
        ContainerView container;
        for (ContainerView rootView : layout_meterContainters_small)
        {
            container = rootView;
            if (container.getPosition() == position)
            {
                return container.getMeterInfo();
            }
        }

        for (ContainerView rootView : layout_meterContainters_large)
        {
            container = rootView;
            if (container.getPosition() == position)
            {
                return container.getMeterInfo();
            }
        }
        return null;
    }

    /**
     * Same search as getMeterByPosition but returns the container, or null for an unknown
     * position.
     */
    ContainerView getContainerByPosition(int position)
    {
        ContainerView container;
        for (ContainerView rootView : layout_meterContainters_small)
        {
            container = rootView;
            if (container.getPosition() == position)
            {
                return container;
            }
        }

        for (ContainerView rootView : layout_meterContainters_large)
        {
            container = rootView;
            if (container.getPosition() == position)
            {
                return container;
            }
        }
        return null;
    }

    /**
     * Matches by identity, so only the exact object a container holds is found; anything else
     * gives null.
     */
    ContainerView getContainerByMeter(MeterInfo meterInfo)
    {
        ContainerView container;
        for (ContainerView rootView : layout_meterContainters_small)
        {
            container = rootView;
            if (container.getMeterInfo() == meterInfo)
            {

                return container;
            }
        }
        for (ContainerView rootView : layout_meterContainters_large)
        {
            container = rootView;
            if (container.getMeterInfo() == meterInfo)
            {
                return container;
            }
        }
        return null;
    }

    /**
     * Left and top frames are never drawn and the bottom frame always is; the right frame is
     * dropped only at the right edge, positions 3, 7 and 9. Example: position 2 gets right and
     * bottom frames, position 3 only bottom.
     */
    static Bundle createBundleForNewFragment(MeterInfo meterInfo, int position, MeterFragment.E_meterType meterType, MeterFragment.E_meterSizes meterSize)
    {
        Bundle arg = new Bundle();

        boolean SHOW_LEFT_FRAME = false;
        boolean SHOW_TOP_FRAME = false;
        boolean SHOW_RIGHT_FRAME = (position != POS_SMALL_TOP_RIGHT
                && position != POS_SMALL_BOTTOM_RIGHT
                && position != POS_LARGE_RIGHT);
        boolean SHOW_BOTTOM_FRAME = true;

        arg.putBoolean("SHOW_LEFT_FRAME", SHOW_LEFT_FRAME);
        arg.putBoolean("SHOW_TOP_FRAME", SHOW_TOP_FRAME);
        arg.putBoolean("SHOW_RIGHT_FRAME", SHOW_RIGHT_FRAME);
        arg.putBoolean("SHOW_BOTTOM_FRAME", SHOW_BOTTOM_FRAME);
        // Enums travel as ordinals, so the reading fragment must decode them with the same enum
        // order.
        arg.putInt("METER_SIZE", meterSize.ordinal());
        arg.putInt("type", meterType.ordinal());
        arg.putFloat("meter_min_val", meterInfo.MinPossibleVal);
        arg.putFloat("meter_max_val", meterInfo.MaxPossibleVal);
        // A dummy meter, whose Id is EMPTY, is created with its container hidden.
        arg.putBoolean("HIDE_CONTAINER", (meterInfo.Id == EnumSensors.EMPTY));

        return arg;
    }

    /**
     * Writes the sizes straight into each container's existing RelativeLayout.LayoutParams; each
     * loop stops at the first container whose view is not a RelativeLayout, leaving that one and
     * the rest of its array unchanged.
     */
    void setMetersSizes(View parentView, int smallContainerWidth, int smallContainerHeight, int largeContainerWidth, int largeContainerHeight)
    {
        for (ContainerView meterContainer : layout_meterContainters_small)
        {
            View child = meterContainer.getView();
            if (!(child instanceof RelativeLayout))
            {
                break;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
            layoutParams.width = smallContainerWidth;
            layoutParams.height = smallContainerHeight;
        }

        for (ContainerView meterContainer : layout_meterContainters_large)
        {
            View child = meterContainer.getView();
            if (!(child instanceof RelativeLayout))
            {
                break;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
            layoutParams.width = largeContainerWidth;
            layoutParams.height = largeContainerHeight;
        }
    }


    /**
     * Maps the tapping fragment back to its MeterInfo by fragment identity, small containers
     * first; a fragment not held by any container is ignored.
     */
    @Override
    public void OnMeterResizeRequest(MeterFragment meterFragment)
    {
        MeterInfo requestedMeterInfo = null;

        for (ContainerView meterContainer : layout_meterContainters_small)
        {
            MeterInfo meterInfo = meterContainer.getMeterInfo();
            if (meterInfo!= null && meterFragment == meterInfo.fragment)
            {
                requestedMeterInfo = meterInfo;
                break;
            }
        }
        if (requestedMeterInfo == null)
        {
            for (ContainerView meterContainer : layout_meterContainters_large)
            {
                MeterInfo meterInfo = meterContainer.getMeterInfo();
                if (meterInfo!= null && meterFragment == meterInfo.fragment)
                {
                    requestedMeterInfo = meterInfo;
                    break;
                }
            }

        }
        if (requestedMeterInfo != null)
        {
            mCallback.onMeterResizeRequested(this, requestedMeterInfo);
        }
    }

    /**
     * The host activity must implement OnMetersPageRequestListener; any other activity fails here
     * with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mCallback = (OnMetersPageRequestListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }


    enum E_shiftDirection
    {
        left,
        right
    }


    //remove meter by its position; when the left large meter is removed, the right large meter takes its place
    void removeMeter(int position)
    {
        // Example: removing 8 while 9 holds meter X copies X into 8 and empties 9; with 9 empty, 8
        // itself is emptied. Any other position is simply emptied. The position must have a
        // container holding a MeterInfo.
        ContainerView container = getContainerByPosition(position);
        MeterInfo oldMeterInfo = container.getMeterInfo();
        if (position == POS_LARGE_LEFT)
        {
            MeterInfo replaceWithSmallMeterInfo = getContainerByPosition(POS_LARGE_RIGHT).getMeterInfo();
            if (!replaceWithSmallMeterInfo.isDummyMeter())
            {
                replaceMeter(replaceWithSmallMeterInfo, POS_LARGE_LEFT, POS_LARGE_RIGHT);
                removeMeter(replaceWithSmallMeterInfo);
            }
            else
            {
                removeMeter(oldMeterInfo);
            }
        }
        else
        {
            removeMeter(oldMeterInfo);
        }
    }
    /**
     * Empties a slot by overwriting the held MeterInfo with a fresh dummy's content as an analog
     * meter; the object stays in its container, so every reference to it now sees the dummy.
     */
    void removeMeter(MeterInfo oldMeterInfo)
    {
        oldMeterInfo.mimicMeterInfo(getDummySensorInfo(), MeterFragment.E_meterType.analog);
    }

    /**
     * Fills each empty small slot, left to right, with the next real meter after it. Example: A,
     * empty, B, empty, C becomes A, B, C followed by empty slots, because hole 1 takes B from 2
     * and hole 2 then takes C from 4.
     */
    public void fillHolesByShiftingLeft()
    {
        //move meters by holes in the grid to left
        for (int position : small_positions_arr)
        {
            if (getMeterByPosition(position).isDummyMeter())
            {
                // Null means no real meter remains to the right of this hole, so the grid is
                // already packed.
                MeterInfo fromSmallMeter = getFirstSmallNonEmptyMeterPositionFromLeft(position + 1);
                if (fromSmallMeter == null)
                {
                    return;//all left metres by hole is free, shifting is completed
                }
                // The copy is taken before removeMeter, which blanks the very object the copy is
                // read from.
                MeterInfo emptyMeterInfoToFill = getMimicedMeterInfo(fromSmallMeter);
                removeMeter(fromSmallMeter);
                replaceMeter(emptyMeterInfoToFill, position, position + 1);
            }
        }
    }

    /**
     * Returns the first real small meter at or after startFrom, or null when startFrom is outside
     * 0..7 or every slot from there on is a dummy; the second loop uses array indices as
     * positions, which matches only because small_positions_arr is 0..7.
     */
    private MeterInfo getFirstSmallNonEmptyMeterPositionFromLeft(int startFrom)
    {
        int startPosIndexOfArr = small_positions_arr.length;
        if( startFrom < 0 || startFrom >= small_positions_arr.length)
        {
            return null;
        }

        for(int i=0; i < small_positions_arr.length; i++)
        {
            if(small_positions_arr[i] == startFrom)
            {
                startPosIndexOfArr = i;
                break;
            }
        }

        for(int i=startPosIndexOfArr; i < small_positions_arr.length; i++)
        {
            MeterInfo meterInfo = getContainerByPosition(i).getMeterInfo();
            if(!meterInfo.isDummyMeter())
            {
                return meterInfo;
            }
        }

        return null;
    }

    //collect the small meters in the given index range
    private ArrayList<MeterInfo> removeSmallMeters(int fromIndex, int toIndex)
    {
        // Collects copies of the MeterInfo at indices fromIndex..toIndex inclusive that have a
        // fragment; the containers themselves are not changed here.
        ArrayList<MeterInfo> metersToMove = new ArrayList<MeterInfo>();
        int endIndex = toIndex;
        for(int i = fromIndex; i <= endIndex; i++)
        {
            MeterInfo meterInfo = layout_meterContainters_small[i].getMeterInfo();
            if(meterInfo != null && meterInfo.fragment != null)
            {
                metersToMove.add(getMimicedMeterInfo(meterInfo));
            }
        }

        return metersToMove;
    }

    /**
     * Copies the meters in the range, then closes the gap by shifting later meters left by the
     * number collected. Example: extracting 2..3 with both filled shifts left by 2 from 2, so 4..7
     * move into 2..5 and 6 and 7 become empty.
     */
    public ArrayList<MeterInfo> extractMetersFromPage(int fromPosition, int toPosition)
    {
        ArrayList<MeterInfo> metersToMove = removeSmallMeters(fromPosition, toPosition);

        int movedContainersCount = metersToMove.size();

        shiftSmallMeters(E_shiftDirection.left, movedContainersCount, fromPosition);


        return metersToMove;
    }

    /**
     * True when at least one small slot passes isContainerAvailable.
     */
    public boolean hasAvailableSmallContainer()
    {
        for (ContainerView meterContainer : layout_meterContainters_small)
        {
            if(isContainerAvailable(meterContainer))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Available means a null MeterInfo in the slot and in the large container covering it, as left
     * by clearMeter or shiftSmallMetersToEmptyViews; a dummy meter does not count, and
     * onCreateView leaves no nulls.
     */
    private boolean isContainerAvailable(ContainerView smallContainer)
    {
        if(smallContainer.getMeterInfo() != null)
        {
            return false;
        }
        //not available when the covering large container holds a meter
        ContainerView large_container = getContainerByPosition(getLargePosition(smallContainer.getPosition()));

        if(large_container.getMeterInfo() != null)
        {
            return false;
        }
        return true;
    }
    /**
     * Pairs each available small slot with the next later container holding a MeterInfo, judged
     * against the state before any move. Example: null, A, null, B with the rest null gives moves
     * 1 to 0 and 3 to 2.
     */
    private ArrayList<MeterReposition> getRepositionListForAvilableSmallEmptySpaces()
    {
        int containers_count = layout_meterContainters_small.length;
        ArrayList<MeterReposition> metersToReposition = new ArrayList<MeterReposition>();


        // Both indices advance each step and the inner scan may push containerWithMeterIndex
        // further, so it always stays ahead of emptyContainerIndex and no source is paired twice
        // in one pass.
        for(int emptyContainerIndex = 0, containerWithMeterIndex = 1; emptyContainerIndex < containers_count &&
                containerWithMeterIndex < containers_count; emptyContainerIndex++, containerWithMeterIndex++)
        {
            ContainerView emptyContainer = layout_meterContainters_small[emptyContainerIndex];
            if(isContainerAvailable(emptyContainer))
            {
                // the search continues from the last checked container
                for(; containerWithMeterIndex < containers_count; containerWithMeterIndex++ )
                {
                    // Any non-null MeterInfo counts here, dummies included.
                    boolean containerHasMeter = layout_meterContainters_small[containerWithMeterIndex].getMeterInfo() == null ? false : true;
                    if(containerHasMeter)
                    {
                        int toPosition = emptyContainer.getPosition();
                        metersToReposition.add(new MeterReposition(layout_meterContainters_small[containerWithMeterIndex].getPosition(), toPosition));
                        break;
                    }
                }
            }
        }

        return metersToReposition;
    }

    /**
     * Moves meters into available small slots and sets each vacated source container to null, so
     * the source becomes available for the next pass.
     */
    void shiftSmallMetersToEmptyViews()
    {
        ArrayList<MeterReposition> metersToReposition = getRepositionListForAvilableSmallEmptySpaces();// get meters reposition


        // One pass plans against the state before it started and can leave gaps, so the list is
        // recomputed and applied until a pass finds nothing to move.
        while (metersToReposition.size() > 0) {// shift meters on fragments
            for (MeterReposition meterReposition: metersToReposition) {
                ContainerView fromContainer = getContainerByPosition(meterReposition.fromPosition);
                replaceMeter(fromContainer.getMeterInfo(), meterReposition.toPosition, meterReposition.fromPosition);
                fromContainer.setMeterInfo(null);
            }

            metersToReposition = getRepositionListForAvilableSmallEmptySpaces();
        }
    }

    //shift small meters by swapCount places, starting at position
    void shiftSmallMeters(E_shiftDirection swapDirection, int swapCount, int position)
    {
        // A zero or negative count changes nothing.
        if(swapCount <= 0)
            return;

        // The start must be a small slot; large positions and anything outside 0..7 are ignored.
        if(position < 0 || position >= layout_meterContainters_small.length)
        {
            return;
        }

        int position_2;
        int small_metres_count = layout_meterContainters_small.length;

        switch (swapDirection)
        {
            case right://shift all metres right
                ArrayList<MeterInfo> unmoved_meters = new ArrayList<MeterInfo>();
                ContainerView tmpSmallMeterInfo;
                MeterInfo tmpOccupiedMeterInfo;
                MeterInfo mimicedMeterInfo;

                // last_valid_index is the last source that still has a destination on the page;
                // destinations above it are the top swapCount slots, whose old real meters are
                // reported. Example: position 2 with swapCount 1 gives 6, so 6 moves to 7, 5 to 6,
                // and so on down to 2 moving to 3, after which 2 is emptied.
                int last_valid_index = small_metres_count - swapCount - 1;
                if(position == small_metres_count - 1)//last small position, its meter is shifted out of the page
                {
                    tmpSmallMeterInfo = getContainerByPosition(POS_SMALL_BOTTOM_RIGHT);
                    tmpOccupiedMeterInfo = tmpSmallMeterInfo.getMeterInfo();
                    if(!tmpOccupiedMeterInfo.isDummyMeter())
                    {
                        mimicedMeterInfo = getMimicedMeterInfo(tmpOccupiedMeterInfo);
                        tmpOccupiedMeterInfo.mimicMeterInfo(getDummySensorInfo(), MeterFragment.E_meterType.analog);
                        unmoved_meters.add(mimicedMeterInfo);
                    }
                }
                else
                    for (int i = last_valid_index; i >= position; i--)
                    {
                        // Runs from the highest source down, so each destination has already been
                        // copied onward before it is overwritten.
                        position_2 = i + swapCount;

                        MeterInfo tmpMeterInfo = layout_meterContainters_small[i].getMeterInfo();
                        MeterInfo tmpMeterInfo2 = layout_meterContainters_small[position_2].getMeterInfo();

                        if(!tmpMeterInfo2.isDummyMeter() && position_2 > last_valid_index)//meter shifted out of the page
                        {
                            mimicedMeterInfo = getMimicedMeterInfo(tmpMeterInfo2);
                            unmoved_meters.add(mimicedMeterInfo);
                        }
                        tmpMeterInfo2.mimicMeterInfo(tmpMeterInfo, tmpMeterInfo.getMeterType());
                        // The first swapCount slots from position become dummies, ready for the
                        // caller's new meters; for example, position 0 with swapCount 3 empties 0,
                        // 1 and 2.
                        if (i - position < swapCount)
                        {
                            tmpMeterInfo.mimicMeterInfo(getDummySensorInfo(), MeterFragment.E_meterType.analog);
                        }
                    }

                if (unmoved_meters.size() > 0)
                {
                    // Meters are found from the right end leftward, so reversing hands them to the
                    // host in left-to-right order.
                    Collections.reverse(unmoved_meters);
                    mCallback.onSurplusMetersRemoved(this, unmoved_meters);
                }
                break;
            case left: // used when meters are removed
                // Content at each index i from position + swapCount upward moves to i - swapCount,
                // then the last swapCount slots, but none before position, are blanked. Example:
                // position 2 with swapCount 2 moves 4, 5, 6 and 7 into 2, 3, 4 and 5 and empties 6
                // and 7.
                last_valid_index = small_metres_count - 1;
                if (position == last_valid_index) // no meter after the last one moves into its place
                {
                    layout_meterContainters_small[position].getMeterInfo().mimicMeterInfo(getDummySensorInfo(), MeterFragment.E_meterType.analog);
                }
                for (int i = position + swapCount; i <= last_valid_index; i++)
                {
                    int to_position_2 = i - swapCount;
                    MeterInfo fromMeterInfo = layout_meterContainters_small[to_position_2].getMeterInfo();
                    MeterInfo toMeterInfo = layout_meterContainters_small[i].getMeterInfo();

                    // Nothing to copy when both slots already hold dummies.
                    if(fromMeterInfo.isDummyMeter() && toMeterInfo.isDummyMeter())
                    {
                        continue;//exclude
                    }
                    else
                    {
                        fromMeterInfo.mimicMeterInfo(toMeterInfo, toMeterInfo.getMeterType());
                        // Slots near the end are blanked as soon as they are read; one that later
                        // receives content from a higher i is simply overwritten again.
                        if(last_valid_index - i <= swapCount)
                        {
                            layout_meterContainters_small[i].getMeterInfo().mimicMeterInfo( getDummySensorInfo(), MeterFragment.E_meterType.analog);
                        }
                    }
                }
                // Guarantees the tail is empty even where the loop above skipped a pair of
                // dummies.
                for (int i = Math.max(position, small_metres_count - swapCount); i <= last_valid_index; i++)
                {
                    layout_meterContainters_small[i].getMeterInfo().mimicMeterInfo(getDummySensorInfo(), MeterFragment.E_meterType.analog);
                }
                break;
        }
    }


    //shift large meters left
    MeterInfo shiftLargeMetersToLeft()
    {
        // Copy of the left large meter taken before it is overwritten, flagged large so it keeps
        // its size wherever the caller puts it.
        MeterInfo mimicedTmpMeterInfo = getMimicedMeterInfo(getContainerByPosition(POS_LARGE_LEFT).getMeterInfo());
        mimicedTmpMeterInfo.isLarge = true;

        MeterInfo fromMeterInfo = getContainerByPosition(POS_LARGE_RIGHT).getMeterInfo();
        replaceMeter(fromMeterInfo, POS_LARGE_LEFT, POS_LARGE_RIGHT);

        // The right large meter now lives in the left slot, so its old slot is emptied.
        removeMeter(fromMeterInfo);

        // When a real meter was displaced, small meters are rearranged with nothing kept and the
        // displaced copy is returned for the caller to place; otherwise the result is null.
        if(!mimicedTmpMeterInfo.isDummyMeter())
        {
            shiftOrRemoveSmallMetersBehindLargeMeters(null);
            return mimicedTmpMeterInfo;
        }
        return null;
    }

    void executePendingTransactions()
    {
        mFragmentManager.executePendingTransactions();
    }

    /**
     * Free means holding a dummy meter; the left container is checked before the right.
     */
    public boolean hasFreeLargeContainer()
    {
        for (ContainerView meterContainer : layout_meterContainters_large)
        {
            if(meterContainer.getMeterInfo().isDummyMeter())
            {
                return true;
            }
        }

           return false;
    }

    private ContainerView getFirstFreeLargeContainer()
    {
        for (ContainerView meterContainer : layout_meterContainters_large)
        {
            if(meterContainer.getMeterInfo().isDummyMeter())
            {
                return meterContainer;
            }
        }

        return null;
    }

    /**
     * Returns 8 before 9 when both are free, and -1 when neither is.
     */
    public int getPositionOfFirstFreeLargeContainer()
    {
        for (ContainerView meterContainer : layout_meterContainters_large)
        {
            if(meterContainer.getMeterInfo().isDummyMeter())
            {
                return meterContainer.getPosition();
            }
        }

        return -1;
    }
    //find appropriate block by name
    public int isSmallMeterBelongToPageByName(String meterName)
    {
        // Returns a position, or POS_NONE, for a small meter named meterName in name order, using
        // String.compareTo, which is case-sensitive. Example: with "Light" at 0 and "Temp" at 1,
        // "Sound" gives 1, because "Temp" is the first name not below it and slot 0 is not empty.
        ContainerView lastContainer = null;
        int dummyCount = 0;
        for (ContainerView meterContainer : layout_meterContainters_small)
        {
            MeterInfo meterInfo = meterContainer.getMeterInfo();

            if(!meterInfo.isDummyMeter())
            {
                if(meterInfo.sensorName.compareTo(meterName) >= 0)
                {
                    // If the slot just before is empty and its covering large container is empty
                    // too, the new meter takes that hole instead of displacing the greater name.
                    if(lastContainer!=null && lastContainer.getMeterInfo().isDummyMeter()
                            && getContainerByPosition(getLargePosition(lastContainer.getPosition())).getMeterInfo().isDummyMeter())
                    {
                        return lastContainer.getPosition();
                    }

                    return meterContainer.getPosition();
                }
            }
            else
            {
                dummyCount++;
            }

            lastContainer = meterContainer;
        }

        // An all-empty small grid returns top-left when both large containers are empty. It
        // returns 2 when only the left one holds a meter, and none when the right one holds a
        // meter.
        if(dummyCount == layout_meterContainters_small.length)//all empty
        {
            if(getContainerByPosition(POS_LARGE_RIGHT).getMeterInfo().isDummyMeter())
            {
                if(getContainerByPosition(POS_LARGE_LEFT).getMeterInfo().isDummyMeter())
                {
                    return POS_SMALL_TOP_LEFT;
                }
                return POS_SMALL_TOP_LEFT_P2;
            }
            else
            {
                return POS_NONE;
            }
        }

        // Every real small name sorts below meterName, so the meter goes after the last real small
        // meter.
        return getFirstFreeSmallPositionFromRight();
    }

    /**
     * Same name-order search over the two large containers: the first real large meter whose name
     * is not below meterName gives its own position, or the empty slot just before it.
     */
    public int isLargeMeterBelongToPageByName(String meterName)
    {
        ContainerView lastContainer = null;
        int dummyCount = 0;
        for (ContainerView meterContainer : layout_meterContainters_large)
        {
            MeterInfo meterInfo = meterContainer.getMeterInfo();

            if(!meterInfo.isDummyMeter())
            {
                if(meterInfo.sensorName.compareTo(meterName) >= 0)
                {

                    if(lastContainer!=null && lastContainer.getMeterInfo().isDummyMeter())
                    {
                        return lastContainer.getPosition();
                    }

                    return meterContainer.getPosition();
                }
            }
            else
            {
                dummyCount++;
            }

            lastContainer = meterContainer;
        }

        // Reached only when no real large meter sorts at or after meterName; with both slots
        // holding real meters there is no room.
        if(dummyCount == 0)//all busy, not allowed to add large meter
        {
            return POS_NONE;
        }
        if(dummyCount == layout_meterContainters_large.length)
        {
            return POS_LARGE_LEFT;
        }


        // One slot holds a real meter whose name sorts below meterName, so the free slot is
        // chosen.
        return getFirstFreeLargePositionFromRight();
    }

    /**
     * Identity lookup; a copy of a page meter gives POS_NONE.
     */
    public int getPositionOfMeter(MeterInfo meterInfo)
    {
        ContainerView container = getContainerByMeter(meterInfo);
        if(container == null)
            return POS_NONE;

        return container.getPosition();
    }


    /**
     * Returns the containers' own MeterInfo objects, dummies included and nulls skipped, small
     * positions 0..7 then 8 and 9; changes made through them reach the page.
     */
    ArrayList<MeterInfo> getPageMetersInfos()
    {
        ArrayList<MeterInfo> allMetersInfoList = new ArrayList<MeterInfo>();
        for (ContainerView meterContainer : layout_meterContainters_small)
        {
            if (meterContainer.getMeterInfo() != null)
            {

                allMetersInfoList.add(meterContainer.getMeterInfo());
            }
        }
        for (ContainerView meterContainer : layout_meterContainters_large)
        {
            if (meterContainer.getMeterInfo() != null )
            {

                allMetersInfoList.add(meterContainer.getMeterInfo());
            }
        }
        return allMetersInfoList;
    }

    /**
     * Positions, in ascending order, of small slots that pass isContainerAvailable.
     */
    ArrayList<Integer> getPositionsOfAvialableSmallContainers()
    {
        ArrayList<Integer> allMetersInfoList = new ArrayList<Integer>();
        for(int i=0; i< layout_meterContainters_small.length; i++)
        {
            if (isContainerAvailable(layout_meterContainters_small[i]))
            {

                allMetersInfoList.add(layout_meterContainters_small[i].getPosition());
            }
        }
        return allMetersInfoList;
    }
    /**
     * Each call builds a new object, so containers never share a dummy and overwriting one slot
     * cannot change another; an Id of EMPTY is what createBundleForNewFragment turns into
     * HIDE_CONTAINER.
     */
    public static MeterInfo getDummySensorInfo()
    {
        MeterInfo meterInfo = new MeterInfo();
        meterInfo.Id = EnumSensors.EMPTY;
        meterInfo.currentVal = 0;
        meterInfo.MinPossibleVal = 0;
        meterInfo.MaxPossibleVal = 10;
        meterInfo.sensorName = "";
        meterInfo.sensorUnit = "";
        meterInfo.iconResId_small = R.drawable.small_sensor_acceleration;
        meterInfo.iconResId_large = R.drawable.sensor_acceleration;
        return meterInfo;
    }
    /**
     * A sensor is identified by id and channel together; small positions are searched before large
     * ones and the first match wins.
     */
    public int getSensorPosition(int sensor_channel, EnumSensors sensorId)
    {
        MeterInfo checkMeterInfo;
        for (int position: small_positions_arr)
        {
            checkMeterInfo = getContainerByPosition(position).getMeterInfo();
            if(checkMeterInfo.Id == sensorId && checkMeterInfo.channel == sensor_channel)
            {
                return position;
            }
        }

        for (int position: large_positions_arr)
        {
            checkMeterInfo = getContainerByPosition(position).getMeterInfo();
            if(checkMeterInfo.Id == sensorId && checkMeterInfo.channel == sensor_channel)
            {
                return position;
            }
        }

        return POS_NONE;
    }

    /**
     * Unlike isSmallMeterBelongToPageByName, this ignores the large containers. Example: with
     * "Light" at 0, "Temp" at 1 and 2 empty, "Sound" gives 1 and "Wind" gives 2.
     */
    public int getNewMeterPositionByName(String meterName)
    {
        for(int position: small_positions_arr)
        {
            ContainerView containerView = getContainerByPosition(position);
            // The first container holding a name greater than meterName, or the first free one
            // (after the named meters). Returns -1 when no container qualifies.
            if( containerView.getMeterInfo().isDummyMeter() || containerView.getMeterInfo().sensorName.compareTo(meterName) > 0)
            {
                return position;
            }
        }
        return -1;
    }
    /**
     * Counts dummy small slots, then subtracts four for each real large meter, since each covers
     * four small slots. Example: all eight small slots dummy and a real meter in the left large
     * container give 8 - 4 = 4.
     */
    int getFreeMetersCount()
    {

        int result = 0;
        for (ContainerView meterContainer : layout_meterContainters_small)
        {
            if (meterContainer.getMeterInfo().isDummyMeter())
                result++;
        }

        for (ContainerView meterContainer : layout_meterContainters_large)
        {
            if(!meterContainer.getMeterInfo().isDummyMeter())
            {
                result -= LARGE_METER_SIZE_IN_SMALL_METERS;
            }
        }

        return result;
    }

    /**
     * Finds the last real small meter and returns the first later slot whose covering large
     * container is empty. Example: with the last real meter at 1, a real meter in the right large
     * container and the left one empty, 2 and 3 are skipped and 4 is returned.
     */
    int getFirstFreeSmallPositionFromRight()
    {
        //case after all non emty meters
        for(int i=small_positions_arr.length - 1; i >=0 ; i--)
        {
            ContainerView container = getContainerByPosition( small_positions_arr[i]);
            if( !container.getMeterInfo().isDummyMeter() )
            {
                if( i == small_positions_arr.length - 1)
                {
                    return POS_NONE;
                }
                for (int j = i + 1; j < small_positions_arr.length; j++)
                {
                    // positions under a large meter are skipped
                    if (getContainerByPosition(getLargePosition(small_positions_arr[j])).getMeterInfo().isDummyMeter())
                    {
                        return small_positions_arr[j];
                    }
                }
                return POS_NONE;
            }

        }

        // With no real small meter, the answer depends on the large containers. The result is 0
        // when both are empty and 2 when only the left one holds a meter. This matches
        // isSmallMeterBelongToPageByName in the same case.
        if(getContainerByPosition(POS_LARGE_RIGHT).getMeterInfo().isDummyMeter())
        {
            if(getContainerByPosition(POS_LARGE_LEFT).getMeterInfo().isDummyMeter())
            {
                return POS_SMALL_TOP_LEFT;
            }

            return POS_SMALL_TOP_LEFT_P2;
        }
        else
        {
            return POS_NONE;
        }
    }

    /**
     * Returns 8 when both large containers are empty and 9 when only the right one is empty; if
     * the right one holds a meter the result is POS_NONE, even when the left is empty.
     */
    int getFirstFreeLargePositionFromRight()
    {
        if(getContainerByPosition(POS_LARGE_RIGHT).getMeterInfo().isDummyMeter())
        {
            if(getContainerByPosition(POS_LARGE_LEFT).getMeterInfo().isDummyMeter())
            {
                return POS_LARGE_LEFT;
            }

            return POS_LARGE_RIGHT;
        }
        else
        {
            return POS_NONE;
        }
    }

    /**
     * INVISIBLE keeps the page's layout space; a call before onCreateView does nothing.
     */
    void showPage(boolean doShow)
    {
        if (parentView == null)
        {
            return;
        }
        if (doShow)
        {
            parentView.setVisibility(View.VISIBLE);
        }
        else
        {
            parentView.setVisibility(View.INVISIBLE);
        }
    }


    //===================================Inner classes and interfaces=============================//
    class ContainerView
    {
        /**
         * One slot of the page: a fixed layout id and position paired with the MeterInfo currently
         * shown there and, after initContainerViews, its ViewGroup.
         */
        ContainerView(int viewId, int containerPosition)
        {
            this.viewId = viewId;
            this.position = containerPosition;
        }

        private MeterInfo meterInfo;
        private int position;
        private int viewId;
        private ViewGroup container;

        int getPosition()
        {
            return position;
        }

        int getViewId()
        {
            return viewId;
        }

        void setView(ViewGroup container)
        {
            this.container = container;
        }

        ViewGroup getView()
        {
            return container;
        }

        void setMeterInfo(MeterInfo mi)
        {
            meterInfo = mi;
        }

        MeterInfo getMeterInfo()
        {
            return meterInfo;
        }

        /**
         * Decided by position alone, not by the meter it holds.
         */
        boolean isLarge()
        {
            return position == POS_LARGE_LEFT || position == POS_LARGE_RIGHT;
        }

        /**
         * Requires a non-null MeterInfo; true when it holds a dummy.
         */
        boolean isFree()
        {
            return meterInfo.isDummyMeter();
        }
    }

    /**
     * Maps a small slot to the large container drawn over it, 0, 1, 4 and 5 to 8 and 2, 3, 6 and 7
     * to 9; large positions map to themselves and anything else to POS_NONE.
     */
    public static int getLargePosition(int smallPosition)
    {
        switch(smallPosition)
        {
            case POS_LARGE_LEFT:
            case POS_LARGE_RIGHT:
                return smallPosition;
            case POS_SMALL_BOTTOM_LEFT_P1:
            case POS_SMALL_BOTTOM_LEFT:
            case POS_SMALL_TOP_LEFT_P1:
            case POS_SMALL_TOP_LEFT:
                return POS_LARGE_LEFT;
            case POS_SMALL_BOTTOM_RIGHT:
            case POS_SMALL_BOTTOM_LEFT_P2:
            case POS_SMALL_TOP_RIGHT:
            case POS_SMALL_TOP_LEFT_P2:
                return POS_LARGE_RIGHT;
        }
        return POS_NONE;
    }


    /**
     * Orders meters by sensorName with String.compareTo, the same ordering the name-based
     * placement methods use.
     */
    class MeterNameComparator implements Comparator<MeterInfo>
    {
        public int compare(MeterInfo a, MeterInfo b)
        {
            return a.sensorName.compareTo(b.sensorName);
        }
    }

}
