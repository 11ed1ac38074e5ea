package com.talvatra.lab_mate;

/**
 * How an experiment runs: live, stored on the logger, downloaded, or on the tablet's sensors only.
 */
public enum EnumRunMode {
	en_runNormal,
	en_runOffline,
	en_runSemiOffline,
	en_download,
	en_snapshot,
	en_runOnlyInternal
}
