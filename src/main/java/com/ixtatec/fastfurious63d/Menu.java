/*
 * Implements a popup panel that slides up from below the screen, waits while its items take key
 * input, then slides back down. setState drives the states: 1 eases in over 300 ms and moves to 2,
 * 2 waits until a closing key moves it to 3, and 3 eases out over 300 ms into 0, where draw paints
 * nothing. -1 is the initial state, with no timeout. layout recomputes the height and the centred
 * resting y whenever items or the icon change, update advances the timer and the slide, and draw
 * paints the border, icon, items and a bottom button bar.
 */
package com.ixtatec.fastfurious63d;

final class Menu {

private GameCanvas game;
public int state;
private int timer;
private int timeout;
private int nextState;
private int x;
private int width;
private int height;
private int iconId;
private PopupItem items[];
private int itemCount;
private int capacity;
public Menu submenu;
/**
 * Top edge of the panel. layout sets it to the centred rest position, and during states 1 and 3
 * update moves it from startY toward targetY.
 */
private int currentY;
private int startY;
private int targetY;

public Menu(GameCanvas game) {
        this.game = game;
        
        capacity = 0;
        itemCount = 0;
        items = null;
        submenu = null;
        iconId = -1;
        
        layout();
        setWidth(GameCanvas.screenWidth);
        setState(-1);
}

public final void layout() {
        int contentHeight = 0;
        
        // The height reserves the button bar plus 2 pixels above and below, then adds each item's
        // height. A header height of 20 with items of 30 and 40 gives 94; an icon raises the total
        // to at least its height plus 2.
        contentHeight += game.getHeaderHeight() + 2 + 2;
        for (int i = 0; i < itemCount; ++i) {
                contentHeight += items[i].getHeight();
        }
        if (iconId != -1) {
                int iconHeight = game.getSpriteHeight(iconId);
                if (contentHeight < iconHeight + 2) {
                        contentHeight = iconHeight + 2;
                }
        }
        height = contentHeight;
        
        // This centres the panel vertically; a screen height of 320 and a panel height of 94 give
        // y 113.
        currentY = (GameCanvas.screenHeight >> 1) - (height >> 1);
}

public final void setWidth(int width) {
        this.width = width;
        
        x = (GameCanvas.screenWidth >> 1) - (width >> 1);
}

public final void setIcon(int id) {
        iconId = id;
        game.loadSprite(iconId, false);
        layout();
}

public final void setState(int state) {
        
        // layout runs first, so currentY is the centred rest position that the slide start and
        // target are taken from.
        layout();
        
        this.state = state;
        timer = 0;
        startY = currentY;
        targetY = currentY;
        switch (this.state) {
                case -1:
                        timeout = -1;
                        nextState = -1;
                        break;
                        
                case 1:
                        timeout = 300;
                        nextState = 2;
                        targetY = currentY;
                        // State 1 starts just below the bottom of the screen and eases up to the
                        // centre.
                        startY = GameCanvas.screenHeight;
                        break;
                        
                case 2:
                        timeout = -1;
                        nextState = 3;
                        break;
                case 3:
                        timeout = 300;
                        nextState = 0;
                        // State 3 eases from the centre to just off the bottom, after which state
                        // 0 hides the panel.
                        targetY = GameCanvas.screenHeight;
                        startY = currentY;
                        break;
                default:
                        break;
        }
        
        // The panel jumps to the start of its slide; states -1 and 2 stay at the centre.
        currentY = startY;
}

public final int handleKey(int key) {
        if(key == 0) {
                return 0;
        }
        if(state == 2 ) {
                for(int i = 0; i < itemCount; i++) {
                // Each item receives the key returned by the previous one, so an item can consume
                // or change it before the later items and the close test see it.
                key = items[i].handleKey(key);
        }
        // Any of these key bits closes the panel. Outside state 2 every key is ignored.
        if((key & 0x80) == 128 || (key & 0x100) == 256 || (key & 0x200000) == 0x200000 || (key & 0x200) == 512) {
                setState(3);
        }
        }
        return 0;
}

public final void update(int delta) {
        timer += delta;
        if (timeout >= 0) {
                // Once the timer passes the timeout, setState switches to nextState and resets the
                // timer to 0.
                if (timer > timeout) {
                        setState(nextState);
                }else {
                        if (currentY != targetY) {
                                // Progress is scaled to 0..16384; 150 ms of 300 gives 8192. Start
                                // and target are each passed twice as the spline's control values.
                                int t_factor = (timer << 14) / timeout;
                                currentY = game.splineInterpolate(startY, startY, targetY, targetY, t_factor);
                        }
                }
        }
}

public final void draw() {
        int screenWidth = GameCanvas.screenWidth;
        int screenHeight = GameCanvas.screenHeight;
        int centerX = x + (width >> 1);
        
        if (state == 0) {
                return;
        }
        
        LanguageText text = game.gameText;
        
        game.setClipRect(0, 0, screenWidth, screenHeight);
        
        // border
        game.fillRect(x, currentY, width, height, 0x5b5b5b);
        game.fillRect(x, currentY - 1, width, 1, 0x191919);
        game.fillRect(x, currentY + height, width, 1, 0x191919);
        
        game.fillRect(x + 1, currentY + 1, width - 2, height - 2, 0x191919);
        
        int itemY = currentY;
        if (iconId != -1) {
                // The icon is centred in the whole panel and drawn before the items.
                game.drawSprite(iconId, centerX - (game.getSpriteWidth(iconId) >> 1), (itemY + (height >> 1)) - (game.getSpriteHeight(iconId) >> 1));
        }
        
        itemY = currentY;
        itemY++;
        for (int i = 0; i < itemCount; ++i) {
                int itemWidth = items[i].getWidth();
                int itemHeight = items[i].getHeight();
                
                items[i].draw(centerX - (itemWidth >> 1), itemY);
                
                itemY += itemHeight;
        }
        
        int buttonHeight = game.getHeaderHeight();
        int buttonWidth = width - 30;
        int buttonX = x + 15;
        // The bar sits 2 pixels above the panel's bottom edge, inside the padding that layout
        // reserves.
        int buttonY = (currentY + height - buttonHeight) - 2;
        int barValue = 0;
        if (state == 2) {
                // Only in state 2 does the bar receive the time elapsed so far; in other states it
                // gets 0.
                barValue = timer;
        }
        game.drawHighlightBar(buttonX, buttonY, buttonWidth, barValue);
        
        game.menuItemFont.setColor(0);
        game.menuItemFont.drawString(text.strings[17], 0, text.strings[17].length(), 
                               buttonX + (buttonWidth >> 1), buttonY + (buttonHeight >> 1) + 3, 5);
        // The colour is set back to white after the black label.
        game.menuItemFont.setColor(0xffffff);
}

public final void addItem(PopupItem item) {
        // Growth is one slot at a time, so each add past capacity reallocates the array and copies
        // every existing item.
        if (itemCount == capacity) {
                capacity += 1;
                
                PopupItem oldItems[] = items;
                items = new PopupItem[capacity];
                for (int i = 0; i < capacity; ++i) {
                        items[i] = null;
                        if (i < itemCount) {
                                items[i] = oldItems[i];
                        }
                }
        }
        
        itemCount += 1;
        items[itemCount - 1] = item;
        // update runs before layout, which reads each item's height.
        item.update();
        layout();
}

public final void release() {
        if (iconId != -1) {
                // After release the menu is empty with capacity 0, so addItem can fill it again.
                game.releaseSprite(iconId);
        }
        
        for (int i = 0; i < itemCount; ++i) {
                items[i].release();
                items[i] = null;
        }
        items = null;
        capacity = 0;
        itemCount = 0;
}
}
