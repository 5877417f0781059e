package com.ixtatec.fastfurious63d;

/**
 * One menu of MenuScreen: its items, cursor and layout kind. parent is the menu that opened it,
 * where back leads. pageSize is how many rows show at once. The title id is not kept: MenuScreen
 * draws each title by kind.
 */
final class MenuPage {

    MenuItem[] items;
    int count;
    int kind;
    int selected;
    int enabledCount;
    int pageSize;
    boolean hideItems;
    MenuPage parent;

    public MenuPage(int titleId, MenuItem[] items, int count, int kind) {
        this.items = items;
        this.count = count;
        this.kind = kind;
        pageSize = 4;
    }

    /**
     * Leaves this menu for target, which comes back here on back. null leaves the menus as they
     * are, for a race or a popup that follows.
     */
    final void switchTo(MenuPage target, MenuScreen screen) {
        if (target != null) {
            target.parent = this;
            screen.setCurrentMenu(target);
        }
    }
}
