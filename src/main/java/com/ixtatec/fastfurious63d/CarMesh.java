/*
 * Loads one car's two meshes from the file GameData lists for carIndex and gives both one shared
 * Appearance built with the mesh loader's compositing mode. It then reads the car's 16 bone points
 * from its data page. bonePoints hold data only after loadMeshes, which ends by calling
 * readBonePoints.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

/**
 * Two meshes and 16 bone point triples for one car.
 */
final class CarMesh
{

	public Mesh[] meshes;
	public int[] indices;
	public short bonePoints[][];
	public GameCanvas game;
	public int carIndex;
	public int partIndex;
	public int variant;

	public CarMesh(GameCanvas argGame, int car, int part, int var)
	{
		bonePoints = new short[16][3];

		game = argGame;
		carIndex = car;
		partIndex = part;
		variant = var;
		indices = null;
		meshes = null;
	}

	public final void loadMeshes()
	{
		if (meshes != null)
		{
			meshes = null;
		}
		meshes = MeshLoader.loadMeshes(GameData.carMeshFiles[carIndex]);

		GameCanvas.assertCheck(meshes.length == 2, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 98, game);

		Appearance app = new Appearance();
		app.setCompositingMode(game.meshLoader.compositingMode);

		for (int i = 0; i < meshes.length; i++)
		{
			// Each mesh must arrive with no appearance on submesh 0; both then share one
			// Appearance object, so changing it changes both.
			GameCanvas.assertCheck(meshes[i].getAppearance(0) == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 110, game);
			meshes[i].setAppearance(0, app);
		}
		System.gc();
		readBonePoints();
	}

	private void readBonePoints()
	{
		int page = GameData.carBonePages[carIndex];
		int ptr = game.openPage(page);

		short pointCount = 0;
		pointCount = game.readShort(ptr);
		GameCanvas.assertCheck(pointCount == 16, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 166, game);
		for (int i = 0; i < 16; i++)
		{
			// Each point's three successive shorts are stored x, z, y, each shifted right by 2 and
			// z negated: raw (100, 40, -8) gives x 25, y -2, z -10.
			bonePoints[i][0] = (short) (game.readShort(ptr) >> 2);
			bonePoints[i][2] = (short) -(game.readShort(ptr) >> 2);
			bonePoints[i][1] = (short) (game.readShort(ptr) >> 2);
		}

		game.closePage(page);
	}
}
