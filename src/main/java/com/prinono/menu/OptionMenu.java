/*
 * Builds its option strings each time it becomes active, and turns a chosen index back into the
 * next menu item by comparing the chosen string with the localized texts. The connected and back
 * modes offer fixed actions plus a stored-mode toggle, while the device and stored modes list
 * record names taken from the device search or the AppConfig. The list the names came from is read
 * again when an entry is chosen, and each choice ends in a switchTo from this menu to the item
 * built for it.
 */
package com.prinono.menu;

import java.util.Vector;

import com.prinono.device.Record;
import com.resources.Strings;

/**
 * Option list in one of four modes: 0 connected, 1 back, 2 devices, 3 stored. Any other mode throws.
 */
final class OptionMenu extends OptionItem {
    private int mode;

    /**
     * Set by onSelected in back mode; selectOption accepts the reconnect entry only while it is
     * true.
     */
    private boolean hasReconnect = false;

    /**
     * Set alongside, for the stored-device list entry.
     */
    private boolean hasStoredOptions = false;

    protected OptionMenu(final MenuManager manager, final int mode) {
        super(manager);
        this.mode = mode;

        // Construction can build other cached menus: the device and stored lists fetch the back
        // options, which the manager creates on first request.
        switch (this.mode) {
        // Connected and back return to the root. The device and stored lists go on to the back
        // options.
        case 0: // CONNECTED
            setNext(getManager().getRootItem());
            break;
        case 1: // BACK
            setNext(getManager().getRootItem());
            break;
        case 3: // STORED
            initDefault();
            break;
        case 2: // DEVICES
            initDefault();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    protected final void onSelected() {
        switch (this.mode) {
        case 0: // CONNECTED
            setText(Strings.get().getText(0));

            String[] connectedOptions = getOptions();
            // The existing array is reused when it already has two slots; both slots are rewritten
            // either way.
            if (connectedOptions == null || connectedOptions.length != 2) {
                connectedOptions = new String[2];
            }

            connectedOptions[0] = Strings.get().getText(4);

            // The second entry names the toggle: text 20 while stored, text 19 otherwise;
            // selectOption maps each one to the opposite flag.
            if (getManager().isStored()) {
                connectedOptions[1] = Strings.get().getText(20);
            } else {
                connectedOptions[1] = Strings.get().getText(19);
            }

            setOptions(connectedOptions);

            break;
        case 1: // BACK
            setText(Strings.get().getText(0));

            // Always two entries, text 3 and the stored toggle, plus one for current or reconnect and
            // one for save. For example, a current record and stored devices give four: 24, 2, 3,
            // then 20 or 19.
            int countBackItems = 1;
            countBackItems++; // basic options count

            hasReconnect = false;
            hasStoredOptions = false;
            // A current record takes precedence over reconnect: with both present only text 24
            // appears and hasReconnect stays false.
            if (getManager().hasCurrent()) {
                countBackItems++;
            } else if (getManager().hasStoredItem()) {
                hasReconnect = true;
                countBackItems++;
            }

            if (getManager().hasStoredItems()) {
                hasStoredOptions = true;
                countBackItems++;
            }

            String[] backOptions = getOptions();
            if (backOptions == null || backOptions.length != countBackItems) {
                backOptions = new String[countBackItems];
            }

            int i = 0;

            if (getManager().hasCurrent()) {
                backOptions[i++] = Strings.get().getText(24);
            } else if (hasReconnect) {
                backOptions[i++] = Strings.get().getText(1);
            }

            if (hasStoredOptions) {
                backOptions[i++] = Strings.get().getText(2);
            }

            backOptions[i++] = Strings.get().getText(3);

            if (getManager().isStored()) {
                backOptions[i] = Strings.get().getText(20);
            } else {
                backOptions[i] = Strings.get().getText(19);
            }

            setOptions(backOptions);

            break;
        case 3: // STORED
        case 2: // DEVICES
            initFromVector();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    public final String getLabel() {
        // Text 18 for the device list or while the manager is inactive, text 17 otherwise.
        if (this.mode == 2 || getManager().isActive() == false) {
            return Strings.get().getText(18);
        } else {
            return Strings.get().getText(17);
        }
    }

    public final MenuItem selectOption(final int optionIndex) {
        MenuItem menuItem = null;
        String selectedItem;

        switch (this.mode) {
        case 0: // CONNECTED
            if (optionIndex < 0 || optionIndex > getOptions().length - 1) {
                throw new IllegalArgumentException();
            }
            selectedItem = getOptions()[optionIndex];

            // Matching is by text, not by position. Example: stored is true, so option 1 is text
            // 20; choosing it calls applyChoice(false), which shows text 22 before the connected
            // options.
            if (selectedItem.equals(Strings.get().getText(4))) {
                menuItem = getManager().getDisconnectItem();
            } else if (selectedItem.equals(Strings.get().getText(20))) // autostore
            {
                menuItem = applyChoice(false, getManager().getConnectedOptions());
            } else if (selectedItem.equals(Strings.get().getText(19))) // force stored
            {
                menuItem = applyChoice(true, getManager().getConnectedOptions());
            } else {
                throw new IllegalArgumentException();
            }
            break;
        case 1: // BACK
            if (optionIndex < 0 || optionIndex > getOptions().length - 1) {
                throw new IllegalArgumentException();
            }
            selectedItem = getOptions()[optionIndex];

            // The reconnect and save entries only count when onSelected added them.
            if (selectedItem.equals(Strings.get().getText(1)) && hasReconnect) {
                menuItem = getManager().createReconnectItem();
            } else if (selectedItem.equals(Strings.get().getText(24))
                    && getManager().hasCurrent()) {
                menuItem = getManager().createSelectItem(
                        getManager().getCurrent(), getManager().getBackOptions());
            } else if (selectedItem.equals(Strings.get().getText(2)) && hasStoredOptions) {
                menuItem = getManager().getStoredOptions();
            } else if (selectedItem.equals(Strings.get().getText(3))) {
                // The search entry needs no flag because onSelected always adds text 3.
                menuItem = getManager().getSearchItem();
            } else if (selectedItem.equals(Strings.get().getText(20))) // autostore
            {
                menuItem = applyChoice(false, getManager().getBackOptions());
            } else if (selectedItem.equals(Strings.get().getText(19))) // force stored
            {
                menuItem = applyChoice(true, getManager().getBackOptions());
            } else {
                // Any text not matched above throws IllegalArgumentException.
                throw new IllegalArgumentException();
            }

            break;
        case 2: // DEVICES
        case 3: // STORED
            // switches to the selected item itself
            return selectFromList(optionIndex);
        default:
            throw new IllegalStateException();
        }

        // Runs switchTo from this menu, so the menu must still be active when an option is chosen.
        return getManager().switchTo(this, menuItem);
    }
    
    private MenuItem applyChoice(boolean stored, MenuItem newNext)
    {
        // The flag is set before the notice is built, so the next time the menu's onSelected runs
        // it shows the new toggle text.
        getManager().setStored(stored);
        return getManager().createChoiceItem(stored, newNext);
    }

    private void initDefault() {
        setNext(getManager().getBackOptions());
    }

    private void initFromVector() {
        setText(Strings.get().getText(0));
        Vector options = getSourceVector();
        // Names are copied once per activation; the index picked later is applied to the list as
        // it is at that moment.
        String[] optionsArray = new String[options.size()];
        for (int i = 0; i < optionsArray.length; i++) {
            optionsArray[i] = ((Record) options.elementAt(i)).getName();
        }
        setOptions(optionsArray);
    }

    private MenuItem selectFromList(int index) {
        MenuItem menuItem = null;

        Record selected = null;
        Vector v = getSourceVector(); 

        // An index outside the current list, or a null entry there, throws
        // IllegalArgumentException. Example: three names are shown, the device list shrinks to
        // two, and index 2 now throws.
        if (index < 0 || index > v.size() - 1) {
            throw new IllegalArgumentException();
        } else {
            selected = (Record) v.elementAt(index);
            if (selected == null) {
                throw new IllegalArgumentException();
            }
        }

        // The select item is given this list menu as its caller.
        menuItem = getManager().createSelectItem(selected, this);
        return getManager().switchTo(this, menuItem);
    }

    private Vector getSourceVector() {
        Vector v;
        switch (this.mode) {
        case 2: // DEVICES
            v = getManager().getDeviceSearch().getCurrent();
            break;
        case 3: // STORED
            v = getManager().getStoredItems();
            break;
        default:
            throw new IllegalStateException();
        }
        
        return v;
    }
}
