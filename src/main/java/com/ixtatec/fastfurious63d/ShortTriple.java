/*
 * Holds three signed 16-bit coordinates; the NavMesh argument is ignored.
 */
package com.ixtatec.fastfurious63d;

final class ShortTriple
{
    public short x;
    public short y;
    public short z;

    ShortTriple(final NavMesh owner) {}
}
