/*
 * Ordered steps of a permission request sequence, advanced one state at a time.
 */
package com.talvatra.einsteindesktop;

enum enPermissionSequence {
	eStartSequence,
	eWakeLock,
	
	eMapsReceive,

	eBluetooth,
	eBluetoothAdmin,

	eFineLocation, 
	eCoarseLocation,
	eLocationExtraCommands,  
	
	eInternet,
	eWriteExtStorage, 
	
	eRecordAudio,       
	eAccessNetworkState,
	
	eCamera,
	eAccelerometer, 
	
	eSequenceEnded;	
	
	private static enPermissionSequence[] vals = values();
	enPermissionSequence nextState() {
		// Wraps around: eSequenceEnded.nextState() returns eStartSequence.
		return vals[(this.ordinal()+1) % vals.length];
	}

}
