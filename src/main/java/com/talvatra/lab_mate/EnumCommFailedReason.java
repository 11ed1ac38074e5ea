package com.talvatra.lab_mate;

/**
 * Declaration order carries meaning. Per the marker below, the values before
 * COMM_FAILED_LAST_CRITICAL_VALUE are the critical errors, so add a new value on the correct side
 * of it.
 */
public enum EnumCommFailedReason {
	
    // problem was not clear at the time of error (eg. a usb read error)
	COMM_FAILED_GENERIC,

    // failed to communicate with the device, has been attempted max number of times specified
	COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT,
	
	
	// data could not be written to the device
	COMM_FAILED_USB_TRANSFER_DATA,
	
	// buffer to transfer over the usb is not valid (null or too long)
	COMM_FAILED_BUFFER_INVALID,
	
	COMM_FAILED_USB_OPEN_DEVICE,
	
	// device details were set to null
	COMM_FAILED_START_COM_CONNECTION_NULL, 
	
	// unable to claim an interface such that we are the sole listen to it
	COMM_FAILED_USB_CLAIM_EXCLUSIVE_ACCESS,

	// firmware update failed
	COMM_FAILED_FIRMWARE_UPDATE_FAILED,
	
	// not a real error, just marks the spacing between actual comm errors and the extra codes that follow;
	// marks the last value that represents an error
	COMM_FAILED_LAST_CRITICAL_VALUE,

	// failed to find usb interface that is compatible with our needs
	COMM_FAILED_NO_USB_INTERFACE,

	// connection was lost with the logger, physically detached from the system
	COMM_FAILED_CONNECTION_LOSS,

	/**
	 * The success value sits after the critical marker, so it falls outside the critical range.
	 */
	COMM_OK,
	
	// failed to get data from the logger after command transmission
	COMM_FAILED_DATA_TIMEOUT,
	
	// failed to write command to the usb link
	COMM_FAILED_COMMAND_SEND_FAILED,
	
	// minimal API level requirment for the logger connection is not met (probably old OS)
	COMM_FAILED_INSUFFICIENT_API_LEVEL,
	
	// error code to indicate that the call back method was not called for this intent action
	COMM_FAILED_ACTION_USB_PERMISSION, 
	// error code to indicate that the call back method was not called for this intent action
	COMM_FAILED_EXTRA_PERMISSION_GRANTED,
	
	COMM_FAILED_USB_CONNECTION_NULL,
	
	// usb device type does not match any of the known values in code
	COMM_FAILED_UNKNOWN_CONNECTION_TYPE,
	
	// writing data into cyclick buffer failed
	COMM_FAILED_WRITE_TO_CYCLIC_BUFFER,
	
	// buffer is not big enough for the data received from the logger device
	COMM_FAILED_WRITE_DATA_BUFFER_TOO_SMALL,

	// data buffer can not store any more data from the logger
	COMM_FAILED_WRITE_DATA_BUFFER_OVERRUN,
	
	// data is coming from a running logger which is not the one we are dealing with
	COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT,
	
	// received an unknown block - abandoning
	COMM_FAILED_PKG_NOT_RECOGNIZED

}
