/*
 * Holds one sensor's samples as parallel x and y float arrays of fixed capacity, with running
 * statistics updated as values are added. Both arrays share a fill count kept in their DataArray
 * objects, and each add method writes at that count and then advances it. The y statistics track
 * highest, lowest and a sum for the average. The x statistics track only highest and lowest, and
 * change only when real x values are supplied. createDataArrays must run, directly or through the
 * array constructors, before any value is added.
 */
package com.albeBex;

/**
 * hold data for sensor
 */
public class SensorData {

    private DataArray xArray;
    private DataArray yArray;
    /**
     * Step between generated x values when callers supply only y values; defaults to 1.
     */
    private double xInterval = 1;

    private Float mHighestYValue;
    private Float mHighestXValue;
    private Float mLowestYValue;
    private Float mLowestXValue;
    private float mSumDataValue;

    public void setXInterval(double xInterval) {
        this.xInterval = xInterval;
    }

    /**
     * Capacity equals lengthToCopy, so the object starts full when that equals the array length.
     * If the arrays differ in length or are empty, no arrays are created.
     */
    public SensorData(float[] xData, float[] yData, int lengthToCopy) {
        if (yData.length == xData.length && yData.length > 0) {
            int length = lengthToCopy;

            createDataArrays(length);
            addDataArray(xData, yData, length);
        }
    }

    public SensorData(float[] xData, float[] yData) {
        this(xData, yData, yData.length);
    }

    public SensorData() {

    }

    /**
     * Replaces both arrays and resets every statistic, so any previously added data is discarded.
     */
    public void createDataArrays(int length) {
        mHighestYValue = null;
        mLowestYValue = null;
        mSumDataValue = 0;

        mHighestXValue = null;
        mLowestXValue = null;

        xArray = new DataArray();
        xArray.dataArray = new float[length];
        xArray.setDataCount(0);//nothing entered yet
        yArray = new DataArray();
        yArray.dataArray = new float[length];
        yArray.setDataCount(0);//nothing entered yet
    }

    /**
     * The count is read from the y array; it is 0 when no arrays exist yet.
     */
    int getLastEnterdDataCount() {
        if (yArray == null) return 0;
        return yArray.getLastRealDataCount();
    }


    public Float getHighestDataValueY() {
        if (mHighestYValue == null) {
            return null;
        }
        return mHighestYValue;
    }

    public Float getHighestDataValueX() {
        if (mHighestXValue == null)  return null;
        return mHighestXValue;
    }

    public Float getLowestDataValueY() {
        if (mLowestYValue == null) {
            return null;
        }
        return mLowestYValue;
    }

    public Float getLowestDataValueX() {
        if (mLowestXValue == null) {
            return null;
        }
        return mLowestXValue;
    }

    /**
     * The average is the running sum divided by the fill count, e.g. y values 2, 4 and 9 give 15 /
     * 3 = 5.0.
     */
    public Float getAverageDataValue() {
        int count =  getLastEnterdDataCount();
        // set a default value for an empty graph
        if (count == 0) {
            return null;
        }

        return mSumDataValue / (float) count;
    }


    public Float getLatestDataValue() {
        // Index of the last stored y value; it is -1 when empty, which returns null. This reads
        // yArray directly, so createDataArrays must have run first.
        int nLatestDataValue = yArray.getLastRealDataCount() - 1;
        if (nLatestDataValue < 0
                || nLatestDataValue >= yArray.dataArray.length) {
            return null;
        }
        return yArray.dataArray[nLatestDataValue];
    }

    /**
     * Both arrays get the same count so x and y entries stay paired by index.
     */
    void setLastEnterdDataCount(int lastEnterdIndex) {
        xArray.setDataCount(lastEnterdIndex);
        yArray.setDataCount(lastEnterdIndex);
    }

    int getDataArraySize() {
        return yArray.dataArray.length;
    }


    /**
     * add a single data point to the main curve
     */
    public boolean addDataPoint(float xValue, float yValue) {
        int lastEnterdIndex = getLastEnterdDataCount();
        // Returns false without storing anything once the arrays are full.
        if (lastEnterdIndex >= getDataArraySize()) {
            return false;
        }

        xArray.dataArray[lastEnterdIndex] = xValue;
        yArray.dataArray[lastEnterdIndex] = yValue;

        setLastEnterdDataCount(lastEnterdIndex + 1);

        addValueToStatisticsY(yValue);
        addValueToStatisticsX(xValue);

        return true;
    }

    /**
     * add a single data value and automatically assign the InX
     */
    public boolean addDataValue(float yValue) {
        int lastEnterdIndex = getLastEnterdDataCount();
        if (lastEnterdIndex >= getDataArraySize()) {
            return false;
        }

        if(lastEnterdIndex == 0){
            xArray.dataArray[lastEnterdIndex] = 0;
        }else {
            // Each x is the previous x plus xInterval; with an interval of 0.5 the values are 0,
            // 0.5, 1.0. Only the y statistics are updated by this method.
            xArray.dataArray[lastEnterdIndex] = (float) (xArray.dataArray[lastEnterdIndex - 1] + xInterval);
        }
        yArray.dataArray[lastEnterdIndex] = yValue;

        setLastEnterdDataCount(lastEnterdIndex + 1);

        addValueToStatisticsY(yValue);

        return true;
    }

    /**
     * Statistics are only ever widened, never recomputed, so they cover every value added since
     * the last createDataArrays.
     */
    private void addValueToStatisticsY(float yValue) {
        // calc highest data value for Y
        if (mHighestYValue == null || mHighestYValue < yValue)
            mHighestYValue = yValue;

        // calc Lowest data value for Y
        if (mLowestYValue == null || mLowestYValue > yValue)
            mLowestYValue = yValue;
        //calc sum data value
        mSumDataValue += yValue;
    }

    private void addValueToStatisticsX(float xValue) {
        // calc highest data value for X
        if (mHighestXValue == null || mHighestXValue < xValue)
            mHighestXValue = xValue;

        // calc Lowest data value for X
        if (mLowestXValue == null || mLowestXValue > xValue)
            mLowestXValue = xValue;
    }

    /**
     * @param xData        - x values array - can be null
     * @param yData        - y values array - can NOT be null
     * @param lengthToCopy - length of input array to copy.
     */
    public void addDataArray(float[] xData, float[] yData, int lengthToCopy) {
        // No capacity check is made here: lengthToCopy must fit in the remaining space, or
        // System.arraycopy throws IndexOutOfBoundsException.
        int lastEnterdIndex = getLastEnterdDataCount();
        int nCountOfThisSeries = lengthToCopy;

        // copy new data to suitable local series
        if (xData != null)
            System.arraycopy(xData, 0, xArray.dataArray, lastEnterdIndex,
                    nCountOfThisSeries);
        else {
            for (int i = 0; i < nCountOfThisSeries; i++) {
                // Generated x is the index times xInterval; three values added after three
                // existing ones with interval 0.5 get 1.5, 2.0 and 2.5.
                xArray.dataArray[lastEnterdIndex + i] = (float) ((lastEnterdIndex + i) * xInterval);
            }
        }

        System.arraycopy(yData, 0, yArray.dataArray, lastEnterdIndex,
                nCountOfThisSeries);
        setLastEnterdDataCount(lastEnterdIndex + nCountOfThisSeries);

        // calc highest data value for Y
        for (int i = 0; i < nCountOfThisSeries; i++) {
            addValueToStatisticsY(yData[i]);
        }

        // calc highest,lowest data value for X
        if (xData != null) {
            // Only supplied x values feed the x statistics; generated ones leave them unchanged.
            for (int i = 0; i < nCountOfThisSeries; i++) {
                addValueToStatisticsX(xData[i]);
            }
        }
    }

    public DataArray getXDataArray() {
        return xArray;
    }

    public DataArray getYDataArray() {
        return yArray;
    }
}
