package com.ixtatec.fastfurious63d;

/**
 * One animated object of a BezierPlayer: its id and its tracks. BezierPlayer reads six tracks, or
 * seven for object id 0xff, so seven are made ready.
 */
final class ObjectBank {

    public int objectId;
    public BezierTrack[] tracks;

    ObjectBank() {
        tracks = new BezierTrack[7];
        for (int i = 0; i < 7; i++) {
            tracks[i] = new BezierTrack();
        }
    }
}
