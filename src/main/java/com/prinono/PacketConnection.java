package com.prinono;

/**
 * The controller description received while the link loads: buttons (code and name per
 * index), stick range and battery limits.
 */
final class PacketConnection {
    private int itemCount;
    private int[] states = new int[0];
    private String[] names = new String[0];
    private int maxDevices;
    private int maxChannels;
    private int maximum;
    private int minimum;
    private int current;

    int getItemCount() {
        return itemCount;
    }

    void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        states = new int[itemCount < 0 ? 0 : itemCount];
        names = new String[states.length];
    }

    int getState(int index) {
        return states[index];
    }

    void setState(int index, int state) {
        states[index] = state;
    }

    void setName(int index, String name) {
        names[index] = name;
    }

    /** Stick raw range, low end. */
    int getMaxDevices() {
        return maxDevices;
    }

    void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    /** Stick raw range, high end. */
    int getMaxChannels() {
        return maxChannels;
    }

    void setMaxChannels(int maxChannels) {
        this.maxChannels = maxChannels;
    }

    /** Battery maximum. */
    int getMaximum() {
        return maximum;
    }

    void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /** Battery minimum. */
    int getMinimum() {
        return minimum;
    }

    void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    /** Battery warning level. */
    int getCurrent() {
        return current;
    }

    void setCurrent(int current) {
        this.current = current;
    }

    /**
     * Complete when there is at least one button and every button has a name.
     */
    boolean isComplete() {
        if (itemCount <= 0) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                return false;
            }
        }
        return true;
    }
}
