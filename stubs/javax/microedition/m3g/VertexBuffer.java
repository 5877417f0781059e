/*
 * Stand-in for javax.microedition.m3g.VertexBuffer (JSR-184): no M3G renderer is served here.
 * It holds no vertices; the game only passes it around.
 */
package javax.microedition.m3g;

public class VertexBuffer
{
}
