/*
 * A menu entry built in one of two ways: an id-labelled item of a given kind with a value and
 * optional submenu, or a text item of kind 13 with id -1 and no submenu.
 */
package com.ixtatec.fastfurious63d;

final class MenuItem {

    public MenuItem(int itemId, int itemKind, int k, MenuPage menu) {
        text = null;
        id = itemId;
        kind = itemKind;
        value = k;
        subMenu = menu;
        selected = false;
    }

    public MenuItem(String text, int k, int l, MenuPage menu) {
        this.text = new String(text);
        id = -1;
        kind = 13;
        value = l;
        subMenu = null;
        selected = false;
    }

    public int id;
    public String text;
    public int kind;
    public int value;
    public MenuPage subMenu;
    public boolean selected;
}
