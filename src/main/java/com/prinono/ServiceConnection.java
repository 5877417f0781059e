package com.prinono;

import com.gamepad.link.event.BatteryEvent;
import com.gamepad.link.event.ButtonEvent;
import com.gamepad.link.event.ButtonListener;
import com.gamepad.link.event.StatusEvent;
import com.gamepad.link.event.StatusListener;
import com.gamepad.link.event.StickEvent;
import com.gamepad.link.event.StickListener;
import com.prinono.device.Record;

import java.io.IOException;
import java.util.Vector;

/**
 * One controller link: connects a Record through a MessageReader and turns what the reader
 * decodes into events for the registered listeners. Listeners are called on the reader thread.
 */
public final class ServiceConnection {
    private int id;
    private MessageReader reader;
    private PacketConnection connection;
    /**
     * Set by close, so the end of the link is reported as asked for rather than lost.
     */
    private volatile boolean closing;
    private Vector statusListeners = new Vector();
    private Vector buttonListeners = new Vector();
    private Vector stickListeners = new Vector();

    /**
     * @param id the controller slot; remembered controllers are kept under it
     */
    public ServiceConnection(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static String getVersion() {
        return "1.0";
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.addElement(listener);
    }

    public void addButtonListener(ButtonListener listener) {
        buttonListeners.addElement(listener);
    }

    public void addJoystickListener(StickListener listener) {
        stickListeners.addElement(listener);
    }

    /**
     * Opens the link to the given controller and blocks until it has loaded or failed. Any
     * earlier link is closed first.
     * 
     * @throws IOException when the channel could not be opened
     * @throws SecurityException when the channel was not allowed
     */
    public void connect(Record record) throws IOException {
        close();
        closing = false;
        MessageReader newReader = new MessageReader(this, record);
        reader = newReader;
        newReader.start();
        try {
            newReader.awaitFinished();
        } catch (InterruptedException ex) {
            newReader.stop();
            return;
        }
        if (!newReader.wasSuccessful()) {
            Throwable error = newReader.getError();
            if (error instanceof SecurityException) {
                throw (SecurityException) error;
            }
            if (error instanceof IOException) {
                throw (IOException) error;
            }
        }
    }

    /**
     * True while the link is open and has loaded.
     */
    public boolean isConnected() {
        MessageReader current = reader;
        return current != null && current.isReady();
    }

    /**
     * True while a controller is connected: the menus then offer only Disconnect.
     */
    public boolean isControllerConnected() {
        return isConnected();
    }

    /**
     * Closes the link and waits a little for the reader to end, so its closed event comes first.
     */
    public void close() throws IOException {
        MessageReader current = reader;
        if (current == null) {
            return;
        }
        closing = true;
        current.stop();
        try {
            current.waitFor(2000);
        } catch (InterruptedException ex) {
            // stop waiting
        }
    }

    public void disconnect() throws IOException {
        close();
    }

    void buttonPressed(int code) {
        ButtonEvent event = new ButtonEvent(getButtonId(code));
        for (int i = 0; i < buttonListeners.size(); i++) {
            ((ButtonListener) buttonListeners.elementAt(i)).onButtonPressEvent(event);
        }
    }

    void buttonReleased(int code) {
        ButtonEvent event = new ButtonEvent(getButtonId(code));
        for (int i = 0; i < buttonListeners.size(); i++) {
            ((ButtonListener) buttonListeners.elementAt(i)).onButtonReleaseEvent(event);
        }
    }

    /**
     * The button id is the index whose code the controller described while loading; an unknown
     * code is its own id.
     */
    private int getButtonId(int code) {
        PacketConnection current = connection;
        if (current != null) {
            for (int i = 0; i < current.getItemCount(); i++) {
                if (current.getCode(i) == code) {
                    return i;
                }
            }
        }
        return code;
    }

    void stickMoved(byte stickId, int x, int y, int minX, int maxX, int minY, int maxY) {
        StickEvent event = new StickEvent(x, y, minX, maxX, minY, maxY);
        for (int i = 0; i < stickListeners.size(); i++) {
            ((StickListener) stickListeners.elementAt(i)).onStickEvent(event);
        }
    }

    /**
     * Battery report; the critical level lies halfway between the minimum and the warning level.
     */
    void batteryChanged(int level, int max, int warning, int min) {
        BatteryEvent event = new BatteryEvent(level, warning, (min + warning) / 2);
        for (int i = 0; i < statusListeners.size(); i++) {
            ((StatusListener) statusListeners.elementAt(i)).onBatteryChanged(event);
        }
    }

    void setConnection(PacketConnection connection) {
        this.connection = connection;
    }

    void connectionReady(PacketConnection connection) {
        for (int i = 0; i < statusListeners.size(); i++) {
            ((StatusListener) statusListeners.elementAt(i)).onConnected();
        }
    }

    void connectionClosed() {
        StatusEvent event = new StatusEvent(!closing);
        for (int i = 0; i < statusListeners.size(); i++) {
            ((StatusListener) statusListeners.elementAt(i)).onStatus(event);
        }
    }
}
