/*
 * Drives a ServiceConnection through Record.connect against an emulated L2CAP server and checks
 * the events its listeners receive. setUp starts that server once per class. The server's thread
 * puts the service URL into the shared accepted queue first, then each connection it accepts. open
 * runs connect on its own thread while the test thread takes the next accepted connection as
 * remote and sends hex packets to it. The Listener turns callbacks into strings in heard, and
 * expect compares and clears that list, so each test must expect every event it causes before its
 * next check.
 */
package com.prinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gamepad.link.event.BatteryEvent;
import com.gamepad.link.event.ButtonEvent;
import com.gamepad.link.event.ButtonListener;
import com.gamepad.link.event.StatusEvent;
import com.gamepad.link.event.StatusListener;
import com.gamepad.link.event.StickEvent;
import com.gamepad.link.event.StickListener;
import com.ixtatec.controller.ControllerRig;
import com.prinono.device.Record;

import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MessageReader's packet rules, through ServiceConnection and Record over an emulated L2CAP
 * link whose far end sends the packets written here (hex; "/n" zero-pads to n bytes).
 */
public class MessageReaderTest {
    /** Two buttons (codes 3 and 7), stick -128..127, battery 100..200 with a warning at 150. */
    private static final String[] DESCRIPTION = { "a1 05 01 00000002", "a1 05 02 ffffff80", "a1 05 03 0000007f",
            "a1 05 0e 000000c8", "a1 05 0f 00000064", "a1 05 10 00000096", "a1 04 00 03 01 41/37",
            "a1 04 01 07 01 42/37" };
    private static final String END = "a1 05 ff 00000000";
    /**
     * Holds the URL String first and L2CAPConnection objects after it, hence the Object type.
     */
    private static final LinkedBlockingQueue<Object> accepted = new LinkedBlockingQueue<Object>();
    private static String url;

    /**
     * Filled by listener callbacks and by the connect thread in open; expect also locks it to
     * compare and clear in one step.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * JUnit makes a new instance for each test method, so each test starts with a fresh link and
     * listener.
     */
    private final ServiceConnection link = new ServiceConnection(2);
    private L2CAPConnection remote;

    @BeforeClass
    public static void setUp() throws Exception {
        ControllerRig.start();
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                L2CAPConnectionNotifier server = (L2CAPConnectionNotifier) Connector
                        .open("btl2cap://localhost:102030405060708090A0B0C0D0E0F010;ReceiveMTU=672;TransmitMTU=672");
                // Security 0 asks for no authentication or encryption; false lets this side
                // connect without being master.
                accepted.put(LocalDevice.getLocalDevice().getRecord(server).getConnectionURL(0, false));
                while (true) {
                    accepted.put(server.acceptAndOpen());
                }
            } catch (Exception e) {
                // the run ends
            }
        });
        // Blocks until the server has published its URL, so no test connects before the notifier
        // exists.
        url = (String) accepted.take();
    }

    public MessageReaderTest() {
        Listener l = new Listener();
        link.addStatusListener(l);
        link.addButtonListener(l);
        link.addJoystickListener(l);
    }

    @Test
    public void loadsOnlyACompleteDescription() throws Exception {
        // Only the button count and button 0's entry come before END; the stick, battery and
        // button 1 entries are missing, so the link must stay unconnected.
        open(DESCRIPTION[0], DESCRIPTION[6], END);
        assertFalse(link.isConnected());
        remote.close();
        // Reports before the end of the description are dropped.
        String[] early = Arrays.copyOf(DESCRIPTION, 10);
        // A pressed-set report with code 3, sent before END; since only "connected" is expected,
        // it must cause no press.
        early[8] = "a1 07 03 fe fe fe fe fe";
        early[9] = END;
        open(early);
        assertTrue(link.isConnected());
        expect("connected");
        link.close();
    }

    @Test
    public void reportsBecomeEvents() throws Exception {
        openLoaded();
        // The pressed set is compared with the last one: {3,7} then {3,5} is 5 on and 7 off.
        send("a1 07 03 07 fe fe fe fe", "a1 07 03 05 fe fe fe fe", "a1 07 fe fe fe fe fe fe");
        // Codes 3 and 7 belong to buttons 0 and 1 in the description; code 5 has no entry and is
        // reported under the code itself.
        expect("press 0", "press 1", "press 5", "release 1", "release 0", "release 5");
        // Too short, or not an input report: ignored.
        send("a1 07 03 fe fe fe fe", "a2 07 03 fe fe fe fe fe", "a1 08 00 7f", "a1 11 00");
        // Sticks as 8-, 16- and 32-bit values; battery clamped to 100..200, critical halfway to 150.
        send("a1 08 00 7f 80", "a1 09 00 0000 ff80", "a1 0a 00 0000007f ffffff80", "a1 11 01 2c", "a1 11 00 0a");
        // Trace: the raw stick range -128..127 maps onto -100..100, so 0x7f gives 100 and 0x80,
        // 0xff80 or 0xffffff80 gives -100; battery 0x012c = 300 clamps to 200 and 0x0a = 10 to
        // 100, with warning 150 and critical 125.
        expect("stick 100,-100", "stick 0,-100", "stick 100,-100", "battery 200 150 125", "battery 100 150 125");
        link.close();
    }

    @Test
    public void lostLinkIsAnErrorClosedLinkIsNot() throws Exception {
        openLoaded();
        remote.close();
        expect("status true");
        assertFalse(link.isConnected());
        // Reconnecting after the loss shows the same ServiceConnection can be used again.
        openLoaded();
        link.close();
        expect("status false");
    }

    private void openLoaded() throws Exception {
        String[] all = Arrays.copyOf(DESCRIPTION, DESCRIPTION.length + 1);
        all[DESCRIPTION.length] = END;
        open(all);
        expect("connected");
    }

    /** Connects while the far end sends these packets; returns when connect has returned. */
    private void open(String... packets) throws Exception {
        // connect returns only after the far end has sent the packets, so it cannot run on the
        // test thread; an IOException lands in heard, where the next expect reports it.
        Thread connect = new Thread(() -> {
            try {
                link.connect(new Record("0", "raw", url));
            } catch (IOException e) {
                heard.add("error " + e);
            }
        });
        connect.start();
        // The timed poll fails the test instead of hanging when connect never reaches the server.
        remote = (L2CAPConnection) accepted.poll(10, TimeUnit.SECONDS);
        assertNotNull("no link from " + url, remote);
        send(packets);
        // The bounded join lets open return after 5 s even if connect is still blocked.
        connect.join(5000);
    }

    private void send(String... packets) throws IOException {
        for (String p : packets) {
            String[] parts = p.replace(" ", "").split("/");
            // Example: "a1 04 00 03 01 41/37" has 12 hex digits, so 6 bytes fill an array of 37
            // and the rest stay zero; without a slash the array is the hex length halved.
            byte[] b = new byte[parts.length > 1 ? Integer.parseInt(parts[1]) : parts[0].length() / 2];
            for (int i = 0; i < parts[0].length() / 2; i++) {
                b[i] = (byte) Integer.parseInt(parts[0].substring(2 * i, 2 * i + 2), 16);
            }
            remote.send(b);
        }
    }

    private void expect(String... events) throws InterruptedException {
        // Waits up to 50 × 100 ms = 5 s for enough events, then 100 ms more so that extra events
        // also show up in the comparison.
        for (int i = 0; i < 50 && heard.size() < events.length; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        // Holding the lock stops a callback from adding an event between the copy and the clear,
        // where it would be lost.
        synchronized (heard) {
            assertEquals(Arrays.asList(events), new ArrayList<String>(heard));
            heard.clear();
        }
    }

    private final class Listener implements StatusListener, ButtonListener, StickListener {
        public void onConnected() {
            heard.add("connected");
        }

        public void onStatus(StatusEvent event) {
            heard.add("status " + event.isError());
        }

        public void onBatteryChanged(BatteryEvent e) {
            heard.add("battery " + e.getLevel() + " " + e.getWarningLevel() + " " + e.getCriticalLevel());
        }

        public void onButtonPressEvent(ButtonEvent event) {
            heard.add("press " + event.getButtonId());
        }

        public void onButtonReleaseEvent(ButtonEvent event) {
            heard.add("release " + event.getButtonId());
        }

        public void onStickEvent(StickEvent e) {
            heard.add("stick " + e.getScaledX(-100, 100) + "," + e.getScaledY(-100, 100));
        }
    }

    @Test
    public void sixHeldButtonsThenAHigherOne() throws Exception {
        openLoaded();
        send("a1 07 0a 0b 0c 0d 0e 0f", "a1 07 0a 0b 0c 0d 0e 10");
        // Codes 10 to 15 fill all six set slots; replacing 15 by 16 in the second report releases
        // 15 and presses 16, none of them having a button entry.
        expect("press 10", "press 11", "press 12", "press 13", "press 14", "press 15", "release 15", "press 16");
        link.close();
    }

    @Test
    public void theReadersTimerEndsWithTheLink() throws Exception {
        // Snapshot of java.util.Timer threads, which are named "Timer-" plus a number, taken
        // before the link exists.
        List<Thread> timers = timers();
        openLoaded();
        link.close();
        expect("status false");
        // Allows up to 2 s for any timer started during the link to end; the check passes only
        // when no new Timer thread remains.
        for (int i = 0; i < 20 && !timers.containsAll(timers()); i++) {
            Thread.sleep(100);
        }
        assertTrue(timers.containsAll(timers()));
    }

    private static List<Thread> timers() {
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        return timers;
    }
}
