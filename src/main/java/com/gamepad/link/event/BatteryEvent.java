package com.gamepad.link.event;

/**
 * A battery report: the level and the levels below which it is low and critical.
 */
public final class BatteryEvent {
    private int level;
    private int warningLevel;
    private int criticalLevel;

    public BatteryEvent(int level, int warningLevel, int criticalLevel) {
        this.level = level;
        this.warningLevel = warningLevel;
        this.criticalLevel = criticalLevel;
    }

    public int getLevel() {
        return level;
    }

    public int getWarningLevel() {
        return warningLevel;
    }

    public int getCriticalLevel() {
        return criticalLevel;
    }
}
