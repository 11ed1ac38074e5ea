/*
 * Callbacks for experiment start and end, in a withMe and a withoutMe form, plus the start and end
 * of sensor range setting.
 */
package com.talvatra.einsteindesktop.utils;

public interface IExperimentStates
{
    void experimentStarted_withMe();

    void experimentEnded_withMe();

    void experimentStarted_withoutMe();

    void experimentEnded_withoutMe();

    void experimentSettingSensorRangeStarted();

    void experimentSettingSensorRangeEnded();
}
