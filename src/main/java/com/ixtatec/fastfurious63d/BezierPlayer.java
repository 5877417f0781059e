/*
 * Loads keyframed cubic Bézier animation tracks from a game data page and evaluates them at a time
 * in milliseconds. The constructor reads the whole page once through load, which converts stored
 * frame numbers to milliseconds and records the latest key time. evaluateCurve then finds the key
 * segment around a time and honours the linear and hold segment modes. Otherwise it bisects the
 * curve parameter in 16.16 fixed point and finishes with a linear blend between the two bracketing
 * points.
 */
package com.ixtatec.fastfurious63d;

final class BezierPlayer {

private GameCanvas game;
private int objectCount;
private ObjectBank objects[];
/**
 * Largest last-key time over all tracks, in the same millisecond units as the keys; it stays 0 if
 * no track has keys.
 */
private int maxTime;
private int flags;
/**
 * Whole milliseconds per frame, 1000 / frameRate. It also sets the half-frame bisection tolerance
 * in evaluateCurve.
 */
private int frameMs;
private int frameRate;

public BezierPlayer(GameCanvas game, int id) {
	this.game = game;
	
	flags = 0;
	objectCount = 0;
	objects = null;
	load(id);
}

final boolean hasFlag(int flag) {
	return ((flags & flag) != 0);
}

private void load(int id) 
{
	System.out.println("loading bez data: " + id);
	// The page is read in this exact order: the flags byte, the frame rate byte, the object count
	// byte, then for each object its id and tracks. The closePage at the end pairs with this
	// openPage.
	int pos = game.openPage(id);
	flags = game.readUnsignedByte(pos);
	if ((flags & 0x1) != 0)
	{
		System.out.println("\tSNAP TO GROUND");
	}
	if ((flags & 0x2) != 0)
	{
		System.out.println("\tSNAP TO SPLINE ON");
	}
	frameRate = game.readUnsignedByte(pos);
	objectCount = game.readUnsignedByte(pos);
	objects = new ObjectBank[objectCount];
	maxTime = 0;
	// A frame rate of 0 makes this division throw ArithmeticException; a rate of 30 gives 33.
	frameMs = 1000 / frameRate;
	System.out.println("obj count: " + objectCount);
	for (int i = 0; i < objectCount; ++i)
	{
		objects[i] = new ObjectBank();
		objects[i].objectId = game.readUnsignedByte(pos);
		System.out.println("obj["+i+"] id: " + objects[i].objectId);
		
		// Objects with id 0xff carry a seventh track after the usual six.
		int trackCount = 6;
		if (objects[i].objectId == 0xff)
		{
			trackCount = 7;
		}
		
		for (int track = 0; track < trackCount; ++track)
		{
			objects[i].tracks[track].keyCount = game.readShort(pos);
			if (objects[i].tracks[track].keyCount == 0)
			{
				objects[i].tracks[track].keys = null;
			}
			else
			{
				objects[i].tracks[track].keys = new BezPoint[objects[i].tracks[track].keyCount];
				for (int k = 0; k < objects[i].tracks[track].keyCount; ++k)
				{
					int key_frame = game.readShort(pos);
					// Stored frames are scaled by frameMs/32, so with frameMs 33 a stored 64
					// becomes 64*33>>5 = 66.
					key_frame = ((key_frame * frameMs) >> 5);
					int key_value = game.readInt(pos);
					objects[i].tracks[track].keys[k] = new BezPoint(key_frame, key_value);
				}
				// The segment search in evaluateCurve relies on keys rising in time, so the last
				// key gives the track's end time.
				if (maxTime < objects[i].tracks[track].keys[objects[i].tracks[track].keyCount - 1].time)
				{
					maxTime = objects[i].tracks[track].keys[objects[i].tracks[track].keyCount - 1].time;
				}
			}
			
			objects[i].tracks[track].handleCount = game.readShort(pos);
			if (objects[i].tracks[track].handleCount == 0)
			{
				objects[i].tracks[track].handles = null;
			}
			else
			{
				// Each segment between neighbouring keys owns two handles, so n keys need 2*(n-1)
				// handles.
				GameCanvas.assertCheck(objects[i].tracks[track].handleCount == ((objects[i].tracks[track].keyCount - 1) << 1), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 104, game);
				objects[i].tracks[track].handles = new BezPoint[objects[i].tracks[track].handleCount];
				for (int k = 0; k < objects[i].tracks[track].handleCount; ++k)
				{
					int handle_frame = game.readShort(pos);
					handle_frame = ((handle_frame * frameMs) >> 5);
					int handle_value = game.readInt(pos);
					objects[i].tracks[track].handles[k] = new BezPoint(handle_frame, handle_value);
				}
			}
		}
	}
	System.out.println("done loading");
	game.closePage(id);
}

final int evaluateCurve(int objectIndex, int trackIndex, int time) 
{
	BezierTrack track = objects[objectIndex].tracks[trackIndex];
	if (track.keyCount == 0)
	{
		return 0;
	}
	if (time <= track.keys[0].time)
	{
		return track.keys[0].value;
	}
	int keyIndex = 1;
	// The loop stops at the first key later than time, so keys[keyIndex - 1] starts the segment
	// that holds time. Times past the last key hold the last value.
	while (keyIndex < track.keyCount && time >= track.keys[keyIndex].time)
	{
		++keyIndex;
	}
	 
	if (keyIndex == track.keyCount)
	{
		return track.keys[keyIndex - 1].value;
	}
	else
	{
		--keyIndex;
	}
	BezPoint p0 = track.keys[keyIndex];
	BezPoint p1 = track.handles[keyIndex << 1];
	BezPoint p2 = track.handles[(keyIndex << 1) + 1];
	BezPoint p3 = track.keys[keyIndex + 1];
	// A handle with time 0 marks a segment mode instead of a control point. Value 0 blends
	// linearly and 1 holds the start key's value.
	if (p1.time == 0)
	{
		switch (p1.value)
		{
		case 0:
			return interpolateLinear(p0, p3, time);
		case 1:
			return p0.value;
		default:
			GameCanvas.assertAt(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 281, game);
		}
	}
	if (p2.time == 0)
	{
		switch (p2.value)
		{
		case 0:
			return interpolateLinear(p0, p3, time);
		case 1:
			return p0.value;
		default:
			GameCanvas.assertAt(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 291, game);
		}
	}
	int targetTime = time;
	GameCanvas.assertCheck(p0.time < p1.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 390, game);
	GameCanvas.assertCheck(p0.time < p2.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 391, game);
	GameCanvas.assertCheck(p0.time < p3.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 392, game);
	GameCanvas.assertCheck(p3.time > p1.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 393, game);
	GameCanvas.assertCheck(p3.time > p2.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 394, game);
	BezPoint a = new BezPoint(p0.time, p0.value);
	BezPoint b = new BezPoint(p3.time, p3.value);
	BezPoint p = new BezPoint(0, 0);
	
	// Bisect the curve parameter until the bracketing points are close to the target time.
	long m = 65536;
	long u = 0;
	int maxIterations = 6;
	int epsilon = frameMs / 2;
	int iteration = 0;
	while (true) {
		if (targetTime - a.time > epsilon && b.time - targetTime > epsilon && iteration < maxIterations) {
			long t2;
			long u2;
			long u3;
			long m1;
			long m2;
			long m3;
			long t2_3m;
			// This is the midpoint parameter. The weights below are the cubic Bernstein terms
			// (1-u)^3, 3u(1-u)^2, 3u^2(1-u) and u^3; at u2 = 32768 they are 8192, 24576, 24576 and
			// 8192, which sum to 65536.
			u2 = (((u + m) >> 1) << 16) >> 16;
			t2 = (u2 * u2) >> 16;
			m1 = 65536L - u2;
			m2 = (m1 * m1) >> 16;
			m3 = ((m1 * m2) >> 16);
			u3 = (t2 * u2) >> 16;
			t2_3m = 3 * ((u2 * m2) >> 16);
			t2 = 3 * ((t2 * m1) >> 16);
			p.time = (int)(((p0.time * m3) >> 16) + ((p1.time * t2_3m) >> 16) + ((p2.time * t2) >> 16) + ((p3.time * u3) >> 16));
			p.value = (int)(((p0.value * m3) >> 16) + ((p1.value * t2_3m) >> 16) + ((p2.value * t2) >> 16) + ((p3.value * u3) >> 16));
			// Whichever bound lies on the same side of the target as the new point moves to it, so
			// the target time stays between a and b.
			if (p.time < targetTime) {
				a.time = p.time;
				a.value = p.value;
				u = u2;
				++iteration;
				continue;
			} else {
				b.time = p.time;
				b.value = p.value;
				m = u2;
				++iteration;
				continue;
			}
		} else {
			// Once either bound is within half a frame of the target, or the iterations run out,
			// the curve between a and b is treated as straight.
			return interpolateLinear(a, b, targetTime);	
		}
	}
}

final int getObjectCount() {
	return objectCount;
}

final int getObjectId(int obj) {
	return objects[obj].objectId;
}

final int getMaxTime() {
	return maxTime;
}


private int interpolateLinear(BezPoint p1, BezPoint p2, int time) {
	GameCanvas.assertCheck(p1.time < p2.time, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\bezanim.hpp", 371, game);
	int d1 = p2.time - p1.time;
	int d2 = time - p1.time;
	// The fraction of the span is taken in 16.16. From (0,100) to (100,300) at time 25 it is
	// 16384, giving 100 + (200*16384>>16) = 150.
	long dScaled = ((long) d2 << 16) / d1;
	int v = (int)((((p2.value - p1.value) * dScaled) >> 16) + p1.value);
	return v;
}
}
