/*
 * Stand-in for javax.microedition.m3g.Image2D (JSR-184): no M3G renderer is served here. It
 * keeps its format and source image.
 */
package javax.microedition.m3g;

public class Image2D
{
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private int format;
	private Object image;

	public Image2D(int format, Object image)
	{
		this.format = format;
		this.image = image;
	}
}
