package com.ixtatec.fastfurious63d;

/**
 * Shows one child through a clipped window that up and down keys scroll when the child is taller
 * than the view. values[0] and values[1] are this wrapper's own padding, added in getHeight.
 */
final class ScrollWrapper implements MenuItem2 {

    private int[] values;
    private int viewHeight, scrollPos, scrollStep;
    private MenuItem2 child;
    private GameCanvas game;

    public ScrollWrapper(GameCanvas g, MenuItem2 child) {
        values = new int[4];
        game = g;
        this.child = child;
        viewHeight = 60;
        scrollPos = 0;
        scrollStep = 10;
        values[0] = 2;
        values[1] = 2;
        values[2] = 0;
        values[3] = 0;
    }

    public final void update() {
        // This runs on every update, so it replaces the constructor's 60 and any setViewHeight
        // value with half the screen height.
        viewHeight = game.screenHeight >> 1;
        if(child != null)
            child.update();
    }

    public final int handleKey(int key)
    {
        if(child != null)
        {
            if(isScrollable())
            {
                // A scroll key is set to 0 so the child never receives it while scrolling is
                // possible.
                if((key & 2) == 2 || (key & 0x1000000) == 0x1000000)
                {
                    // scrollPos is always zero or negative. The floor is -(childHeight - visible
                    // height): a 200 child with 138 visible gives -62.
                    scrollPos -= scrollStep;
                    key = 0;
                    int max = getMaxScroll();
                    if(scrollPos < -(child.getHeight() - max))
                    {
                        scrollPos = -(child.getHeight() - max);
                    }
                }
                if((key & 1) == 1 || (key & 0x40000) == 0x40000)
                {
                    scrollPos += scrollStep;
                    key = 0;
                    if(scrollPos > 0)
                        scrollPos = 0;
                }
            }
            key = child.handleKey(key);
        }
        return key;
    }

    public final void setPosition(int x, int y)
    {
        if(isScrollable())
        {
            int half = getWidth() >> 1;
            x += half;
            // The arrows blink on bit 9 of uiClock. The upper arrow shows only once the
            // content has been scrolled down from the top.
            if(scrollPos < 0 && ((game.uiClock >> 9) & 1) == 1)
                game.drawCenteredBottom(x, y);
            y += 3;
            y += game.getIndicatorHeight();
            int clipHeight = getMaxScroll();
            game.setClipRect(x - half, y, getWidth(), clipHeight);
            child.setPosition(x - half, y + scrollPos);
            // Restores the full-screen clip so later drawing is not cut.
            game.setClipRect(0, 0, game.screenWidth, game.screenHeight);
            y += 3;
            if(scrollPos > -(child.getHeight() - clipHeight) && ((game.uiClock >> 9) & 1) == 1)
                game.drawCenteredTop(x, y + clipHeight);
        } else
        if(child != null)
            child.setPosition(x, y);
    }

    public final void release()
    {
        child.release();
        child = null;
    }

    public final int getWidth()
    {
        return child.getWidth();
    }

    // Shrinks the child's top and bottom padding when it is taller than the view.
    private boolean isScrollable()
    {
        int nh = 0;
        if(child != null && (nh = child.getHeight()) > viewHeight)
        {
            int x = child.getValue(0);
            int y = child.getValue(1);
            int dh = nh - viewHeight;
            nh = x - (dh >> 1);
            nh--;
            int ny = y - (dh >> 1);
            ny--;
            if(nh < 2)
            {
                ny -= 2 - nh;
                nh = 2;
            }
            if(ny < 2)
            {
                nh -= 2 - ny;
                ny = 2;
            }
            if(nh < 2)
                nh = 2;
            child.setValue(0, nh);
            child.setValue(1, ny);
        }
        if(child != null && child.getHeight() > viewHeight)
            return true;
        return false;
    }

    public final int getHeight()
    {
        int h = 0;
        if(isScrollable())
            h = viewHeight + values[0] + values[1];
        else
            h = child.getHeight();
        return h;
    }

    public final void setViewHeight(int h)
    {
        viewHeight = h;
    }

    private int getMaxScroll()
    {
        if(isScrollable())
            return viewHeight - (game.getIndicatorHeight() << 1) - 6;
        else
            return child.getHeight();
    }

    public final int getValue(int i)
    {
        return values[i];
    }

    public final void setValue(int i, int val) {
        values[i] = val;
    }
}
