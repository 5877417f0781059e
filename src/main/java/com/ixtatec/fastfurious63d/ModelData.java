package com.ixtatec.fastfurious63d;

/**
 * The collision shapes of a loaded model and the entries in use: GameCanvas sizes a car from
 * spheres[sphereIndex], wheels[wheelIndex] or boxes[boxIndex], by race type. The car's bone page
 * gives one outline, so each table holds that one shape.
 */
final class ModelData
{

	public ModelShape[] spheres;
	public ModelShape[] wheels;
	public ModelShape[] boxes;
	public int sphereIndex;
	public int wheelIndex;
	public int boxIndex;

	/**
	 * The outline reaches as far across (x) and along (z) as the mesh's 16 bone points.
	 */
	public ModelData(CarMesh mesh)
	{
		int width = 0;
		int length = 0;
		for (int i = 0; i < mesh.bonePoints.length; i++)
		{
			width = Math.max(width, Math.abs(mesh.bonePoints[i][0]));
			length = Math.max(length, Math.abs(mesh.bonePoints[i][2]));
		}
		spheres = new ModelShape[1];
		spheres[0] = new ModelShape(width, length);
		wheels = spheres;
		boxes = spheres;
	}
}
