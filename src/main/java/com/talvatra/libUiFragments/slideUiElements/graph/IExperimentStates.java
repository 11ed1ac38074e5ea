/*
 * Callbacks an element receives as an experiment starts or ends, with or without it, and around
 * sensor range setting.
 */
package com.talvatra.libUiFragments.slideUiElements.graph;

public interface IExperimentStates {
	public void experimentStarted_withMe();
	public void experimentStarted_withoutMe();
	public void experimentEnded_withMe();
	public void experimentEnded_withoutMe();
	public void experimentSettingSensorRangeStarted();
	public void experimentSettingSensorRangeEnded();
}
