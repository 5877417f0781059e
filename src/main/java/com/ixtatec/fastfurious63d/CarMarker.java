package com.ixtatec.fastfurious63d;

/**
 * The icon shown over a car in the race view: state 0 shows the idle icon, state 1 the damage
 * icon for the car's damage level, and -1 none. The icons are meshes of the cutscene objects
 * (MeshLoader.model) by index.
 */
final class CarMarker
{

	public GameCanvas game;
	public int state;
	public Icons icons;

	public CarMarker(GameCanvas argGame)
	{
		game = argGame;
		icons = new Icons();
	}

	static final class Icons
	{
		public int idle = 4;
		public int level0 = 5;
		public int level1 = 6;
		public int level2 = 7;
		public int level3 = 8;
	}
}
