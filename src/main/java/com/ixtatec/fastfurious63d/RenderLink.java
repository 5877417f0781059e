package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Transform;

/**
 * One model to draw: a car or prop, loaded by model id (0..35) as a CarMesh and drawn through the
 * game's Graphics3D.
 */
final class RenderLink
{

	public GameCanvas game;
	public CarMesh mesh;
	/** The loaded model's collision shapes. */
	public ModelData data;
	/** The shapes in use, set by update once a model is loaded. */
	public ModelData current;
	public int modelId;
	/** Frames drawn since the model was loaded. */
	public int frameCount;
	/** The frame count a cutscene actor took the model at, handed back when it lets go. */
	public int savedFrameCount;
	public int state;
	/** The level of detail asked for; the drawing does not vary with it. */
	public int detail;

	public RenderLink(GameCanvas argGame)
	{
		game = argGame;
		modelId = -1;
	}

	/** Picks the model a later Car.loadModel() loads; -1 picks none. */
	public final void select(int id)
	{
		modelId = id;
	}

	public final void loadModel(int id)
	{
		modelId = id;
		mesh = new CarMesh(game, id, 0, 0);
		mesh.loadMeshes();
		data = new ModelData(mesh);
		frameCount = 0;
	}

	/**
	 * Picks the shapes in use. A model has one set of shapes, so the number of steps changes
	 * nothing.
	 */
	public final void update(int steps)
	{
		current = data;
	}

	public final void setDetail(int level)
	{
		detail = level;
	}

	public final void setState(int newState)
	{
		state = newState;
	}

	/**
	 * Draws the meshes from first on whose bit is set in mask (15 draws them all). Every caller
	 * passes false for flag, and what true would change is not known, so it is not used.
	 */
	public final void render(Transform transform, boolean flag, int first, int mask)
	{
		for (int i = first; i < mesh.meshes.length; i++)
		{
			if ((mask & (1 << i)) != 0)
			{
				game.meshLoader.graphics3d.render(mesh.meshes[i], transform);
			}
		}
		frameCount++;
	}
}
