// Stand-in for the ThingMagic Mercury API and a simulated reader: no registry serves the API and the reader is a device.
package com.thingmagic;

/** The link to a reader module: opened by Reader.connect, shut by Reader.destroy. */
public interface SerialTransport {
    /**
     * Lacks the library's byte send, receive and baud methods.
     */
    void open() throws ReaderException;

    void shutdown();

    /** Makes the transport for a URI whose scheme it is registered for with Reader.setSerialTransport. */
    interface Factory {
        SerialTransport createSerialTransport(String uri) throws ReaderException;
    }
}
