package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text renderer. Strings arrive as glyph codes made by GameCanvas.mapCharacter: 32 to
 * 122 are ASCII, 123 on index the charmap of LanguageText. No glyph sheets ship, so each code is
 * turned back into its character and drawn with the platform font, in the colour setColor gave.
 * Anchor bits: 1 centres horizontally, 2 aligns right, 4 centres vertically, 8 aligns to the
 * bottom; 0 is top-left.
 */
final class BitmapFont {

    private GameCanvas game;
    private Font font;
    private int color;

    public BitmapFont(GameCanvas game) {
        this.game = game;
        reset();
    }

    /**
     * Back to the default white.
     */
    final void reset() {
        color = 0xffffff;
    }

    /**
     * sheet is the glyph sheet sprite and page its metrics page. With no sheets shipped, the sheet
     * only picks the platform size: 936 is the large title font, 926 the body font, the rest
     * (931, 913) the small ones.
     */
    final void load(int sheet, int page) {
        if (sheet == 936) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else if (sheet == 926) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    final void unload() {
        font = null;
    }

    final void setColor(int color) {
        this.color = color;
    }

    final int getHeight() {
        return font.getHeight();
    }

    /**
     * The character glyph code c stands for.
     */
    private char decode(char c) {
        LanguageText text = game.gameText;
        if (c >= 123 && c - 123 < text.fontCharCount) {
            return (char) text.fontCharMap[c - 123];
        }
        return c;
    }

    private String decode(String s, int start, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = decode(s.charAt(start + i));
        }
        return new String(chars);
    }

    final int stringWidth(String s, int start, int len) {
        return font.stringWidth(decode(s, start, len));
    }

    final void drawString(String s, int start, int len, int x, int y, int anchor) {
        String line = decode(s, start, len);
        if ((anchor & 1) != 0) {
            x -= font.stringWidth(line) >> 1;
        } else if ((anchor & 2) != 0) {
            x -= font.stringWidth(line);
        }
        if ((anchor & 4) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & 8) != 0) {
            y -= font.getHeight();
        }
        Graphics g = GameCanvas.graphics;
        g.setClip(game.clipX, game.clipY, game.clipW, game.clipH);
        g.setFont(font);
        g.setColor(color);
        g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Where the line starting at start ends: at a line break, or at the last space that keeps it
     * within width (a single word wider than width is cut where it overflows).
     */
    private int lineEnd(String s, int start, int end, int width) {
        int lastSpace = -1;
        int lineWidth = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                return i;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += font.charWidth(decode(c));
            if (i > start && lineWidth > width) {
                return lastSpace > start ? lastSpace : i;
            }
        }
        return end;
    }

    /**
     * The start of the line after the one that ends at lineEnd: one break or space is dropped.
     */
    private static int nextLine(String s, int lineEnd, int end) {
        if (lineEnd < end && (s.charAt(lineEnd) == '\n' || s.charAt(lineEnd) == ' ')) {
            return lineEnd + 1;
        }
        return lineEnd;
    }

    final int countLines(String s, int start, int len, int width, int y, int anchor, int spacing) {
        int end = start + len;
        int lines = 0;
        int pos = start;
        while (pos < end) {
            pos = nextLine(s, lineEnd(s, pos, end, width), end);
            lines++;
        }
        return lines;
    }

    /**
     * Wraps to width and draws each line at x with the horizontal bits of anchor. With firstLine
     * -1 every line is drawn; otherwise only lines firstLine to lastLine - 1, the first of them at
     * y. spacing is added below each line. Returns the y below the last line drawn.
     */
    final int drawWrapped(String s, int start, int len, int width, int x, int y, int anchor, int spacing,
            int firstLine, int lastLine) {
        int end = start + len;
        int line = 0;
        int pos = start;
        while (pos < end) {
            int stop = lineEnd(s, pos, end, width);
            if (firstLine == -1 || (line >= firstLine && line < lastLine)) {
                drawString(s, pos, stop - pos, x, y, anchor & 3);
                y += font.getHeight() + spacing;
            }
            pos = nextLine(s, stop, end);
            line++;
        }
        return y;
    }
}
