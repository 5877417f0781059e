package com.gamepad.link.event;

/**
 * Receives the link state of a controller: ready, closed, battery level.
 */
public interface StatusListener {
    public void onConnected();

    public void onStatus(StatusEvent event);

    public void onBatteryChanged(BatteryEvent event);
}
