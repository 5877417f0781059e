package com.gamepad.link.event;

/**
 * The controller link has closed.
 */
public final class StatusEvent {
    private boolean error;

    /**
     * @param error true when the link was lost, false when its close was asked for
     */
    public StatusEvent(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
