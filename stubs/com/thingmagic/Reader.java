// Stand-in for the ThingMagic Mercury API and a simulated reader: no registry serves the API and the reader is a device.
package com.thingmagic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A reader module. A scheme with a registered transport factory connects through that transport;
 * "tmr" without one is a simulated serial module that is always there. The simulated field holds
 * the tags listed, one EPC in hex a line, in the file named by the system property thingmagic.field.
 */
public class Reader {
    private static final Map<String, SerialTransport.Factory> sFactories = new ConcurrentHashMap<>();

    private final SerialTransport mTransport;
    private final Map<String, Object> mParams = new HashMap<>();
    private boolean mConnected;

    private Reader(SerialTransport transport) {
        mTransport = transport;
    }

    public static void setSerialTransport(String scheme, SerialTransport.Factory factory) throws ReaderException {
        sFactories.put(scheme, factory);
    }

    public static Reader create(String uri) throws ReaderException {
        String scheme = uri.contains(":") ? uri.substring(0, uri.indexOf(':')) : "";
        SerialTransport.Factory factory = sFactories.get(scheme);
        if (factory != null) {
            return new Reader(factory.createSerialTransport(uri));
        }
        // A tmr URI with no factory gives a module that is always present and connects without
        // opening anything, unlike the library, which opens the serial device.
        if (scheme.equals("tmr")) {
            return new Reader(null);
        }
        throw new ReaderException("Failed to connect: no transport for " + uri);
    }

    public synchronized void connect() throws ReaderException {
        if (mTransport != null) {
            mTransport.open();
        }
        mConnected = true;
    }

    public synchronized void destroy() {
        if (mConnected && mTransport != null) {
            mTransport.shutdown();
        }
        mConnected = false;
    }

    /** Reads for timeout milliseconds and returns each tag in the field once. */
    public TagReadData[] read(long timeout) throws ReaderException {
        checkConnected();
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<TagReadData> reads = new ArrayList<>();
        // Each tag comes once with read count 1 whatever the timeout, unlike the library, which
        // counts every sighting.
        for (String epc : field()) {
            reads.add(new TagReadData(new TagData(epc), 1));
        }
        return reads.toArray(new TagReadData[0]);
    }

    public synchronized void paramSet(String key, Object value) throws ReaderException {
        checkConnected();
        // The value is only stored, never sent to a module as the library does.
        mParams.put(key, value);
    }

    public synchronized Object paramGet(String key) throws ReaderException {
        checkConnected();
        return mParams.get(key);
    }

    /** Writes a WriteTag's EPC into the first tag of the field that the Select filter matches. */
    public synchronized void executeTagOp(TagOp op, TagFilter filter) throws ReaderException {
        checkConnected();
        List<String> field = field();
        for (int i = 0; i < field.size(); i++) {
            if (((Gen2.Select) filter).matches(new TagData(field.get(i)).epc)) {
                field.set(i, ((Gen2.WriteTag) op).epc.epcString());
                try {
                    Files.write(Path.of(System.getProperty("thingmagic.field")), field);
                } catch (IOException e) {
                    throw new ReaderException("Write failed: " + e.getMessage());
                }
                return;
            }
        }
        throw new ReaderException("No tag matches the filter");
    }

    private synchronized void checkConnected() throws ReaderException {
        if (!mConnected) {
            throw new ReaderException("Reader is not connected");
        }
    }

    private static List<String> field() throws ReaderException {
        String name = System.getProperty("thingmagic.field");
        List<String> epcs = new ArrayList<>();
        try {
            if (name != null && Files.exists(Path.of(name))) {
                for (String line : Files.readAllLines(Path.of(name))) {
                    if (!line.isBlank()) {
                        epcs.add(line.trim());
                    }
                }
            }
        } catch (IOException e) {
            throw new ReaderException("Field not readable: " + e.getMessage());
        }
        return epcs;
    }
}
