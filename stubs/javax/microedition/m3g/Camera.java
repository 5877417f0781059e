/*
 * Stand-in for javax.microedition.m3g.Camera (JSR-184): no M3G renderer is served here. It keeps
 * the perspective the game sets.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
	private float fovy, aspectRatio, near, far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
