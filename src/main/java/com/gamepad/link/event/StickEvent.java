package com.gamepad.link.event;

/**
 * A stick position; each axis has its own raw range.
 */
public final class StickEvent {
    private int x;
    private int y;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    public StickEvent(int x, int y, int minX, int maxX, int minY, int maxY) {
        this.x = x;
        this.y = y;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Maps x linearly from its raw range to lo..hi.
     */
    public int getScaledX(int lo, int hi) {
        return scale(x, minX, maxX, lo, hi);
    }

    public int getScaledY(int lo, int hi) {
        return scale(y, minY, maxY, lo, hi);
    }

    private static int scale(int value, int min, int max, int lo, int hi) {
        if (max == min) {
            return (lo + hi) / 2;
        }
        return (int) (lo + (long) (value - min) * (hi - lo) / (max - min));
    }
}
