/*
 * Stand-in for the Bluetooth game controller (not product code; it runs on the desktop JVM).
 * It shows up on bluecove's emulated Bluetooth stack (-Dbluecove.stack=emulator, with
 * com.intel.bluetooth.emu.EmuServer running) as a gamepad offering the HID service (0x1124) on
 * L2CAP, accepts the link that com.prinono.device.Record opens, sends its description (packet
 * types 5, 4 and 3, ending with type 5 parameter -1) and then the input reports that
 * com.prinono.MessageReader reads. One command a line on standard input:
 *   press N / release N   button N (0..3) down / up        (type 7: the set of pressed codes)
 *   stick X Y             stick position, raw -128..127    (type 8; 9 or 10 for wider values)
 *   battery V             battery level 0..100, warning below 30 (type 17)
 *   drop                  close the link (the game sees it lost)
 *   quit
 */
package standin.gamepad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class GamepadStandIn implements Runnable {
    static final String URL = "btl2cap://localhost:0000112400001000800000805F9B34FB"
            + ";name=Gamepad;ReceiveMTU=672;TransmitMTU=672";
    private static final String[] NAMES = { "A", "B", "C", "D" };
    /** Codes the pressed-set reports carry; the description ties code CODES[i] to button i. */
    private static final int[] CODES = { 4, 5, 6, 7 };

    private final TreeSet<Integer> pressed = new TreeSet<>();
    private L2CAPConnection link;

    /** Offers the service and serves one link after another. */
    public void run() {
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            L2CAPConnectionNotifier server = (L2CAPConnectionNotifier) Connector.open(URL);
            while (true) {
                L2CAPConnection c = server.acceptAndOpen();
                synchronized (this) {
                    link = c;
                    pressed.clear();
                    describe();
                }
                System.out.println("gamepad: link open");
            }
        } catch (IOException e) {
            System.out.println("gamepad: stopped (" + e.getMessage() + ")");
        }
    }

    /** Runs one command line; throws IOException when there is no link to send on. */
    public synchronized void command(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        if (link == null) {
            throw new IOException("no link");
        }
        switch (w[0]) {
        case "press":
        case "release":
            Integer code = CODES[Integer.parseInt(w[1])];
            if (w[0].equals("press")) {
                pressed.add(code);
            } else {
                pressed.remove(code);
            }
            int[] set = { 7, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE };
            int i = 1;
            for (int c : pressed) {
                set[i++] = c;
            }
            send(0, set, null);
            break;
        case "stick":
            int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]);
            int m = Math.max(Math.abs(x), Math.abs(y));
            if (m < 128) {
                send(0, new int[] { 8, 0, x, y }, null);
            } else if (m < 32768) {
                send(0, new int[] { 9, 0, x >> 8, x, y >> 8, y }, null);
            } else {
                send(0, new int[] { 10, 0, x >> 24, x >> 16, x >> 8, x, y >> 24, y >> 16, y >> 8, y }, null);
            }
            break;
        case "battery":
            int v = Integer.parseInt(w[1]);
            send(0, new int[] { 17, v >> 8, v }, null);
            break;
        case "drop":
            link.close();
            link = null;
            break;
        default:
            throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** The description MessageReader loads: counts and ranges, one entry a button, info, end. */
    private void describe() throws IOException {
        param(1, NAMES.length);
        param(2, -128);
        param(3, 127);
        param(14, 100);
        param(15, 0);
        param(16, 30);
        for (int i = 0; i < NAMES.length; i++) {
            send(37, new int[] { 4, i, CODES[i], NAMES[i].length() }, NAMES[i]);
        }
        String info = "Gamepad stand-in 1.0";
        int[] head = new int[12];
        head[0] = 3;
        head[11] = info.length();
        send(45, head, info);
        param(-1, 0);
    }

    private void param(int type, int value) throws IOException {
        send(0, new int[] { 5, type, value >> 24, value >> 16, value >> 8, value }, null);
    }

    /** One L2CAP packet: 0xA1, the head bytes, then the text, zero-padded to minLength. */
    private void send(int minLength, int[] head, String text) throws IOException {
        byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[Math.max(minLength, 1 + head.length + t.length)];
        p[0] = (byte) 0xA1;
        for (int i = 0; i < head.length; i++) {
            p[1 + i] = (byte) head[i];
        }
        System.arraycopy(t, 0, p, 1 + head.length, t.length);
        link.send(p);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("gamepad: address " + LocalDevice.getLocalDevice().getBluetoothAddress()
                + "; commands: press N, release N, stick X Y, battery V, drop, quit");
        GamepadStandIn pad = new GamepadStandIn();
        new Thread(pad).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            try {
                if (line.trim().length() > 0) {
                    pad.command(line);
                }
            } catch (Exception e) {
                System.out.println("gamepad: " + e.getMessage());
            }
        }
        System.exit(0);
    }
}
