package com.ixtatec.fastfurious63d;

/**
 * One DisplayTable cell. type 1 is text in smallFont, 2 text in bodyFont, 3 the sprite imageId.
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
                return owner.smallFont.stringWidth(text, 0, text.length());
            case 2:
                return owner.bodyFont.stringWidth(text, 0, text.length());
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
                owner.smallFont.drawString(text, 0, text.length(), x, y, anchor);
                break;
            case 2:
                owner.bodyFont.drawString(text, 0, text.length(), x, y, anchor);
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
