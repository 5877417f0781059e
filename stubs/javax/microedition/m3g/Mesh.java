/*
 * Stand-in for javax.microedition.m3g.Mesh (JSR-184): no M3G renderer is served here. A mesh
 * keeps its vertex buffer and one appearance slot per submesh; only Loader makes meshes.
 */
package javax.microedition.m3g;

public class Mesh extends Node
{
	private VertexBuffer vertexBuffer;
	private Appearance[] appearances;

	Mesh(VertexBuffer vertices, int submeshCount)
	{
		vertexBuffer = vertices;
		appearances = new Appearance[submeshCount];
	}

	public Appearance getAppearance(int index)
	{
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance)
	{
		appearances[index] = appearance;
	}

	public VertexBuffer getVertexBuffer()
	{
		return vertexBuffer;
	}
}
