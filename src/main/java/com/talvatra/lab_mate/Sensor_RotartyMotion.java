/*
 * Tracks a rotary reading that runs from 0 to 4095 and wraps around. It turns that reading into
 * angle, arc length, angular or linear velocity and acceleration, or a scaled raw value.
 * calcRotaryMotion must be called with index 0 first to set the zero angle, then once per new
 * sample index; repeating an index recomputes the output without changing state. Each new sample
 * is unwrapped into a continuous angle and pushed through a 10-slot angle history and a 40-slot
 * velocity history. Either history is straightened when a middle step stands out from both of its
 * ends. The wheel radius for linear units is looked up again on every call from the user
 * calibration.
 */
package com.talvatra.lab_mate;

import java.util.Arrays;

class Sensor_RotartyMotion extends Sensor_ComplexFamily {


    private static final int ROTARY_HISTORY_ANGLE_SIZE = 10;
    private static final int ROTARY_HISTORY_VELOCITY_SIZE = 40;

    private double m_LastRotaryValue;
    private double m_secondLastRotaryValue;
    private double m_RotaryZero;
    private double m_RotaryLoops;
    private int m_LastSampleIndex;
    /**
     * Angular velocities in rad/s, oldest at slot 0. Units 3 to 6 read it only once index reaches
     * 40, by which time every slot holds a value computed since the last restart.
     */
    private double[] m_RotaryVelocityHistory = new double[ROTARY_HISTORY_VELOCITY_SIZE];
    /**
     * Sized like the velocity history, but shifting and smoothing use only slots 0 to 9, with the
     * newest angle in slot 9.
     */
    private double[] m_RotaryAngleHistory = new double[ROTARY_HISTORY_VELOCITY_SIZE];
    private double m_lastRotaryAngle;

    private static final int FULL_CYCLE_TOLLERANCE = 300;
    private static final int MAX_VALUE = 4095;
    /**
     * Returned for units 4 to 6 until the velocity history is full.
     */
    private static final float MIN_VALUE = (float) -9999998.999999;
    /**
     * Wheel radius used by units 2, 5 and 6, as the stored value divided by 1000; it is replaced
     * on every call below.
     */
    private float mWheelRadius = EnumRotaryMotionWheelRadius.eSmallWheel.getVal() / 1000f;

    public Sensor_RotartyMotion() {
    }

    public float calcRotaryMotion(int deviceId, EnumSensors sensors, float SensorValueIntPart, int index, float SampleInterval, int UnitToShow) {
        if (index == 0) {
            this.m_LastRotaryValue = SensorValueIntPart;
            this.m_secondLastRotaryValue = SensorValueIntPart;
            this.m_RotaryLoops = 0.0;
            // The angle is 0.0625 per raw count minus 128, so subtracting this zero later makes
            // the first angle 0. 4096 counts span 256, the amount added per loop.
            this.m_RotaryZero = (((float) SensorValueIntPart) * 0.0625f) - 128.0f;
            this.m_LastSampleIndex = 0;
            this.m_lastRotaryAngle = 0.0;
            Arrays.fill(this.m_RotaryAngleHistory, 0.0);

        } else if (index != this.m_LastSampleIndex) {
            this.m_LastSampleIndex = index;
            // Detect the raw value wrapping around the full scale in either direction
            if (this.m_secondLastRotaryValue > 3795.0 && ((float) SensorValueIntPart) < 300.0f) {
                this.m_RotaryLoops += 1.0;
                this.m_LastRotaryValue = SensorValueIntPart;
                this.m_secondLastRotaryValue = SensorValueIntPart;

            } else if (this.m_secondLastRotaryValue < 300.0 && ((float) SensorValueIntPart) > 3795.0f) {
                this.m_RotaryLoops -= 1.0;
                this.m_LastRotaryValue = SensorValueIntPart;
                this.m_secondLastRotaryValue = SensorValueIntPart;

            } else {
                this.m_secondLastRotaryValue = this.m_LastRotaryValue;
                this.m_LastRotaryValue = SensorValueIntPart;
            }
            // This uses the second-last reading, so the angle trails the input by one sample
            // except right after a wrap. For example, loops 1, raw 100 and a zero of 0 give 256 +
            // 6.25 - 128 = 134.25.
            double nextAngleValue = (this.m_RotaryLoops * 256.0) + (this.m_secondLastRotaryValue * 0.0625) - 128.0 - this.m_RotaryZero;
            for (int lastAngleIndex = 0; lastAngleIndex < ROTARY_HISTORY_ANGLE_SIZE - 1; lastAngleIndex++) {
                this.m_RotaryAngleHistory[lastAngleIndex] = this.m_RotaryAngleHistory[lastAngleIndex + 1];
            }
            this.m_RotaryAngleHistory[ROTARY_HISTORY_ANGLE_SIZE - 1] = nextAngleValue;
            double[] angularSpeed = new double[ROTARY_HISTORY_ANGLE_SIZE];
            for (int angularSpeedIndex = 0; angularSpeedIndex < ROTARY_HISTORY_ANGLE_SIZE - 1; angularSpeedIndex++) {
                angularSpeed[angularSpeedIndex] = (this.m_RotaryAngleHistory[angularSpeedIndex + 1] - this.m_RotaryAngleHistory[angularSpeedIndex]) / SampleInterval;
            }
            // Speeds 0–2 and 6–8 form the two end averages. A speed in slots 3 to 5 that is more
            // than 50 away from both averages marks an outlier.
            double firstAverage = (angularSpeed[0] + angularSpeed[1] + angularSpeed[2]) / 3f;
            double lastAverage = (angularSpeed[ROTARY_HISTORY_ANGLE_SIZE - 2] + angularSpeed[ROTARY_HISTORY_ANGLE_SIZE - 3] + angularSpeed[ROTARY_HISTORY_ANGLE_SIZE - 4]) / 3f;
            boolean smooth = false;
            for (int checkAngularSpeedIndex = 3; checkAngularSpeedIndex < ROTARY_HISTORY_ANGLE_SIZE - 4; checkAngularSpeedIndex++) {
                if (Math.abs(angularSpeed[checkAngularSpeedIndex] - firstAverage) > 50.0 && Math.abs(angularSpeed[checkAngularSpeedIndex] - lastAverage) > 50.0) {
                    smooth = true;
                    break;
                }
            }

            // Replace an outlier in the angle history by a linear interpolation
            if (smooth) {
                // Slots 1 to 9 are rebuilt as a straight line from slot 0. Slot 9 keeps its value
                // because addValue is one ninth of the whole span.
                double addValue = (this.m_RotaryAngleHistory[ROTARY_HISTORY_ANGLE_SIZE - 1] - this.m_RotaryAngleHistory[0]) / (ROTARY_HISTORY_ANGLE_SIZE - 1);
                for (int changeArrayIndex = 0; changeArrayIndex < ROTARY_HISTORY_ANGLE_SIZE - 1; changeArrayIndex++) {
                    this.m_RotaryAngleHistory[changeArrayIndex + 1] = this.m_RotaryAngleHistory[changeArrayIndex] + addValue;
                }
            }
            // Speed is taken from the oldest angle slot after smoothing, against the previous
            // oldest, so it lags the input by nine samples. Degrees per interval are converted to
            // rad/s.
            double angularSpeedValue = (this.m_RotaryAngleHistory[0] - this.m_lastRotaryAngle) / SampleInterval;
            double angularSpeedRad = (angularSpeedValue * 3.141592653589793d) / 180.0d;
            for (int velocityIndex = 0; velocityIndex < ROTARY_HISTORY_VELOCITY_SIZE - 1; velocityIndex++) {
                this.m_RotaryVelocityHistory[velocityIndex] = this.m_RotaryVelocityHistory[velocityIndex + 1];
            }
            this.m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] = angularSpeedRad;
            double[] angularAccel = new double[ROTARY_HISTORY_VELOCITY_SIZE];
            for (int accelIndex = 0; accelIndex < ROTARY_HISTORY_VELOCITY_SIZE - 1; accelIndex++) {
                angularAccel[accelIndex] = (this.m_RotaryVelocityHistory[accelIndex + 1] - this.m_RotaryVelocityHistory[accelIndex]) / SampleInterval;
            }
            double extrapolatedAngAccel;
            double lastAngAccel;
            boolean adjust = false;
            // Same outlier test on the 39 accelerations: the ends are slots 0–2 and 36–38, the
            // middle is slots 3 to 36, and the limit is 15.
            extrapolatedAngAccel = (angularAccel[0] + angularAccel[1] + angularAccel[2]) / 3;
            lastAngAccel = (angularAccel[ROTARY_HISTORY_VELOCITY_SIZE - 2] + angularAccel[ROTARY_HISTORY_VELOCITY_SIZE - 3] + angularAccel[ROTARY_HISTORY_VELOCITY_SIZE - 4]) / 3;
            for (int accelIndexInt = 3; accelIndexInt < ROTARY_HISTORY_VELOCITY_SIZE - 3; accelIndexInt++) {
                if (Math.abs(angularAccel[accelIndexInt] - extrapolatedAngAccel) > 15.0 && Math.abs(angularAccel[accelIndexInt] - lastAngAccel) > 15.0) {
                    adjust = true;
                    break;
                }
            }
            // Replace an outlier in the velocity history by a linear interpolation
            if (adjust) {
                double additionValue = (this.m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] - this.m_RotaryVelocityHistory[0]) / (ROTARY_HISTORY_VELOCITY_SIZE - 1);
                for (int addArrayIndex = 0; addArrayIndex < ROTARY_HISTORY_VELOCITY_SIZE - 1; addArrayIndex++) {
                    this.m_RotaryVelocityHistory[addArrayIndex + 1] = this.m_RotaryVelocityHistory[addArrayIndex] + additionValue;
                }
            }
            // Saved after smoothing, so the next speed is measured from the angle this history
            // settled on.
            this.m_lastRotaryAngle = this.m_RotaryAngleHistory[0];
        }

        // Extract the Calibration point which is actually the wheel size.
        CalibrationData userSensorCalibrationValues = LabmatesHandler.getInstance().getUserSensorCalibrationValues(deviceId, sensors);
        // Calibration point A, divided by 1000, overrides the small-wheel default when the user
        // has set one.
        if (userSensorCalibrationValues != null) {
            mWheelRadius = (float)userSensorCalibrationValues.getUserCalibrationPointA() / 1000f;
        } else {
            mWheelRadius = EnumRotaryMotionWheelRadius.eSmallWheel.getVal() / 1000f;
        }
        switch (UnitToShow) {
            case 0:
                // Units 0 and 1 give the magnitude of the angle modulo 360, so -30 reads 30 and
                // 370 reads 10. Unit 2 is the arc length radius × 2π × |angle| / 360.
                return (float) Math.abs(this.m_RotaryAngleHistory[0] % 360.0);
            case 1:
                return (float) ((Math.abs(this.m_RotaryAngleHistory[0] % 360.0d) * 3.141592653589793d) / 180.0d);
            case 2:
                return (float) (((double) mWheelRadius * 6.283185307179586d) * Math.abs(this.m_RotaryAngleHistory[0]) / 360.0d);
            case 3:
                if (index < ROTARY_HISTORY_VELOCITY_SIZE) {
                    return 0f;
                }
                return (float) this.m_RotaryVelocityHistory[0];
            case 4:
                if (index < ROTARY_HISTORY_VELOCITY_SIZE) {
                    return MIN_VALUE;
                }
                // Acceleration is the velocity change across the 40-slot window over its 39
                // intervals. For example, 2.0 - 0.05 rad/s with 0.05 s samples gives 1.95 / 1.95 =
                // 1 rad/s².
                return (float) ((this.m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] - this.m_RotaryVelocityHistory[0]) / ((double) (SampleInterval * (ROTARY_HISTORY_VELOCITY_SIZE - 1))));
            case 5:
                if (index < ROTARY_HISTORY_VELOCITY_SIZE) {
                    return MIN_VALUE;
                }
                // Linear velocity and acceleration are the angular values times the wheel radius.
                return (float) (this.m_RotaryVelocityHistory[0] * (double) mWheelRadius);
            case 6:
                if (index < ROTARY_HISTORY_VELOCITY_SIZE) {
                    return MIN_VALUE;
                }
                return (float) (((this.m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] - this.m_RotaryVelocityHistory[0]) / ((double) (SampleInterval * (ROTARY_HISTORY_VELOCITY_SIZE - 1)))) * mWheelRadius);
            case 7:
                // Unit 7 maps the raw 0 to 4095 reading onto 0 to 3.
                return (float) ((SensorValueIntPart / 4096f) * 3.0);
            default:
                return 0f;
        }
    }

    @Override
    public SensorValues getResults() {
        return null;
    }

}
