/*
 * Drives SerialReader through ReaderHost against the simulated reader in com.thingmagic, and
 * checks the exact sequence of Toasts and callbacks each action gives. setUp empties Reader's
 * static factory map, so a factory registered in an earlier test, such as by UsbService, does not
 * carry over. It also writes a field file holding TAG_B, TAG_A, TAG_B for the reader to see. Every
 * action is followed by settle. The connect() helper clears seen, so a test checks only what
 * follows the connect.
 */
package com.peldatix.reader;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.peldatix.example.ReaderHost;
import com.thingmagic.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {
    private static final String TAG_A = "E2801160600002054E8D31A1";
    private static final String TAG_B = "300833B2DDD9014000000001";
    /**
     * TAG_C is not in the field file and differs from TAG_B only in its last digit, so a write
     * whose old EPC is TAG_C finds no tag unless the whole EPC is matched.
     */
    private static final String TAG_C = "300833B2DDD9014000000009";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private ReaderHost mHost;
    private SerialReader mSerialReader;

    @Before
    public void setUp() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Reader.class, "sFactories")).clear();
        File field = mFolder.newFile();
        // TAG_B is listed twice, so reads must report it once and in first-seen order.
        Files.write(field.toPath(), asList(TAG_B, TAG_A, TAG_B));
        // The reader reads this property on every call, so a tag write goes back into this file
        // and later reads see it.
        System.setProperty("thingmagic.field", field.getPath());
        mHost = new ReaderHost();
        mSerialReader = mHost.serialReader;
    }

    @After
    public void tearDown() {
        System.clearProperty("thingmagic.field");
    }

    private void connect() {
        // A tmr URI with no registered factory reaches the simulated module, so this connect
        // always succeeds.
        mSerialReader.connect(0, "tmr:///ttyS1");
        mHost.settle();
        mHost.seen.clear();
    }

    @Test
    public void connectsUsbDeviceOnlyWhenAttached() {
        mSerialReader.connect(2, "/dev/bus/usb/001/002");
        mHost.settle();
        // With nothing attached, UsbService's open throws, and the exception shows as a Toast
        // before connectResult(false).
        assertEquals(asList("Toast com.thingmagic.ReaderException: Connection is not created",
                "connectResult(false)"), mHost.seen);

        mHost.seen.clear();
        mHost.attachUsb("/dev/bus/usb/001/002");
        mSerialReader.connect(2, "/dev/bus/usb/001/002");
        mHost.settle();
        mSerialReader.read(10);
        mHost.settle();
        // Once the device is attached, the connect succeeds and the read gives the same three
        // callbacks as on the serial reader.
        assertEquals(asList("connectResult(true)", "readResult([])", "readResult([" + TAG_B + ", " + TAG_A + "])",
                "readResult([" + TAG_B + ", " + TAG_A + "])"), mHost.seen);
    }

    @Test
    public void connectsListedNameAndRefusesEmptyOrBusy() {
        // An empty name is refused at once with a Toast and gives no callback.
        mSerialReader.connect(2, "");
        mSerialReader.connect(2, "Reader \n ttyS1");
        // Only the background part runs; the first connect's result still waits on the main
        // looper, so the next connect is refused as busy.
        mHost.executor.runAll();
        mSerialReader.connect(2, "Reader \n ttyS1");
        // settle delivers the first connect's success; the refused call adds no callback.
        mHost.settle();
        assertEquals(asList("Toast usb信息为空", "Toast 正在连接中，请稍后再试...", "connectResult(true)"), mHost.seen);
    }

    @Test
    public void connectsNetworkReaderOnlyWhereSomethingListens() throws Exception {
        int port;
        // Port 0 picks a free port. With the server open, the OS accepts the connection into the
        // backlog even though accept is never called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
            mSerialReader.connect(1, "tcp://127.0.0.1:" + port);
            mHost.settle();
            assertEquals(asList("connectResult(true)"), mHost.seen);
        }
        mHost.seen.clear();
        // After the try closes the server nothing listens on the port, so this connect is refused.
        mSerialReader.connect(1, "tcp://127.0.0.1:" + port);
        mHost.settle();
        assertEquals("connectResult(false)", mHost.seen.get(1));
        // Only the start of the Toast is checked, because the rest is the transport's message with
        // the OS error text.
        assertEquals(0, mHost.seen.get(0).indexOf("Toast com.thingmagic.ReaderException: Failed to connect"));
    }

    @Test
    public void connectsPlainUri() {
        mSerialReader.connect(0, "tmr:///ttyS1");
        mHost.settle();
        assertEquals(asList("connectResult(true)"), mHost.seen);
    }

    @Test
    public void readsFieldInFirstSeenOrderWithoutRepeats() {
        mSerialReader.read(10);
        // Before any connect, read reports connectResult(false) at once, with no settle needed.
        assertEquals(asList("connectResult(false)"), mHost.seen);

        connect();
        mSerialReader.read(10);
        mHost.settle();
        // The read gives three callbacks: first an empty list, then twice the field as TAG_B,
        // TAG_A. The second TAG_B line is dropped as a repeat.
        assertEquals(asList("readResult([])", "readResult([" + TAG_B + ", " + TAG_A + "])",
                "readResult([" + TAG_B + ", " + TAG_A + "])"), mHost.seen);
    }

    @Test
    public void setsReadPowerInHundredthsAndIgnoresZero() throws Exception {
        connect();
        // The private mReader is read directly so that the stored parameter can be checked on the
        // simulated reader.
        Reader reader = ReflectionHelpers.getField(mSerialReader, "mReader");
        mSerialReader.readPowerSet(0);
        mHost.settle();
        // Zero leaves readPower unset, so paramGet gives null, and no Toast is shown.
        assertNull(reader.paramGet("/reader/radio/readPower"));

        mSerialReader.readPowerSet(30);
        mHost.settle();
        // 30 becomes 30 × 100 = 3000, with a success Toast and no callback.
        assertEquals(3000, reader.paramGet("/reader/radio/readPower"));
        assertEquals(asList("Toast readPower set success"), mHost.seen);
    }

    @Test
    public void writesEpcOfMatchingTagOnly() {
        connect();
        mSerialReader.write(TAG_C, TAG_A);
        mHost.settle();
        // The Toast is "write", then the new EPC, then " failed: " and the exception message.
        assertEquals(asList("Toast write" + TAG_A + " failed: No tag matches the filter"), mHost.seen);
        mHost.seen.clear();

        // TAG_B matches the first line only. That line becomes TAG_C and the file becomes TAG_C,
        // TAG_A, TAG_B, so the next read lists all three, with TAG_B now last.
        mSerialReader.write(TAG_B, TAG_C);
        mHost.settle();
        mSerialReader.read(10);
        mHost.settle();
        assertEquals(asList("Toast write" + TAG_C + " success", "readResult([])",
                "readResult([" + TAG_C + ", " + TAG_A + ", " + TAG_B + "])",
                "readResult([" + TAG_C + ", " + TAG_A + ", " + TAG_B + "])"), mHost.seen);
    }

    @Test
    public void disconnectLeavesNoReader() {
        connect();
        mSerialReader.disconnect();
        mHost.settle();
        mSerialReader.read(10);
        mSerialReader.readPowerSet(30);
        mSerialReader.write(TAG_B, TAG_C);
        // After disconnect, read, readPowerSet and write each report connectResult(false) at once.
        assertEquals(asList("disconnectResult(true)", "connectResult(false)", "connectResult(false)",
                "connectResult(false)"), mHost.seen);
    }

    @Test
    public void convertsHexToBytes() {
        // Two hex digits give one byte, in either case: "0a1B" gives 0x0A, 0x1B. Null and empty
        // give null rather than an empty array.
        assertArrayEquals(new byte[] {0x0A, 0x1B}, mSerialReader.hexStringToBytes("0a1B"));
        assertNull(mSerialReader.hexStringToBytes(null));
        assertNull(mSerialReader.hexStringToBytes(""));
    }
}
