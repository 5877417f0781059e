package com.ixtatec.fastfurious63d;

/**
 * One language of langs.utf8: its text file and its display name (as glyph codes). The id is only
 * used to build the file name. data is dropped when the strings are released.
 */
final class LanguageEntry {

    String fileName;
    String name;
    Object data;

    public LanguageEntry(String fileName, String id, String name) {
        this.fileName = fileName;
        this.name = name;
    }
}
