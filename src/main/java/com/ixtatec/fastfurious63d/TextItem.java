package com.ixtatec.fastfurious63d;

/**
 * One DisplayTable cell. type 1 is text in hudLayer2, 2 text in backSprites, 3 the sprite imageId.
 */
final class TextItem {

    GameCanvas owner;
    short type;
    String text;
    int imageId;

    public TextItem(GameCanvas owner) {
        this.owner = owner;
    }

    final int measure() {
        switch (type) {
            case 1:
                return owner.hudLayer2.stringWidth(text, 0, text.length());
            case 2:
                return owner.backSprites.stringWidth(text, 0, text.length());
            case 3:
                return owner.getSpriteWidth(imageId);
            default:
                return 0;
        }
    }

    /**
     * anchor uses the BitmapFont bits: 4 left, 5 centre, 6 right, each centred vertically on y.
     */
    final void draw(int x, int y, int anchor) {
        switch (type) {
            case 1:
                owner.hudLayer2.drawString(text, 0, text.length(), x, y, anchor);
                break;
            case 2:
                owner.backSprites.drawString(text, 0, text.length(), x, y, anchor);
                break;
            case 3:
                int w = owner.getSpriteWidth(imageId);
                if ((anchor & 1) != 0) {
                    x -= w >> 1;
                } else if ((anchor & 2) != 0) {
                    x -= w;
                }
                owner.drawSprite(imageId, x, y - (owner.getSpriteHeight(imageId) >> 1));
                break;
        }
    }
}
