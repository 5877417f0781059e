package com.ixtatec.fastfurious63d;

/**
 * One sprite, loaded while the item lives. values[0] and values[1] are the top and bottom
 * padding, added in getHeight.
 */
final class SpriteItem implements MenuItem2 {

    private int[] values;
    private GameCanvas game;
    private int spriteId;

    public SpriteItem(GameCanvas game, int spriteId) {
        values = new int[4];
        this.game = game;
        this.spriteId = spriteId;
        values[0] = 2;
        values[1] = 2;
        game.loadSprite(spriteId, false);
    }

    public final void setPosition(int x, int y) {
        game.drawSprite(spriteId, x, y + values[0]);
    }

    public final void update() {
    }

    public final int handleKey(int key) {
        return key;
    }

    public final int getWidth() {
        return game.getSpriteWidth(spriteId);
    }

    public final int getHeight() {
        return game.getSpriteHeight(spriteId) + values[0] + values[1];
    }

    public final int getValue(int index) {
        return values[index];
    }

    public final void setValue(int index, int value) {
        values[index] = value;
    }

    public final void release() {
        game.releaseSprite(spriteId);
    }
}
