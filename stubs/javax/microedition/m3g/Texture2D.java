/*
 * Stand-in for javax.microedition.m3g.Texture2D (JSR-184): no M3G renderer is served here. It
 * keeps its image and the settings the game makes.
 */
package javax.microedition.m3g;

public class Texture2D
{
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int WRAP_REPEAT = 241;
	public static final int FUNC_REPLACE = 228;

	private Image2D image;
	private int levelFilter, imageFilter;
	private int wrapS, wrapT;
	private int blending;

	public Texture2D(Image2D image)
	{
		this.image = image;
	}

	public void setFiltering(int levelFilter, int imageFilter)
	{
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT)
	{
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setBlending(int func)
	{
		blending = func;
	}
}
