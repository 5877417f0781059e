package com.prinono.device;

import com.i18n.Localization;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * The controller search: a device inquiry, then a service search on each device found for the
 * controller's data channel (the HID service). Only one search runs at a time.
 */
public final class DeviceSearch implements javax.bluetooth.DiscoveryListener {
    private static final UUID SERVICE = new UUID(0x1124);

    private Vector listeners = new Vector();
    private Vector current = new Vector();
    private volatile boolean running;
    private volatile boolean cancelled;
    private DiscoveryAgent agent;
    private volatile int transID = -1;

    /** Guards done, which the Bluetooth callbacks set when an inquiry or service search ends. */
    private Object lock = new Object();
    private boolean done;
    private int inquiryResult;
    private Vector found;
    private ServiceRecord service;

    public void addListener(com.prinono.DiscoveryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * The controllers found by the latest search.
     */
    public Vector getCurrent() {
        return current;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Ends a running search; it returns what it found so far. Does nothing when no search runs.
     */
    public void cancel() {
        cancelled = true;
        DiscoveryAgent searching = agent;
        if (running && searching != null) {
            searching.cancelInquiry(this);
            if (transID >= 0) {
                searching.cancelServiceSearch(transID);
            }
        }
    }

    /**
     * Searches for controllers, blocking until the search ends or is cancelled.
     * 
     * @return the Records found
     * @throws BluetoothStateException when Bluetooth is off or missing
     * @throws IOException when the inquiry fails
     */
    public synchronized Vector search() throws IOException {
        running = true;
        cancelled = false;
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            Vector devices = new Vector();
            found = new Vector();
            done = false;
            if (!cancelled && agent.startInquiry(DiscoveryAgent.GIAC, this)) {
                waitDone();
                if (inquiryResult == INQUIRY_ERROR) {
                    throw new IOException("inquiry failed");
                }
            }
            for (int i = 0; i < found.size() && !cancelled; i++) {
                RemoteDevice device = (RemoteDevice) found.elementAt(i);
                String name = getName(device);
                notifyListeners(Localization.getInstance().get(7, new String[] { name }));
                service = null;
                done = false;
                transID = agent.searchServices(null, new UUID[] { SERVICE }, device, this);
                waitDone();
                transID = -1;
                if (service != null) {
                    devices.addElement(new Record(device.getBluetoothAddress(), name,
                            service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)));
                    notifyListeners(Localization.getInstance().get(6, new String[] { name }));
                }
            }
            current = devices;
            return devices;
        } finally {
            running = false;
        }
    }

    private void waitDone() {
        synchronized (lock) {
            while (!done) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    cancelled = true;
                    return;
                }
            }
        }
    }

    private void setDone() {
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
    }

    private static String getName(RemoteDevice device) {
        try {
            String name = device.getFriendlyName(false);
            if (name != null && name.length() > 0) {
                return name;
            }
        } catch (IOException ex) {
            // the address stands in
        }
        return device.getBluetoothAddress();
    }

    private void notifyListeners(String message) {
        for (int i = 0; i < listeners.size(); i++) {
            ((com.prinono.DiscoveryListener) listeners.elementAt(i)).setMessage(message);
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        if (!found.contains(device)) {
            found.addElement(device);
        }
    }

    public void inquiryCompleted(int discType) {
        inquiryResult = discType;
        setDone();
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        if (records.length > 0) {
            service = records[0];
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        setDone();
    }
}
