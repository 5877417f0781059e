/*
 * Stand-in for javax.microedition.m3g.CompositingMode (JSR-184): no M3G renderer is served here.
 * It keeps the blending mode the game sets.
 */
package javax.microedition.m3g;

public class CompositingMode
{
	public static final int ALPHA = 64;
	public static final int REPLACE = 68;

	private int blending = REPLACE;

	public void setBlending(int mode)
	{
		blending = mode;
	}
}
