package com.ixtatec.fastfurious63d;

import java.io.IOException;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

/**
 * The game's 3D side: loads .m3g files and draws the race scene and the menu models through
 * Graphics3D. Positions are in 1/256 units, with the game's height as the M3G y axis.
 */
final class MeshLoader
{

	/** Width over height of the race view, which leaves 29 rows above it and 14 below. */
	static float viewAspectRatio;
	/** Width over height of the whole screen; nothing reads it yet. */
	static float aspectRatio;

	public GameCanvas game;
	public Graphics3D graphics3d;
	public javax.microedition.m3g.Camera camera;
	public PolygonMode polygonMode;
	/** Opaque drawing, for the cars and the menu models. */
	public CompositingMode compositingMode;
	/** Alpha-blended drawing, for textures with alpha. */
	public CompositingMode alphaMode;
	/** The track: one row per mesh file; a null entry is a group nothing draws. */
	public Mesh[][] meshes;
	/**
	 * The cutscene objects: meshes 0..2 are the props renderModel draws, 3 the checkpoint marker,
	 * 4..8 the car icons (CarMarker.Icons).
	 */
	public Mesh[] model;
	/** Checkpoint gate meshes, drawn while set; no level data names any, so none are loaded. */
	public Mesh[] joints;
	/**
	 * The scale channel of the cutscene's camera object (1.0 = normal); the immediate-mode
	 * camera has no scale, so nothing reads it.
	 */
	public float scale;
	private int viewX, viewY, viewWidth, viewHeight;
	private Transform place = new Transform();

	public MeshLoader(GameCanvas argGame)
	{
		game = argGame;
	}

	static float sqrt(float value)
	{
		return (float) Math.sqrt(value);
	}

	/**
	 * Gives the meshes of a .m3g file in the JAR, named with or without a leading "/"; a file
	 * that can't be read gives none.
	 */
	static Mesh[] loadMeshes(String name)
	{
		Object3D[] objects;
		try
		{
			objects = Loader.load(name.startsWith("/") ? name : "/" + name);
		}
		catch (IOException e)
		{
			System.out.println("can't load " + name + ": " + e);
			return new Mesh[0];
		}
		int count = 0;
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i] instanceof Mesh)
			{
				count++;
			}
		}
		Mesh[] result = new Mesh[count];
		count = 0;
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i] instanceof Mesh)
			{
				result[count++] = (Mesh) objects[i];
			}
		}
		return result;
	}

	final void init()
	{
		polygonMode = new PolygonMode();
		compositingMode = new CompositingMode();
		alphaMode = new CompositingMode();
		alphaMode.setBlending(CompositingMode.ALPHA);
	}

	final void show()
	{
		graphics3d = Graphics3D.getInstance();
		camera = new javax.microedition.m3g.Camera();
		setFieldOfView(90.0f);
	}

	final void hide()
	{
		graphics3d = null;
		camera = null;
	}

	final void release()
	{
		hide();
		meshes = null;
		model = null;
		joints = null;
		polygonMode = null;
		compositingMode = null;
		alphaMode = null;
	}

	final void load(String name)
	{
		model = loadMeshes(name);
	}

	final void loadInto(String name, int row)
	{
		meshes[row] = loadMeshes(name);
	}

	final void setViewport(int x, int y, int width, int height)
	{
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	final void setScale(float value)
	{
		scale = value;
	}

	/** The camera's vertical field of view, for the race view's shape. */
	final void setFieldOfView(float degrees)
	{
		camera.setPerspective(degrees, viewAspectRatio, 0.25f, 1024.0f);
	}

	/** Starts a frame on the screen, seen through game.cameraTransform. */
	final void beginScene()
	{
		graphics3d.bindTarget(GameCanvas.graphics);
		graphics3d.setViewport(viewX, viewY, viewWidth, viewHeight);
		graphics3d.setCamera(camera, game.cameraTransform);
	}

	final void endScene()
	{
		graphics3d.releaseTarget();
	}

	final void renderBackground()
	{
		graphics3d.clear(null);
	}

	final void renderTrack()
	{
		for (int m = 0; m < meshes.length; m++)
		{
			for (int n = 0; n < meshes[m].length; n++)
			{
				if (meshes[m][n] != null)
				{
					graphics3d.render(meshes[m][n], null);
				}
			}
		}
	}

	/** Nothing: the level data gives no effects apart from the track's own meshes. */
	final void renderEffects()
	{
	}

	/** Nothing: each car draws itself (Car.render). */
	final void renderVehicles()
	{
	}

	final void renderCheckpoints()
	{
		if (joints != null)
		{
			for (int i = 0; i < joints.length; i++)
			{
				graphics3d.render(joints[i], null);
			}
		}
	}

	final void renderModel(Mesh[] objects, Transform transform, int index)
	{
		graphics3d.render(objects[index], transform);
	}

	/** Draws the checkpoint marker at (x, y) with height z. */
	final void renderCheckpointMarker(int x, int y, int z)
	{
		place.setIdentity();
		place.postTranslate(x * 0.00390625f, z * 0.00390625f, y * 0.00390625f);
		graphics3d.render(model[3], place);
	}

	/** Draws icon (an index into model) over car i of game.allCars. */
	final void renderCarIcon(int icon, int i)
	{
		Car car = game.allCars[i];
		place.setIdentity();
		place.postTranslate(car.x * 0.00390625f, car.z * 0.00390625f, car.y * 0.00390625f);
		graphics3d.render(model[icon], place);
	}
}
