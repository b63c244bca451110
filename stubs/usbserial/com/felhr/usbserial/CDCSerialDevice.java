/*
 * Stand-in for the felhr UsbSerial library (com.felhr.usbserial), which no registry here serves.
 * Written from its callers in SerialServices/**: USBReceiverBroadcast only tests instanceof.
 */
package com.felhr.usbserial;

public class CDCSerialDevice extends UsbSerialDevice {
}
