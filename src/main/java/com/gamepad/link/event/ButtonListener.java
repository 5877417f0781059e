package com.gamepad.link.event;

/**
 * Receives controller button presses and releases.
 */
public interface ButtonListener {
    public void onButtonPressEvent(ButtonEvent event);

    public void onButtonReleaseEvent(ButtonEvent event);
}
