/*
 * Stand-in for javax.microedition.m3g.PolygonMode (JSR-184): no M3G renderer is served here.
 * Only the type; the game keeps the default mode.
 */
package javax.microedition.m3g;

public class PolygonMode
{
}
