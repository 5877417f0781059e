/*
 * Wraps one sprite as a PopupItem. Its size comes from the sprite, with the vertical padding added
 * to the height. Drawing shifts the sprite down by the top padding, and keys pass through
 * unchanged.
 */
package com.ixtatec.fastfurious63d;

/**
 * One sprite, loaded while the item lives. padding[0] and padding[1] are the top and bottom
 * padding, added in getHeight.
 */
final class SpriteItem implements PopupItem {

    private int[] padding;
    private GameCanvas game;
    private int spriteId;

    public SpriteItem(GameCanvas game, int spriteId) {
        padding = new int[4];
        this.game = game;
        this.spriteId = spriteId;
        padding[0] = 2;
        padding[1] = 2;
        // The sprite is loaded here and freed in release, so each load is paired with one release
        // over the item's life.
        game.loadSprite(spriteId, false);
    }

    public final void draw(int x, int y) {
        game.drawSprite(spriteId, x, y + padding[0]);
    }

    public final void update() {
    }

    public final int handleKey(int key) {
        // The key goes back as given, so the next item in the chain gets it unchanged.
        return key;
    }

    public final int getWidth() {
        return game.getSpriteWidth(spriteId);
    }

    public final int getHeight() {
        // Example: a 20-pixel-high sprite with the default padding of 2 and 2 reports 24.
        return game.getSpriteHeight(spriteId) + padding[0] + padding[1];
    }

    public final int getPadding(int index) {
        return padding[index];
    }

    public final void setPadding(int index, int value) {
        padding[index] = value;
    }

    public final void release() {
        game.releaseSprite(spriteId);
    }
}
