// Stand-in for the ThingMagic Mercury API and a simulated reader: no registry serves the API and the reader is a device.
package com.thingmagic;

public class TagReadData {
    private final TagData mTag;
    private final int mReadCount;

    TagReadData(TagData tag, int readCount) {
        mTag = tag;
        mReadCount = readCount;
    }

    public TagData getTag() {
        return mTag;
    }

    public int getReadCount() {
        return mReadCount;
    }
}
