package com.prinono.menu;

/**
 * MenuItem is an abstract class for all menu items.
 * 
 */
public abstract class MenuItem {
    private String text = null;
    /**
     * Kind of item: 0 for RootMenuItem, 1 for OptionItem and 2 for ResultItem, as their
     * constructors pass.
     */
    private int kind;
    private MenuManager manager;

    /**
     * Creates a new MenuItem.
     * 
     * @param kind the kind of the MenuItem
     * @param manager the MenuManager managing the MenuItem
     */
    protected MenuItem(final int kind, final MenuManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    public final int getKind() {
        return kind;
    }

    protected final MenuManager getManager() {
        return manager;
    }

    /**
     * Method called when the MenuItem is about to become the active item.
     */
    protected void onSelected() {
        ;
    }

    public final String getText() {
        return text;
    }

    /**
     * Package-private, so only menu classes set the title.
     */
    final void setText(final String text) {
        this.text = text;
    }
}
