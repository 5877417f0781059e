/*
 * Shows a string as a PopupItem, wrapped with BitmapFont to a set width. The height grows with the
 * number of wrapped lines, and keys pass through unchanged.
 */
package com.ixtatec.fastfurious63d;

/**
 * Text wrapped to a width and centred in it. padding[0] and padding[1] are the top and bottom
 * padding, added in getHeight.
 */
final class TextBlock implements PopupItem {

    private int[] padding;
    private GameCanvas game;
    private BitmapFont font;
    private String text;
    private int width;

    public TextBlock(GameCanvas game, BitmapFont font, String text) {
        padding = new int[4];
        this.game = game;
        this.font = font;
        this.text = text;
        // Defaults to the screen width less 10, e.g. 230 on a 240-wide screen. draw and getHeight
        // both follow any later setWidth.
        width = GameCanvas.screenWidth - 10;
        padding[0] = 2;
        padding[1] = 2;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void draw(int x, int y) {
        // x is the block's left edge and x + width/2 its middle, where the lines are anchored. The
        // text starts below the top padding.
        font.drawWrapped(text, 0, text.length(), width, x + (width >> 1), y + padding[0], 1, 0, -1, -1);
    }

    public final void update() {
    }

    public final int handleKey(int key) {
        return key;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        // Example: text that wraps to three lines in a 12-pixel font, with padding 2 and 2, gives
        // 3 * 12 + 4 = 40.
        return font.countLines(text, 0, text.length(), width, 0, 1, 0) * font.getHeight() + padding[0] + padding[1];
    }

    public final int getPadding(int index) {
        return padding[index];
    }

    public final void setPadding(int index, int value) {
        padding[index] = value;
    }

    public final void release() {
    }
}
