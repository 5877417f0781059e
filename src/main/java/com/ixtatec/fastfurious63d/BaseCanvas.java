/*
 * Abstract MIDP Canvas base class with no members of its own.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
}
