// Stand-in for the ThingMagic Mercury API and a simulated reader: no registry serves the API and the reader is a device.
package com.thingmagic;

public enum TagProtocol {
    /**
     * Only GEN2; the library's enum lists more protocols.
     */
    GEN2
}
