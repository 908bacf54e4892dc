// Stand-in for the ThingMagic Mercury API and a simulated reader: no registry serves the API and the reader is a device.
package com.thingmagic;

/** What a read covers; the simulated reader reads its whole field whatever the plan. */
public class SimpleReadPlan {
    public SimpleReadPlan(int[] antennas, TagProtocol protocol, TagFilter filter, TagOp op, int weight) {
    }
}
