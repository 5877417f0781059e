package com.gamepad.link.event;

/**
 * A controller button went down or up.
 */
public final class ButtonEvent {
    private int buttonId;

    public ButtonEvent(int buttonId) {
        this.buttonId = buttonId;
    }

    public int getButtonId() {
        return buttonId;
    }
}
