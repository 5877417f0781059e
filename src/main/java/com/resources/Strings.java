/*
 * Keeps every text of the controller library in one table and returns it through one shared
 * instance. setLanguage chooses a column, and both getText methods read from that column, so a
 * switch changes every later lookup from any caller. The argument form looks up the text first and
 * then fills its numbered marks.
 */
package com.resources;

/**
 * The controller library's text table: one row per text id, one column per language. Localization
 * and LanguageManager read and switch this same table. "{0}" in a text is replaced by args[0].
 */
public final class Strings {
    /** The column order of TEXTS. */
    private static final String[] LANGUAGES = { "en-US", "fr-FR", "it-IT", "de-DE", "es-ES" };

    // Ids 1, 2, 3, 4, 19, 20 and 24 are menu entries matched by their text, so they differ in
    // every language.
    private static final String[][] TEXTS = {
        /* 0 title */ { "Controller", "Manette", "Controller", "Controller", "Mando" },
        /* 1 */ { "Connect to saved", "Reconnecter", "Riconnetti", "Gespeicherten verbinden", "Conectar guardado" },
        /* 2 */ { "Saved controllers", "Manettes enregistrées", "Controller salvati", "Gespeicherte Controller", "Mandos guardados" },
        /* 3 */ { "Search", "Rechercher", "Cerca", "Suchen", "Buscar" },
        /* 4 */ { "Disconnect", "Déconnecter", "Disconnetti", "Trennen", "Desconectar" },
        /* 5 */ { "Searching...", "Recherche...", "Ricerca...", "Suche...", "Buscando..." },
        /* 6 search progress */ { "Found {0}", "{0} trouvée", "Trovato {0}", "{0} gefunden", "{0} encontrado" },
        /* 7 search progress */ { "Checking {0}...", "Vérification de {0}...", "Verifica di {0}...", "Prüfe {0}...", "Comprobando {0}..." },
        /* 8 */ { "Stopping search...", "Arrêt de la recherche...", "Arresto ricerca...", "Suche wird beendet...", "Deteniendo búsqueda..." },
        /* 9 */ { "No controllers found", "Aucune manette trouvée", "Nessun controller trovato", "Keine Controller gefunden", "No se encontraron mandos" },
        /* 10 */ { "Connecting to {0}...", "Connexion à {0}...", "Connessione a {0}...", "Verbinde mit {0}...", "Conectando con {0}..." },
        /* 11 */ { "Connected to {0}", "Connecté à {0}", "Connesso a {0}", "Verbunden mit {0}", "Conectado a {0}" },
        /* 12 */ { "Search failed", "Échec de la recherche", "Ricerca non riuscita", "Suche fehlgeschlagen", "Error en la búsqueda" },
        /* 13 */ { "Disconnecting {0}...", "Déconnexion de {0}...", "Disconnessione di {0}...", "Trenne {0}...", "Desconectando {0}..." },
        /* 14 */ { "{0} disconnected", "{0} déconnectée", "{0} disconnesso", "{0} getrennt", "{0} desconectado" },
        /* 15 */ { "Could not disconnect", "Déconnexion impossible", "Impossibile disconnettere", "Trennen fehlgeschlagen", "No se pudo desconectar" },
        /* 16 */ { "OK", "OK", "OK", "OK", "Aceptar" },
        /* 17 */ { "Cancel", "Annuler", "Annulla", "Abbrechen", "Cancelar" },
        /* 18 */ { "Back", "Retour", "Indietro", "Zurück", "Atrás" },
        /* 19 */ { "Remember controller", "Mémoriser la manette", "Ricorda controller", "Controller merken", "Recordar mando" },
        /* 20 */ { "Don't remember", "Ne pas mémoriser", "Non ricordare", "Nicht merken", "No recordar" },
        /* 21 */ { "Controller will be remembered", "La manette sera mémorisée", "Il controller verrà ricordato", "Controller wird gemerkt", "Se recordará el mando" },
        /* 22 */ { "Controller won't be remembered", "La manette ne sera pas mémorisée", "Il controller non verrà ricordato", "Controller wird nicht gemerkt", "No se recordará el mando" },
        /* 23 */ { "Select", "Choisir", "Seleziona", "Auswählen", "Elegir" },
        /* 24 */ { "Try again", "Réessayer", "Riprova", "Erneut versuchen", "Reintentar" },
        /* 25 */ { "Could not connect", "Connexion impossible", "Impossibile connettersi", "Verbindung fehlgeschlagen", "No se pudo conectar" },
        /* 26 */ { "Connection not allowed", "Connexion non autorisée", "Connessione non consentita", "Verbindung nicht erlaubt", "Conexión no permitida" },
        /* 27 */ { "Search not allowed", "Recherche non autorisée", "Ricerca non consentita", "Suche nicht erlaubt", "Búsqueda no permitida" },
        /* 28 */ { "Bluetooth unavailable", "Bluetooth indisponible", "Bluetooth non disponibile", "Bluetooth nicht verfügbar", "Bluetooth no disponible" },
        /* 29 */ { "Bluetooth unavailable", "Bluetooth indisponible", "Bluetooth non disponibile", "Bluetooth nicht verfügbar", "Bluetooth no disponible" },
        /* 30 */ { "Connection lost", "Connexion perdue", "Connessione persa", "Verbindung verloren", "Conexión perdida" },
        /* 31 */ { "New controller remembered", "Nouvelle manette mémorisée", "Nuovo controller ricordato", "Neuer Controller gemerkt", "Nuevo mando recordado" },
    };

    /**
     * Created when the class loads, and get() returns this same object to every caller, so all of
     * them share one selected language.
     */
    private static final Strings instance = new Strings();

    /**
     * Index of the column in TEXTS, in the same order as LANGUAGES. It is 0 (en-US) until
     * setLanguage finds a known tag.
     */
    private int language = 0;

    public static Strings get() {
        return instance;
    }

    /**
     * Selects the column for a language tag such as "fr-FR"; an unknown tag keeps the current one.
     */
    public void setLanguage(String tag) {
        // Matching is exact and case-sensitive, so "fr-fr", "fr" or null leave the current column
        // as it is. For "de-DE" the index becomes 3.
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(tag)) {
                language = i;
            }
        }
    }

    /**
     * There is no range check, so an id below 0 or above 31 throws ArrayIndexOutOfBoundsException.
     * Every row has five entries, so any index that setLanguage can set is valid.
     */
    public String getText(int id) {
        return TEXTS[id][language];
    }

    /**
     * The text with each "{i}" replaced by args[i].
     */
    public String getText(int id, String[] args) {
        // Marks are filled in order 0, 1, and so on, and each one is searched for once, so only
        // its first occurrence is replaced. A "{1}" that arrives inside args[0] would in turn be
        // replaced by args[1]. Example: id 10 in en-US with args {"Pad"} gives "Connecting to
        // Pad...". A null args throws NullPointerException, and a null element is appended as
        // "null".
        String text = getText(id);
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at = text.indexOf(mark);
            // A mark that is not found is skipped, so extra args are ignored and a text without
            // marks comes back unchanged.
            if (at >= 0) {
                text = new StringBuffer(text.substring(0, at)).append(args[i])
                        .append(text.substring(at + mark.length())).toString();
            }
        }
        return text;
    }
}
