/*
 * Lets the reader library reach a reader over Android USB. setUsbManager stores the device name
 * and UsbManager, asks for permission when that device is attached but not yet allowed, and
 * registers this object as the transport factory for the "tmr" scheme. From then on every
 * Reader.create with a tmr URI gets its transport from createSerialTransport. That transport looks
 * the device up again by name when it is opened, so a device attached after setUsbManager is still
 * found. It keeps the opened connection until shutdown.
 */
package com.peldatix.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.SerialTransport;

/**
 * Serves the "tmr" scheme through the USB device of the given name in the Activity's UsbManager.
 */
public class UsbService implements SerialTransport.Factory {
    private static final String ACTION_USB_PERMISSION = "com.peldatix.USB_PERMISSION";
    private UsbManager mUsbManager;
    private String mDeviceName;

    public void setUsbManager(String deviceName, Activity activity) {
        mDeviceName = deviceName;
        mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice device = mUsbManager.getDeviceList().get(deviceName);
        // Permission is only requested here; the answer comes later as a broadcast, and open does
        // not wait for it.
        if (device != null && !mUsbManager.hasPermission(device)) {
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(activity, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            // From here on Reader.create uses this factory for every tmr URI.
            Reader.setSerialTransport("tmr", this);
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    @Override
    public SerialTransport createSerialTransport(String uri) {
        return new SerialTransport() {
            private UsbDeviceConnection mConnection;

            @Override
            public void open() throws ReaderException {
                UsbDevice device = mUsbManager.getDeviceList().get(mDeviceName);
                // A missing device and a refused openDevice both leave mConnection null and end in
                // the same exception.
                mConnection = device == null ? null : mUsbManager.openDevice(device);
                if (mConnection == null) {
                    throw new ReaderException("Connection is not created");
                }
            }

            @Override
            public void shutdown() {
                mConnection.close();
            }
        };
    }
}
