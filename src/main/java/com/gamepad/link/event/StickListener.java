package com.gamepad.link.event;

/**
 * Receives controller stick positions.
 */
public interface StickListener {
    public void onStickEvent(StickEvent event);
}
