/*
 * Runs a whole session against the reader that the system properties name, then prints the log.
 * Every call on serialReader is followed by settle, so each step reaches its callback before the
 * next call is made. The session goes on only if the log holds connectResult(true). reader.tag
 * defaults to 0 and reader.ms to 500, and the power and write steps run only when reader.power or
 * reader.old is set.
 */
package com.peldatix.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start: connects as the -Dreader.* properties say, then sets the read power, reads,
 * writes and reads again, disconnects, and prints every callback and Toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    @Test
    public void run() {
        ReaderHost host = new ReaderHost();
        if (System.getProperty("reader.usb") != null) {
            host.attachUsb(System.getProperty("reader.usb"));
        }
        host.serialReader.connect(Integer.getInteger("reader.tag", 0), System.getProperty("reader.name"));
        host.settle();
        if (host.seen.contains("connectResult(true)")) {
            long readTime = Long.getLong("reader.ms", 500);
            if (Integer.getInteger("reader.power") != null) {
                host.serialReader.readPowerSet(Integer.getInteger("reader.power"));
                host.settle();
            }
            host.serialReader.read(readTime);
            host.settle();
            if (System.getProperty("reader.old") != null) {
                host.serialReader.write(System.getProperty("reader.old"), System.getProperty("reader.new"));
                host.settle();
                // The second read shows whether the write replaced the old EPC in the field.
                host.serialReader.read(readTime);
                host.settle();
            }
            host.serialReader.disconnect();
            host.settle();
        }
        host.seen.forEach(System.out::println);
    }
}
