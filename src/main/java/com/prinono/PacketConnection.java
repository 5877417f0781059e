package com.prinono;

/**
 * The controller description received while the link loads: buttons (code and name per
 * index), stick range and battery limits.
 */
final class PacketConnection {
    private int itemCount;
    private int[] codes = new int[0];
    private String[] names = new String[0];
    private int stickMin;
    private int stickMax;
    private int maximum;
    private int minimum;
    private int warningLevel;

    int getItemCount() {
        return itemCount;
    }

    void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        codes = new int[itemCount < 0 ? 0 : itemCount];
        names = new String[codes.length];
    }

    int getCode(int index) {
        return codes[index];
    }

    void setCode(int index, int code) {
        codes[index] = code;
    }

    void setName(int index, String name) {
        names[index] = name;
    }

    /** Stick raw range, low end. */
    int getStickMin() {
        return stickMin;
    }

    void setStickMin(int stickMin) {
        this.stickMin = stickMin;
    }

    /** Stick raw range, high end. */
    int getStickMax() {
        return stickMax;
    }

    void setStickMax(int stickMax) {
        this.stickMax = stickMax;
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
    int getWarningLevel() {
        return warningLevel;
    }

    void setWarningLevel(int warningLevel) {
        this.warningLevel = warningLevel;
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
