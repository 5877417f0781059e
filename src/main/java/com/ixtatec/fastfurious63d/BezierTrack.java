/*
 * Holds one animation track's time-ordered keys and its per-segment control handles.
 */
package com.ixtatec.fastfurious63d;

final class BezierTrack {
    
    public int keyCount;
    public BezPoint[] keys;
    public int handleCount;
    public BezPoint[] handles;
}
