/*
 * Keeps the controller settings as one record in an RMS record store: a flag, a map from slot id
 * to Record, and a list of known Records with no two sharing an address. load builds a config from
 * record 1. setStored and setDevice change memory, then save rewrites the whole record from the
 * current fields.
 */
package com.prinono.config;

import com.prinono.device.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The remembered controllers and the remember flag, kept in a record store. Every change is
 * saved at once.
 */
public final class AppConfig {
    /**
     * load and save both open this store and create it if it is absent.
     */
    private static final String STORE_NAME = "ControllerConfig";

    /**
     * Stays true when nothing has been saved yet.
     */
    private boolean stored = true;
    /** Controller slot id (Integer) to its Record. */
    private Hashtable slots = new Hashtable();
    /**
     * Known controllers in the order they were added.
     */
    private Vector devices = new Vector();

    /**
     * @return the saved settings, or null when there is no record store to keep them in
     */
    public static AppConfig load(MIDlet midlet) {
        AppConfig config = new AppConfig();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // The settings live in record 1 only; an empty store keeps the defaults.
                if (store.getNumRecords() > 0) {
                    config.read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
                }
            } finally {
                // Closed in finally, so a failed read still releases the store.
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            return null;
        } catch (IOException ex) {
            // unreadable settings: start from the defaults
        }
        // After an IOException the config keeps whatever read had filled in before the failure,
        // with defaults for the rest.
        return config;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
        save();
    }

    public Record getDevice(int id) {
        // The id is boxed because Hashtable keys are objects; equal values find the same entry.
        return (Record) slots.get(new Integer(id));
    }

    /**
     * Remembers record for slot id and adds it to the saved controllers unless one with its
     * address is there already.
     */
    public void setDevice(int id, Record record) {
        // A slot holds its latest Record, replacing any earlier one for the same id.
        slots.put(new Integer(id), record);
        if (indexOf(record) < 0) {
            devices.addElement(record);
        }
        save();
    }

    /**
     * Returns the list object itself, so callers see later additions.
     */
    public Vector getDevices() {
        return devices;
    }

    private int indexOf(Record record) {
        for (int i = 0; i < devices.size(); i++) {
            try {
                // Addresses match ignoring case. A Record whose getAddress throws is skipped, not
                // counted as a match.
                if (((Record) devices.elementAt(i)).getAddress().equalsIgnoreCase(record.getAddress())) {
                    return i;
                }
            } catch (IOException ex) {
                // not comparable
            }
        }
        return -1;
    }

    /**
     * Follows the layout save writes: flag, slot count, then an id and a Record per slot, then the
     * device count and its Records.
     */
    private void read(DataInputStream in) throws IOException {
        stored = in.readBoolean();
        // A count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; n--) {
            int id = in.readInt();
            slots.put(new Integer(id), readRecord(in));
        }
        for (int n = in.readInt(); n > 0; n--) {
            devices.addElement(readRecord(in));
        }
    }

    /**
     * Three UTF strings in the order address, name, url; writeRecord must keep the same order.
     */
    private static Record readRecord(DataInputStream in) throws IOException {
        String address = in.readUTF();
        String name = in.readUTF();
        return new Record(address, name, in.readUTF());
    }

    private static void writeRecord(DataOutputStream out, Record record) throws IOException {
        out.writeUTF(record.getAddress());
        out.writeUTF(record.getName());
        out.writeUTF(record.getUrl());
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(stored);
            out.writeInt(slots.size());
            // Hashtable order is unspecified, but each id is written next to its Record, so read
            // rebuilds the same map.
            for (Enumeration e = slots.keys(); e.hasMoreElements();) {
                Integer id = (Integer) e.nextElement();
                out.writeInt(id.intValue());
                writeRecord(out, (Record) slots.get(id));
            }
            out.writeInt(devices.size());
            for (int i = 0; i < devices.size(); i++) {
                writeRecord(out, (Record) devices.elementAt(i));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // Once record 1 exists it is overwritten; otherwise addRecord creates the store's
                // first record.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // kept in memory only
        }
    }
}
