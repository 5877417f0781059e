package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Transform;

/**
 * A cutscene actor: a model moved along the cutscene curves, optionally standing in for a race
 * car. Positions are in 1/256 units and kept in M3G order: posY is the height and posZ the game's
 * y. Angles use 2^24 units per turn.
 */
final class Camera
{

	public GameCanvas game;
	public Car attachedCar;
	public RenderLink modelLink;
	/** True when the actor made its model and drops it on release. */
	public boolean ownsModelLink;
	public boolean followGround;
	public int savedFrameCount;
	public int posX;
	public int posY;
	public int posZ;
	public int pitch;
	public int roll;
	public int heading;
	/** Velocities along x and the game's y, 16.16 units per ms. */
	public int velX;
	public int velZ;
	public int speed;
	/** The height under each of the four wheels; all four take the height at the actor's place. */
	public int[] suspensionPoints;
	/** The pose the model is drawn with. */
	public Transform matrix;
	/** The last position given to update (x, y, height), or null before the first. */
	public int[] lastPosition;

	/**
	 * The first argument is not kept.
	 */
	public Camera(GameCanvas owner, GameCanvas argGame)
	{
		game = argGame;
		matrix = new Transform();
		suspensionPoints = new int[4];
	}

	public final void setModelLink(RenderLink link, boolean owned)
	{
		modelLink = link;
		ownsModelLink = owned;
	}

	public final void attachCar(Car car)
	{
		attachedCar = car;
	}

	/**
	 * Places the actor at (x, y) with height z, as the cutscene gives them, and works out its
	 * velocity from the last place. inverseDelta is 65536 / delta. With followGround the ground
	 * height of the nav mesh is added, since the cutscene origin then has height 0.
	 */
	public final void update(int delta, int inverseDelta, int x, int y, int z, int argPitch, int argRoll, int argHeading)
	{
		int ground = 0;
		if (followGround)
		{
			TouchState probe = new TouchState();
			game.navMesh.snapToMesh(x << 8, -y << 8, probe);
			ground = probe.z >> 8;
		}
		if (lastPosition == null)
		{
			lastPosition = new int[3];
			lastPosition[0] = x;
			lastPosition[1] = y;
			lastPosition[2] = z;
		}
		velX = (x - lastPosition[0]) * inverseDelta;
		velZ = (y - lastPosition[1]) * inverseDelta;
		speed = (int) Math.sqrt((double) velX * velX + (double) velZ * velZ);
		lastPosition[0] = x;
		lastPosition[1] = y;
		lastPosition[2] = z;

		posX = x;
		posY = z + ground;
		posZ = y;
		pitch = argPitch;
		roll = argRoll;
		heading = argHeading;
		for (int i = 0; i < 4; i++)
		{
			suspensionPoints[i] = posY;
		}

		matrix.setIdentity();
		matrix.postTranslate(posX * 0.00390625f, posY * 0.00390625f, posZ * 0.00390625f);
		matrix.postRotate(heading * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
		matrix.postRotate(pitch * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
		matrix.postRotate(roll * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
	}
}
