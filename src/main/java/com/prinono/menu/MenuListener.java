package com.prinono.menu;

/**
 * An interface for listening for menu items.
 * 
 */
public interface MenuListener {
    /**
     * Called with the current message, which may be null, also when the listener is registered.
     */
    public void onText(String text);

    /**
     * Called once the result is done, also on registration if it already is.
     */
    public void onItem(ResultItem resultItem);
}
