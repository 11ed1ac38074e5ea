/*
 * Turns raw sensor samples into values in physical units for each display view, and drives the LED
 * feedback on a connected unit as values change. One shared instance holds
 * m_SensorSubChannelsConvertedDataViews, indexed by channel, sub-channel and slot.
 * convertSampledValuesToViews reads the raw value from slot 9 (pure) or slot 10 (filtered) and
 * removes the zero offset. It then picks a formula or a per-channel sensor object by sensor id and
 * writes the results into the low view slots. After that it checks the pending trigger kept in the
 * static DataTrigger fields, which may stop and restart the run.
 * activateGeneralMeasuringLedSequence sets the LED mode before samples arrive, and
 * init_dataConvertionBeforeRun resets per-run heart-rate state.
 */
package com.talvatra.lab_mate;

import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton. Every field is per instance except those in DataTrigger, which are static and shared
 * by all callers.
 */
class CBlackBoxDataConverter {
    /**
     * Size of the second buffer dimension. Any sub-channel number taken from a result must be in
     * 0..3, or the array access throws.
     */
    static final int SUB_CHANNELS_NUM = 4;
    /**
     * Slot holding the filtered raw value. Views use the lower slots, so a view number of 9 or 10
     * would overwrite the raw input for the next conversion.
     */
    static final int FILTERED_SAMPLE_POSITION = 10;
    /**
     * Slot holding the unfiltered raw value. It is read when a result does not ask for filtering,
     * and also for sub-channel 1 by the compound sensors.
     */
    static final int PURE_SAMPLE_POSITION = 9;
    /**
     * Size of the first buffer dimension, indexed directly by channel number. Channels outside
     * 0..19 throw ArrayIndexOutOfBoundsException.
     */
    static final int SENSORS_NUMBER = 20;
    private static final String TAG = "com.talvatra.lab_mate.CBlackBoxDataConverter";
    /**
     * Exponent scale used by CalcVal_LabmateCO2: each 1/g ≈ 483.8 raw counts below the calibration
     * point multiplies the result by ten.
     */
    private static final float g = 0.002067F;
    private static final double OxygenMAX_READ = 0.03;
    private static final double Oxygen_e = 2.71828;
    /**
     * Divisor shared by CalcSerialOxygen and CalcSerialOxygenWithTemperatureCompensation. In the
     * second, it normalises the saturation curve so that the ratio stays near 1 around room
     * temperature.
     */
    private static final double OxygenDO_SAT_25 = 8.26;
    /**
     * OxygenC1 to OxygenC5 are the coefficients of a polynomial in inverse kelvin, used as the
     * exponent of e in CalcSerialOxygenWithTemperatureCompensation.
     */
    private static final double OxygenC1 = 8.621949E11;
    private static final double OxygenC2 = 1.2438E10;
    private static final double OxygenC3 = 6.642308E07;
    private static final double OxygenC4 = 157570.1;
    private static final double OxygenC5 = 139.344;
    private static final double OxygenGAIN_OXG = 64.4;
    private static final double VIN = 3.3;
    private static final double R34 = 274;
    /**
     * ConductivityR11 appears in both the numerator and the denominator of CalcSerialConductivity,
     * so it cancels and does not change the result.
     */
    private static final double ConductivityR11 = 1000;
    /**
     * Reference level in CalcSerialConductivity: a raw value equal to it gives zero conductivity.
     */
    private static final double ConductivityVPULSE = 3549;
    private static final double temperatureMx = 4095;
    private static final double temperatureRp = 10000;
    private static final double temperatureVref = 1.5;
    /**
     * temperatureA, temperatureB and temperatureC are the coefficients of the 1 / (A + B·ln R +
     * C·ln³ R) kelvin formula shared by the three thermistor helpers. With R = 10000 they give
     * 298.15 K, which is 25 °C.
     */
    private static final double temperatureA = 1.12914815977492E-3;
    private static final double temperatureB = 2.34124574152889E-4;
    private static final double temperatureC = 8.76741378796317 * Math.pow(10, -8);
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static CBlackBoxDataConverter m_instance = null;
    /**
     * Shared conversion buffer laid out as [channel][sub-channel][slot]. Slots 0..8 hold converted
     * views and slots 9 and 10 hold raw input. The array is package-private, so code in the same
     * package can read converted values straight from it. Rows keep their last contents between
     * calls, so a case that writes nothing leaves the old value in place.
     */
    float[][][] m_SensorSubChannelsConvertedDataViews;
    /**
     * LED state machine. NOT_SUPPORTED and MEASURING_GENERAL block every per-value LED update. The
     * other states record the last band sent, so a sequence is only sent when the band changes.
     */
    private EnumLedStates mLedState;
    /**
     * Per-channel heart-rate state, keyed by channel number. getHeartRateMember creates entries on
     * demand, and init_dataConvertionBeforeRun empties the map.
     */
    private final SparseArray<HeartRateMembers> map_heartRateMembers;
    /**
     * Set to -1 by init_dataConvertionBeforeRun. Nothing else in this class reads or changes it.
     */
    long currentRunConversionCounter;

    /**
     * Private so that getInstance is the only way to get an instance. The buffer starts as 20×4×11
     * zeros. The LED state starts as NOT_SUPPORTED, so no LED traffic happens before
     * activateGeneralMeasuringLedSequence runs.
     */
    private CBlackBoxDataConverter() {
        m_SensorSubChannelsConvertedDataViews = new float[SENSORS_NUMBER][SUB_CHANNELS_NUM][11];
        mLedState = EnumLedStates.LED_STATE_NOT_SUPPORTED;
        map_heartRateMembers = new SparseArray<>();
    }

    /**
     * Lazy singleton accessor. The check and the assignment are not synchronized.
     */
    static CBlackBoxDataConverter getInstance() {
        if (m_instance == null) {
            m_instance = new CBlackBoxDataConverter();
        }
        return m_instance;
    }

    /**
     * Chooses the LED mode for a run. The mode becomes NONE only on a BLE connection with
     * automatic LEDs on; otherwise it is NOT_SUPPORTED and nothing is sent. From NONE, it sends a
     * fixed general sequence and enters MEASURING_GENERAL in two cases: when generalMeasuring is
     * true, or when the first result is not one of the unit's own sensors listed below. mResults
     * is only read when generalMeasuring is false.
     */
    void activateGeneralMeasuringLedSequence(boolean generalMeasuring, ArrayList<LabmatesHandler.ExperimentResultSingleData> mResults) {
        mLedState = (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle
                && LabmatesHandler.getInstance().getActivateAutomaticMateLeds()) ?
                EnumLedStates.LED_STATE_NONE : EnumLedStates.LED_STATE_NOT_SUPPORTED;
        // In NOT_SUPPORTED mode the method ends here, and the per-value update methods return
        // early for the whole run.
        if (mLedState == EnumLedStates.LED_STATE_NONE) {
            if (generalMeasuring) {
                mLedState = EnumLedStates.LED_STATE_MEASURING_GENERAL;
                // Only the first LedSequence argument is given; the other two are null. The
                // leading (byte)2 is passed by every LED call in this class.
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte)2,  null,
                        new LedSequence((byte)-1, (byte)0, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0),null);
            } else if (mResults.size() > 0) {
                // Only the first result decides. For the unit sensors listed here the state stays
                // NONE. The first humidity, internal temperature, MATE_TEMPERATURE or heart-rate
                // value then differs from NONE and sends its band's sequence. An empty list with
                // generalMeasuring false also leaves the state at NONE.
                switch (mResults.get(0).getSensorId()) {
                    case MATE_INTERNAL_TEMPERATURE:
                    case MATE_HUMIDITY:
                    case MATE_REMOTE_TEMPERATURE:
                    case MATE_UVI:
                    case MATE_LIGHT_128_KLUX:
                    case MATE_LIGHT_8_KLUX:
                    case MATE_LIGHT_1_KLUX:
                    case MATE_LIGHT_FULL_RANGE:
                    case MATE_TEMPERATURE:
                    case MATE_HEART_RATE:
                        break;
                    default:
                        mLedState = EnumLedStates.LED_STATE_MEASURING_GENERAL;
                        LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte)2,  null,
                                new LedSequence((byte)-1, (byte)0, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0),null);
                        break;
                }
            }
        }
    }

    /**
     * Converts every result in mResults for sample index i. Each result writes into its own
     * [channel][sub-channel] row. Rows are shared, so for compound sensors, sub-channel 1 must
     * have been filled with raw temperature before sub-channel 0 is converted. realInterval feeds
     * the rate-based sensor objects. i is passed to the sensor objects and recorded when the
     * trigger fires. shouldValidateDataRange turns on clamping to each view's limits.
     */
    void convertSampledValuesToViews(ArrayList<LabmatesHandler.ExperimentResultSingleData> mResults,
                                     float realInterval, int i, boolean shouldValidateDataRange) {
        // A zero interval is replaced by 10. Otherwise 1.0f / interval would become infinite for
        // the rotary-motion and pulley objects.
        float interval = (realInterval == 0 ? 10 : realInterval);
        boolean handledTrigger = false;
        for (int x = 0; x < mResults.size(); ++x) {
            LabmatesHandler.ExperimentResultSingleData data = mResults.get(x);
            // Skipped results get no range check either; their rows keep whatever they held
            // before.
            if (data.isInternalSensor()) {
                //skip conversion of internal sensors
                continue;
            }

            // viewNumber picks the slot written by cases that depend on the view. Many cases
            // instead write slot 0 (and sometimes 1) whatever the view number is.
            int viewNumber = data.getViewNumber();
            EnumSensors sensor = data.getSensorId();
            // The filter flag only chooses which raw slot is read. The zero offset is subtracted
            // before any formula, so every formula below sees offset-corrected counts.
            float sample = data.shouldUseFilter() ? m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][FILTERED_SAMPLE_POSITION] :
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][PURE_SAMPLE_POSITION];
            sample -= data.getZeroOffset();
            float val;
            // A sensor id with no case here leaves the row unchanged, but the range check below
            // still runs on slot viewNumber.
            switch (sensor) {
                case DT_SOIL_MOISTURE_200_CB:
                    // Linear scale. Example: sample 3000 gives 3000 × 0.09863 − 203.5 = 92.39.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.09863 - 203.5);
                    break;
                case DT_ISE_AMMONIUM:
                case EN_ISE_AMMONIUM:
                    EnumSensors sensor_isc = sensor;
                    int isc_channel_num = data.getChannelNumber();
                    // Each ISE view is 10 raised to calcISE's result. Without user calibration,
                    // ammonium at sample 2048 gives (302.947 − 302.873 − 0) / 56 ≈ 0.00132, and
                    // 10^0.00132 ≈ 1.003.
                    m_SensorSubChannelsConvertedDataViews[isc_channel_num][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(56.0, 0.0, 0.147923372, -302.873, sample, isc_channel_num, sensor_isc));
                    break;
                case DT_ISE_LEAD:
                case EN_ISE_LEAD:
                    // sensor_isc and isc_channel_num were declared in the ammonium case. Switch
                    // cases share one scope, so here they are only assigned, and moving or
                    // deleting the ammonium case would break this one.
                    isc_channel_num = data.getChannelNumber();
                    sensor_isc = sensor;
                    m_SensorSubChannelsConvertedDataViews[isc_channel_num][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(28.0, -136.428, 0.09165521, -187.664, sample, isc_channel_num, sensor_isc));
                    break;
                case DT_ISE_CALCIUM:
                case EN_ISE_CALCIUM:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(28.0, 2.0, 0.09165521, -187.664, sample, data.getChannelNumber(), sensor));
                    break;
                case DT_ISE_CHLORIDE:
                case EN_ISE_CHLORIDE:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(-56.0, 286.0, 0.147923372, -302.873, sample, data.getChannelNumber(), sensor));
                    break;
                case DT_ISE_NITRATE:
                case EN_ISE_NITRATE:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(-56.0, 168.0, 0.147923372, -302.873, sample, data.getChannelNumber(), sensor));
                    break;
                case DT_ISE_BROMIDE:
                case EN_ISE_BROMIDE:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(-56.0, 169.7153, 0.147923372, -302.873, sample, data.getChannelNumber(), sensor));
                    break;
                case DT_ISE_SODIUM:
                case EN_ISE_SODIUM:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(56.0, -12.0, 0.147923372, -302.873, sample, data.getChannelNumber(), sensor));
                    break;
                case DT_ISE_POTASSIUM:
                case EN_ISE_POTASSIUM:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(56.0, -6.0, 0.147923372, -302.873, sample, data.getChannelNumber(), sensor));
                    break;
                case DT_ISE_FLUORIDE:
                case EN_ISE_FLUORIDE:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) Math.pow(10,
                            calcISE(-56.0, 120.0, 0.147923372, -302.873, sample, data.getChannelNumber(), sensor));
                    break;
                case MATE_HUMIDITY:
                    // Example: sample 32768 gives 32768 / 65536 × 125 − 6 = 56.5. The compensation
                    // step currently returns its input unchanged. The stored value is passed to
                    // the humidity LED bands, whose thresholds are 0.2 to 0.8.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = calculateInternalHumidityWithCompensation(sample / 65536.0f * 125.0f - 6.0f);
                    updateHumidityLedSequence(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber]);
                    break;
                case MATE_INTERNAL_TEMPERATURE:
                    // Example: sample 32768 gives 87.86 − 46.85 = 41.01 before CPU compensation.
                    // The LED band is chosen from this Celsius value, not from the unit-converted
                    // view.
                    val = calculateInternalTemperatureWithCompensation(sample / 65536.0f * 175.72f - 46.85f);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(val, viewNumber);
                    updateAmbientTemperatureLedSequence(val);
                    break;
                case MATE_REMOTE_TEMPERATURE:
                    // Remote temperature is just twice the offset-corrected count, always stored
                    // in slot 0.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = 2f * sample;
                    break;
                case MATE_UVI: {
                    float mateUvi = sample;
                    // Both UVI views are computed on every sample whatever viewNumber is: slot 0
                    // uses the quadratic and slot 1 the linear form of calcUvi.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = calcUvi(mateUvi, 0);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = calcUvi(mateUvi, 1);
                    break;
                }
                case MATE_LIGHT_128_KLUX:
                    // The four light ranges share the same doubling and store only slot 0.
                    // Reassigning sample has no effect after the store.
                    sample = 2f * sample;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample;
                    break;
                case MATE_LIGHT_8_KLUX:
                    sample = 2f * sample;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample;
                    break;
                case MATE_LIGHT_1_KLUX:
                    sample = 2f * sample;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample;
                    break;
                case MATE_LIGHT_FULL_RANGE:
                    sample = 2f * sample;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample;
                    break;
                case MATE_TEMPERATURE:
                    // The LED band is chosen from Celsius before the unit conversion, so the same
                    // temperature gives the same LED colour in any view.
                    float mateExternalTemperature = CalcVal_mateExternalTemperature(sample);
                    updateMateTemperatureLedSequence(mateExternalTemperature);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(mateExternalTemperature, viewNumber);
                    break;
                case MATE_HEART_RATE:
                    // The conversion is delegated to the sensor object kept for this channel. If
                    // that object is null, the slot keeps its previous value. Only view 0 drives
                    // the LED bands.
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null) {
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_HeartRate) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .CalcLabMateHeartRateAnalog(sample, viewNumber);
                        if (viewNumber == 0)
                            updateHeartRateLedSequence(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber]);
                    }
                    break;
                case DT_ACCELERATION_PLUS_MINUS_5G:
                case EN_DT_ACCELERATION_PLUS_MINUS_5G:
                    // Slot 0 is refreshed on every sample. Example: sample 2048 gives 7.899 − 7.9
                    // ≈ −0.001. View 1 is slot 0 × 9.81.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.003857 - 7.9);
                    if (viewNumber == 1)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                (float) (m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] * 9.81);
                    break;
                case DT_ISE_5V:
                case EN_DT_ISE_5V_ADAPTER:
                    // Decreasing line: a higher count gives a lower value. For example, sample 10
                    // gives 25.7.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (75.7 - sample * 5.0f);
                    break;
                case DT_WIND_DIRECTION_360_DEGREES:
                case EN_DT_WIND_DIRECTION_360_DEGREES:
                    val = (float) (sample * 0.08791);
                    // Adding 360 before % keeps results in [0, 360) for any val above −360,
                    // because Java's float % keeps the sign of the dividend. Example: sample 4100
                    // gives 360.43 and stores 0.43; sample −100 gives −8.79 and stores 351.21.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (360.0f + val) % 360.0f;
                    break;
                case DT_COLORIMETER_20_90_PERCENT:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.03);
                    break;
                case DT_CONDUCTIVITY_20_MS:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.0054 - 0.83);
                    break;
                case DT_CURRENT_PLUS_MINUS_2POINT5_A:
                    // One value fills two slots: slot 0 as computed and slot 1 multiplied by 1000.
                    // Example: sample 2048 gives 2.4986 − 2.5 ≈ −0.0014 in slot 0 and −1.4 in slot
                    // 1.
                    val = sample * 0.00122f - 2.5f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 1000.0f;
                    break;
                case DT_CURRENT_PLUS_MINUS_250_MA:
                    // Example: sample 2048 gives 249.856 − 250 = −0.144 in slot 0 and −0.000144 in
                    // slot 1.
                    val = (sample * 0.122f - 250);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val / 1000.0f;
                    break;
                case DT_TEMP_MINUS_25_PLUS_125_C:
                    // Example: sample 2048 gives 81.92 − 24.96 = 56.96 °C, which
                    // convertCelsiusToOtherMeasurement then maps to the requested unit.
                    sample = (float) (sample * 0.04 - 24.96);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(sample, viewNumber);
                    break;
                case DT_EKG_5V:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.0012206);
                    break;
                case DT_CHARGE_PLUS_MINUS_0POINT25_MICROCOULOMBS:
                    // Linear charge scale centred near count 2049. Example: sample 2049 gives
                    // 0.24998 − 0.25 ≈ 0.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (Math.pow(10, -4) * 1.22 * sample - 0.25);
                    break;
                case DT_FORCE_PLUS_MINUS_50N:
                    // Example: sample 2054 gives 60.593 − 60.58 = 0.013 N before the view mapping
                    // (sign flip or absolute scaling).
                    float force = (float)(sample * 0.0295 - 60.58);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertPushForceToOtherMeasurements(force, viewNumber);
                    break;
                case DT_FORCE_PLUS_MINUS_10N:
                case EN_DT_FORCE_ADAPTER:
                    // Same steps as the 50 N case, with a slope about five times smaller. Example:
                    // sample 2049 gives 12.1916 − 12.19 ≈ 0.0016 N.
                    val = (float) (sample * 0.00595 - 12.19);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertPushForceToOtherMeasurements(val, viewNumber);
                    break;
                case DT_HUMIDITY_5_PERCENT:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.0392);
                    break;
                case DT_LIGHT_600_LUX:
                    // Pure proportional scales, stored in slot 0 only.
                    val = (float) (sample * 0.14651163);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    break;
                case DT_LIGHT_6000_LUX:
                    val = (float) (sample * 1.4652);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    break;
                case DT_LIGHT_150_KLUX:
                    // Slot 0 holds the scaled value and slot 1 the same value multiplied by 1000.
                    float lux = sample * 0.0366f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = lux;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = lux * 1000f;
                    break;
                case EN_DT_MAGNETIC_ADAPTER:
                case DT_MAGNETIC_FIELD_PLUS_MINUS_0POINT2_MT:
                    // Sign is inverted: higher counts give more negative fields. Slot 1 is slot 0
                    // × 10. Example: sample 2048 gives −(0.2000 − 0.2) ≈ 0.
                    val = -(float) (Math.pow(10, -5) * 9.7656 * sample - 0.2);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 10f;
                    break;
                case DT_MAGNETIC_FIELD_PLUS_MINUS_10_MT:
                    // Same inversion. Example: sample 2048 gives −(10.035 − 10) = −0.035, and slot
                    // 1 is −0.35.
                    val = -(float) (sample * 0.0049 - 10);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 10f;
                    break;
                case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_0POINT2_MT:
                    // Slope and offset are chosen so that sample 2048 maps to about 0; slot 1 is
                    // ten times slot 0.
                    val = (float) (Math.pow(10, -5) * 9.774436 * sample - 0.200180449280);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 10f;
                    break;
                case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_40_MT:
                    // Sample 2048 gives 40.02909184 − 40.02909184 = 0 exactly; slot 1 is ten times
                    // slot 0.
                    val = (float) (0.019545455 * sample - 40.02909184);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 10f;
                    break;
                case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_100_MT:
                    // Sample 2048 gives 99.990585 − 99.990585 ≈ 0; slot 1 is ten times slot 0.
                    val = (float) (0.048823528 * sample - 99.990585344);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 10f;
                    break;
                case DT_MICROPHONE_PLUS_MINUS_2POINT5V: {
                    // Sample 2048 gives 2.49976 − 2.49976 ≈ 0, so the output is centred on
                    // mid-scale.
                    val = (float) (sample * 0.0012205882 - 2.4997646336);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    break;
                }
                case DT_OXYGEN_DO2_12POINT5_MG_PER_LITER:
                    // Only views 0 and 1 have factors. Any other view number leaves its slot
                    // untouched.
                    switch (viewNumber) {
                        case 0:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) (sample * 3.125E-3);
                            break;
                        case 1:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) (sample * 7.907E-3);
                            break;
                    }
                    break;
                case DT_PH_14_PH:
                case EN_DT_PH_14_PH:
                    // Example: sample 2047 gives 10.491 − 3.496 = 6.995.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.005125 - 3.496);
                    break;
                case DT_PRESSURE_700_KPA:
                case EN_DT_PRESSURE_700_KPA:
                    // Example: sample 768 gives 137.14 − 37.14 = 100.0. View 1 stores 1000.0 and
                    // view 2 stores 100.0 / 101.325 ≈ 0.987. View numbers above 2 write nothing.
                    val = (float) (sample * 0.17857 - 37.14);
                    switch (viewNumber) {
                        case 0:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val;
                            break;
                        case 1:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val * 10;
                            break;
                        case 2:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val / 101.325f;
                            break;
                    }
                    break;
                case DT_PRESSURE_150_1150_MBAR:
                    // Example: sample 3340 gives 90.76 + 10.55 = 101.31. View 1 multiplies by 10
                    // and view 2 divides by 101.325.
                    val = sample * 0.027174f + 10.55f;
                    switch (viewNumber) {
                        case 0:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                            break;
                        case 1:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val * 10;
                            break;
                        case 2:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val / 101.325f;
                            break;
                    }
                    break;
                case DT_ROTARY_MOTION:
                case EN_DT_ROTARY_MOTION:
                    // The sensor object receives the channel, id, sample index i and the rate
                    // 1/interval, so with realInterval 0 the rate passed is 0.1. If the object is
                    // null, the slot keeps its old value.
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_RotartyMotion) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .calcRotaryMotion(data.getChannelNumber(), sensor, sample, i, 1.0f / interval, viewNumber);
                    break;
                case DT_SOUND_45_110_DB:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.1221);
                    break;
                case DT_SPIROMETER_PLUS_MINUS_315_LITERS_PER_MIN:
                case EN_DT_SPIROMETER_315_LITERS_PER_MINUTE:
                    // Three-piece line. View 1 divides by 60, and any other view returns the
                    // view-0 value.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) calcSpirometerPlusMinus315SensorValue(sample, viewNumber);
                    break;
                case DT_TEMP_MINUS_200_PLUS_400_C:
                    // The three legacy temperature helpers return Celsius, which is then mapped to
                    // the requested unit.
                    float temp200p400 = (float) CalcTempM200P400_legacy(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(temp200p400, viewNumber);
                    break;
                case DT_TEMP_MINUS_40_PLUS_140_C:
                case EN_DT_TEMP_MINUS_40_PLUS_140_C:
                    float m40p140 = (float) CalcTempM40P140_legacy(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(m40p140, viewNumber);
                    break;
                case DT_TEMP_1200_C:
                    float temp1200 = (float) CalcTemp1200_legacy(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(temp1200, viewNumber);
                    break;
                case DT_TURBIDITY_200_NTU:
                case EN_TURBIDITY:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.061 - 12.21);
                    break;
                case DT_VOLTAGE_5V:
                    // The count is first snapped to the rails: counts of 4046 and above become
                    // 4095, and counts of 9 and below become 0. Example: 4050 becomes 4095, which
                    // gives 4095 × 0.0012211 ≈ 5.0004.
                    float volts5 = updateSampledValForDtVoltage(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (volts5 * 0.0012211);
                    break;
                case DT_VOLTAGE_PLUS_MINUS_1V:
                    float volts1 = updateSampledValForDtVoltage(sample);
                    // Example: after snapping, 4095 gives 2.0000 − 1.0 ≈ 1.0 and 0 gives −1.0.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (volts1 * 0.00048841 - 1.0);
                    break;
                case DT_VOLTAGE_PLUS_MINUS_10V:
                    float volts10 = updateSampledValForDtVoltage(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (volts10 * 0.0048841 - 10.0);
                    break;
                case DT_VOLTAGE_PLUS_MINUS_2POINT5V:
                    float volts2_5 = updateSampledValForDtVoltage(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (volts2_5 * 0.0012211 - 2.5);
                    break;
                case DT_VOLTAGE_PLUS_MINUS_25V:
                    float volts25 = updateSampledValForDtVoltage(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (volts25 * 0.012211 - 25.0);
                    break;
                case DT_CO2_5000_PPM:
                case EN_DT_CO2_5000_PPM:
                    // Pure proportional scale. Example: sample 1000 gives 2441.18.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 2.4411764);
                    break;
                case DT_GEIGER_MULLER_COUNTER:
                case EN_GEIGER_MULLER_COUNTER:
                    // Counting is done by the channel's sensor object, which also receives the
                    // sample index. If no object is present, the slot keeps its old value.
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null) {
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_GeigerMullerCounter) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .calcGeigerMullerCounter(sample, i, viewNumber);
                    }
                    break;
                case EN_TEMPERATURE_STM0000102:
                    // Same thermistor formula as CalcVal_mateExternalTemperature. Raw count about
                    // 879.8 gives 25 °C.
                    sample = CalcVal_Temperature_STM0000102(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(sample, viewNumber);
                    break;
                case DT_FLOW_4_MPS:
                    // Proportional scale: 4095 gives 5.0 and 2048 gives about 2.5.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] =
                            sample * 5.0f / 4095.0f;
                    break;
                case DT_SMART_PULLEY:
                case EN_DT_SMART_PULLEY:
                case EN_SMARTPULLY:
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_SmartPully) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .calcVal_SmartPully(data.getChannelNumber(), sensor, sample, i, 1.0f / interval, viewNumber);
                    break;
                case DT_BLOOD_PRESSURE_250_MMHG:
                    // Slot 0 must be written before the sensor object is called, because it
                    // receives that converted value and the sample index rather than the raw
                    // count.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample / 1000.0f * 82.0f;
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        ((Sensor_BloodPressure) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                .CalculateBloodPressureInfo(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0], i);
                    break;
                case EN_DT_VOLTAGE_25:
                    // Unlike the other voltage cases, this one writes slot viewNumber rather than
                    // slot 0.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = 0.012210f * sample - 25.0f;
                    break;
                case DT_DROP_COUNTER:
                case DT_RAIN_COLLECTOR:
                case EN_DT_RAIN_COLLECTOR:
                case EN_DT_DROP_COUNTER:
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_DropCounter) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                .calcDropCounter(data.getChannelNumber(), sensor, sample, i, viewNumber);
                    break;
                case DT_CHARGE_PLUS_MINUS_0POINT025_MICROCOULOMBS:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (Math.pow(10, -5) * 1.2207 * sample - 0.025);
                    break;
                case DT_PHOTOGATE:
                case EN_DT_PHOTOGATE:
                    // Threshold on the corrected count: 2048 or more gives 5 and anything lower
                    // gives 0. EN_PHOTOGATE below does the same with 3.
                    if (sample >= 2048) {
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = 5f;
                    } else
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = 0f;
                    break;
                case EN_INTERNAL_PRESSURE_400_KPA:
                    // Example: sample 956.52 gives (956.52 + 34.48) / 9.91 = 100.0. View 1 stores
                    // 1000 and view 2 about 0.987. The same formula appears in
                    // EN_PRESSURE_20_400_KPA and in calcVal_Pressure0To400.
                    float val_400kpa_sensor = (sample + 34.48f) / 9.91f;
                    switch (viewNumber) {
                        case 0:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val_400kpa_sensor;
                            break;
                        case 1:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val_400kpa_sensor * 10;
                            break;
                        case 2:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val_400kpa_sensor / 101.325f;
                            break;
                    }
                    break;
                case EN_PRESSURE_20_400_KPA:
                    float val_20_400kpa_sensor = (sample + 34.48f) / 9.91f;
                    switch (viewNumber) {
                        case 0:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val_20_400kpa_sensor;
                            break;
                        case 1:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val_20_400kpa_sensor * 10;
                            break;
                        case 2:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val_20_400kpa_sensor / 101.325f;
                            break;
                    }
                    break;
                case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C:
                    // The thermistor helper subtracts 3 °C when connected over USB and 1 °C
                    // otherwise, so the same count reads 2 °C lower over USB.
                    float tempIntern30p50 = BlackBoxInternalSensorConversion_tempratureSensor(sample, LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(tempIntern30p50, viewNumber);
                    break;
                case EN_INTERNAL_HUMIDITY:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = BlackBoxInternalSensorConversion_HumiditySensor(sample);
                    break;
                case EN_INTERNAL_LIGHT_150_KLUX:
                    // Full-scale proportional ranges: count 4095 maps to the range's top value.
                    // Example: 2048 on the 150 range gives 75.02, with 75018 in slot 1.
                    val = sample * 150f / 4095f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 1000f;
                    break;
                case EN_INTERNAL_LIGHT_6000_LUX:
                    // The 6000 and 600 ranges write slot viewNumber, while the UV ranges below
                    // write slot 0.
                    val = sample * 6000f / 4095f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val;
                    break;
                case EN_INTERNAL_LIGHT_600_LUX:
                    val = sample * 600f / 4095f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val;
                    break;
                case EN_INTERNAL_UV_10_WPM2:
                    val = sample * 10f / 4095f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    break;
                case EN_INTERNAL_UV_200_WPM2:
                    val = sample * 200f / 4095f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    break;
                case EN_VOLTAGE_PLUS_MINUS_25V:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = CalcVal_Voltage25(sample);
                    break;
                case EN_VOLTAGE_PLUS_MINUS_2POINT5V:
                case EN_DT_VOLTAGE_PLUS_MINUS_2POINT5V:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = CalcVal_Voltage2_5(sample);
                    break;
                case EN_MICROPHONE_SENSITIVE:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = CalcVal_Microphone(sample);
                    break;
                case EN_CURRENT_PLUS_MINUS_250_MA:
                    // Example: sample 2048 gives 250.0 − 250 ≈ 0.0. Slot 1 holds slot 0 divided by
                    // 1000.
                    val = 0.12207f * sample - 250;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val / 1000.0f;
                    break;
                case EN_CURRENT_PLUS_MINUS_2POINT5_A:
                    val = 0.001221f * sample - 2.5f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 1000f;
                    break;
                case EN_HEART_RATE_EXERCISE_250_BPM:
                    // The sensor object works from the sample, the interval and the index. Its
                    // double result is narrowed to float. A null object leaves the slot unchanged.
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                (float) ((Sensor_HeartRate_0_200) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .CalcLabMateHeartRateFrequency(sample, interval, i);
                    break;
                case EN_PH_14_PH:
                    // Decreasing line: count 3923 gives 0, and 2047 gives (3923 − 2047) / 268 =
                    // 7.0.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = CalcVal_Ph0To14(sample);
                    break;
                case EN_SURFACE_TEMP_MINUS_40_PLUS_140_C:
                    float surfaceTemp = BlackBoxInternalSensorConversion_tempratureSensor(sample, LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(surfaceTemp, viewNumber);
                    break;
                case EN_TEMP_MINUS_40_PLUS_140_C:
                    float minus40Plus140Temp = CalcVal_tempratureMinus40_140(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(minus40Plus140Temp, viewNumber);
                    break;
                case EN_UVB_1_WPM2:
                    // Full scale 4095 maps to 1; EN_UVB_10_WPM2 maps it to 10.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample / 4095f;
                    break;
                case EN_TEMP_PT100_MINUS_200_PLUS_400_C:
                    // Resistance is derived from the count, with 0 °C at about count 1608.2.
                    float temperatureMinus200Plus400 = CalcVal_temperatureMinus200_400(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(temperatureMinus200Plus400, viewNumber);
                    break;
                case EN_UVB_10_WPM2:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample / 4095f * 10f;
                    break;
                case EN_THERMOCOUPLE_K_1200_C:
                    // The result is limited to 0..1200 °C when the first polynomial falls outside
                    // 0..500.
                    float thermocouple1200 = CalcVal_ThermoCouple0To1200(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertCelsiusToOtherMeasurement(thermocouple1200, viewNumber);
                    break;
                case EN_PRESSURE_150_1150_MBAR:
                    // Example: sample 3500 gives 949.67 + 105.55 = 1055.22. View 1 divides by 10
                    // (105.52) and view 2 divides by 1013.25 (1.041).
                    val = sample / 3.6855f + 105.55f;
                    switch (viewNumber) {
                        case 0:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val;
                            break;
                        case 1:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val / 10;
                            break;
                        case 2:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = val / 1013.25f;
                            break;
                    }
                    break;
                case EN_DT_DISTANCE_0POINT2_10_M:
                    // This id divides by 1000 before calling the sensor object;
                    // EN_DISTANCE_0POINT2_10_M divides by 400, so the same count gives different
                    // distances.
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_Distance) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .calcDistanceViews(sample / 1000.0f, i, interval, viewNumber);
                    break;
                case EN_HUMIDITY_5_PERCENT:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = CalcVal_Humidity5p(sample);
                    break;
                case EN_EKG_3V:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample * 3f / 4095f;
                    break;
                case EN_OXYGEN_DO2_25_PERCENT:
                    // User calibration for this channel, if any, is applied as sample × A + B
                    // before the view factor.
                    CalibrationData oxyDo2Cal = LabmatesHandler.getInstance().getUserSensorCalibrationValues(data.getChannelNumber(), EnumSensors.EN_OXYGEN_DO2_25_PERCENT);
                    switch (viewNumber) {
                        case 0:
                        {
                            // Example: sample 1000 gives 3.137 uncalibrated. With A = 1.1 and B =
                            // −10 it gives (1100 − 10) × 0.003137 = 3.419. View 1 uses 0.007925
                            // instead.
                            if (oxyDo2Cal == null) {
                                m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample * 0.003137f;
                            } else {
                                m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (sample * oxyDo2Cal.getUserCalibrationPointA() + oxyDo2Cal.getUserCalibrationPointB()) * 0.003137f;
                            }
                        }
                        break;
                        case 1:
                        {
                            if (oxyDo2Cal == null) {
                                m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) (sample * 0.007925);
                            } else {
                                m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) ((sample * oxyDo2Cal.getUserCalibrationPointA() + oxyDo2Cal.getUserCalibrationPointB()) * 0.007925);
                            }
                        }
                        break;
                    }
                    break;
                case DT_HEART_RATE_EXERCISE_200_BPM:
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_HeartRate_0_200) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .calcHeartRate(sample, i, (int) (interval), viewNumber);
                    break;
                case DT_HEART_RATE_200_BPM:
                case EN_HEAR_TRATE_200_BPM:
                case EN_DT_HEART_RATE_EXERCISE_250_BPM:
                case EN_INTERNAL_HEART_RATE_200_BPM:
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_HeartRate) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .CalcLabMateHeartRateAnalog(sample, viewNumber);
                    break;
                case DT_WIND_SPEED_89_MPS:
                case EN_DT_WIND_SPEED_89_MPS:
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_WindSpeed) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .calcWindSpeed(sample, i, viewNumber);
                    break;
                case EN_MICROPHONE_NORMAL:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (1.5 * (sample / 2048.0f) - 1.5);
                    break;
                case EN_PHOTOGATE:
                    if (sample >= 2048) {
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = 3f;
                    } else
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = 0f;
                    break;
                case EN_FORCE_PLUS_MINUS_10N:
                    float f101 = sample / 200.14215f - 10.232728f;
                    // Sample 2048 maps to about 0 N before the per-sensor calibration gain
                    // multiplies the result.
                    f101 = f101 * data.getConnectedSensorInfo().getCalibrationGain();
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertPushForceToOtherMeasurements(f101, viewNumber);
                    break;
                case EN_DT_MAGNETIC_PLUS_MINUS_10_MT:
                    val = (float) (sample * 0.0049 - 10);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 10f;
                    break;
                case EN_FORCE_PLUS_MINUS_50N:
                    float f501 = sample / 40.02843f - 51.163635f;
                    f501 = f501 * data.getConnectedSensorInfo().getCalibrationGain();
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = convertPushForceToOtherMeasurements(f501, viewNumber);
                    break;
                case EN_VOLTAGE_PLUS_MINUS_30V:
                    // The calibration offset shifts the centre, which is count 2047. Example:
                    // offset 0 and sample 3047 give 1000 / 0.04704 × 0.0007326 ≈ 15.57, then
                    // multiplied by the calibration gain.
                    sample = (sample + data.getConnectedSensorInfo().getCalibrationOffset() - 2047) / 0.04704f * 0.00073260075f;
                    sample *= data.getConnectedSensorInfo().getCalibrationGain();
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample;
                    // View 1 is computed by the sensor object from slot 0, which was stored just
                    // above. For any other view number, only slot 0 changes.
                    if (viewNumber == 1 && ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_TRMS) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .calcVal_VoltageTRMS(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0], i, interval);
                    break;
                case EN_SOUND_45_80_DB:
                case EN_SOUND_65_110_DB: {
                    // Sound level comes from the channel's sensor object; a null object leaves
                    // slot 0 unchanged.
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null) {
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] =
                                ((Sensor_Sound) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex()).CalcSoundSensor_dBSPL(sample);
                    }
                    break;
                }
                case EN_CO2:
                    // Uses the connected sensor's calibration offset and view limits.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = CalcVal_LabmateCO2(sample, data.getConnectedSensorInfo());
                    break;
                case EN_CO2_NDIR: {
                    // Quadratic in the count. Example: sample 500 gives 250000 × 0.000602 − 87 =
                    // 63.5.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * sample * 0.000602f - 87);
                    break;
                }
                case EN_LIGHT_150_KLUX:
                    val = sample * 150f / 4095f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 1000f;
                    break;
                case EN_LIGHT_6000_LUX:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = CalcVal_Light0To6000(sample);
                    break;
                case EN_LIGHT_600_LUX:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = CalcVal_Light0To600(sample);
                    break;
                case EN_BLOOD_PRESSURE:
                    // Example: sample 1365 gives 1.0 − 0.132 = 0.868, and 0.868 × 126.26 ≈ 109.6.
                    // The sensor object then receives that value.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) ((sample / 4095f * 3f - 0.132f) * 126.26f);
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        ((Sensor_BloodPressure) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex()).CalculateBloodPressureInfo(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0], i);
                    break;
                case EN_UVA_200_WPM2:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample / 4095f * 200f;
                    break;
                case EN_UVA_1_WPM2:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample / 4095f;
                    break;
                case EN_UVA_10_WPM2:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample / 4095f * 10f;
                    break;
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V:
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V_2:
                    // Each range is centred at mid-scale. Example: 2048 on the ±25 range gives
                    // 25.006 − 25 ≈ 0.006.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample * 0.012210012f - 25f;
                    break;
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V:
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V_2:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample * 0.004884005f - 10f;
                    break;
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V:
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V_2:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample * 0.0004884005f - 1f;
                    break;
                case EN_DISTANCE_0POINT2_10_M:
                    // Same sensor object as EN_DT_DISTANCE above, but the count is divided by 400
                    // instead of 1000.
                    if (ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex() != null)
                        m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] =
                                ((Sensor_Distance) ChannelsPreferences.getInstance().getAllChannelData(data.getChannelNumber(), sensor).getSensorComplex())
                                        .calcDistanceViews(sample / 400.0f, i, interval, viewNumber);
                    break;
                case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_BASE_ID_0POINT05_80_MS: {
                    // Temperature comes from raw sub-channel 1 of the same channel. That slot's
                    // zero offset is not subtracted, and the filter flag of this result picks the
                    // slot.
                    double temperature = data.shouldUseFilter() ? (float) calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][FILTERED_SAMPLE_POSITION]) : (float) calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][PURE_SAMPLE_POSITION]);
                    // Conductivity is converted first and then referred to 25 °C by dividing by 1
                    // + 0.02 × (T − 25).
                    double conductivity = CalcSerialConductivity(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) CalcSerialConductivityWithTemperatureCompensation((float) conductivity, temperature);
                }
                break;
                case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C: {
                    // This sub-channel only reports the temperature that the base-id case reads
                    // raw from slot 1.
                    double temperature = calcTemperatureForTempSensorConductivity(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) temperature;
                }
                break;
                case EN_OXYGEN_WITH_TEMP_COMPENSATION_BASE_ID_14_MG_PER_LITER: {
                    // Same pattern as conductivity, using the 10 kΩ thermistor formula on raw
                    // sub-channel 1 and then scaling the oxygen value by the temperature-dependent
                    // ratio.
                    double temperature = data.shouldUseFilter() ? (float) calcThermistor10kStdTemperature(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][FILTERED_SAMPLE_POSITION]) : (float) calcThermistor10kStdTemperature(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][PURE_SAMPLE_POSITION]);
                    double oxygen = CalcSerialOxygen(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) CalcSerialOxygenWithTemperatureCompensation((float) oxygen, temperature);
                }
                break;
                case EN_OXYGEN_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C: {
                    double temperature = calcThermistor10kStdTemperature(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) temperature;
                }
                break;
                case EN_ACCELEROMETER_X_AXIS_PLUS_MINUS_6G:
                    // The X and Y axes use a negative slope and Z a positive one. Example: sample
                    // 2048 gives about −0.0015 on X and Y and +0.0015 on Z.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample * (-0.002930403f) + 6f;
                    break;
                case EN_ACCELEROMETER_Y_AXIS_PLUS_MINUS_6G:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample * (-0.002930403f) + 6f;
                    break;
                case EN_ACCELEROMETER_Z_AXIS_PLUS_MINUS_6G:
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample * 0.002930403f - 6f;
                    break;
                case EN_CHARGE_PLUS_MINUS_250_NC:
                    // Example: sample 2046 gives 250.02 − 250 ≈ 0.02.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.1222 - 250);
                    break;
                case EN_CHARGE_PLUS_MINUS_25_NC:
                    // Zero falls at about count 2048.1: 2048 gives 26.755 − 26.756 ≈ −0.001.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) (sample * 0.013064 - 26.756);
                    break;
                case EN_SALINITY_WITH_TEMP_COMPENSATION_BASE_ID: {
                    // Temperature is read from raw sub-channel 1, as for conductivity.
                    double temperature = data.shouldUseFilter() ? calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][FILTERED_SAMPLE_POSITION]) : calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][PURE_SAMPLE_POSITION]);
                    double conductivity = CalcSerialConductivity(sample);
                    // The compensated conductivity is multiplied by 1000 before the salinity
                    // polynomial. The salinity range breakpoints apply to this scaled value.
                    conductivity = 1000 * CalcSerialConductivityWithTemperatureCompensation((float) conductivity, temperature);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) CalcSerialSalinityWithCompensatedConductivity((float) conductivity);
                }
                break;
                case EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID:
                    // Example: sample 2048 gives 62.5 − 6 = 56.5.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample * 125f / 4096f - 6f;
                    break;
                case EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C:
                    // Example: sample 2048 gives 87.86 − 46.85 = 41.01 °C before the unit
                    // conversion.
                    float humidityTemp = (float) (sample * 175.72 / 4096.0) - 46.85f;
                    humidityTemp = convertCelsiusToOtherMeasurement(humidityTemp, viewNumber);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = humidityTemp;
                    break;
                case EN_HEAT_INDEX: {
                    // Raw temperature is read from sub-channel 1 and converted with the same
                    // 175.72/4096 formula as the temperature sub-channel.
                    double t = data.shouldUseFilter() ? (m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][FILTERED_SAMPLE_POSITION]) : (m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][PURE_SAMPLE_POSITION]);
                    t = 175.72 * t / 4096.0 - 46.85f;
                    float hum = sample * 125f / 4096f - 6f;
                    float heatIndex = calcHeatIndex(t, hum);
                    heatIndex = convertCelsiusToOtherMeasurement(heatIndex, viewNumber);
                    // The target slot comes from the sensor info's view mapping, not from
                    // viewNumber directly. The range check below still uses slot viewNumber.
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][CSensorsInfo.getSensorInfo(sensor).getView(viewNumber).getViewNumber()] = heatIndex;
                }
                break;
                case EN_DEW_POINT: {
                    // Same inputs as heat index. Example: 25 °C and 50 % give a dew point of about
                    // 13.9 °C before the unit conversion.
                    double t = data.shouldUseFilter() ? (m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][FILTERED_SAMPLE_POSITION]) : (m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][PURE_SAMPLE_POSITION]);
                    t = 175.72 * t / 4096.0 - 46.85f;
                    float hum = sample * 125f / 4096f - 6f;
                    float dewPoint = calcDewPoint(t, hum);
                    dewPoint = convertCelsiusToOtherMeasurement(dewPoint, viewNumber);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][CSensorsInfo.getSensorInfo(sensor).getView(viewNumber).getViewNumber()] = dewPoint;
                }
                break;
                case EN_ETHANOL_WITH_TEMP_COMPENSATION_ETHANOL_0_4: {
                    // Temperature comes from raw sub-channel 1 via the ethanol thermistor divider,
                    // and the calibration is taken from this result's connected sensor info.
                    double temperature = data.shouldUseFilter() ? (float) calcTemperatureForTempSensorEthanol(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][FILTERED_SAMPLE_POSITION]) : (float) calcTemperatureForTempSensorEthanol(m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][1][PURE_SAMPLE_POSITION]);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = (float) CalcSerialEthanolWithTemperatureCompensation(sample, temperature, data);
                }
                break;
                case EN_ETHANOL_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_125_C: {
                    // Temperature sub-channel of the ethanol sensor. Raw count 1706.25 gives 25
                    // °C.
                    double temperature = calcTemperatureForTempSensorEthanol(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = (float) temperature;
                }
                break;
                case MATE_AMBIENT_PRESSURE:
                    // Example: sample 32424 gives 1013.25 in view 0, 101.325 in view 1 and 1.0 in
                    // view 2. Any other view number writes nothing.
                    switch (viewNumber) {
                        case 0:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample / 32f;
                            break;
                        case 1:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample / 320f;
                            break;
                        case 2:
                            m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = sample / 32424f;
                            break;
                        default:
                            break;
                    }
                    break;
                case MATE_ACCELERATION_X_AXIS:
                case MATE_ACCELERATION_Y_AXIS:
                case MATE_ACCELERATION_Z_AXIS:
                    // Maps the 0..65536 count range onto −8..8. Example: 32768 gives 0 and 49152
                    // gives 4.
                    sample = sample / 65536f * 16 - 8;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = sample;
                    break;
                case MATE_MAGNETIC_X_AXIS:
                case MATE_MAGNETIC_Y_AXIS:
                case MATE_MAGNETIC_Z_AXIS:
                    // Maps 0..65536 onto −16..16. Slot 1 keeps that value and slot 0 holds a tenth
                    // of it.
                    val = sample / 65536f * 32f - 16f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val / 10f;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val;
                    break;
                case TRIPLE_AXIS_MAGNETIC_X_AXIS:
                case TRIPLE_AXIS_MAGNETIC_Y_AXIS:
                case TRIPLE_AXIS_MAGNETIC_Z_AXIS:
                    // Slot 1 holds ten times slot 0.
                    val = CalcVal_tripleAxisMagneticSensor(sample);
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 10f;
                    break;
                case DUAL_AXIS_MAGNETIC_X_AXIS:
                case DUAL_AXIS_MAGNETIC_Y_AXIS:
                    // Uses the connected sensor's calibration gain and offset; slot 1 holds ten
                    // times slot 0.
                    val = CalcVal_dualAxisMagneticSensor(sample, data.getConnectedSensorInfo().getCalibrationGain(), data.getConnectedSensorInfo().getCalibrationOffset());
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][0] = val;
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][1] = val * 10f;
                    break;
            }
            // Clamping touches only slot viewNumber. Other slots written above, such as slot 1 of
            // the current sensors, are not limited. Drop-counter and rain-collector ids are
            // excluded.
            if (shouldValidateDataRange && sensorWithBoundries(sensor)) {
                if (m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] < data.getMinValue(viewNumber))
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = data.getMinValue(viewNumber);
                else if (m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] > data.getMaxValue(viewNumber))
                    m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][viewNumber] = data.getMaxValue(viewNumber);
            }
        }
        // Trigger evaluation runs only while the result index is set. It throws
        // IndexOutOfBoundsException if that index is not a valid position in this mResults.
        if (DataTrigger.sTriggerResultOrderIndex != -1) {
            // The trigger view is read after all results are converted, so it sees this sample's
            // value.
            LabmatesHandler.ExperimentResultSingleData triggerResult = mResults.get(DataTrigger.sTriggerResultOrderIndex);
            if (DataTrigger.sHasTrigger) {
                float sensorValue = m_SensorSubChannelsConvertedDataViews[triggerResult.getChannelNumber()][triggerResult.getSubChannelNumber()][DataTrigger.sTriggerViewNumber];
                // noTrigger fires on the first sample evaluated. Falling and rising compare the
                // level rather than a crossing. Example: a rising trigger at 25 fires on the first
                // sample above 25, even if the run started above it.
                if ((DataTrigger.sTriggerMode == EnumTriggerMode.noTrigger) ||
                        (DataTrigger.sTriggerMode == EnumTriggerMode.triggerFalling &&
                                sensorValue < DataTrigger.mTriggerSampledValue) ||
                        (DataTrigger.sTriggerMode == EnumTriggerMode.triggerRising &&
                                sensorValue > DataTrigger.mTriggerSampledValue)) {
                    // Marks that this call fired the trigger, so the restore block below is
                    // skipped for this same call, even when i is 0.
                    handledTrigger = true;
                    DataTrigger.sTriggerSampleIndex = i;
                    // Clearing sHasTrigger stops further comparisons. Runs with no saved
                    // parameters or a short interval take only this step and keep running.
                    DataTrigger.sHasTrigger = false;
                    // The restart path is taken only when the saved run interval exceeds 1.0.
                    if (LabmatesHandler.getInstance().mRunParamsForTriggerRun != null &&
                            LabmatesHandler.getInstance().mRunParamsForTriggerRun.m_TimeInterval > DataTrigger.MINIMUM_TRIGGER_TIME_INTERVAL) {
                        // slow run: restart the run and keep the triggering sample to restore it on the first new sample
                        DataTrigger.sIsSlowRun = true;
                        LabmatesHandler.getInstance().sendStop();
                        // The saved parameters are copied into a new RunParams before building the
                        // command. The builder gets the boundary-check flag from that copy.
                        CommandParameters_run.RunParams runParams = new CommandParameters_run.RunParams(LabmatesHandler.getInstance().mRunParamsForTriggerRun);
                        CommandParameters_run.CommandParameters_run_builder run_builder = new CommandParameters_run.CommandParameters_run_builder(runParams.m_CheckResultBoundaries);
                        run_builder.setRunParams(runParams);
                        LabmatesHandler.getInstance().sendRunCmd(run_builder, false);
                        // The snapshot is indexed by position in mResults, so the restore below
                        // relies on the restarted run delivering results in the same order.
                        DataTrigger.sFirstTriggeringSample = new float[mResults.size()][];
                        for (int j = 0; j < mResults.size(); ++j) {
                            LabmatesHandler.ExperimentResultSingleData result = mResults.get(j);
                            float[] triggeringData = m_SensorSubChannelsConvertedDataViews[result.getChannelNumber()][result.getSubChannelNumber()];
                            DataTrigger.sFirstTriggeringSample[j] = new float[triggeringData.length];
                            // Values are copied element by element, so later conversions into the
                            // shared rows do not change the snapshot.
                            for (int k = 0; k < triggeringData.length; ++k) {
                                DataTrigger.sFirstTriggeringSample[j][k] = triggeringData[k];
                            }
                        }
                    }
                }
            }
        }
        // Restores the triggering sample once the restarted run begins.
        if (DataTrigger.sIsSlowRun) {
            // The restore happens on the first call with sample index 0 that did not itself fire
            // the trigger, which is expected to be the restarted run's first sample.
            if (i == 0 && !handledTrigger) {
                DataTrigger.sIsSlowRun = false;
                DataTrigger.cancelTrigger();
                // Whole rows are overwritten, raw slots 9 and 10 included, so this call's
                // converted values are replaced by those captured when the trigger fired.
                // cancelTrigger above sets the result index to −1, which stops further evaluation.
                if (DataTrigger.sFirstTriggeringSample != null) {
                    for (int j = 0; j < mResults.size(); ++j) {
                        LabmatesHandler.ExperimentResultSingleData result = mResults.get(j);
                        float[] data = m_SensorSubChannelsConvertedDataViews[result.getChannelNumber()][result.getSubChannelNumber()];
                        for (int k = 0; k < data.length; ++k) {
                            data[k] = DataTrigger.sFirstTriggeringSample[j][k];
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the input unchanged when the reported CPU temperature is 0. On API 24 (N) and later,
     * the correction depends only on the CPU temperature. Example: CPU 40 gives 40 × 0.15 − 4.4 =
     * 1.6, so 30.0 becomes 28.4. On older APIs it depends on the gap to the CPU. Example: CPU 40
     * and 25 °C give 15 × 0.353 − 4.57 = 0.725, so the result is 24.275.
     */
    private float calculateInternalTemperatureWithCompensation(float temperature) {
        if (LabmatesHandler.getInternalCpuTemperature() == 0)
            return temperature;
        float c = LabmatesHandler.getInternalCpuTemperature();
        // The three bands meet almost without a jump: the correction is 1.0 just below 36, 0.15 ×
        // 36 − 4.4 = 1.0 at 36, 2.5 just below 46 and 2.52 at 46.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (c < 36.0f) {
                c = 1.0f;
            } else if (c < 46.0f) {
                c = LabmatesHandler.getInternalCpuTemperature() * 0.15f - 4.4f;
            } else {
                c = LabmatesHandler.getInternalCpuTemperature() * 0.27f - 9.9f;
            }
        } else {
            double correction_val = LabmatesHandler.getInternalCpuTemperature() - temperature;
            c = (float) (correction_val * 0.3530 - 4.570);
        }
        // A zero or negative correction is ignored, so compensation only ever lowers the reading.
        if (c > 0) {
            temperature -= c;
        }
        return temperature;
    }

    /**
     * Takes the heart-rate view-0 value despite the parameter name. It sends a new LED sequence
     * only when the band differs from the current state, and does nothing in NOT_SUPPORTED or
     * MEASURING_GENERAL mode.
     */
    private void updateHeartRateLedSequence(float currentTemperature) {
        if (mLedState == EnumLedStates.LED_STATE_NOT_SUPPORTED || mLedState == EnumLedStates.LED_STATE_MEASURING_GENERAL)
            return;
        EnumLedStates stateToActivate = calculateHeartRateLedState(currentTemperature);
        if (stateToActivate != mLedState) {
            activateHeartRateLedSequence(stateToActivate);
        }
    }

    /**
     * Six bands with inclusive upper limits: 70, 110, 130, 150 and 170, and anything above 170.
     * Example: 120 falls in the third band.
     */
    private EnumLedStates calculateHeartRateLedState(float currentTemperature) {
        if (currentTemperature <= 70) {
            return EnumLedStates.LED_STATE_MEASURING_1st;
        } else if (currentTemperature <= 110) {
            return EnumLedStates.LED_STATE_MEASURING_2nd;
        } else if (currentTemperature <= 130) {
            return EnumLedStates.LED_STATE_MEASURING_3rd;
        } else if (currentTemperature <= 150) {
            return EnumLedStates.LED_STATE_MEASURING_4th;
        } else if (currentTemperature <= 170) {
            return EnumLedStates.LED_STATE_MEASURING_5th;
        }
        return EnumLedStates.LED_STATE_MEASURING_6th;
    }

    /**
     * Each band sends a single sequence in the first position, with a different mirrored pair of
     * values. The state changes only when something was sent. calculateHeartRateLedState returns
     * only bands one to six, so the other cases are never reached from there.
     */
    private void activateHeartRateLedSequence(EnumLedStates stateToActivate) {
        boolean seqSent = true;
        switch (stateToActivate) {
            case LED_STATE_MEASURING_1st:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -8, (byte) 30, (byte) 0, (byte) 8, (byte) 30, (byte) 0, (byte) 0),
                        null, null);
                break;
            case LED_STATE_MEASURING_2nd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -10, (byte) 25, (byte) 0, (byte) 10, (byte) 25, (byte) 0, (byte) 0),
                        null, null);
                break;
            case LED_STATE_MEASURING_3rd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -12, (byte) 20, (byte) 0, (byte) 12, (byte) 20, (byte) 0, (byte) 0),
                        null, null);
                break;
            case LED_STATE_MEASURING_4th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -17, (byte) 15, (byte) 0, (byte) 17, (byte) 15, (byte) 0, (byte) 0),
                        null, null);
                break;
            case LED_STATE_MEASURING_5th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -25, (byte) 10, (byte) 0, (byte) 25, (byte) 10, (byte) 0, (byte) 0),
                        null, null);
                break;
            case LED_STATE_MEASURING_6th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -51, (byte) 5, (byte) 0, (byte) 51, (byte) 5, (byte) 0, (byte) 0),
                        null, null);
                break;
            case LED_STATE_MEASURING_7th:
            case LED_STATE_NONE:
            case LED_STATE_NOT_SUPPORTED:
            case LED_STATE_MEASURING_GENERAL:
            default:
                seqSent = false;
                break;
        }
        if (seqSent)
            mLedState = stateToActivate;
    }

    /**
     * Same guard and change-only logic as the heart-rate update. It receives the stored
     * MATE_HUMIDITY view value.
     */
    private void updateHumidityLedSequence(float currentHumidity) {
        if (mLedState == EnumLedStates.LED_STATE_NOT_SUPPORTED || mLedState == EnumLedStates.LED_STATE_MEASURING_GENERAL)
            return;
        EnumLedStates stateToActivate = calculateHumidityLedState(currentHumidity);
        if (stateToActivate != mLedState) {
            activateHumidityLedSequence(stateToActivate);
        }
    }

    /**
     * Five bands with inclusive limits 0.2, 0.5, 0.6 and 0.8. Example: 0.55 falls in the third
     * band.
     */
    private EnumLedStates calculateHumidityLedState(float currentHumidity) {
        if (currentHumidity <= 0.200d) {
            return EnumLedStates.LED_STATE_MEASURING_1st;
        } else if (currentHumidity <= 0.500d) {
            return EnumLedStates.LED_STATE_MEASURING_2nd;
        } else if (currentHumidity <= 0.600d) {
            return EnumLedStates.LED_STATE_MEASURING_3rd;
        } else if (currentHumidity <= 0.800d) {
            return EnumLedStates.LED_STATE_MEASURING_4th;
        } else {
            return EnumLedStates.LED_STATE_MEASURING_5th;
        }
    }

    /**
     * Sends three sequences per band; in the upper bands only the first byte of the third one
     * changes. The int literal 175 cast to byte wraps to −81, so the same bit pattern is sent.
     * Bands six and seven are not produced by the humidity band function and fall into the no-send
     * branch.
     */
    private void activateHumidityLedSequence(EnumLedStates stateToActivate) {
        boolean seqSent = true;
        switch (stateToActivate) {
            case LED_STATE_MEASURING_1st:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_2nd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 30, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_3rd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 100, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_4th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 175, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_5th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_6th:
            case LED_STATE_MEASURING_7th:
            case LED_STATE_NONE:
            case LED_STATE_NOT_SUPPORTED:
            case LED_STATE_MEASURING_GENERAL:
            default:
                seqSent = false;
                break;
        }
        if (seqSent)
            mLedState = stateToActivate;
    }

    /**
     * Receives Celsius after CPU compensation but before the unit conversion, so the bands are the
     * same in every display unit.
     */
    private void updateAmbientTemperatureLedSequence(float currentTemperature) {
        if (mLedState == EnumLedStates.LED_STATE_NOT_SUPPORTED || mLedState == EnumLedStates.LED_STATE_MEASURING_GENERAL)
            return;
        EnumLedStates stateToActivate = calculateAmbientTemperatureLedState(currentTemperature);
        if (stateToActivate != mLedState) {
            activateAmbientTemperatureLedSequence(stateToActivate);
        }
    }

    /**
     * Five bands with inclusive limits 16, 20, 25.5 and 34 °C. Example: 22 °C falls in the third
     * band.
     */
    private EnumLedStates calculateAmbientTemperatureLedState(float currentTemperature) {
        if (currentTemperature <= 16) {
            return EnumLedStates.LED_STATE_MEASURING_1st;
        } else if (currentTemperature <= 20) {
            return EnumLedStates.LED_STATE_MEASURING_2nd;
        } else if (currentTemperature <= 25.5) {
            return EnumLedStates.LED_STATE_MEASURING_3rd;
        } else if (currentTemperature <= 34) {
            return EnumLedStates.LED_STATE_MEASURING_4th;
        } else {
            return EnumLedStates.LED_STATE_MEASURING_5th;
        }
    }

    /**
     * Three sequences are sent per band. The middle band sets −1 in all three and the outer bands
     * set only one of them. State changes only when a sequence was sent.
     */
    private void activateAmbientTemperatureLedSequence(EnumLedStates stateToActivate) {
        boolean seqSent = true;
        switch (stateToActivate) {
            case LED_STATE_MEASURING_1st:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_2nd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 100, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_3rd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_4th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 100, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_5th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_6th:
            case LED_STATE_MEASURING_7th:
            case LED_STATE_NONE:
            case LED_STATE_NOT_SUPPORTED:
            case LED_STATE_MEASURING_GENERAL:
            default:
                seqSent = false;
                break;
        }
        if (seqSent)
            mLedState = stateToActivate;
    }

    /**
     * Receives Celsius from CalcVal_mateExternalTemperature, so the band does not depend on the
     * view.
     */
    private void updateMateTemperatureLedSequence(float currentTemperature) {
        if (mLedState == EnumLedStates.LED_STATE_NOT_SUPPORTED || mLedState == EnumLedStates.LED_STATE_MEASURING_GENERAL)
            return;
        EnumLedStates stateToActivate = calculateMateTemperatureLedState(currentTemperature);
        if (stateToActivate != mLedState) {
            activateMateTemperatureLedSequence(stateToActivate);
        }
    }

    /**
     * Seven bands with inclusive limits 10, 25, 35, 45, 55 and 70 °C. Example: 50 °C falls in the
     * fifth band.
     */
    private EnumLedStates calculateMateTemperatureLedState(float currentTemperature) {
        if (currentTemperature <= 10) {
            return EnumLedStates.LED_STATE_MEASURING_1st;
        } else if (currentTemperature <= 25) {
            return EnumLedStates.LED_STATE_MEASURING_2nd;
        } else if (currentTemperature <= 35) {
            return EnumLedStates.LED_STATE_MEASURING_3rd;
        } else if (currentTemperature <= 45) {
            return EnumLedStates.LED_STATE_MEASURING_4th;
        } else if (currentTemperature <= 55) {
            return EnumLedStates.LED_STATE_MEASURING_5th;
        } else if (currentTemperature <= 70) {
            return EnumLedStates.LED_STATE_MEASURING_6th;
        }
        else {
            return EnumLedStates.LED_STATE_MEASURING_7th;
        }
    }

    /**
     * Unlike the other LED tables, this one has a seventh band, whose first sequence uses
     * different values. (byte) 150 and (byte) 175 wrap to negative bytes with the same bit
     * patterns.
     */
    private void activateMateTemperatureLedSequence(EnumLedStates stateToActivate) {
        boolean seqSent = true;
        switch (stateToActivate) {
            case LED_STATE_MEASURING_1st:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_2nd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 150, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_3rd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_4th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 100, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_5th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 175, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_6th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_7th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -17, (byte) 15, (byte) 15, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_NONE:
            case LED_STATE_NOT_SUPPORTED:
            case LED_STATE_MEASURING_GENERAL:
            default:
                seqSent = false;
                break;
        }
        if (seqSent)
            mLedState = stateToActivate;
    }

    /**
     * Returns false only for the four drop-counter and rain-collector ids, so their values are
     * never clamped to view limits.
     */
    private boolean sensorWithBoundries(final EnumSensors sensorId) {
        switch (sensorId) {
            case DT_DROP_COUNTER:
            case DT_RAIN_COLLECTOR:
            case EN_DT_DROP_COUNTER:
            case EN_DT_RAIN_COLLECTOR:
                return false;
            default:
                return true;
        }
    }

    /**
     * View 0 uses a quadratic and every other index a line. Example: value 500 gives 1.925 − 6.7 +
     * 7.2954 = 2.52 for view 0 and 16.05 − 7.90 = 8.15 otherwise.
     */
    private float calcUvi(float value, int viewIndex) {
        switch (viewIndex) {
            case 0:
                return 0.0000077f * value * value - value * 0.0134f + 7.2954f;
            default:
                return 0.0321f * value - 7.9017f;
        }
    }

    /**
     * Returns its input unchanged. It exists as the hook that the MATE_HUMIDITY case calls.
     */
    private float calculateInternalHumidityWithCompensation(float humidity) {
        return humidity;
    }

    /**
     * Static helper: subtracts the offset, then scales. Example: raw 100, offset 20 and gain 0.5
     * give 40.
     */
    static float getLinearSensorValue(float rawValue, float calibrationOffset, float calibrationGain) {
        return (rawValue - calibrationOffset) * calibrationGain;
    }

    /**
     * Creates and initialises a state object the first time a channel is asked for, so repeated
     * calls for one channel return the same object until the map is cleared. SparseArray.append
     * also accepts keys that are not increasing.
     */
    HeartRateMembers getHeartRateMember(int ch) {
        HeartRateMembers member = map_heartRateMembers.get(ch);
        if (null == member) {
            member = new HeartRateMembers();
            member.initHeartRateMembers();
            map_heartRateMembers.append(ch, member);
        }
        return member;
    }

    /**
     * Centred at mid-scale: 2048 gives 25.008 − 25 ≈ 0.008, 0 gives −25 and 4095 gives about 25.0.
     */
    private float CalcVal_Voltage25(float sample) {
        return (float) (0.012211 * sample - 25.0);
    }

    private float CalcVal_Voltage2_5(float sample) {
        return (float) (0.0012211 * sample - 2.5);
    }

    /**
     * Maps 0 to −1.5, 2048 to 0 and 4096 to 1.5.
     */
    private float CalcVal_Microphone(float sample) {
        return (float) (1.5 * (sample / 2048.0) - 1.5);
    }

    /**
     * Decreasing line: count 3923 gives pH 0 and 2047 gives 7.0.
     */
    private float CalcVal_Ph0To14(float RawVoltage) {
        return (float) (-(RawVoltage - 3923.0) / 268.0);
    }

    /**
     * Finds the thermistor resistance from a divider, then applies 3977 / (ln(R/10000) +
     * 13.338923) − 273.15. Since 13.338923 × 298.15 ≈ 3977, R = 10000 gives 25 °C, and that
     * happens at count 2252.25.
     */
    private float CalcVal_tempratureMinus40_140(float sampleVoltage) {
        float temperatureRt = sampleVoltage * 10000f * 3f / (13513.5f - sampleVoltage * 3f);
        float temp = temperatureRt / 10000f;
        temp = 3977f / ((float) Math.log(temp) + 13.338923f) - 273.15f;
        return temp;
    }

    /**
     * Same shape as the −40..140 formula, with a 41200 factor. R/10000 is 1 at count ≈ 879.8,
     * which gives 25 °C.
     */
    private float CalcVal_mateExternalTemperature(float rawVoltage) {
        double voltage = rawVoltage;
        return (float) (3977.0 / (Math.log(41200.0 * voltage * 3.0 / (13513.5 - voltage * 3.0) / 10000.0) + 13.338923360724468) - 273.15);
    }

    /**
     * Converts the count to millivolts and tries the first polynomial, which is accepted only if
     * it lands in 0..500 °C. Otherwise the second polynomial is used, limited to 0..1200. Example:
     * count 136.5 gives about −0.0000065 mV. temp1 is then slightly negative and fails the test,
     * and temp2 ≈ −131.8 is raised to 0.
     */
    private float CalcVal_ThermoCouple0To1200(float rawVoltage) {
        double mV = (rawVoltage * 124.825 - 17038.677) / 10000.0;
        double temp1 = 25.08355 * mV + 0.0 + Math.pow(mV, 2) * 0.07860106 + Math.pow(mV, 3) * -0.2503131
                + Math.pow(mV, 4) * 0.0831527 + Math.pow(mV, 5) * -0.01228034 + Math.pow(mV, 6) * 0.000980404
                + Math.pow(10, -5) * -4.41303 * Math.pow(mV, 7) + Math.pow(10, -6) * 1.05773 * Math.pow(mV, 8)
                + Math.pow(10, -8) * -1.05276 * Math.pow(mV, 9);
        if ((temp1 >= 0) && (temp1 <= 500))
            return (float) temp1;
        double temp2 = 48.30222 * mV + -131.8058 + Math.pow(mV, 2) * -1.646031 + Math.pow(mV, 3) * 0.05464731
                + Math.pow(mV, 4) * -0.000965072 + Math.pow(10, -6) * 8.80219 * Math.pow(mV, 5)
                + Math.pow(10, -8) * -3.11081 * Math.pow(mV, 6) + Math.pow(mV, 7) * 0.0 + Math.pow(mV, 8) * 0.0;
        // The terms multiplied by 0.0 add nothing to temp2.
        temp2 = Math.pow(mV, 9) * 0.0 + temp2;
        temp2 = (temp2 < 0) ? 0.0 : temp2;
        return (float) (temp2 > 1200 ? 1200 : temp2);
    }

    /**
     * Count to volts over 0..3, then a line. Example: 1365 gives 1.0 V and (1.0 − 0.5) / 0.021 =
     * 23.81.
     */
    private float CalcVal_Humidity5p(float ad0) {
        double voltage = ad0 / 4095f * 3f;
        return (float) ((voltage - 0.5) / 0.021);
    }

    /**
     * Same formula as the one written inline in the 400 kPa cases: 956.52 gives 100.
     */
    private float calcVal_Pressure0To400(float rawVoltage) {
        return (float) ((rawVoltage + 34.48) / 9.91);
    }

    /**
     * Result is 400 × 10^(g × (offset × 16 + 8 − sample)), using the calibration offset read as
     * unsigned. A count equal to offset × 16 + 8 gives exactly 400. A result above view 0's
     * maximum is replaced by view 0's minimum, not its maximum.
     */
    private float CalcVal_LabmateCO2(float sample, ConnectedSensorParameters connectedSensorParameters) {
        float co2Sensor = (float) (Math.pow(10, (g * (ConnectedSensorParameters.getOffsetAsUnsigned(connectedSensorParameters.getCalibrationOffset()) * 16 + 8 - sample))) * 400.0);
        if (co2Sensor > connectedSensorParameters.getSensorInfo().getView(0).getMaximum())
            co2Sensor = connectedSensorParameters.getSensorInfo().getView(0).getMinimum();
        return co2Sensor;
    }

    /**
     * Proportional: count 4095 gives 8.26 / 1.932 × 3 ≈ 12.83, and 0 gives 0.
     */
    private static double CalcSerialOxygen(float aRawADC) {
        return aRawADC * OxygenDO_SAT_25 / 1.9320000000000002 * 3.0 / 4095.0;
    }

    /**
     * Despite the parameter name, the value passed in is the converted oxygen from
     * CalcSerialOxygen. The ratio is e raised to the inverse-kelvin polynomial, divided by 8.26.
     * At 25 °C the exponent is about 2.106 and the ratio about 0.99, so the value barely changes.
     */
    double CalcSerialOxygenWithTemperatureCompensation(float aRawADC, double aTempertureInCelsius) {
        double inverseKelvin = 1.0 / (aTempertureInCelsius + 273.5);
        double saturationRatio = Math.pow(Oxygen_e,
                Math.pow(inverseKelvin, 4) * -OxygenC1 + Math.pow(inverseKelvin, 3) * OxygenC2
                        - Math.pow(inverseKelvin, 2) * OxygenC3 + inverseKelvin * OxygenC4 - OxygenC5) / OxygenDO_SAT_25;
        return saturationRatio * aRawADC;
    }

    /**
     * Since R11 cancels, this is (3549 − v) / v. Example: v = 1774.5 gives 1.0 and v = 3549 gives
     * 0. A raw value of 0 gives infinity in double arithmetic.
     */
    private static double CalcSerialConductivity(float rawVoltage) {
        return (ConductivityVPULSE - rawVoltage) * ConductivityR11 / (rawVoltage * ConductivityR11);
    }

    /**
     * Refers conductivity to 25 °C with a 2 %-per-degree slope. Example: 1.0 at 35 °C becomes 1 /
     * 1.2 = 0.833. At 25 °C it is unchanged.
     */
    double CalcSerialConductivityWithTemperatureCompensation(float conductivityInMs, double temperature) {
        return conductivityInMs / ((temperature - 25.0) * 0.02 + 1.0);
    }

    /**
     * The temperature factor is a cubic in Celsius; 25 °C gives 0.625 − 1.4375 + 0.4125 + 1.51 =
     * 1.11. The stored calibration offset is shifted by 127, so a stored −127 gives r0 = 9084.
     * When the sensor resistance equals r0 the log term is 0, and the result is factor / 10000
     * whatever the gain.
     */
    private static double CalcSerialEthanolWithTemperatureCompensation(float rawVoltage, double temperature, final LabmatesHandler.ExperimentResultSingleData data) {
        double voltage = rawVoltage;
        double temperatureFactor = Math.pow(temperature, 3) * 4e-05 - Math.pow(temperature, 2) * 0.0023 + temperature * 0.0165 + 1.51;
        double scale = 255.0 / Math.log10(25.421620431527963);
        double calibrationOffset = data.getConnectedSensorInfo().getCalibrationOffset() + 127;
        double r0 = Math.pow(10.0, calibrationOffset / scale + Math.log10(9084.0));
        double gain = data.getConnectedSensorInfo().getCalibrationGain();
        return Math.pow(10.0, Math.log10(r0 / ((4504.5 - voltage) / voltage * 274.0)) / (gain / 7.01508 + 0.38685)) * temperatureFactor / 10000.0;
    }

    /**
     * Converts to Fahrenheit and applies the standard heat-index regression with its low- and
     * high-humidity adjustments. Below 80 °F it uses the simpler average form instead. The result
     * is converted back to Celsius. Example: 30 °C (86 °F) and 50 % give about 87.9 °F, which is
     * about 31.0 °C.
     */
    float calcHeatIndex(double temperatureCelsius, double humidity) {
        double temperature;
        temperature = CelsiusToFAHRENHEIT((float) temperatureCelsius);
        double heatIndex = -42.379 + 2.04901523 * temperature + 10.14333127 * humidity
                - 0.22475541 * temperature * humidity - 0.00683783 * temperature * temperature
                - 0.05481717 * humidity * humidity + 0.00122874 * temperature * temperature * humidity
                + 0.00085282 * temperature * humidity * humidity - 0.00000199 * temperature * temperature * humidity * humidity;

        if (humidity < 13 && temperature >= 80 && temperature <= 112)
            heatIndex -= ((13.0 - humidity) * 0.25) * Math.sqrt((17.0 - Math.abs(temperature - 95)) / 17.0);

        if (humidity > 85 && temperature >= 80 && temperature <= 87)
            heatIndex += ((humidity - 85) / 10.0) * ((87 - temperature) / 5.0);

        if (heatIndex < 80)
            heatIndex = 0.5 * (temperature + 61.0 + (temperature - 68.0) * 1.2 + humidity * 0.094);

        return (float) ((heatIndex - 32) * 5 / 9);
    }

    /**
     * Magnus-type dew point with a = 17.27 and b = 237.3. Example: 25 °C and 50 % give alpha ≈
     * 0.0552 and a result of about 13.9 °C. Humidity 0 makes ln return negative infinity and the
     * result NaN; negative humidity also gives NaN.
     */
    float calcDewPoint(double temperature, double humidity) {
        double a = 17.27;
        double b = 237.3;
        double alpha = (Math.log(humidity / 100.0) + temperature * a / (temperature + b)) / a;
        return (float) (b * alpha / (1.0 - alpha));
    }

    /**
     * Negative input is raised to 0, then one of four polynomials is chosen by range: 0..350, up
     * to 15000, up to 17360, and above. Example: 100 gives 0.4 + 46.92 − 0.1119 = 47.21. A NaN
     * input fails every range test, goes through the last polynomial and stays NaN.
     */
    double CalcSerialSalinityWithCompensatedConductivity(float conductivityInMs) {
        double salt;
        if (conductivityInMs < 0) conductivityInMs = 0;
        if (conductivityInMs >= 0 && conductivityInMs <= 350)
            salt = 0.00004 * Math.pow(conductivityInMs, 2) + 0.4692 * conductivityInMs - 0.1119;
        else if (conductivityInMs > 350 && conductivityInMs <= 15000)
            salt = -6E-19 * Math.pow(conductivityInMs, 5) + 4E-14 * Math.pow(conductivityInMs, 4) - 8E-10 * Math.pow(conductivityInMs, 3) + 1E-05 * Math.pow(conductivityInMs, 2) + 0.4888 * conductivityInMs - 5.2133;
        else if (conductivityInMs > 15000 && conductivityInMs <= 17360)
            salt = 6E-22 * Math.pow(conductivityInMs, 5) - 2E-16 * Math.pow(conductivityInMs, 4) + 3E-11 * Math.pow(conductivityInMs, 3) - 1E-06 * Math.pow(conductivityInMs, 2) + 0.6496 * conductivityInMs - 1279.7;
        else
            salt = -3E-17 * Math.pow(conductivityInMs, 4) + 9E-12 * Math.pow(conductivityInMs, 3) - 1E-07 * Math.pow(conductivityInMs, 2) + 0.6232 * conductivityInMs - 1015.4;
        return salt;
    }

    /**
     * Finds the resistance from a 30 kΩ divider and applies the Steinhart–Hart form. Example:
     * count 2252.25 gives R = 10000, then 1 / 0.0033540 ≈ 298.15 K, which is 25.0 °C.
     */
    double calcThermistor10kStdTemperature(double mvolts) {
        double r1 = 30000;
        double temperatureRt = r1 * mvolts / (13513.5 - 3 * mvolts);
        double Rt = Math.log(temperatureRt);
        double temp = 1 / (temperatureA + (temperatureB * Rt) + (temperatureC * Math.pow(Rt, 3)));
        return temp - 273.15;
    }

    /**
     * Here the divider is inverted, so a higher count means lower resistance. R is 10000 when
     * 12285 / (3 × mv) = 2, that is at mv = 2047.5, which gives 25 °C. A count of 0 makes the
     * division infinite.
     */
    double calcTemperatureForTempSensorConductivity(double mvolts) {
        double temperatureRt = (12285.0 / (mvolts * 3.0) - 1.0) * 10000.0;
        double Rt = Math.log(temperatureRt);
        return 1 / (temperatureA + temperatureB * Rt + temperatureC * Math.pow(Rt, 3)) - 273.15;
    }

    /**
     * Same thermistor formula as calcThermistor10kStdTemperature, with 10237.5 in the divider. R =
     * 10000 and 25 °C come at count 1706.25.
     */
    double calcTemperatureForTempSensorEthanol(double mvolts) {
        double r1 = 30000;
        double temperatureRt = r1 * mvolts / (10237.5 - 3 * mvolts);
        double Rt = Math.log(temperatureRt);
        return 1 / (temperatureA + temperatureB * Rt + temperatureC * Math.pow(Rt, 3)) - 273.15;
    }

    /**
     * For one tablet type the count is first scaled by 5/5.12. R/10000 is 1 at count ≈ 2785.7,
     * which gives 25 °C. Count 4095 divides by zero, so the log is infinite and the result is
     * −273.15.
     */
    double CalcTempM40P140_legacy(double sample) {
        if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2) {
            sample = sample * 5.0 / 5.12;
        }
        return 3977.0 / (Math.log(4700.0 * sample / (4095.0 - sample) / 10000.0) + 13.338923360724468) - 273.15;
    }

    /**
     * Finds the resistance from the count; 100 Ω is reached at count ≈ 1185.18. At 100 Ω and
     * above, the quadratic root is used: ratio 1 gives sqrt(a²) − a = 0 °C. Below 100 Ω, t is
     * found by fixed-point steps until successive values differ by no more than 0.1, and the
     * result is t + 100.
     */
    double CalcTempM200P400_legacy(double sample) {
        double a = Math.pow(10, -3) * 3.908;
        double b = Math.pow(10, -7) * -5.8019;
        double c = Math.pow(10, -12) * -4.2735;
        double slope = 200.0 * b + a;
        double resistance = (sample + 181.02) / 13.6619646;
        double ratio = resistance / 100.0;
        double constantTerm = a * 100.0 + 1.0 + 10000.0 * b - ratio;
        double temp;
        if (resistance < 100.0) {
            // iterate until the estimate settles (below 0C the cubic term applies)
            double t = 0.0;
            double previous = -200.0;
            while (Math.abs(t - previous) > 0.1) {
                double next = -(Math.pow(t, 3) * c + Math.pow(t, 2) * b + constantTerm) / slope;
                previous = t;
                t = next;
            }
            temp = t + 100.0;
        } else {
            temp = (-a + Math.sqrt(a * a + 4.0 * b * (ratio - 1.0))) / (b * 2.0);
        }
        return temp;
    }

    /**
     * Cubic in the raw count. Example: 0 gives −2.47 and 1000 gives 6 − 20 + 389.8 − 2.47 ≈ 373.3.
     */
    private double CalcTemp1200_legacy(double sample) {
        return Math.pow(10, -9) * 6.0 * Math.pow(sample, 3) - Math.pow(10, -5) * 2.0 * Math.pow(sample, 2)
                + sample * 0.3898 - 2.4742;
    }

    /**
     * The raw value is first mapped by slope and y-axis. With a stored calibration, B is
     * subtracted and the result divided by A. Without one, the sensRise argument is subtracted and
     * the result divided by the offset argument. Callers raise 10 to this result, so a change of 1
     * here scales the shown value by ten.
     */
    private float calcISE(double offset, double sensRise, double sensSlope, double sensYaxis, float sample, int ch, EnumSensors sensId) {
        float voltage;
        // Calibration is looked up on every sample by channel and sensor id; null means nothing is
        // stored.
        CalibrationData oxyDaqCal = LabmatesHandler.getInstance().getUserSensorCalibrationValues(ch, sensId);
        if (null != oxyDaqCal) {
            voltage = (float) (sample * sensSlope + sensYaxis - oxyDaqCal.getUserCalibrationPointB()) / oxyDaqCal.getUserCalibrationPointA();
        } else {
            voltage = (float) ((sample * sensSlope + sensYaxis - sensRise) / offset);
        }
        return voltage;
    }

    /**
     * Three linear pieces, with breaks at counts 1392 and 2705. Example: 2048 gives 620.544 − 621
     * ≈ −0.46, and view 1 divides that by 60. Any view index other than 1 returns the view-0
     * value.
     */
    private double calcSpirometerPlusMinus315SensorValue(float sample, int viewIndex) {
        float litters;
        if (sample <= 1392) {
            litters = (float) (0.102 * sample - 342.85);
        } else if (sample < 2705) {
            litters = (float) (0.303 * sample - 621.0);
        } else {
            litters = (float) (0.102 * sample - 75.102);
        }
        switch (viewIndex) {
            case 0:
                return litters;
            case 1:
                return litters / (float) 60.0;
        }
        return litters;
    }

    /**
     * Resistance is count × 3 / 4096 × 1300 / 15.3125, so 100 Ω (0 °C) comes at count ≈ 1608.2.
     * The quadratic branch gives exactly 0 there, because 0.003908² = 1.5272464e-05. The iteration
     * below 100 Ω stops at a step of 0.01, a tighter limit than the legacy routine's 0.1.
     */
    private float CalcVal_temperatureMinus200_400(float ovoltage) {
        double resistance = ovoltage * 3f / 4096f * 1300f / 15.3125f;
        double ratio = resistance / 100.0;
        double cios = 1.3849981 - ratio;
        double temp;
        if (resistance < 100.0) {
            // iterate until the estimate settles (below 0C the cubic term applies)
            double t = 0.0;
            double previous = -200.0;
            while (Math.abs(t - previous) > 0.01) {
                previous = t;
                t = -(-4.2735e-12 * t * t * t + -5.8019e-07 * t * t + cios) / 0.003791962;
            }
            temp = t + 100.0;
        } else {
            temp = (-0.003908 + Math.sqrt(1.5272464e-05 + -2.32076e-06 * (ratio - 1.0))) / -1.16038e-06;
        }
        return (float) temp;
    }

    /**
     * Identical to CalcVal_mateExternalTemperature: count ≈ 879.8 gives 25 °C.
     */
    private float CalcVal_Temperature_STM0000102(float sample) {
        double voltage = sample;
        return (float) (3977.0 / (Math.log(41200.0 * voltage * 3.0 / (13513.5 - voltage * 3.0) / 10000.0) + 13.338923360724468) - 273.15);
    }

    /**
     * Centred at count 2048 after adding the offset, with the sign inverted. Example: sample 3048
     * with offset 0 and gain 1 gives −(1000 × 3.3 / 3094.77 × 20) ≈ −21.33.
     */
    private float CalcVal_dualAxisMagneticSensor(float sample, float gain, int offset) {
        return -((sample + offset - 2048) * 3.3f / 3094.7737f * 20 * gain);
    }

    /**
     * Centred at 2048. Example: 3048 gives 0.227 and 1048 gives −0.227.
     */
    private float CalcVal_tripleAxisMagneticSensor(final float val) {
        return (val - 2048) * 0.000227f;
    }

    /**
     * Full scale 4095 maps to 600, so 2048 gives about 300.07.
     */
    private float CalcVal_Light0To600(final float v) {
        return v / 4095f * 600f;
    }

    /**
     * Full scale 4095 maps to 6000, so 2048 gives about 3000.7.
     */
    private float CalcVal_Light0To6000(final float v) {
        return v / 4095f * 6000f;
    }

    private static float CelsiusToKELVIN(float celsius) {
        return celsius + 273.15f;
    }

    private static float CelsiusToFAHRENHEIT(float celsius) {
        return celsius * 1.8f + 32.0f;
    }

    /**
     * View 0 and any index other than 1 or 2 return Celsius; 1 gives Fahrenheit and 2 gives
     * Kelvin. Example: 25 gives 77.0 or 298.15.
     */
    private static float convertCelsiusToOtherMeasurement(float celsius, int measurementIndex) {
        switch (measurementIndex) {
            case 0:
            default:
                return celsius;
            case 1:
                return CelsiusToFAHRENHEIT(celsius);
            case 2:
                return CelsiusToKELVIN(celsius);
        }
    }

    /**
     * View 0 and any unknown index return the force unchanged, and 1 negates it. Views 2 and 3
     * return absolute values scaled by 0.10197 and 101.97. Example: 9.81 gives about 1.0003 and
     * 1000.3, so the sign is lost in those views.
     */
    private static float convertPushForceToOtherMeasurements(float force, int measurementIndex) {
        switch (measurementIndex) {
            case 0:
            default:
                return force;
            case 1:
                return -force;
            case 2:
                return Math.abs(force * 0.10197f);
            case 3:
                return Math.abs(force * 101.97f);
        }
    }

    /**
     * Must run before a run starts so that each channel's heart-rate state is created fresh on
     * first use.
     */
    void init_dataConvertionBeforeRun() {
        map_heartRateMembers.clear();
        currentRunConversionCounter = -1;
    }

    /**
     * Snaps counts near the rails. Counts of 4046 and above become 4095, counts of 9 and below
     * become 0, and others pass through. Example: 4050 becomes 4095, 5 becomes 0 and 2000 stays
     * 2000.
     */
    public float updateSampledValForDtVoltage(float sampleValue) {
        return (sampleValue >= 4046) ? 4095 : (sampleValue <= 9) ? 0 : sampleValue;
    }

    /**
     * Beta form with 3380 and 11.3365755; since 11.3365755 × 298.15 ≈ 3380, count 2252.25 gives 25
     * °C. That then becomes 22 °C over USB and 24 °C otherwise.
     */
    private static float BlackBoxInternalSensorConversion_tempratureSensor(float ad, boolean isUSBGPIO) {
        float temp = 3380f / ((float) Math.log(ad * 10000f * 3f / (13513.5f - ad * 3f) / 10000f) + 11.3365755f) - 273.15f;
        if (isUSBGPIO) {
            temp -= 3f;
        } else {
            temp -= 1f;
        }
        return temp;
    }

    /**
     * Same line as CalcVal_Humidity5p plus 12. Example: 1365 gives 23.81 + 12 = 35.81.
     */
    private static float BlackBoxInternalSensorConversion_HumiditySensor(float sample) {
        double voltage = sample / 4095f * 3f;
        return (float) ((voltage - 0.5) / 0.021 + 12.0);
    }

    /**
     * The two detection phases stored in HeartRateMembers.hrState; initHeartRateMembers starts at
     * looking for a peak.
     */
    enum heartRateState {
        en_lookingForPeak,
        en_lookingForMin
    }

    /**
     * Inner, non-static class, so each instance is tied to the converter. This class only sets the
     * initial values of these fields; nothing in it reads them afterwards.
     */
    class HeartRateMembers {
        static final double minimalPulseHeight = 0.03;
        int ignoreFirstPeaksAmount;
        int ignoredFirstSeconds;
        int firstPeaksCounter;
        float ignorePeaksWindow = 0.300f;
        int minPulses;
        int maxPulses;
        double inputFactor;
        double decayFactor;
        double last_HeartRateFilteredVal;
        double last_HeartRateFilteredPeakVal;
        double maximlTimeBetweenLegitPeaks;
        List<Double> list_HeartRatePeakTimes;
        double last_HeartRateFilteredMinVal;
        int heartRateSampleIndex;
        int sumBeatsPerMinute;
        heartRateState hrState;

        /**
         * These limits are set only here and are not reset by initHeartRateMembers, so they stay
         * fixed for the object's lifetime. maxPulses is 9 + 51 = 60.
         */
        HeartRateMembers() {
            minPulses = 9;
            maxPulses = minPulses + 51;
            ignoreFirstPeaksAmount = 2;
            ignoredFirstSeconds = 3;
            firstPeaksCounter = 0;
            list_HeartRatePeakTimes = new ArrayList<>();
            maximlTimeBetweenLegitPeaks = 2.5;
        }

        /**
         * Resets the running values and empties the peak-time list. getHeartRateMember calls it
         * right after the constructor.
         */
        void initHeartRateMembers() {
            last_HeartRateFilteredVal = 0;
            last_HeartRateFilteredPeakVal = 0;
            last_HeartRateFilteredMinVal = 0;
            heartRateSampleIndex = 0;
            firstPeaksCounter = 0;
            hrState = heartRateState.en_lookingForPeak;
            list_HeartRatePeakTimes.clear();
        }
    }

    /**
     * Static trigger state shared across the process. setTrigger arms it and
     * convertSampledValuesToViews evaluates it. setTrigger does not set sTriggerResultOrderIndex,
     * so evaluation starts only once that index is set to a position in the result list.
     */
    protected static class DataTrigger {
        /**
         * Runs whose saved interval is above this value take the stop-and-restart path when the
         * trigger fires.
         */
        protected final static float MINIMUM_TRIGGER_TIME_INTERVAL = 1.0f;
        protected static boolean sHasTrigger;
        protected static EnumSensors sTriggerSensorId;
        private static int sTriggerViewNumber;
        private static float mTriggerSampledValue;
        /**
         * The default mode fires on the first evaluated sample.
         */
        private static EnumTriggerMode sTriggerMode = EnumTriggerMode.noTrigger;
        /**
         * Sample index i at which the trigger fired; cancelTrigger resets it to 0.
         */
        protected static int sTriggerSampleIndex;
        /**
         * The value −1 turns trigger evaluation off. cancelTrigger restores it.
         */
        protected static int sTriggerResultOrderIndex = -1;
        /**
         * True between a slow-run restart and the restore on the restarted run's first sample.
         */
        protected static boolean sIsSlowRun = false;
        /**
         * Copy of every result row taken when a slow-run trigger fires, indexed by result
         * position.
         */
        protected static float[][] sFirstTriggeringSample = null;

        /**
         * Arms the trigger and clears any slow-run flag and snapshot left from an earlier run.
         */
        static void setTrigger(EnumSensors triggerSensor, int viewIndex, float triggerValue, EnumTriggerMode triggerMode) {
            sHasTrigger = true;
            sTriggerSensorId = triggerSensor;
            sTriggerViewNumber = viewIndex;
            mTriggerSampledValue = triggerValue;
            sTriggerMode = triggerMode;
            sIsSlowRun = false;
            sFirstTriggeringSample = null;
        }

        /**
         * Disarms the trigger and turns evaluation off. It does not touch sIsSlowRun or the
         * snapshot; the conversion method clears the flag itself before calling this.
         */
        static void cancelTrigger() {
            sHasTrigger = false;
            mTriggerSampledValue = 0;
            sTriggerSensorId = null;
            sTriggerViewNumber = 0;
            sTriggerResultOrderIndex = -1;
            sTriggerSampleIndex = 0;
            sTriggerMode = EnumTriggerMode.noTrigger;
        }
    }

    /**
     * NONE means per-value LED updates are allowed but no band has been sent yet. NOT_SUPPORTED
     * and MEASURING_GENERAL block the updates. MEASURING_1st through MEASURING_7th record the last
     * band sent.
     */
    private enum EnumLedStates {
        LED_STATE_NONE,
        LED_STATE_NOT_SUPPORTED,
        LED_STATE_MEASURING_GENERAL,
        LED_STATE_MEASURING_1st,
        LED_STATE_MEASURING_2nd,
        LED_STATE_MEASURING_3rd,
        LED_STATE_MEASURING_4th,
        LED_STATE_MEASURING_5th,
        LED_STATE_MEASURING_6th,
        LED_STATE_MEASURING_7th
    }
}
