/*
 * Stand-in for the felhr UsbSerial library (com.felhr.usbserial), the device's USB-serial driver,
 * which no registry here serves. Written from its callers in SerialServices/**: only the members
 * they use.
 */
package com.felhr.usbserial;

/**
 * Holds only the setting constants and the read callback; the library interface also declares
 * open, write, close and setter methods.
 */
public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
