package com.talvatra.libUiFragments.fileDownloader;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

//--------------------  CDownloadPriorityQue class  -------------------------------------

/**
 * implements a download queue. It is a wrapper class around a queue, to allow priority ordering
 *
 */
public class CDownloadPriorityQue
{
    private LinkedList<CDownloadFileParams> mList;

    private boolean						    isDirty;
            
    public CDownloadPriorityQue()
    {
        mList = new LinkedList<CDownloadFileParams>();
    }

    /**
     * add an item to the end of the list
     * @param downloadItem
     */
    public synchronized void add(CDownloadFileParams downloadItem)
    {
        mList.add(downloadItem);
        // Sorting is deferred to take(), so a burst of adds costs a single sort.
        isDirty = true;
        // Wakes any thread blocked in take().
        notifyAll();
    }

    /**
     * sort the list according to priority
     */
    private synchronized void reorderByPriority()
    {
        // isDirty stays set here, since zero or one item needs no ordering.
        if (mList.size() < 2)
            return;
        
        Collections.sort(mList);
        isDirty = false;
    }
    
  
    /**
     * get the number of elements in the list
     */
    public synchronized  int size()
    {
        return mList.size();
    }

    /**
     * get the highest priority element and remove it from the list, blocking while the queue is empty
     * @return
     * @throws InterruptedException
     */
    public CDownloadFileParams take() throws InterruptedException
    {
        synchronized(this)
        {
            // A loop rather than an if, because wait can return spuriously or another taker may
            // have emptied the list first.
            while (mList.size() == 0) 
                this.wait();
            
            printPriorityList(mList);
            if (isDirty)
                this.reorderByPriority();
            
            printPriorityList(mList);
            // The head is the lowest getPriority value. The order is only refreshed when an add
            // has happened since the last sort.
            return mList.remove();
        }
    }
    
    /**
     *  debug hook that walks the list; produces no output
     * @param que list of items
     */
    @SuppressWarnings("unused")
    private void printPriorityList(List<CDownloadFileParams> que)
    {
        synchronized(this)
        {
            for (@SuppressWarnings("unused") CDownloadFileParams dl : que)
                ;
        }
    }
    
    /**
     * remove all items
     */
    public synchronized void clear()
    {
        mList.clear();
    }
    /**
     * remove from list
     */
    public synchronized boolean remove(CDownloadFileParams item)
    {
        return mList.remove(item);
    }

}
