/*
 * Builds a Robolectric Activity and a SerialReader on it. The SerialReader's listener turns every
 * callback into a line of seen, and before that line it adds each Toast shown since the previous
 * one. AsyncTask work goes to a paused executor, so nothing runs until settle. settle alternates
 * the main looper and that executor, then picks up any late Toasts. The tests and ReaderExample
 * check the order of seen.
 */
package com.peldatix.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.peldatix.IReadListener;
import com.peldatix.reader.SerialReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, for the example and the tests: an Activity, the SerialReader on it, and what
 * its caller sees, callbacks and Toasts, in the order they come.
 */
public class ReaderHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<String> seen = new ArrayList<>();
    public final SerialReader serialReader;
    public final PausedExecutorService executor = new PausedExecutorService();
    /**
     * The number of shown Toasts already copied into seen, so that each Toast is logged once.
     */
    private int mToasts;

    public ReaderHost() {
        // Set before anything can execute an AsyncTask, so every task queues on executor until
        // settle runs it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        serialReader = new SerialReader(activity, new IReadListener() {
            @Override
            public void connectResult(boolean success) {
                log("connectResult(" + success + ")");
            }

            @Override
            public void disconnectResult(boolean success) {
                log("disconnectResult(" + success + ")");
            }

            @Override
            public void readResult(ArrayList<String> list) {
                log("readResult(" + list + ")");
            }
        });
    }

    /** Attaches a USB device of this name, with permission, to the Activity's UsbManager. */
    public void attachUsb(String name) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // UsbDevice.getDeviceName returns mName, and the UsbManager's device list is keyed by that
        // name. This is the name UsbService looks up; true grants permission.
        ReflectionHelpers.setField(device, "mName", name);
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Runs the AsyncTask work on its background thread and the main looper until both are idle. */
    public void settle() {
        do {
            // The loop repeats because main-looper callbacks may start more background work and
            // background work posts back to the main looper. It stops after a pass in which the
            // executor ran no task.
            shadowOf(getMainLooper()).idle();
        } while (executor.runAll() > 0);
        // log(null) adds no callback, but it still picks up Toasts shown after the last callback.
        log(null);
    }

    private void log(String callback) {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        while (mToasts < toasts.size()) {
            // The Toast's text is read from the text field of its Robolectric shadow.
            seen.add("Toast " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts++)), "text"));
        }
        if (callback != null) {
            seen.add(callback);
        }
    }
}
