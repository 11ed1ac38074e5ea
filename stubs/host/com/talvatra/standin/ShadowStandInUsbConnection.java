package com.talvatra.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in logger: the USB connection to it. Bulk writes to the OUT endpoint reach
 * the stand-in, bulk reads from the IN endpoint return what it answered (or time out, as a real
 * read does). With no stand-in attached, transfers fail.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbConnection {
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected String getSerial() {
        return StandInLogger.current() == null ? null : "STANDIN1";
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInLogger logger = StandInLogger.current();
        if (logger == null) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) SystemClock.sleep(timeout);
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            logger.fromApp(buffer, offset, length);
            return length;
        }
        return logger.toApp(buffer, offset, length, timeout);
    }
}
