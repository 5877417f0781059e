/*
 * Abstract screen base class that adds no members to PointerCanvas.
 */
package com.ixtatec.fastfurious63d;

public abstract class BaseScreen extends PointerCanvas {
}
