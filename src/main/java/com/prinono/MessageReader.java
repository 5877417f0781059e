package com.prinono;

import com.prinono.device.Record;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MessageReader reads messages from the Link in a separate thread.
 *
 */
final class MessageReader implements Runnable {
    private PacketConnection connection;
    private Record device;
    private ServiceConnection listener;
    /**
     * Set once by finish. Until then only packet types 3, 4 and 5 are handled.
     */
    private volatile boolean finished;
    /**
     * Outcome passed to the first finish call. It only has meaning once finished is true.
     */
    private volatile boolean success;

    /**
     * Guards finish and is what awaitFinished waits on.
     */
    private Object lock = new Object();
    private Thread thread;
    /**
     * Cleared by stop. The read loop and the open error handling check it to tell a requested stop
     * from a failure.
     */
    private volatile boolean running = true;
    private byte[] inBuffer;
    /**
     * This buffer only grows, so bytes past packetLength may be left over from an earlier packet.
     * Every check uses packetLength, not packet.length.
     */
    private byte[] packet;
    private int packetLength;
    private short[] lastState;
    private short[] state;

    // Use Timer to detect timeout
    private Timer timer;

    private Throwable error = null;

    /**
     * Constructs a new MessageReader.
     * 
     * @param listener the ServiceConnection that will be notified of received
     * messages
     * 
     * @param device the Record the Link messages will be retrieved from.
     */
    public MessageReader(ServiceConnection listener, Record device) {
        this.listener = listener;
        this.thread = new Thread(this);
        this.device = device;

        // Six slots, one per state byte at packet offsets 2 to 7. The value 254 (0xFE) marks an
        // empty slot and ends the scan in the state handling, so both lists start empty.
        lastState = new short[6];
        state = new short[6];
        for (int i = 0; i < lastState.length; i++) {
            lastState[i] = 254;
            state[i] = 254;
        }

        connection = new PacketConnection();
    }

    /**
     * Checks if the MessageReader is ready to read: the Record is open and
     * the link has been loaded successfully.
     * 
     * @return true if the MessageReader is ready to read; false if not
     */
    public final boolean isReady() {
        if (device != null && device.isOpen() && success) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts reading messages in a separate Thread.
     * 
     * @see Thread#start()
     */
    public final void start() {
        timer = new Timer();
        thread.start();
    }

    /**
     * Stops the message reader.
     * 
     * @throws IOException on I/O errors
     * @see MessageReader
     */
    public final void stop() throws IOException {
        // Cleared before closing, so a read that fails because of the close is treated as a
        // requested stop and not handled a second time.
        running = false;
        device.close();
    }

    /**
     * Stops the current MessageReader thread, ignoring possible IO Exceptions
     * and printing stack trace instead.
     */
    private void stopSilently() {
        try {
            stop();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Waits for the current MessageReader thread to terminate, the given amount
     * of milliseconds at most.
     * 
     * @param msToWait maximum time to wait in milliseconds.
     * @throws InterruptedException if another thread has interrupted the
     * current thread.
     * 
     * @see Thread#join(long)
     */
    public final void waitFor(long msToWait) throws InterruptedException {
        // Polls every 250 ms, so the wait is rounded up to a multiple of 250; for example, 600
        // waits 750.
        long timeWaited = 0;
        while (timeWaited < msToWait && thread.isAlive()) {
            Thread.sleep(250);
            timeWaited += 250;
        }
    }

    public final Throwable getError() {
        return error;
    }

    /**
     * Internal implementation of the read loop.
     * 
     * @see Runnable#run()
     */
    public final void run() {
        int result;
        // Cleared on each run and set only when opening the device fails.
        error = null;

        try {
            device.open();
        } catch (SecurityException ex) {
            error = ex;
            // A security failure is always recorded. The stop leaves running false, so the loop is
            // skipped and finish(false) runs at the end.
            stopSilently();
        } catch (IOException ex) {
            // An IOException after a stop was requested is not reported as an error.
            if (running) {
                error = ex;
                stopSilently();
            }
        }

        if (running) {
            // set timeout
            TimeoutTask timeoutTask = new TimeoutTask();
            // If loading has not finished after 15000 ms, TimeoutTask stops the reader, which ends
            // the loop and leads to finish(false).
            this.timer.schedule(timeoutTask, 15000);
        }

        while (running) {
            result = readPacket();
            switch (result) {
            case 0:
                break; // success
            // Both -1 (nothing read or bad length) and -2 (read error) end the reader; continue
            // then leaves the loop because running is false.
            case -1:
                if (running) {
                    stopSilently();
                }
                continue;
            case -2:
                if (running) {
                    stopSilently();
                }
                continue;
            // readPacket returns only 0, -1 or -2, so any other value is a programming error.
            default:
                if (running) {
                    stopSilently();
                }
                throw new IllegalStateException();
            }

            // Only packets whose first byte is 0xA1 are handled. Byte 1 is the message type.
            if (packetLength == 0 || packet[0] != (byte) 0xA1) {
                continue;
            }

            // Until loading finishes, only the loading types 3, 4 and 5 are read. After a failed
            // load, every packet is dropped until the reader stops.
            if (finished == false) {
                // link not loaded, only recognize these:
                switch (packet[1]) {
                case 3:
                case 4:
                case 5:
                    break;
                default: // ignore rest
                    continue;
                }
            } else if (success == false) {
                // not successful, don't read any further
                continue;
            }

            // link is loaded, read message

            switch (packet[1]) {
            case 3: {
                // Byte 12 holds the string length and the string starts at byte 13. The string
                // must fit within packetLength.
                if (packetLength < 45) {
                    continue;
                }
                int textLength = readUByte(packet, 12);
                if (13 + textLength > packetLength) {
                    continue;
                }
                readString(packet, 13, textLength);
                break;
            }

            case 4: {
                if (packetLength < 37) {
                    continue;
                }
                // Layout: index at byte 2, state at byte 3, name length at byte 4, name from byte
                // 5. Entries at or past the item count set by type 5, parameter type 1, are
                // dropped.
                short index = readUByte(packet, 2);
                short itemCode = readUByte(packet, 3);
                int length = readUByte(packet, 4);
                if (5 + length > packetLength) {
                    continue;
                }
                String name = readString(packet, 5, length);
                if (index < connection.getItemCount()) {
                    connection.setCode(index, itemCode);
                    connection.setName(index, name);
                }
                break;
            }

            case 5: {
                if (packetLength < 7) {
                    continue;
                }
                // Byte 2 is the parameter type, read as a signed byte, so 0xFF arrives as -1.
                // Bytes 3 to 6 are a big-endian int.
                byte type = packet[2];
                int parameter = readInt(packet, 3);

                switch (type) {
                case 1:
                    connection.setItemCount(parameter);
                    break;
                case 2:
                    connection.setStickMin(parameter);
                    break;
                case 3:
                    connection.setStickMax(parameter);
                    break;
                case 14:
                    connection.setMaximum(parameter);
                    break;
                case 15:
                    connection.setMinimum(parameter);
                    break;
                case 16:
                    connection.setWarningLevel(parameter);
                    break;
                // Type -1 ends loading, and it succeeds only if connection.isComplete() is true.
                // Only the first end marker counts.
                case -1:
                    if (finished == false) {
                        finish(connection.isComplete());
                    }
                    break;
                default:
                    break;
                }
                break;
            }

            case 7: {
                if (packetLength < 8) {
                    continue;
                }
                int slot = 0;

                for (int i = 2; i < 8; i++) {
                    state[slot] = readUByte(packet, i);
                    slot++;
                }
                // process state reading
                int j = 0;
                // Merges the new list with the previous one, stepping through both up to the first
                // 0xFE or 0xFF, so the values are expected in ascending order. Example: last {3,
                // 7, FE...} and now {3, 5, FE...}. 3 matches, 5 < 7 gives buttonPressed(5), and the tail
                // loop below gives buttonReleased(7).
                for (int i = 0; i < state.length && state[i] != 0xFE
                        && state[i] != 0xFF; i++) {
                    if (j < lastState.length && state[i] == lastState[j]) {
                        // This button was in most recent packet
                        j++;
                    } else if (j == lastState.length || state[i] < lastState[j]) {
                        // Send as a button press
                        // This is a new button
                        listener.buttonPressed(state[i]);
                    } else {
                        // Send as a button release - we have a button in the last
                        // packet that's not in this one
                        listener.buttonReleased(lastState[j]);
                        j++; // ignore the old value
                        i--; // retry examining this state value
                    }
                }

                // If we had more last packet values than this packet, fill
                // them out as off values
                for (int blank = j; blank < lastState.length
                        && lastState[blank] != 0xFE && lastState[blank] != 0xFF; blank++) {
                    listener.buttonReleased(lastState[blank]);
                }

                // Remember this state for later
                for (int i = 0; i < lastState.length; i++) {
                    lastState[i] = state[i];
                }

                break;
            }

            case 8: {
                if (packetLength < 5) {
                    continue;
                }
                byte stickId;
                // The low 7 bits of byte 2 are the stick id and the top bit is dropped. Types 8, 9
                // and 10 differ only in the width of the two values that follow: signed bytes,
                // 16-bit, and 32-bit.
                stickId = (byte) (packet[2] & 0x7F);
                listener.stickMoved(
                        stickId,
                        packet[3],
                        packet[4],
                        connection.getStickMin(), connection.getStickMax(), connection
                                .getStickMin(), connection.getStickMax());
                break;
            }

            case 9: {
                if (packetLength < 7) {
                    continue;
                }
                byte stickId;
                stickId = (byte) (packet[2] & 0x7F);
                listener.stickMoved(
                        stickId,
                        readUShort(packet, 3),
                        readUShort(packet, 5),
                        connection.getStickMin(), connection.getStickMax(), connection.getStickMin(),
                        connection.getStickMax());
                break;
            }

            case 10: {
                if (packetLength < 11) {
                    continue;
                }
                byte stickId;
                int x;
                int y;
                stickId = (byte) (packet[2] & 0x7F);
                x = readInt(packet, 3);
                y = readInt(packet, 7);
                listener.stickMoved(
                        stickId,
                        x, y,
                        connection.getStickMin(), connection.getStickMax(), connection.getStickMin(),
                        connection.getStickMax());
                break;
            }

            case 17: {
                if (packetLength < 4) {
                    continue;
                }
                int level;
                int maxLevel;
                int warningLevel;
                int minLevel;
                // unsigned 16-bit value, big-endian
                level = (packet[3] & 0xFF) + ((packet[2] & 0xFF) << 8);
                maxLevel = connection.getMaximum();
                warningLevel = connection.getWarningLevel();
                minLevel = connection.getMinimum();
                // Clamped to the limits received during loading. For example, bytes 0x01 0x02 give
                // 258, which becomes the maximum if the maximum is 200.
                if (level < minLevel) {
                    level = minLevel;
                } else if (level > maxLevel) {
                    level = maxLevel;
                }
                listener.batteryChanged(level, maxLevel,
                        warningLevel, minLevel);
                break;
            }
            }
        }
        // The timeout is no longer needed; cancelling ends the timer's thread.
        timer.cancel();
        // A successful connection is reported closed. If loading never finished, finish(false)
        // releases any thread in awaitFinished.
        if (finished) {
            if (success) {
                listener.connectionClosed();
            }
        } else {
            finish(false);
        }
    }

    /**
     * Read one packet from the link if possible.
     * 
     * @return -2: throws IOException, -1: nothing read or invalid length,
     * 0: read OK
     */
    private int readPacket() {
        try {
            inBuffer = device.read(inBuffer);
        } catch (IOException ex) {
            return -2;
        }
        if (inBuffer == null) {
            return -1;
        }

        // Calculate packet length
        packetLength = inBuffer[0];
        // The length byte is signed, so 0x80 or more is negative and rejected. A length larger
        // than the bytes after it is also rejected.
        if (packetLength < 0 || packetLength > inBuffer.length - 1) {
            return -1;
        }

        // Prepare packet
        if (packet == null || packet.length < packetLength) {
            packet = new byte[packetLength];
        }

        for (int i = 0; i < packetLength; i++) {
            packet[i] = inBuffer[i + 1];
        }
        return 0;
    }

    private void finish(boolean success) {
        synchronized (lock) {
            // Only the first call counts, whether it comes from the end marker or from the end of
            // run.
            if (finished) {
                return;
            }
            finished = true;
            this.success = success;
            if (success) {
                listener.setConnection(connection);
                listener.connectionReady(connection);
            }
            // Wakes every thread in awaitFinished. The listener has already been told by this point.
            lock.notifyAll();
        }
    }

    public final void awaitFinished() throws InterruptedException {
        // Rechecks the flag because wait can return without finish having run.
        synchronized (lock) {
            while (finished == false) {
                lock.wait();
            }
        }
    }

    public final boolean wasSuccessful() {
        return success;
    }

    // static read methods

    private static short readUByte(byte[] buffer, int offset) {
        return (short) (buffer[offset] & 0xFF);
    }

    private static short readUShort(byte[] buffer, int offset) {
        // Big-endian. As a short, values of 0x8000 and above come back negative; for example, 0xFF
        // 0xFF gives -1.
        return (short) (0 + ((buffer[offset] & 0xFF) << 8) + (buffer[offset + 1] & 0xFF));
    }

    private static int readInt(byte[] buffer, int offset) {
        // Big-endian; for example, 00 00 01 02 gives 258. A top byte of 0x80 or more gives a
        // negative int.
        int i = 0;
        i += (buffer[offset] & 0xFF) << 24;
        i += (buffer[offset + 1] & 0xFF) << 16;
        i += (buffer[offset + 2] & 0xFF) << 8;
        i += (buffer[offset + 3] & 0xFF);
        return i;
    }

    private static String readString(byte[] buffer, int offset, int length) {
        try {
            // Every Java platform supports UTF-8, so the null branch is not reached in practice.
            return new String(buffer, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * Stops the reader if the link has not finished loading when it runs.
     */
    private final class TimeoutTask extends TimerTask {
        public void run() {
            // Does nothing if loading finished in time. Stopping here makes run end with
            // finish(false).
            if (!finished) {
                stopSilently();
            }
        }
    }
}
