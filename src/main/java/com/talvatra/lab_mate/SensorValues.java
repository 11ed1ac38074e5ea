package com.talvatra.lab_mate;

/**
 * The result a complex sensor (e.g. blood pressure) computes from its samples.
 */
public class SensorValues
{
}
