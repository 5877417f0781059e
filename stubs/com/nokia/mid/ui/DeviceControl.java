package com.nokia.mid.ui;

/**
 * Plain stand-in for the Nokia UI API's DeviceControl (the phone's backlight), which no served
 * package provides. There is no backlight to drive here, so setLights does nothing.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
