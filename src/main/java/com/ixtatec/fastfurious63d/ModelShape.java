package com.ixtatec.fastfurious63d;

/**
 * One collision shape: half width and half length, and five circles of radius width spaced
 * evenly along the length (offsetsY), for box collisions.
 */
final class ModelShape
{

	public int width;
	public int length;
	public int[] offsetsX;
	public int[] offsetsY;
	public int[] offsetsZ;
	public int[] radii;

	public ModelShape(int argWidth, int argLength)
	{
		width = argWidth;
		length = argLength;
		offsetsX = new int[5];
		offsetsY = new int[5];
		offsetsZ = new int[5];
		radii = new int[5];
		for (int k = 0; k < 5; k++)
		{
			offsetsY[k] = -length + ((length * k) >> 1);
			radii[k] = width;
		}
	}
}
