package com.gamepad.lang;

import com.resources.Strings;

/**
 * Switches the language of the controller text table, com.resources.Strings.
 */
public final class LanguageManager {
    private static final LanguageManager instance = new LanguageManager();

    public static LanguageManager getInstance() {
        return instance;
    }

    /**
     * @param tag one of "en-US", "fr-FR", "it-IT", "de-DE", "es-ES"
     */
    public void setLanguage(String tag) {
        Strings.get().setLanguage(tag);
    }
}
