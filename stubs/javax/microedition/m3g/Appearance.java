/*
 * Stand-in for javax.microedition.m3g.Appearance (JSR-184): no M3G renderer is served here. It
 * keeps what the game sets on it.
 */
package javax.microedition.m3g;

public class Appearance
{
	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	private Texture2D[] textures = new Texture2D[2];

	public void setPolygonMode(PolygonMode mode)
	{
		polygonMode = mode;
	}

	public void setCompositingMode(CompositingMode mode)
	{
		compositingMode = mode;
	}

	public void setTexture(int index, Texture2D texture)
	{
		textures[index] = texture;
	}
}
