/*
 * Adds empty pointer press, drag and release handlers to BaseCanvas; subclasses override the ones
 * they handle.
 */
package com.ixtatec.fastfurious63d;

public abstract class PointerCanvas extends BaseCanvas

{
    public PointerCanvas()
    {
    }

    public void pointerPressed(int x, int y)
    {
    }

    public void pointerDragged(int x, int y)
    {
    }

    public void pointerReleased(int x, int y)
    {
    }
}
