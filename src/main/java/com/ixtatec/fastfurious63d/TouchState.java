package com.ixtatec.fastfurious63d;

final class TouchState {

    public short triangleIndex;
    public int x, y, z;

    public TouchState() {
        reset();
    }

    /**
     * triangleIndex -1 marks no triangle. The constructor relies on this too.
     */
    public final void reset() {
        triangleIndex = -1;
        z = 0;
        y = 0;
        x = 0;
    }
}
