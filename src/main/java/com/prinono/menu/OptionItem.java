/*
 * Base for menus that offer a list of option strings: subclasses fill the array in onSelected and
 * turn a chosen index into the next item in selectOption.
 */
package com.prinono.menu;

import com.resources.Strings;

public abstract class OptionItem extends MenuItem {
    private String options[];
    private MenuItem next;

    OptionItem(final MenuManager manager) {
        super(1, manager);
    }

    public final String[] getOptions() {
        return options;
    }

    final void setOptions(final String[] options) {
        this.options = options;
    }

    public abstract MenuItem selectOption(int optionIndex);

    /**
     * Goes through switchTo, so it throws unless this item is the active one.
     */
    public final MenuItem getNext() {
        return getManager().switchTo(this, this.next);
    }

    final void setNext(final MenuItem nextItem) {
        this.next = nextItem;
    }

    public abstract String getLabel();

    /**
     * Returns the default notice listener label
     * 
     * @return the default notice listener label
     */
    public static String getDefaultLabel() {
        return Strings.get().getText(23);
    }
}
