/*
 * Opens a reader in one call: Reader.create picks the transport from the URI's scheme, connect
 * opens it, and the connected Reader is returned.
 */
package com.peldatix;

import com.thingmagic.Reader;

/**
 * Creates the Reader for a URI and connects it; a failed connect throws to the caller.
 */
public class ReaderConnect {
    public static Reader connect(String uri) throws Exception {
        Reader reader = Reader.create(uri);
        reader.connect();
        return reader;
    }
}
