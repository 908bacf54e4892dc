// Stand-in for the ThingMagic Mercury API and a simulated reader: no registry serves the API and the reader is a device.
package com.thingmagic;

public class Gen2 {
    public enum Bank {
        EPC
    }

    public static class TagData extends com.thingmagic.TagData {
        public TagData(String hex) {
            super(hex);
        }
    }

    public static class WriteTag implements TagOp {
        final TagData epc;

        public WriteTag(TagData epc) {
            this.epc = epc;
        }
    }

    /** Selects the tags whose bank bits from bitPointer over bitLength equal the mask. */
    public static class Select implements TagFilter {
        private final int bitPointer;
        private final int bitLength;
        private final byte[] mask;

        public Select(boolean invert, Bank bank, int bitPointer, int bitLength, byte[] mask) {
            this.bitPointer = bitPointer;
            this.bitLength = bitLength;
            this.mask = mask;
        }

        /** The simulated reader matches on the EPC itself; invert and bank are not modelled. */
        boolean matches(byte[] epc) {
            if (mask == null || bitLength > mask.length * 8 || bitPointer + bitLength > epc.length * 8) {
                return false;
            }
            for (int i = 0; i < bitLength; i++) {
                // Bit 0 here is the first EPC bit. On a Gen2 tag the EPC bank begins with CRC and
                // PC, so the EPC starts at bit 32.
                int at = bitPointer + i;
                if (((epc[at / 8] >> (7 - at % 8)) & 1) != ((mask[i / 8] >> (7 - i % 8)) & 1)) {
                    return false;
                }
            }
            return true;
        }
    }
}
