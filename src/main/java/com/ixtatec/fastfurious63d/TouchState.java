package com.ixtatec.fastfurious63d;

final class TouchState {

    public short triangleIndex;
    public int x, y, z;

    public TouchState() {
        reset();
    }

    /**
     * key -1 marks no key. The constructor relies on this too.
     */
    public final void reset() {
        triangleIndex = -1;
        z = 0;
        y = 0;
        x = 0;
    }
}
