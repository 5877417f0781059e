package com.prinono.device;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;

/**
 * One remote controller and its L2CAP data channel.
 */
public final class Record {
    private String address;
    private String name;
    private String url;
    private volatile L2CAPConnection channel;
    private byte[] payload;

    /**
     * @param address the Bluetooth address
     * @param name the name shown to the user
     * @param url the btl2cap URL of the controller's data channel
     */
    public Record(String address, String name, String url) {
        this.address = address;
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getAddress() throws IOException {
        return address;
    }

    public String getUrl() {
        return url;
    }

    public void open() throws IOException {
        channel = (L2CAPConnection) Connector.open(url);
    }

    public boolean isOpen() {
        return channel != null;
    }

    /**
     * Closing also ends a read waiting on the channel.
     */
    public void close() throws IOException {
        L2CAPConnection open = channel;
        channel = null;
        if (open != null) {
            open.close();
        }
    }

    /**
     * Blocks for one packet. The result holds the packet length at byte 0 and the packet from
     * byte 1; buf is reused when it is big enough.
     * 
     * @return the packet, or null when the channel is closed or the packet is longer than 127
     * bytes
     * @throws IOException when the link is lost
     */
    public byte[] read(byte[] buf) throws IOException {
        L2CAPConnection open = channel;
        if (open == null) {
            return null;
        }
        if (payload == null || payload.length < open.getReceiveMTU()) {
            payload = new byte[open.getReceiveMTU()];
        }
        int length = open.receive(payload);
        if (length > 127) {
            return null;
        }
        if (buf == null || buf.length < length + 1) {
            buf = new byte[length + 1];
        }
        buf[0] = (byte) length;
        System.arraycopy(payload, 0, buf, 1, length);
        return buf;
    }
}
