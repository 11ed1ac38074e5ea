package com.talvatra.lab_mate;

/**
 * A sensor view's calibration, by the name sensorsinfo.json gives it.
 */
public enum EnumCalibrationType {
	e_none,
	e_one_point,
	e_two_point,
	e_log_two_point,
	e_drop_counter,
	e_rotary_motion,
	e_smart_pulley
}
