/*
 * Wraps one child popup item and caps its shown height at viewHeight, which update sets to half
 * the screen height. When the child is taller, isScrollable trims the child's top and bottom
 * padding. The key bits 2 or 0x1000000 and 1 or 0x40000 then move scrollPos by scrollStep, and
 * draw clips the child to the visible band between blinking arrows. scrollPos stays between
 * -(child height - visible height) and 0.
 */
package com.ixtatec.fastfurious63d;

/**
 * Shows one child through a clipped window that up and down keys scroll when the child is taller
 * than the view. padding[0] and padding[1] are this wrapper's own padding, added in getHeight.
 */
final class ScrollWrapper implements PopupItem {

    private int[] padding;
    private int viewHeight, scrollPos, scrollStep;
    private PopupItem child;
    private GameCanvas game;

    public ScrollWrapper(GameCanvas argGame, PopupItem child) {
        padding = new int[4];
        game = argGame;
        this.child = child;
        viewHeight = 60;
        scrollPos = 0;
        scrollStep = 10;
        padding[0] = 2;
        padding[1] = 2;
        padding[2] = 0;
        padding[3] = 0;
    }

    public final void update() {
        // Replaces any value set through setViewHeight each time update runs.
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
                if((key & 2) == 2 || (key & 0x1000000) == 0x1000000)
                {
                    scrollPos -= scrollStep;
                    // The key is consumed, so the child then receives 0 instead of the scroll key.
                    key = 0;
                    int visibleHeight = getVisibleHeight();
                    if(scrollPos < -(child.getHeight() - visibleHeight))
                    {
                        scrollPos = -(child.getHeight() - visibleHeight);
                    }
                }
                if((key & 1) == 1 || (key & 0x40000) == 0x40000)
                {
                    scrollPos += scrollStep;
                    key = 0;
                    // 0 is the top of the content, so scrolling up stops there.
                    if(scrollPos > 0)
                        scrollPos = 0;
                }
            }
            key = child.handleKey(key);
        }
        return key;
    }

    public final void draw(int x, int y)
    {
        if(isScrollable())
        {
            int half = getWidth() >> 1;
            x += half;
            // The arrows blink on bit 9 of uiClock. The upper arrow shows only once the
            // content has been scrolled down from the top.
            if(scrollPos < 0 && ((game.uiClock >> 9) & 1) == 1)
                game.drawUpArrow(x, y);
            y += 3;
            // The 3 pixels added here and again below match the 6 subtracted in getVisibleHeight.
            y += game.getIndicatorHeight();
            int clipHeight = getVisibleHeight();
            game.setClipRect(x - half, y, getWidth(), clipHeight);
            child.draw(x - half, y + scrollPos);
            game.setClipRect(0, 0, game.screenWidth, game.screenHeight);
            y += 3;
            // The lower arrow shows while content remains below, that is, until scrollPos reaches
            // its lowest value.
            if(scrollPos > -(child.getHeight() - clipHeight) && ((game.uiClock >> 9) & 1) == 1)
                game.drawDownArrow(x, y + clipHeight);
        } else
        if(child != null)
            child.draw(x, y);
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
            int topPadding = child.getPadding(0);
            int bottomPadding = child.getPadding(1);
            // Each edge gives up half the excess plus one, and neither may drop below 2; a
            // shortfall on one side is taken from the other. Example: child height 80, view 60 and
            // paddings 30 and 30 give an excess of 20 and new paddings of 19 and 19.
            int excessHeight = nh - viewHeight;
            nh = topPadding - (excessHeight >> 1);
            nh--;
            int newBottomPadding = bottomPadding - (excessHeight >> 1);
            newBottomPadding--;
            if(nh < 2)
            {
                newBottomPadding -= 2 - nh;
                nh = 2;
            }
            if(newBottomPadding < 2)
            {
                nh -= 2 - newBottomPadding;
                newBottomPadding = 2;
            }
            if(nh < 2)
                nh = 2;
            child.setPadding(0, nh);
            child.setPadding(1, newBottomPadding);
        }
        if(child != null && child.getHeight() > viewHeight)
            return true;
        return false;
    }

    public final int getHeight()
    {
        int h = 0;
        if(isScrollable())
            h = viewHeight + padding[0] + padding[1];
        else
            h = child.getHeight();
        return h;
    }

    public final void setViewHeight(int h)
    {
        viewHeight = h;
    }

    private int getVisibleHeight()
    {
        if(isScrollable())
            return viewHeight - (game.getIndicatorHeight() << 1) - 6;
        else
            return child.getHeight();
    }

    public final int getPadding(int i)
    {
        return padding[i];
    }

    public final void setPadding(int i, int val) {
        padding[i] = val;
    }
}
