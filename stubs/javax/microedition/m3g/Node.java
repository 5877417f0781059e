/*
 * Stand-in for javax.microedition.m3g.Node (JSR-184): no M3G renderer is served here. Only the
 * type that Graphics3D.render takes.
 */
package javax.microedition.m3g;

public abstract class Node extends Object3D
{
}
