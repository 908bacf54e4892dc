// Stand-in for the ThingMagic Mercury API and a simulated reader: no registry serves the API and the reader is a device.
package com.thingmagic;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

public class SerialTransportTCP implements SerialTransport {
    private final String mUri;
    private Socket mSocket;

    public SerialTransportTCP(String uri) {
        mUri = uri;
    }

    @Override
    public void open() throws ReaderException {
        try {
            URI uri = URI.create(mUri);
            mSocket = new Socket(uri.getHost(), uri.getPort());
        } catch (IOException | IllegalArgumentException e) {
            throw new ReaderException("Failed to connect to " + mUri + ": " + e.getMessage());
        }
    }

    @Override
    public void shutdown() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }

    public static class Factory implements SerialTransport.Factory {
        @Override
        public SerialTransport createSerialTransport(String uri) {
            return new SerialTransportTCP(uri);
        }
    }
}
