package com.ixtatec.fastfurious63d;

/**
 * One curve point of a BezierTrack: a time in ms and a value.
 */
final class BezPoint {

    public int time;
    public int value;

    BezPoint(int time, int value) {
        this.time = time;
        this.value = value;
    }
}
