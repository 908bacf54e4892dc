/*
 * Drives a ThingMagic RFID reader from an Android activity: connecting, disconnecting, timed
 * multi-antenna tag reads, read-power changes and EPC rewrites each run on an AsyncTask and report
 * back through IReadListener callbacks or toasts. All tasks share one Reader field, which the
 * connection task replaces or clears. read, readPowerSet and write first check that field and call
 * connectResult(false) when it is null. A read gathers TagReadData into a map keyed by EPC plus an
 * ordered EPC list, both cleared before each read, and the listener receives a copy of that list.
 */
package com.peldatix.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.peldatix.IReadListener;
import com.peldatix.ReaderConnect;
import com.peldatix.TagRecord;
import com.peldatix.services.UsbService;
import com.thingmagic.Gen2;
import com.thingmagic.Reader;
import com.thingmagic.ReaderException;
import com.thingmagic.SerialTransportTCP;
import com.thingmagic.SimpleReadPlan;
import com.thingmagic.TagProtocol;
import com.thingmagic.TagReadData;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SerialReader {
    /**
     * Null until a Connect task succeeds; set back to null after a failed connect or a successful
     * disconnect.
     */
    private Reader mReader = null;
    private IReadListener mReadListener;
    /**
     * EPCs in first-seen order, one entry each; this list is what the listener receives.
     */
    private ArrayList<String> addedEPCRecords = new ArrayList<String>();
    /**
     * Per-EPC record with summed read counts; written on the read task's background thread and
     * read on the UI thread.
     */
    private ConcurrentHashMap<String, TagRecord> epcToReadDataMap = new ConcurrentHashMap<>();
    private Activity mActivity;
    /**
     * Set when a connection task is queued and cleared only in its onPostExecute, so a second
     * connect during that window is refused with a toast.
     */
    private boolean isConnecting = false;
    /**
     * Read timeout in milliseconds, passed to Reader.read by the next ReadThread.
     */
    private long mReadTime;
    /**
     * Part of a USB name before " \n ", used only to build the failure text in the connection
     * task.
     */
    private String mUsbName;

    public SerialReader(Activity activity, IReadListener readListener){
        mReadListener = readListener;
        mActivity = activity;
    }

    public void clearData() {
        addedEPCRecords.clear();
        epcToReadDataMap.clear();
    }

    /**
     * A readerType of 2 selects a USB reader and 1 a network reader; any other value passes
     * readerName through unchanged as the URI.
     */
    public void connect(int readerType, String readerName) {
        // Without an activity there is no context for toasts, so the call returns without any
        // listener callback.
        if (mActivity == null) {
            return;
        }
        if (isConnecting) {
            Toast.makeText(mActivity, "正在连接中，请稍后再试...", Toast.LENGTH_LONG).show();
            return;
        }

        // 2: USB reader, 1: network reader
        if (readerType == 2) {
            if(TextUtils.isEmpty(readerName)){
                Toast.makeText(mActivity,"usb信息为空",Toast.LENGTH_SHORT).show();
                return;
            }
            // USB names are expected as "label \n port"; index 0 is the label.
            mUsbName = readerName.split(" \n ")[0];
            // A device path also configures the USB service before the URI is formed.
            if(readerName.startsWith("/dev")){
                UsbService usbService = new UsbService();
                usbService.setUsbManager(readerName,mActivity);
                readerName = "tmr:///" + readerName.split("/")[1];
            }else {
                readerName = "tmr:///" + readerName.split(" \n ")[1];
            }
        } else if (readerType == 1) {
            try {
                // Registers the TCP transport for the "tcp" URI scheme; a registration failure is
                // only printed and the connect attempt still goes ahead.
                Reader.setSerialTransport("tcp", new SerialTransportTCP.Factory());
            } catch (ReaderException e) {
                e.printStackTrace();
            }
        }

        ReaderConnectionThread readerConnectionThread = new ReaderConnectionThread(readerName, "Connect");
        // The flag is raised before execute, so a call made before the task starts is already
        // refused.
        isConnecting = true;
        readerConnectionThread.execute();
    }

    public void disconnect() {
        // No URI is given; the task only destroys the current reader.
        new ReaderConnectionThread("Disconnect").execute();
    }

    /**
     * Every operation first destroys the current reader; only "Connect" (any case) then connects
     * a new one.
     */
    private class ReaderConnectionThread extends AsyncTask<Void, Void, String> {

        private String uriString = "";
        private String operation;
        /**
         * Starts true and drops to false only when doInBackground catches an exception.
         */
        private boolean operationStatus = true;

        public ReaderConnectionThread(String uri, String operationInfo) {
            uriString = uri;
            operation = operationInfo;
        }

        public ReaderConnectionThread(String operationInfo) {
            operation = operationInfo;
        }

        protected String doInBackground(Void... v) {
            String exception = "Exception :";
            isConnecting = true;
            try {
                // Destroying first means a Connect replaces the previous reader instead of opening
                // a second one alongside it.
                if (mReader != null) {
                    mReader.destroy();
                }
                if (operation.equalsIgnoreCase("Connect")) {
                    mReader = ReaderConnect.connect(uriString);
                    Log.d("ReaderConnectionThread", "Reader Connected");
                } else {
                    Log.d("ReaderConnectionThread", "Reader Disconnected");
                }
            } catch (final Exception ex) {
                operationStatus = false;
                if (ex != null && ex.getMessage() != null) {
                    // Messages that start with "Failed to connect" or contain "Connection is not
                    // created" are replaced by one naming mUsbName.
                    if(ex.getMessage().contains("Connection is not created") || ex.getMessage().startsWith("Failed to connect")) {
                        exception +=  ("Failed to connect to " + mUsbName);
                    } else {
                        exception += ex.getMessage();
                    }
                    Log.e("ReaderConnectionThread", "Exception while Connecting :", ex);
                }
                // doInBackground runs off the UI thread, so the toast is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Returned on success too, as just the "Exception :" prefix; onPostExecute decides
            // from operationStatus instead.
            return exception;
        }

        @Override
        @SuppressLint("ShowToast")
        protected void onPostExecute(String exception) {
            // Runs on the UI thread after doInBackground; clearing the flag lets connect be called
            // again.
            isConnecting = false;
            Log.d("ReaderConnectionThread","** onPostExecute **");
            if (!operationStatus) {
                if (operation.equalsIgnoreCase("Connect")) {
                    mReadListener.connectResult(false);
                    // A failed connect leaves no usable reader, so later read, write and power
                    // calls report connectResult(false).
                    mReader = null;
                } else {
                    mReadListener.disconnectResult(false);
                }
            } else if (operation.equalsIgnoreCase("Connect")) {
                mReadListener.connectResult(true);
            } else {
                mReadListener.disconnectResult(true);
                // Only a successful disconnect clears the field; a failed one leaves it set.
                mReader = null;
                System.gc();
            }
        }
    }

    //----------------read tag start------------------
    private class ReadThread extends AsyncTask<Void, Integer, ConcurrentHashMap<String, TagRecord>> {
        private boolean exceptionOccur = false;
        private String exception = "";

        /**
         * Clears previous results and sends the listener an empty list so its display resets
         * before the blocking read.
         */
        protected void onPreExecute() {
            clearTagRecords();
            if (mReadListener != null) {
                mReadListener.readResult(new ArrayList<>());
            }
        }

        @Override
        protected ConcurrentHashMap<String, TagRecord> doInBackground(Void... voids) {

            try {
                // Blocks for mReadTime milliseconds using the plan set in read, then returns every
                // tag seen.
                TagReadData[] tagReads = mReader.read(mReadTime);
                for (TagReadData tr : tagReads) {
                    parseTag(tr);
                }
                // Delivers the list via onProgressUpdate on the UI thread; 0 always passes the -1
                // check there.
                publishProgress(0);
            } catch (Exception ex) {
                exception = ex.getMessage();
                exceptionOccur = true;
                Log.e("ReadThread", "Exception while reading :", ex);
            }

            return epcToReadDataMap;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress[0] != -1) {
                populateSearchResult(epcToReadDataMap);
            }
        }

        protected void onPostExecute(ConcurrentHashMap<String, TagRecord> tagReads) {

            // On success the listener receives the list again, so one read delivers an empty list
            // and then the same result twice; on failure only the empty list was sent.
            if (!exceptionOccur) {
                populateSearchResult(epcToReadDataMap);
            } else {
                Toast.makeText(mActivity, "read failed: " + exception, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same effect as clearData; ReadThread calls this one in onPreExecute.
     */
    public void clearTagRecords() {
        addedEPCRecords.clear();
        epcToReadDataMap.clear();
    }

    public void read(long readTime) {
        // Without a connected reader the caller is told through connectResult(false) and nothing
        // is read.
        if (mReader == null) {
            mReadListener.connectResult(false);
            return;
        }

        clearData();
        mReadTime = readTime;

        try {
            // Antennas 1 to 4, Gen2 protocol, no filter, no tag operation, weight 1000.
            int[] antennaList = {1, 2, 3, 4};
            SimpleReadPlan plan = new SimpleReadPlan(antennaList, TagProtocol.GEN2, null, null, 1000);
            // If setting the plan throws, the failure is only logged and no read task starts, so
            // the listener gets no callback.
            mReader.paramSet("/reader/read/plan", plan);
            new ReadThread().execute();
        } catch (Exception ex) {
            Log.e("read", "Exception:" + ex);
        }
    }

    /**
     * parsing the tags
     *
     * @param tr
     */
    private void parseTag(TagReadData tr) {
        String epcString = tr.getTag().epcString();
        // Repeat reads of an EPC add to its count: reads of 3 then 2 for the same EPC give
        // readCount 5, and the EPC stays once in addedEPCRecords.
        if(epcToReadDataMap.keySet().contains(epcString)){
            epcToReadDataMap.get(epcString).readCount += tr.getReadCount();
        }else{
            TagRecord tagRecord = new TagRecord();
            tagRecord.setEpcString(epcString);
            tagRecord.setReadCount(tr.getReadCount());
            epcToReadDataMap.put(epcString,tagRecord);
            addedEPCRecords.add(epcString);
        }
    }

    /**
     * parseTag fills addedEPCRecords in first-seen order without duplicates; the listener gets a
     * copy of it.
     */
    private void populateSearchResult(ConcurrentHashMap<String, TagRecord> tagReadMap) {
        try {
            if (mReadListener != null) {
                // A fresh copy keeps the listener from seeing later clears or additions made to
                // the shared list.
                mReadListener.readResult(new ArrayList<>(addedEPCRecords));
            }
        } catch (Exception ex) {
            Log.e("populateSearchResult", "Exception while populating tags :" + ex);
        }
    }
    //----------------read tag end------------------

    //----------------set read power start------------------
    private class ReadPowerThread extends AsyncTask<Void, Integer, Void> {
        private boolean exceptionOccur = false;
        private String exception = "";
        private int readPower = 0;

        public ReadPowerThread(int readPower) {
            this.readPower = readPower;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // A power of 0 is skipped without a toast or error, as is a null reader.
                if (mReader != null && readPower != 0) {
                    // Scaled by 100 because this parameter takes hundredths of a dBm: 25 becomes
                    // 2500.
                    mReader.paramSet("/reader/radio/readPower", readPower * 100);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "readPower set success", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception ex) {
                exception = ex.getMessage();
                exceptionOccur = true;
                Log.e("readPower", "Exception while readPower :", ex);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Void v) {
            // Failures surface only as a toast; no listener method is called.
            if (exceptionOccur) {
                Log.e("readPower", "Exception while readPower");
                Toast.makeText(mActivity, "readPower set failed: " + exception, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void readPowerSet(int readPower) {
        // Same null-reader check as read; the value itself is only checked inside the task.
        if (mReader == null) {
            mReadListener.connectResult(false);
            return;
        }
        try {
            new ReadPowerThread(readPower).execute();
        } catch (Exception ex) {
            Log.e("write", "Exception:" + ex);
        }
    }
    //----------------set read power end------------------

    //----------------write tag start------------------
    private class WriteThread extends AsyncTask<Void, Integer, Void> {
        private boolean exceptionOccur = false;
        private String exception = "";
        private String oldEpcCode;
        private String newEpcCode;

        public WriteThread(String oldEpcCode, String newEpcCode) {
            this.oldEpcCode = oldEpcCode;
            this.newEpcCode = newEpcCode;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // newEpcCode is a hex string written as the tag's new EPC.
                Gen2.TagData epc = new Gen2.TagData(newEpcCode);
                Gen2.WriteTag tagop = new Gen2.WriteTag(epc);
                // The old EPC bytes from hexStringToBytes form a 96-bit match mask over the EPC
                // bank from bit 0; 96 bits correspond to 24 hex digits.
                Gen2.Select target = new Gen2.Select(true, Gen2.Bank.EPC, 0, 96, hexStringToBytes(oldEpcCode));
                // Any ReaderException from the tag operation lands in the catch below and is
                // reported in onPostExecute.
                mReader.executeTagOp(tagop, target);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "write" + newEpcCode + " success", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                exception = ex.getMessage();
                exceptionOccur = true;
                Log.e("WriteThread", "Exception while writing :", ex);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Void v) {
            // Success is already reported by the toast posted from doInBackground; here only
            // failures are shown.
            if (exceptionOccur) {
                Log.e("WriteThread", "Exception while writing");
                Toast.makeText(mActivity, "write" + newEpcCode + " failed: " + exception, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void write(String oldEpcCode, String newEpcCode) {
        // Same null-reader check as read; the EPC strings are not checked before the task starts.
        if (mReader == null) {
            mReadListener.connectResult(false);
            return;
        }
        try {
            new WriteThread(oldEpcCode, newEpcCode).execute();
        } catch (Exception ex) {
            Log.e("write", "Exception:" + ex);
        }
    }
    //----------------write tag end------------------

    //----------------util start-----------------------


    /**
     * Convert hexadecimal string to byte array
     *
     * @param hexString
     * @return
     */
    public byte[] hexStringToBytes(String hexString) {
        // Null or empty input returns null rather than an empty array.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Upper-casing lets lowercase digits match the lookup in charToByte.
        hexString = hexString.toUpperCase();
        // An odd-length string drops its last character: "ABC" gives one byte, 0xAB.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The high digit is shifted into the upper nibble and the low digit OR-ed in: "1A"
            // gives 0x1A (26). A non-hex character maps to -1, so "G1" gives 0xF1 through sign
            // extension.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private byte charToByte(char c) {
        // The index in the digit string is the digit's value, or -1 if the character is absent.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    //----------------util end-----------------------

}
