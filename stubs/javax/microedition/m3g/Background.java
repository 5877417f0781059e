/*
 * Stand-in for javax.microedition.m3g.Background (JSR-184): no M3G renderer is served here. Only
 * the type that Graphics3D.clear takes.
 */
package javax.microedition.m3g;

public class Background
{
}
