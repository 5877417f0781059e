/*
 * Entry point of the menu: advance and reportConnectionLost mark the manager inactive and leave
 * the root for the options or a notice, while reset marks it active and picks the next item by
 * connection and stored state.
 */
package com.prinono.menu;

/**
 * RootMenuItem is the root menu item for the tree-structured menu model.
 * 
 */
public final class RootMenuItem extends MenuItem {
    RootMenuItem(MenuManager manager) {
        super(0, manager);
    }

    public final MenuItem advance() {
        // setActive also clears the manager's current record.
        getManager().setActive(false);

        MenuItem menuItem = null;

        if (getManager().getConnection().isControllerConnected()) {
            menuItem = getManager().getConnectedOptions();
        } else {
            menuItem = getManager().getBackOptions();
        }

        return getManager().switchTo(this, menuItem);
    }

    public final MenuItem reportConnectionLost() {
        getManager().setActive(false);

        MenuItem menuItem = getManager().createConnectionLostItem();
        return getManager().switchTo(this, menuItem);
    }

    public final MenuItem reset() {
        getManager().setActive(true);

        MenuItem menuItem = null;

        MenuManager manager = getManager();
        if (manager.getConnection().isControllerConnected()) {
            // Priority: connected, then not stored (the root switches to itself), then a stored
            // list, then one remembered device, then search.
            menuItem = manager.getConnectedOptions();
        } else if (getManager().isStored() == false) {
            menuItem = manager.getRootItem();
        } else if (manager.hasStoredItems()) {
            menuItem = manager.getStoredOptions();
        } else if (manager.hasStoredItem()) {
            menuItem = manager.createReconnectItem();
        } else {
            menuItem = manager.getSearchItem();
        }

        return getManager().switchTo(this, menuItem);
    }
}
