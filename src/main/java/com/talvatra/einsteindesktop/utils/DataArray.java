/*
 * Pairs a float buffer with a separately stored count of how many of its entries hold real data.
 */
package com.talvatra.einsteindesktop.utils;

public class DataArray
{
    public float[] dataArray;
    private int dataCount;

    public int getDataArrayLength()
    {
        // A missing buffer reports length 0 instead of failing.
        if (dataArray == null)
        {
            return 0;
        }
        else
        {
            return dataArray.length;
        }
    }

    public int getLastRealDataCount()
    {
        return dataCount;
    }

    /**
     * Requires dataArray to be set, since its length is read first; the count is stored as given.
     */
    public void setDataCount(int dataCount)
    {
        int length = dataArray.length;
        this.dataCount = dataCount;
    }
}
