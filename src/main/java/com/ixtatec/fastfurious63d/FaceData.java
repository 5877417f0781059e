package com.ixtatec.fastfurious63d;

/**
 * One NavMesh triangle: walk flags, three vertex indices (bit 15 flips the edge that starts at
 * that vertex) and, per edge, the neighbouring triangle (-1 = none).
 */
final class FaceData {

    public short flags;
    public short[] vertexIndices;
    public short[] neighbours;

    /**
     * The owner argument is not kept.
     */
    FaceData(final NavMesh owner) {
        vertexIndices = new short[3];
        neighbours = new short[3];
    }
}
