/*
 * A blocking queue of file download requests that are shared between threads, with every access
 * going through this object's monitor. add appends a request, marks the list dirty and wakes any
 * waiting taker. take waits until the list is non-empty, then reorders it once if it is dirty, and
 * removes the head. When every queued item has a package id, the reorder groups the files by
 * package and sorts the packages; otherwise it sorts the files themselves.
 */
package com.talvatra.einsteindesktop.utils;

import com.talvatra.einsteindesktop.fileDownloader.CDownloadFileParams;
import com.talvatra.einsteindesktop.fileDownloader.CDownloadPackageParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CDownloadPriorityQue
{
    private static final String TAG = "CDownloadPriorityQue";
    /**
     * Pending requests; after a reorder the head is the next item take returns.
     */
    private LinkedList<CDownloadFileParams> mList = new LinkedList<CDownloadFileParams>();
    /**
     * Set by add and cleared by a reorder, so take sorts only when something arrived since the
     * last sort; clear and remove leave it untouched.
     */
    private boolean isDirty;

    //-------------------------------------------------------------------------
    public synchronized void add(CDownloadFileParams fileParams)
    {
        mList.add(fileParams);
        isDirty = true;
        // Wakes every thread blocked in take's wait loop, not just one.
        notifyAll();
    }

    //-------------------------------------------------------------------------
    synchronized private void reorderByPriority()
    {
        // With zero or one item there is nothing to order; returning here skips clearing isDirty,
        // so the next take tries again.
        if (mList.size() < 2)
        {
            return;
        }

        // Uses the items' own compareTo; Collections.sort is stable, so items that compare equal
        // keep their insertion order.
        Collections.sort((List<CDownloadFileParams>) mList);
        isDirty = false;
    }

    //-------------------------------------------------------------------------
    private void reorderByPackages()
    {
        synchronized (this)
        {
            if (mList.size() < 2)
            {
                return;
            }

            // Maps a package id to that package's index in listPkg, so all files with the same id
            // collect in one CDownloadPackageParams, and packages keep first-seen order before the
            // sort.
            HashMap<String, Integer> hashPkgs = new HashMap<String, Integer>();
            ArrayList<CDownloadPackageParams> listPkg = new ArrayList<CDownloadPackageParams>();

            // When reached from take, every item has a package id, so this list stays empty there.
            ArrayList<CDownloadFileParams> listNoPkg = new ArrayList<CDownloadFileParams>();

            for (CDownloadFileParams item : mList)
            {
                String packageID = item.getPackageId();

                if (packageID != null)
                {
                    CDownloadPackageParams packageParams;

                    Integer index = hashPkgs.get(packageID);

                    if (index == null)
                    {
                        // new package
                        packageParams = new CDownloadPackageParams();
                        // The current size is the index the new package gets from the next line's
                        // add.
                        hashPkgs.put(packageID, listPkg.size());
                        listPkg.add(packageParams);
                    }
                    else
                    {
                        // old package
                        packageParams = listPkg.get(index);
                    }

                    packageParams.addFile(item);

                }
                else
                {
                    listNoPkg.add(item);
                }
            }

            // sort all packages
            Collections.sort(listPkg);

            // The list is rebuilt from scratch: unpackaged files first, then each package's files
            // in sorted package order; e.g. A(p1), B(p2), C(p1) becomes A, C, B if p1 sorts before
            // p2.
            mList.clear();

            // add no pkgs to the start
            for (CDownloadFileParams file : listNoPkg)
            {
                mList.add(file);
            }

            // add the rest of the list
            for (CDownloadPackageParams pkg : listPkg)
            {
                ArrayList<CDownloadFileParams> files = pkg.getFilesInPkg();

                for (CDownloadFileParams file : files)
                {
                    mList.add(file);
                }
            }
            isDirty = false;
        }
    }

    //------------------------------------------------------------------------
    synchronized public int size()
    {
        return mList.size();
    }

    //-------------------------------------------------------------------------
    synchronized public CDownloadFileParams take() throws InterruptedException
    {
        CDownloadFileParams params = null;
        // A loop rather than a single wait, so a thread that wakes to find another taker already
        // emptied the list waits again.
        while (mList.size() == 0)
        {
            wait();
        }

        printPriorityList(mList);

        // resort the list based on priority
        if (isDirty)
        {
            // Chooses package grouping only if no queued item lacks a package id.
            if (isAllItemsHavePackages(mList) == true)
            {
                reorderByPackages();
            }
            else
            {
                reorderByPriority();
            }
        }

        printPriorityList(mList);

        // Cannot fail on an empty list, because the wait loop above returned only with at least
        // one item under the same lock.
        params = mList.remove();
        return params;
    }

    //------------------------------------------------------------------------
    @SuppressWarnings("unused")
    private boolean isAllItemsHavePackages(List<CDownloadFileParams> list)
    {
        // Returns false at the first item with no package id; an empty list yields true.
        for (CDownloadFileParams item : list)
        {
            if (item.getPackageId() == null)
            {
                return false;
            }
        }

        return true;
    }

    //------------------------------------------------------------------------
    @SuppressWarnings("unused")
    synchronized private void printPriorityList(List<CDownloadFileParams> list)
    {
        for (CDownloadFileParams item : list)
        {
        }
    }

    //------------------------------------------------------------------------
    synchronized public void clear()
    {
        mList.clear();
    }

    //------------------------------------------------------------------------
    synchronized public boolean remove(CDownloadFileParams item)
    {
        // Matches by equals and removes only the first match.
        return mList.remove(item);
    }

    //------------------------------------------------------------------------
    synchronized public boolean contains(CDownloadFileParams item)
    {
        return mList.contains(item);
    }
}
