package com.ixtatec.fastfurious63d;

final class ShortTriple
{
    public short sizeX;
    public short sizeY;
    public short sizeZ;

    /**
     * The owner argument is not kept, and all three sizes start at zero.
     */
    ShortTriple(final NavMesh owner) {}
}
