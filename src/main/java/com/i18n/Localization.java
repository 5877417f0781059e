/*
 * A single shared instance forwards text lookups by numeric id, with or without argument strings,
 * to the Strings table in its current language.
 */
package com.i18n;

import com.resources.Strings;

/**
 * Reads the controller text table, com.resources.Strings.
 */
public final class Localization {
    private static final Localization instance = new Localization();

    public static Localization getInstance() {
        return instance;
    }

    public String get(int id) {
        return Strings.get().getText(id);
    }

    /**
     * The args array is passed to Strings unchanged.
     */
    public String get(int id, String[] args) {
        return Strings.get().getText(id, args);
    }
}
