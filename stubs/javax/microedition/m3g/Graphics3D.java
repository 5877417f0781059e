/*
 * Stand-in for javax.microedition.m3g.Graphics3D (JSR-184): no M3G renderer is served here. It
 * keeps the target, viewport and camera it is given; clear fills the viewport, and rendering
 * draws nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	private static Graphics3D instance;

	private Object target;
	private int viewportX, viewportY, viewportWidth, viewportHeight;
	private Camera camera;
	private Transform cameraTransform;

	private Graphics3D()
	{
	}

	public static Graphics3D getInstance()
	{
		if (instance == null)
		{
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target)
	{
		this.target = target;
	}

	public void releaseTarget()
	{
		target = null;
	}

	public void setViewport(int x, int y, int width, int height)
	{
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public void setCamera(Camera camera, Transform transform)
	{
		this.camera = camera;
		cameraTransform = transform;
	}

	/**
	 * Fills the viewport of a bound Graphics with the background colour: black, the default and
	 * the only colour a Background has here.
	 */
	public void clear(Background background)
	{
		if (target instanceof Graphics)
		{
			Graphics g = (Graphics) target;
			int color = g.getColor();
			g.setColor(0);
			g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
			g.setColor(color);
		}
	}

	/** Draws nothing. */
	public void render(Node node, Transform transform)
	{
	}
}
