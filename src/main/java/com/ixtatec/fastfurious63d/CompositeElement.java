/*
 * Stacks child popup items vertically, centring each one within the width of the widest child.
 * update refreshes every child and then recomputes the cached width (the widest child) and height
 * (the sum of child heights). addChild does not recompute them, so the size reflects the children
 * as of the last update or construction. Keys pass through the children in order. Once any child
 * exists, top padding is read from and written to the first child, and bottom padding to the last.
 */
package com.ixtatec.fastfurious63d;

final class CompositeElement implements PopupItem {

    private int padding[];
    private PopupItem children[];
    private int capacity;
    private int count;
    private int width;
    private int height;
    public CompositeElement(GameCanvas game) {
        padding = new int[4];
        children = null;
        capacity = 0;
        count = 0;
        setPadding(0, 0);
        setPadding(1, 0);
        setPadding(2, 0);
        setPadding(3, 0);
        recalculateSize();
    }

    public final void update()
    {
        for(int i = 0; i < count; i++)
            children[i].update();

        recalculateSize();
    }

    public final int handleKey(int key)
    {
        int val = key;
        for(int c = 0; c < count; c++)
            val = children[c].handleKey(val);

        return val;
    }

    public final void draw(int x, int y)
    {
        for(int i = 0; i < count; i++)
        {
            int w = children[i].getWidth();
            int dy = children[i].getHeight();
            // Centring example: with width 100 and a child 40 wide, the child is drawn at x + 50 -
            // 20 = x + 30.
            children[i].draw(x + (width >> 1) - (w >> 1), y);
            y += dy;
        }
    }

    public final void release()
    {
        for(int i = 0; i < count; i++)
        {
            children[i].release();
            children[i] = null;
        }
        children = null;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * With no children, all four slots come from this element's own padding.
     */
    public final int getPadding(int i) {
        int val = 0;
        if(count > 0 && i == 0)
            val = children[0].getPadding(i);
        else
        if(count > 0 && i == 1)
            val = children[count - 1].getPadding(i);
        else
            val = padding[i];
        return val;
    }

    /**
     * Slots 2 and 3 always stay local, while slot 0 goes to the first child and slot 1 to the last
     * child once a child exists.
     */
    public final void setPadding(int i, int val)
    {
        if(count > 0 && i == 0)
            children[0].setPadding(i, val);
        else
        if(count > 0 && i == 1)
            children[count - 1].setPadding(i, val);
        else
            padding[i] = val;
    }

    private void recalculateSize()
    {
        width = 0;
        height = 0;
        for(int i = 0; i < count; i++)
        {
            int w = children[i].getWidth();
            if(width < w)
                width = w;
            height += children[i].getHeight();
        }
    }

    public final void addChild(PopupItem child)
    {
        if(count == capacity)
        {
            // The array grows by one slot per add and copies the old entries, so every add on a
            // full array reallocates.
            capacity++;
            PopupItem oldChildren[] = children;
            children = new PopupItem[capacity];
            for(int i = 0; i < capacity; i++)
            {
                children[i] = null;
                if(i < count)
                    children[i] = oldChildren[i];
            }

        }
        count++;
        children[count - 1] = child;
    }
}
