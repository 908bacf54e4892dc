/*
 * A mutable pair of an EPC string and its read count, filled through the setters.
 */
package com.peldatix;

/**
 * One EPC seen by a read and how often the reader reported it.
 */
public class TagRecord {
    private String epcString;
    public int readCount;

    public void setEpcString(String epcString) {
        this.epcString = epcString;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }
}
