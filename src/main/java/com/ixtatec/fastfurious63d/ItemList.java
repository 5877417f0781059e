package com.ixtatec.fastfurious63d;

/**
 * A scrollable list of DisplayTable rows. focusIndex is the focused row, reported only while enabled.
 */
final class ItemList {

    private boolean active;
    private int growStep;
    boolean moreAbove;
    boolean enabled;
    boolean moreBelow;
    private int offsetX, offsetY;
    private int viewWidth, viewHeight;
    private DisplayTable items[];
    private int capacity;
    int size;
    int columnCount;
    int columnWidths[];
    int scrollPos;
    private int lastY;
    GameCanvas game;

    public ItemList(GameCanvas argGame) {
        game = argGame;
        active = false;
        growStep = 1;
        enabled = false;
        focusIndex = 0;
        capacity = 0;
        size = 0;
        columnCount = 0;
        columnWidths = null;
        moreBelow = true;
        moreAbove = false;
        items = null;
        setOrigin(0, 0);
        setViewport(0, 0);
    }

    /**
     * Only the first open after a close allocates. grow adds n on top of the existing capacity.
     */
    public final void open(int n) {
        if(!active)
        {
            active = true;
            grow(n);
            scrollPos = 0;
            lastY = 0;
        }
    }

    public final void close()
    {
        if(active)
        {
            active = false;
            for(int i = 0; i < size; i++)
            {
                items[i].clear();
                items[i] = null;
            }

            items = null;
            size = 0;
            columnWidths = null;
            columnCount = 0;
        }
    }

    /**
     * Keeps the first size entries and nulls the rest.
     */
    private void grow(int n) {
        DisplayTable ntable[] = new DisplayTable[capacity + n];
        for(int i = 0; i < capacity + n; i++)
            if(i < size)
                ntable[i] = items[i];
            else
                ntable[i] = null;

        items = ntable;
        capacity += n;
    }

    /**
     * Stores a copy of the table and points its metrics back at this list. Capacity grows by one
     * slot when full. Here columnCount is the largest cell count over all rows, not a pixel
     * height. columnWidths gets that many zeroed slots before every row reruns layoutWidths.
     */
    public final void add(DisplayTable table) {
        if(size == capacity)
            grow(growStep);
        DisplayTable dtable = new DisplayTable(table);
        items[size] = dtable;
        size++;
        dtable.metrics = this;
        columnCount = 0;
        for(int i = 0; i < size; i++)
        {
            int cellCount = items[i].getCellCount();
            columnCount = cellCount <= columnCount ? columnCount : cellCount;
        }

        columnWidths = null;
        if(columnCount != 0)
        {
            columnWidths = new int[columnCount];
            for(int h = 0; h < columnCount; h++)
                columnWidths[h] = 0;

            for(int i = 0; i < size; i++)
                items[i].layoutWidths();

        }
    }

    public final void markScrolled(int i) {
        lastY = scrollPos;
    }

    public final int getFocusIndex() {
        return !enabled ? -1 : focusIndex;
    }

    /**
     * x is ignored, so offsetX is always 0.
     */
    public final void setOrigin(int x, int y) {
        offsetX = 0;
        offsetY = y;
    }

    public final void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Centres the focused row: with rows of 20, focus 5 and a view of 60, scrollPos = 100 - 30 =
     * 70. moreAbove ends true when content lies above and moreBelow when content lies below. Content
     * shorter than the view stays at scrollPos 0 with neither.
     */
    public final void layoutItems() {
        if(!enabled)  return;
        moreAbove = true;
        moreBelow = true;
        int totalHeight = 0;
        for(int i = 0; i < size; i++)
            totalHeight += items[i].maxCellHeight(i == getFocusIndex());

        int maxScrollableHeight = totalHeight - viewHeight;
        int focusedHeight = 0;
        for(int i = 0; i < focusIndex; i++)
            focusedHeight += items[i].maxCellHeight(focusIndex == i);

        scrollPos = focusedHeight - (viewHeight >> 1);
        if(scrollPos > maxScrollableHeight)
        {
            scrollPos = maxScrollableHeight;
            moreBelow = false;
        }
        if(scrollPos < 0)
        {
            scrollPos = 0;
            moreAbove = false;
        }
    }

    /**
     * Rows are offset by lastY, which only markScrolled copies from scrollPos. Rows starting above
     * lastY are skipped.
     */
    public final void paint()
    {
        game.setClipRect(offsetX, offsetY, viewWidth, viewHeight);
        // Runs before the active check, so an inactive list still resets smallFont.
        game.smallFont.reset();
        if(!active)
            return;
        int absoluteY = offsetY;
        for(int i = 0; i < size; i++)
        {
            boolean selected = i == getFocusIndex();
            int indentOffset = 0;
            indentOffset = game.itemListCount == 1 ? 70 : 0;
            if(absoluteY >= lastY)
                items[i].drawRow(offsetX + indentOffset, absoluteY - lastY, viewWidth - indentOffset, selected);
            absoluteY += items[i].maxCellHeight(selected);
        }

        game.setClipRect(0, 0, game.screenWidth, game.screenHeight);
        // Bit 9 of uiClock blinks the arrows: the lower one shows more below, the upper one
        // more above.
        if(enabled && moreBelow && ((game.uiClock >> 9) & 1) == 1)
            game.drawDownArrow(game.screenWidth >> 1, offsetY + viewHeight + 1);
        if(enabled && moreAbove && ((game.uiClock >> 9) & 1) == 1)
            game.drawUpArrow(game.screenWidth >> 1, offsetY - 5);
    }

    int focusIndex;
}
