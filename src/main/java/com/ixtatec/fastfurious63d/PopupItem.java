package com.ixtatec.fastfurious63d;

/**
 * Menu passes each key through its items in turn, giving each item the previous item's return
 * value.
 */
interface PopupItem {
    // draws the item at (x, y)
    void draw(int x, int y);
    // 变化处理
    void update();
    // 按键处理
    int handleKey(int key);
    
    // 获取宽/高度
    int getWidth();
    int getHeight();
    int getPadding(int index);
    void setPadding(int index, int value);
    
    // 资源释放处理
    void release();
}
