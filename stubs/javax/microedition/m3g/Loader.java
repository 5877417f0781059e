/*
 * Stand-in for javax.microedition.m3g.Loader (JSR-184): no M3G renderer is served here, so this
 * reads a stand-in file format, not real M3G data. The game only reads meshes out of its .m3g
 * files, so a stand-in .m3g file holds just a mesh count:
 *
 *   one unsigned byte N, the number of meshes (nothing follows).
 *
 * load(name) gives back N Mesh objects, each with one submesh, no appearance (getAppearance(0)
 * is null) and an empty VertexBuffer. A missing resource fails with IOException, as on a phone,
 * and so does an empty file.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader
{
	private Loader()
	{
	}

	/** Reads the named class-path resource, e.g. "/track.m3g". */
	public static Object3D[] load(String name) throws IOException
	{
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null)
		{
			throw new IOException("Resource not found: " + name);
		}
		try
		{
			int count = in.read();
			if (count < 0)
			{
				throw new IOException("Empty file: " + name);
			}
			Object3D[] objects = new Object3D[count];
			for (int i = 0; i < count; i++)
			{
				objects[i] = new Mesh(new VertexBuffer(), 1);
			}
			return objects;
		}
		finally
		{
			in.close();
		}
	}
}
