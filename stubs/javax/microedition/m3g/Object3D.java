/*
 * Stand-in for javax.microedition.m3g.Object3D (JSR-184): no M3G renderer is served here. Only
 * the type the game names; Loader returns these.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
}
