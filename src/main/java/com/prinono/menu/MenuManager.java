/*
 * Keeps one menu state per ServiceConnection, found or created through forConnection and held in a
 * static table. The manager owns the single active MenuItem, and every move between items goes
 * through switchTo, which checks that the move starts from the active item and runs the target's
 * onSelected first. Fixed menus and discovery tasks are built on first use and reused, while each
 * notice is a new object chained to the item that follows it. Device memory goes to the AppConfig
 * when one was given and to local fields otherwise, and storeItem records whether a newly
 * remembered device switched the manager into stored mode.
 */
package com.prinono.menu;

import com.prinono.ServiceConnection;
import com.prinono.StoreRegistry;
import com.prinono.config.AppConfig;
import com.prinono.device.DeviceSearch;
import com.prinono.device.Record;
import com.resources.Strings;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;

/**
 * MenuManager manages the menu for the given ServiceConnection.
 * 
 */
public final class MenuManager {
    /**
     * Also the key of this manager in instances.
     */
    private ServiceConnection connection;
    private Record current = null;
    /**
     * Fallback stored flag, used only when store is null; starts true.
     */
    private boolean stored = true;
    /**
     * Fallback remembered device, used only when store is null.
     */
    private Record storedItem = null;
    /**
     * True only when the latest storeItem call switched into stored mode for a different device;
     * createConnectItem reads it.
     */
    private boolean changed = false;
    private AppConfig store;
    private DeviceSearch deviceSearch;
    private RootMenuItem rootItem;
    private OptionMenu backOptions;
    private OptionMenu connectedOptions;
    private OptionMenu storedOptions;
    private DiscoveryTask searchItem;
    private DiscoveryTask cancelSearchItem;
    private OptionMenu deviceOptions;
    private DiscoveryTask disconnectItem;
    /**
     * The only item switchTo accepts as the start of a move; null until the constructor moves to
     * the root.
     */
    private MenuItem activeItem;
    private DiscoveryTask selectItem;

    /**
     * One MenuManager per ServiceConnection, keyed by the connection object.
     */
    private static Hashtable instances = new Hashtable(1);

    final ServiceConnection getConnection() {
        return connection;
    }

    final boolean isActive() {
        return active;
    }

    /**
     * current is cleared on every change, so the back options drop their current-device entry
     * until setCurrent runs again.
     */
    final void setActive(final boolean b) {
        active = b;
        this.current = null; // leave no saved references
    }

    /**
     * Field initializers run before the constructor body, so the manager starts active even though
     * the field is declared after the methods.
     */
    private boolean active = true;

    final boolean hasCurrent() {
        if (current != null) {
            return true;
        } else {
            return false;
        }
    }

    final void setCurrent(final Record item) {
        current = item;
    }

    final Record getCurrent() {
        return current;
    }

    /**
     * Returns the DeviceSearch instance.
     * 
     * @return the DeviceSearch instance
     */
    final DeviceSearch getDeviceSearch() {
        // Fetched from StoreRegistry once and kept for later calls.
        if (deviceSearch == null) {
            deviceSearch = StoreRegistry.getDeviceSearch();
        }
        return deviceSearch;
    }

    public final MenuItem getActiveItem() {
        return activeItem;
    }

    /**
     * Checks if the connected device is stored.
     * 
     * @return true if the connected device is stored; false if it is only
     * cached.
     */
    public final boolean isStored() {
        // An AppConfig, when present, owns the flag, and the local field is never read.
        if (store != null) {
            return store.isStored();
        }
        return stored;
    }

    /**
     * Sets the state of the connected device to stored state.
     * 
     * @param stored true if the connected device is about to be stored; false
     * if about to be only cached.
     */
    public final void setStored(final boolean stored) {
        if (store != null) {
            store.setStored(stored);
        } else {
            this.stored = stored;
        }
    }

    /**
     * With an AppConfig the device is kept under the connection's id.
     */
    final Record getStoredItem() {
        if (store != null) {
            return store.getDevice(connection.getId());
        }
        return storedItem;
    }

    /**
     * Goes through getStoredItem, so it checks this connection's entry in the AppConfig when one
     * is present.
     */
    final boolean hasStoredItem() {
        if (getStoredItem() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves item as this connection's device. If not in stored mode and there was no previous
     * device, or its address differs ignoring case, this switches to stored mode and sets changed,
     * so createConnectItem adds a notice.
     */
    final void storeItem(final Record item) {
        Record storedItem;
        
        // The previous device is read before it is overwritten, because the check below compares
        // against it.
        if (store != null) {
            storedItem = store.getDevice(connection.getId());
            store.setDevice(connection.getId(), item);
        } else {
            storedItem = this.storedItem;
            this.storedItem = item;
        }

        // Reset on every call, so only the latest store decides whether the extra notice appears.
        changed = false;
        // In stored mode nothing changes. Otherwise, an old address AB12 and a new ab12 leave the
        // mode as it is, while a null old device or a different address turns stored mode on and
        // sets changed.
        if (isStored() == false) {
            // If reading either address throws IOException, the mode is left as it was and changed
            // stays false.
            try {
                if (storedItem == null || storedItem.getAddress().equalsIgnoreCase(item.getAddress()) == false) {
                    setStored(true); // storing a new device, become
                                     // storing
                    changed = true;
                }
            } catch (IOException ex) {
                // ignored
            }
        }
    }

    final Vector getStoredItems() {
        // Without an AppConfig there is no list, so hasStoredItems returns false.
        return (store != null) ? store.getDevices() : null;
    }

    final boolean hasStoredItems() {
        Vector storedItems;
        if ((storedItems = getStoredItems()) != null && storedItems.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    final MenuItem getRootItem() {
        // Built on first use and reused; the constructor triggers the first build.
        if (rootItem == null) {
            rootItem = new RootMenuItem(this);
        }
        return rootItem;
    }

    /**
     * Menus are created once and reused. The numbers are OptionMenu modes: 0 connected, 1 back, 2
     * devices, 3 stored.
     */
    final MenuItem getBackOptions() {
        if (backOptions == null) {
            backOptions = new OptionMenu(this, 1);
        }
        return backOptions;
    }

    final MenuItem getConnectedOptions() {
        if (connectedOptions == null) {
            connectedOptions = new OptionMenu(this, 0);
        }
        return connectedOptions;
    }

    final MenuItem getStoredOptions() {
        if (storedOptions == null) {
            storedOptions = new OptionMenu(this, 3);
        }
        return storedOptions;
    }

    /**
     * Discovery tasks are cached the same way, each built with its own fixed number.
     */
    final MenuItem getSearchItem() {
        if (searchItem == null) {
            searchItem = new DiscoveryTask(this, 3);
        }
        return searchItem;
    }

    final MenuItem getCancelSearchItem() {
        if (cancelSearchItem == null) {
            cancelSearchItem = new DiscoveryTask(this, 0);
        }
        return cancelSearchItem;
    }

    final MenuItem getDeviceOptions() {
        if (deviceOptions == null) {
            deviceOptions = new OptionMenu(this, 2);
        }
        return deviceOptions;
    }

    final MenuItem getDisconnectItem() {
        if (disconnectItem == null) {
            disconnectItem = new DiscoveryTask(this, 2);
        }
        return disconnectItem;
    }

    /**
     * A move from any item other than the active one throws IllegalStateException, so a stale item
     * cannot move the menu. The target's onSelected runs before activeItem changes: during it
     * getActiveItem still returns the old item, and if it throws, the active item stays as it was.
     */
    final MenuItem switchTo(final MenuItem expected, final MenuItem next) {
        if (expected != activeItem) {
            throw new IllegalStateException();
        }
        next.onSelected();
        return activeItem = next;
    }

    /**
     * One DiscoveryTask is reused for every selection, and each call replaces its record and
     * caller. Only one selection can be pending at a time.
     */
    final MenuItem createSelectItem(final Record toSelect,
            final MenuItem caller) {
        if (selectItem == null) {
            selectItem = new DiscoveryTask(this, 1);
        }
        selectItem.setCaller(caller);
        selectItem.setTarget(toSelect);
        return selectItem;
    }

    final MenuItem createReconnectItem() {
        // Targets the remembered device and passes the back options as caller; the target is null
        // when no device is remembered.
        return createSelectItem(getStoredItem(), getBackOptions());
    }

    /**
     * Requires a stored device for this connection.
     */
    final MenuItem createConnectItem() {
        Notice connectedItem = new Notice(this);
        connectedItem.setTimeout(2000);
        connectedItem.setLevel(0);
        connectedItem.setText(Strings.get().getText(0));
        Record stored = getStoredItem();

        connectedItem.setMessage(Strings.get().getText(11, new String[] { stored.getName() }));

        // changed is only read here, not cleared; the next storeItem call resets it.
        if (changed) {
            Notice changedItem = new Notice(this);
            changedItem.setTimeout(-1L);
            changedItem.setLevel(0);
            changedItem.setText(Strings.get().getText(0));
            changedItem.setMessage(Strings.get().getText(31));
            changedItem.setNext(getRootItem());
            connectedItem.setNext(changedItem);
        } else {
            connectedItem.setNext(getRootItem());
        }

        return connectedItem;
    }

    /**
     * Chooses one of three messages by exception type; any other type, and null, gets the general
     * one. The notice leads to the back options.
     */
    final MenuItem createFailureItem(final Throwable e) {
        Notice failureItem = new Notice(this);
        failureItem.setTimeout(-1L);
        failureItem.setLevel(1);
        failureItem.setText(Strings.get().getText(0));
        String error;

        if (e instanceof SecurityException) {
            error = Strings.get().getText(27);
        } else if (e instanceof BluetoothStateException) {
            error = Strings.get().getText(29);
        } else {
            error = Strings.get().getText(12);
        }

        failureItem.setMessage(error);
        failureItem.setNext(getBackOptions());
        return failureItem;
    }

    /**
     * Requires a stored device for this connection.
     */
    final MenuItem createDisconnectedItem() {
        Notice disconnectedItem = new Notice(this);
        disconnectedItem.setTimeout(2000);
        disconnectedItem.setLevel(0);
        disconnectedItem.setText(Strings.get().getText(0));
        Record stored = getStoredItem();

        disconnectedItem.setMessage(Strings.get().getText(14, new String[] { stored.getName() }));
        disconnectedItem.setNext(getBackOptions());
        return disconnectedItem;
    }

    /**
     * Leads back to the connected options rather than the back options.
     */
    final MenuItem createDisconnectFailedItem() {
        Notice disconnectFailedItem = new Notice(this);
        disconnectFailedItem.setTimeout(-1L);
        disconnectFailedItem.setLevel(1);
        disconnectFailedItem.setText(Strings.get().getText(0));
        disconnectFailedItem.setMessage(Strings.get().getText(15));
        disconnectFailedItem.setNext(getConnectedOptions());

        return disconnectFailedItem;
    }

    final MenuItem createNotFoundItem() {
        Notice notFoundItem = new Notice(this);
        notFoundItem.setTimeout(-1L);
        notFoundItem.setLevel(1);
        notFoundItem.setText(Strings.get().getText(0));
        notFoundItem.setMessage(Strings.get().getText(9));
        notFoundItem.setNext(getBackOptions());

        return notFoundItem;
    }

    /**
     * Same exception-type choice as createFailureItem, with its own three texts and a next item
     * chosen by the caller.
     */
    final MenuItem createErrorItem(final Throwable e, final MenuItem next) {
        Notice errorItem = new Notice(this);
        errorItem.setTimeout(-1L);
        errorItem.setLevel(1);
        errorItem.setText(Strings.get().getText(0));
        errorItem.setNext(next);
        String errorMessage;

        if (e instanceof SecurityException) {
            errorMessage = Strings.get().getText(26);
        } else if (e instanceof BluetoothStateException) {
            errorMessage = Strings.get().getText(28);
        } else {
            errorMessage = Strings.get().getText(25);
        }

        errorItem.setMessage(errorMessage);
        return errorItem;
    }

    /**
     * Plain-message notice shared by the choice and connection-lost items: level 0, timeout -1L,
     * title text 0.
     */
    private final MenuItem createTextItem(final String text,
            final MenuItem next) {
        Notice textItem = new Notice(this);
        textItem.setTimeout(-1L);
        textItem.setLevel(0);
        textItem.setText(Strings.get().getText(0));
        textItem.setMessage(text);
        textItem.setNext(next);

        return textItem;
    }
    
    /**
     * OptionMenu passes the flag it has just set, so true shows text 21 and false shows text 22.
     */
    final MenuItem createChoiceItem(final boolean choice, final MenuItem next)
    {
        if (choice == true) {
            return createTextItem(Strings.get().getText(21), next);
        } else {
            return createTextItem(Strings.get().getText(22), next);
        }
    }

    final MenuItem createConnectionLostItem() {
        return createTextItem(Strings.get().getText(30), getBackOptions());
    }

    /**
     * Returns the MenuManager instance for the given ServiceConnection.
     * 
     * @param connection the ServiceConnection to create an instance for
     * @param store the AppConfig used by a new instance
     * @return the MenuManager instance for the given ServiceConnection
     */
    public static MenuManager forConnection(final ServiceConnection connection, AppConfig store) {
        // Looked up by the connection's equals and hashCode. For a connection already present, the
        // store argument is ignored and the first manager keeps its own AppConfig.
        MenuManager manager = (MenuManager) instances.get(connection);

        if (manager == null) {
            manager = new MenuManager(connection, store);
            instances.put(connection, manager);
        }

        return manager;
    }

    public static String getTitle() {
        return Strings.get().getText(0);
    }

    /**
     * The name of the remembered controller, or "" if there is none.
     */
    public static String getControllerInfo() {
        // Only the first manager the Hashtable enumeration yields is consulted; with several
        // connections, Hashtable does not define which one that is.
        Enumeration managers = instances.elements();
        if (managers.hasMoreElements()) {
            Record stored = ((MenuManager) managers.nextElement()).getStoredItem();
            if (stored != null) {
                return stored.getName();
            }
        }
        return "";
    }

    private MenuManager(final ServiceConnection connection, AppConfig store) {
        this.connection = connection;
        this.store = store;

        // activeItem is still null here, so switchTo(null, ...) passes its check and the root
        // becomes the active item.
        switchTo(null, getRootItem());
    }

}
