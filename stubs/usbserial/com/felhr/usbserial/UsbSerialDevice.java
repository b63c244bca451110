/*
 * Stand-in for the felhr UsbSerial library (com.felhr.usbserial), the device's USB-serial driver,
 * which no registry here serves. Written from its callers in SerialServices/**. No hardware is
 * touched: the port remembers its settings, the read callback and the bytes written, and tests
 * reach it through the hooks below.
 *
 * Test hooks: getLastCreated() (the port made by the last createUsbSerialDevice), feed(byte[])
 * (hands bytes to the registered read callback, as the device would), getWritten() (every
 * write(byte[]), in order), getBaudRate().
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;
import java.util.List;

public abstract class UsbSerialDevice {

    private static volatile UsbSerialDevice lastCreated;

    private final List<byte[]> written = new ArrayList<>();
    private volatile UsbSerialInterface.UsbReadCallback readCallback;
    private volatile int baudRate;

    /** A CDC port for any device; null for a null device. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null) return null;
        UsbSerialDevice port = new CDCSerialDevice();
        lastCreated = port;
        return port;
    }

    public boolean open() {
        return true;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }

    public void read(UsbSerialInterface.UsbReadCallback callback) {
        readCallback = callback;
    }

    public void write(byte[] data) {
        synchronized (written) {
            written.add(data.clone());
        }
    }

    public void close() {
    }

    // ---- test hooks ----

    public static UsbSerialDevice getLastCreated() {
        return lastCreated;
    }

    /** Delivers data to the callback given to read(), on the calling thread. */
    public void feed(byte[] data) {
        if (readCallback == null) throw new IllegalStateException("read(callback) was not called");
        readCallback.onReceivedData(data);
    }

    /** A copy of the chunks written so far, in order. */
    public List<byte[]> getWritten() {
        synchronized (written) {
            return new ArrayList<>(written);
        }
    }

    public int getBaudRate() {
        return baudRate;
    }
}
