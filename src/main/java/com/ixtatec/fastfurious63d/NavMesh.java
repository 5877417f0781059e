/*
 * Keeps a follower point on a triangle mesh and gives its height. Vertices are stored as shorts in
 * mesh units. Follower and target coordinates in mesh space carry 8 extra fractional bits, which
 * is why vertex coordinates are shifted left by 8 before every comparison. snapToMesh moves the
 * follower toward a target by crossing into neighbouring triangles allowed by flagMask and sliding
 * along blocked edges, and falls back to a search of every triangle. updateHeight recomputes z
 * from the plane of the current triangle.
 */
package com.ixtatec.fastfurious63d;

final class NavMesh {
    
    int vertexCount;
    /**
     * Vertex coordinates in whole mesh units.
     */
    ShortTriple[] vertices;
    int triangleCount;
    FaceData[] triangles;
    int offsetX;
    int offsetY;
    int scaleShift;
    int offsetZ;
    /**
     * A neighbour triangle can be entered by the walk only when its flags share at least one bit
     * with this mask.
     */
    int flagMask;
    
    public boolean dirty;

    /**
     * Mesh units are screen coordinates relative to the offsets, divided by 2^scaleShift, or
     * multiplied when scaleShift is negative. With scaleShift 2 and offsetX 100, screen 500 maps
     * to mesh 100 and back. Right shifts round toward negative infinity, so a round trip can drop
     * low bits.
     */
    private int toScreenX(int x) {
        int scaled;
        if (scaleShift >= 0) {
            scaled = x << scaleShift;
        } else {
            scaled = x >> -scaleShift;
        }
        return scaled + offsetX;
    }
    
    private int toMeshX(int x) {
        int relative = x - offsetX;
        int scaled;
        if (scaleShift >= 0) {
            scaled = relative >> scaleShift;
        } else {
            scaled = relative << -scaleShift;
        }
        return scaled;
    }
    
    private int toScreenY(int y) {
        int scaled;
        if (scaleShift >= 0) {
            scaled = y << scaleShift;
        } else {
            scaled = y >> -scaleShift;
        }
        return scaled + offsetY;
    }
    
    private int toMeshY(int y) {
        int relative = y - offsetY;
        int scaled;
        if (scaleShift >= 0) {
            scaled = relative >> scaleShift;
        } else {
            scaled = relative << -scaleShift;
        }
        return scaled;
    }
    
    private int toScreenZ(int z) {
        int scaled;
        if (scaleShift >= 0) {
            scaled = z << scaleShift;
        } else {
            scaled = z >> -scaleShift;
        }
        return scaled + offsetZ;
    }
              
    // Interpolates the height of the point (x, y) over the plane of the given triangle.
    private int interpolateHeight(int triangleIndex, int x, int y) {
        // The plane through the three vertices is solved with Cramer's rule over two edge vectors.
        // For vertices (0,0,0), (1,0,0) and (0,1,10), the point (0,128) gives det -65536 and a
        // result of 1280, which is height 5 with 8 fractional bits. A degenerate triangle (det 0)
        // returns the first vertex's height.
        FaceData face = triangles[triangleIndex];
        ShortTriple p1 = vertices[(face.vertexIndices[0] & 0x7fff)];
        ShortTriple p2 = vertices[(face.vertexIndices[1] & 0x7fff)];
        ShortTriple p3 = vertices[(face.vertexIndices[2] & 0x7fff)];
        
        long dx = (long)x - ((long)p1.x << 8);
        long dy = (long)y - ((long)p1.y << 8);
        long edge23X = (long)(p3.x - p2.x) << 8;
        long edge23Y = (long)(p3.y - p2.y) << 8;
        long edge12X = (long)(p2.x - p1.x) << 8;
        long edge12Y = (long)(p2.y - p1.y) << 8;
        long det = edge23X * edge12Y - edge23Y * edge12X;
        
        long result = (long)p1.z << 8;
        if (det != 0) {
            result += (int)((((long)(p3.z - p2.z) << 8) * (dx * edge12Y - dy * edge12X) + ((long)(p2.z - p1.z) << 8) * (dy * edge23X - dx * edge23Y)) / det);
        }
        return (int)result;
    }
    
    /**
     * Does nothing while the follower is off the mesh (triangleIndex -1).
     */
    final void updateHeight(TouchState aPointFollower) {
        if (aPointFollower.triangleIndex != -1) {
            aPointFollower.z = toScreenZ(interpolateHeight(aPointFollower.triangleIndex, 
                                                           toMeshX(aPointFollower.x), toMeshY(aPointFollower.y)));
        }
    }
    
    /**
     * Moves the follower toward screen point (x, y) while keeping it on walkable triangles, then
     * writes back screen x, y and height. The follower's x and y are converted to mesh space in
     * place first; when no triangle holds the target they are converted back and triangleIndex is -1.
     */
    final void snapToMesh(int x, int y, TouchState aPointFollower) {
        aPointFollower.x = toMeshX(aPointFollower.x);
        aPointFollower.y = toMeshY(aPointFollower.y);
        int targetX = toMeshX(x);
        int targetY = toMeshY(y);
        // previousKey holds the triangle last left or last slid in, and lastEdge the edge last
        // slid along; -1 means no slide since the walk entered the current triangle.
        short previousKey = aPointFollower.triangleIndex;
        int lastEdge = -1;
        
        // Walk across neighbouring triangles towards the target, sliding along blocked edges.
        for (int i = 0; i <= 6 && aPointFollower.triangleIndex != -1; ++i) {
            FaceData face = triangles[aPointFollower.triangleIndex];
            int edge = 0;
            while (edge < 3) {
                int nextEdge = edge < 2 ? edge + 1 : 0;
                boolean flipped = false;
                ShortTriple edgeStart;
                ShortTriple edgeEnd;
                // A negative vertex index, with its top bit stripped by & 0x7fff, reverses the
                // edge and inverts the outside test. This is the same line test, except that a
                // point exactly on the line counts as outside in the flipped case and inside
                // otherwise.
                if (face.vertexIndices[edge] < 0) {
                    edgeStart = vertices[(face.vertexIndices[nextEdge] & 0x7fff)];
                    edgeEnd = vertices[(face.vertexIndices[edge] & 0x7fff)];
                    flipped = true;
                } else {
                    edgeStart = vertices[(face.vertexIndices[edge] & 0x7fff)];
                    edgeEnd = vertices[(face.vertexIndices[nextEdge] & 0x7fff)];
                }
                
                boolean outside;
                long dx = (long)targetX - ((long)edgeStart.x << 8);
                long dy = (long)targetY - ((long)edgeStart.y << 8);
                long normalX = (long)(edgeEnd.y - edgeStart.y) << 8;
                long normalY = (long)(edgeStart.x - edgeEnd.x) << 8;
                outside = dx * normalX + dy * normalY > 0;
                // Only edges that have the target outside them are examined further.
                if (flipped && !outside || (!flipped && outside)) {
                    boolean crossed;
                    
                    long startX = (edgeStart.x << 8) - aPointFollower.x;
                    long startY = (edgeStart.y << 8) - aPointFollower.y;
                    long endX = (edgeEnd.x << 8) - aPointFollower.x;
                    long endY = (edgeEnd.y << 8) - aPointFollower.y;
                    long side = (aPointFollower.x - ((long)edgeStart.x << 8)) * normalX + (aPointFollower.y - ((long)edgeStart.y << 8)) * normalY;
                    // startSide and endSide tell on which side of the movement line each edge
                    // endpoint lies. The edge counts as crossed when the move passes between its
                    // endpoints or when the follower is already outside it.
                    long startSide = (aPointFollower.x - targetX) * startY + (targetY - aPointFollower.y) * startX;
                    long endSide = (aPointFollower.x - targetX) * endY + (targetY - aPointFollower.y) * endX;
                    if (flipped) {
                        crossed = startSide <= 0 && endSide > 0 || side <= 0;
                    } else {
                        crossed = startSide > 0 && endSide <= 0 || side > 0;
                    }
                    if (crossed) {
                        short neighbour;
                        // The edge blocks when there is no neighbour (negative index) or the
                        // neighbour's flags share no bit with flagMask.
                        if ((neighbour = face.neighbours[edge]) < 0 || (triangles[neighbour].flags & flagMask) == 0) {
                            if (lastEdge != edge || previousKey != aPointFollower.triangleIndex) {
                                if (lastEdge == -1 || previousKey != aPointFollower.triangleIndex) {
                                    long edgeX = (long)(edgeEnd.x - edgeStart.x) << 8;
                                    long edgeY = (long)(edgeEnd.y - edgeStart.y) << 8;
                                    
                                    long cross = edgeY * (targetX - (edgeStart.x << 8)) - edgeX * (targetY - (edgeStart.y << 8));
                                    // The target is pushed back across the edge by 1.25 times its
                                    // distance outside, so it ends just inside. For an edge from
                                    // (0,0) to (10,0) and a target 256 below it, crossHigh is 50,
                                    // lengthHigh is 400, and targetY rises by 320 to 64. The high
                                    // parts keep the products within long range.
                                    long scaledCross = (cross * 5L);
                                    long lengthSq = edgeX * edgeX + edgeY * edgeY;
                                    long scaledLength = ((lengthSq << 2));
                                    long crossHigh = scaledCross >> 16;
                                    long lengthHigh = scaledLength >> 16;
                                    
                                    targetX -= (int)(edgeY * crossHigh / lengthHigh);
                                    targetY += (int)(edgeX * crossHigh / lengthHigh);
                                    lastEdge = edge;
                                    // the triangle slid in: the same edge met again here is
                                    // ignored, another one is a corner
                                    previousKey = aPointFollower.triangleIndex;
                                    break;
                                } else {
                                    // A second, different blocked edge in the same triangle is a
                                    // corner. The follower stays where it is, and edge 3 makes the
                                    // pass commit that position.
                                    targetX = aPointFollower.x;
                                    targetY = aPointFollower.y;
                                    edge = 3;
                                    break;
                                }
                            } else {
                                // The same edge met again in the same triangle after a slide is
                                // skipped, and the remaining edges are still checked.
                                lastEdge = edge;
                            }
                        } else {
                            // Entering a neighbour clears lastEdge, so the first blocked edge
                            // there slides again.
                            previousKey = aPointFollower.triangleIndex;
                            aPointFollower.triangleIndex = neighbour;
                            lastEdge = -1;
                            break;
                        }
                    }
                }
                edge++;
            }
            
            // edge 3 means the target passed every edge of this triangle, or a corner stopped it,
            // so the target is committed. A pass that broke out early with a slide or a move goes
            // on to the next pass.
            if (edge == 3) {
                if (aPointFollower.triangleIndex >= 0) {
                    aPointFollower.x = toScreenX(targetX);
                    aPointFollower.y = toScreenY(targetY);
                    aPointFollower.z = toScreenZ(interpolateHeight(aPointFollower.triangleIndex, targetX, targetY));
                }
                return;
            }
        }
        
        // Fall back to searching every triangle for one containing the target.
        aPointFollower.triangleIndex = -1;
        // The first triangle containing the target wins, using the same edge test. flagMask is not
        // consulted here, and any slide from the walk is kept in targetX and targetY.
        for (int i = 0; i < triangleCount; ++i) {
            FaceData face = triangles[i];
            int edge = 0;
            while (edge < 3) {
                int nextEdge = edge < 2 ? edge + 1 : 0;
                boolean flipped = false;
                ShortTriple edgeStart;
                ShortTriple edgeEnd;
                if (face.vertexIndices[edge] < 0) {
                    edgeStart = vertices[(face.vertexIndices[nextEdge] & 0x7fff)];
                    edgeEnd = vertices[(face.vertexIndices[edge] & 0x7fff)];
                    flipped = true;
                } else {
                    edgeStart = vertices[(face.vertexIndices[edge] & 0x7fff)];
                    edgeEnd = vertices[(face.vertexIndices[nextEdge] & 0x7fff)];
                }
                
                boolean outside;
                long side = (((long)targetX - ((long)edgeStart.x << 8)) * ((long)(edgeEnd.y - edgeStart.y) << 8)) + (((long)targetY - ((long)edgeStart.y << 8)) * ((long)(edgeStart.x - edgeEnd.x) << 8));                                                                           
                outside = side > 0;
                
                if (flipped && !outside || (!flipped && outside)) {
                    break;
                }
                edge++;
            }
            
            if (edge == 3) {
                // Triangle indices must fit in a short to be stored as the follower's triangleIndex.
                aPointFollower.triangleIndex = (short)i;
                aPointFollower.x = toScreenX(targetX);
                aPointFollower.y = toScreenY(targetY);
                aPointFollower.z = toScreenZ(interpolateHeight(i, targetX, targetY));
                return;
            }
        }
        // z keeps its previous value in this case.
        aPointFollower.x = toScreenX(aPointFollower.x);
        aPointFollower.y = toScreenY(aPointFollower.y);
    }
}
