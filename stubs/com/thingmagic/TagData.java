// Stand-in for the ThingMagic Mercury API and a simulated reader: no registry serves the API and the reader is a device.
package com.thingmagic;

import java.util.HexFormat;

public class TagData {
    final byte[] epc;

    public TagData(String hex) {
        epc = HexFormat.of().parseHex(hex.trim());
    }

    public String epcString() {
        return HexFormat.of().withUpperCase().formatHex(epc);
    }
}
