package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * What a run on the tablet's own sensors (CInternalSensors) reports.
 */
interface I_InternalSensorsInterface
{
	void onInternalSensorsDataPacketArrived(ArrayList<float[]> packetData, int packetNumber);
	void onInternalSensorsExperimentEnded();
}
