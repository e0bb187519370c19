/*
 * Turns fixed picture ids and strings into Pic objects for the LCD. generateFixedPic builds the
 * two dividers directly and otherwise loads a PBM asset through load, which caches each Canvas by
 * name; the first read builds it, and every Pic of that picture then shares the same Canvas.
 * generateStringPic lays glyphs into the caller's canvas one by one. glyph crops a font table
 * entry to its inked columns and falls back to box. The AssetManager is static and set by the
 * constructor, so one Pics2 must be created before the first picture is loaded.
 */
package com.zendatro.trakdotwatch18.lcd;

import android.content.res.AssetManager;

import com.zendatro.trakdotwatch18.util.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Pictures and text for the watch's LCD, all as TYPE_PIXELS canvases (one byte, 0 or 1, per
 * pixel). Text is drawn glyph by glyph from the font tables of this package: size SIZE_BIG from
 * Acs20 and Russ2004 (24 rows), every other size from Acs10 and Russ11 (16 rows). ASCII glyphs
 * start at 0x20 and Cyrillic glyphs at U+0400; a character no table holds is drawn as a box.
 * Fixed pictures are monochrome PBM images under assets/pics, read once through the AssetManager.
 */
public class Pics2 {
    /**
     * The first glyph of each table is at this code point; a character's index is its distance
     * from it.
     */
    private static final int FIRST_ASCII = 0x20;
    private static final int FIRST_CYRILLIC = 0x400;

    /**
     * Asset names of the ITEM_PIC pictures, indexed by Config.PIC_INDEX_*; the dividers (0, 1) are
     * drawn, not loaded.
     */
    private static final String[] PICTURES = { null, null, "call", "incall", "sms", "insms", "sunny",
            "cloudy", "mostcloudy", "rainy", "snowy", "camera", "previous", "next", "play", "stop",
            "calendar" };
    /**
     * Asset name prefixes of the word and digit picture families, indexed by item type. A family
     * shares one picture per size, so the name is the prefix followed by the size.
     */
    private static final String[] FAMILIES = { null, null, null, null, "digit", "month", "week" };

    /**
     * Written by the constructor and read by load; because it is static, the latest Pics2 created
     * supplies every later load.
     */
    private static AssetManager assets;
    private static String language;
    /**
     * Keyed by asset name; it is only read and written inside the synchronized load.
     */
    private static final Map<String, Canvas> loaded = new HashMap<String, Canvas>();

    /**
     * The small dot; Canvas.drawText keeps room for three of them on a shortened last line.
     */
    public static Pic dot = glyph(Config.SIZE_SMALL, '.');

    public Pics2(AssetManager assetManager) {
        assets = assetManager;
    }

    /**
     * Records the phone's language; the placeholder pictures are the same in every language.
     */
    public static void setSYSLanguage(String lan) {
        language = lan;
    }

    /**
     * type is a Config.ITEM_* value. For ITEM_PIC, index is a Config.PIC_INDEX_* value and size is
     * ignored; index 0 gives a DividerHalfWidth and 1 a DividerHalfHeight. For the families
     * (ITEM_PIC_DIGIT, ITEM_PIC_MONTH, ITEM_PIC_WEEK) size picks the picture and index the word.
     */
    public static Pic generateFixedPic(int type, int size, int index) {
        if (type == Config.ITEM_PIC && index == Config.PIC_INDEX_DIVIDER_X) {
            return new DividerHalfWidth();
        }
        if (type == Config.ITEM_PIC && index == Config.PIC_INDEX_DIVIDER_Y) {
            return new DividerHalfHeight();
        }
        // A family name is the prefix followed by the size number, e.g. "digit" and size 2 give
        // "digit2".
        String name = (type == Config.ITEM_PIC) ? PICTURES[index] : FAMILIES[type] + size;
        return new Picture(name, load(name));
    }

    /**
     * Draws text into canvas from its top left, wrapping at its right edge, and records in
     * canvas.setTextIndex how many characters were drawn. Drawing stops at the first character
     * that no longer fits; with forceshort, three dots then close the last line.
     */
    public static Pic generateStringPic(int size, String text, Canvas canvas, boolean forceshort) {
        // The space glyph is as tall as its font, so this passes the line height before any glyph
        // is drawn.
        canvas.resetTextCoordinate(glyph(size, ' ').getCanvas().getHeight());
        int drawn = 0;
        // drawText returning false ends the loop, so drawn counts the characters that fit, and the
        // characters after it are never tried.
        while (drawn < text.length()
                && canvas.drawText(glyph(size, text.charAt(drawn)).getCanvas(), forceshort, false)) {
            drawn++;
        }
        // Dots are added only when the text was cut; they pass true as the last argument, unlike
        // the glyphs.
        if (forceshort && drawn < text.length()) {
            for (int i = 0; i < 3; i++) {
                canvas.drawText(dot.getCanvas(), true, true);
            }
        }
        canvas.setTextIndex(drawn);
        return new Picture(text, canvas);
    }

    /**
     * One character as a canvas as wide as its inked columns (a blank glyph a quarter of the
     * height) and as tall as its font.
     */
    private static Pic glyph(int size, char c) {
        boolean big = (size == Config.SIZE_BIG);
        int height = big ? Acs20.FONT_HEIGHT : Acs10.FONT_HEIGHT;
        int rowBytes = big ? Acs20.FONT_WIDTH : Acs10.FONT_WIDTH;
        int[] ascii = big ? Acs20.asc20 : Acs10.asc10;
        int[] cyrillic = big ? Russ2004.russ20 : Russ11.russ11;
        // Ints per glyph: each row takes rowBytes entries, each entry one byte covering 8 columns.
        int glyphSize = height * rowBytes;
        int[] table;
        int index;
        // The index must be below the table's glyph count; otherwise the next test or box is used.
        // For example, 'A' (0x41) has index 0x41 - 0x20 = 33.
        if (c >= FIRST_ASCII && c - FIRST_ASCII < ascii.length / glyphSize) {
            table = ascii;
            index = c - FIRST_ASCII;
        } else if (c >= FIRST_CYRILLIC && c - FIRST_CYRILLIC < cyrillic.length / glyphSize) {
            table = cyrillic;
            index = c - FIRST_CYRILLIC;
        } else {
            return new Picture(String.valueOf(c), box(height));
        }
        int base = index * glyphSize;
        // left starts past the last column and right before the first, so any inked pixel moves
        // both; if right stays -1, the glyph has no ink.
        int left = rowBytes * 8;
        int right = -1;
        for (int r = 0; r < height; r++) {
            for (int x = 0; x < rowBytes * 8; x++) {
                if (inked(table, base + r * rowBytes, x)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        if (right < 0) {
            // A glyph with no ink keeps the full height; in a 16-row font it is 16 / 4 = 4 columns
            // wide.
            return new Picture(String.valueOf(c), new Canvas(Canvas.TYPE_PIXELS, 0, 0, height / 4, height));
        }
        // Crops to the inked columns: ink in columns 2 to 6 gives width 5, copied from column left
        // onward.
        int width = right - left + 1;
        byte[] pixels = new byte[width * height];
        for (int r = 0; r < height; r++) {
            for (int x = 0; x < width; x++) {
                pixels[r * width + x] = (byte) (inked(table, base + r * rowBytes, left + x) ? 1 : 0);
            }
        }
        return new Picture(String.valueOf(c), new Canvas(Canvas.TYPE_PIXELS, 0, 0, width, height, pixels));
    }

    /** Column x of a glyph row starting at table[row]: the row's bytes hold 8 columns each, high bit first. */
    private static boolean inked(int[] table, int row, int x) {
        // Column 10 reads the row's second byte (10 / 8 = 1) at bit 7 - 10 % 8 = 5.
        return ((table[row + x / 8] >> (7 - x % 8)) & 1) != 0;
    }

    /** The glyph of a character no font holds: an empty box half as wide as the font is high. */
    private static Canvas box(int height) {
        int width = height / 2;
        Canvas canvas = new Canvas(Canvas.TYPE_PIXELS, 0, 0, width, height);
        byte[] pixels = canvas.getStream();
        // For a 16-row font the box is 8 wide, its top edge on row 2 and its bottom on row 16 * 3
        // / 4 - 1 = 11; the rows outside stay blank.
        int top = height / 8;
        int bottom = height * 3 / 4 - 1;
        for (int r = top; r <= bottom; r++) {
            for (int x = 0; x < width; x++) {
                if (r == top || r == bottom || x == 0 || x == width - 1) {
                    pixels[r * width + x] = 1;
                }
            }
        }
        return canvas;
    }

    /**
     * Reads assets/pics/NAME.pbm once: a plain (P1) portable bitmap, 1 for a lit pixel.
     */
    private static synchronized Canvas load(String name) {
        // synchronized, so two threads asking for the same name read the file once and share the
        // resulting Canvas.
        Canvas canvas = loaded.get(name);
        if (canvas != null) {
            return canvas;
        }
        byte[] file;
        try {
            file = Utils.readAll(assets.open("pics/" + name + ".pbm"));
        } catch (IOException e) {
            // A missing asset becomes an unchecked error rather than a blank picture.
            throw new IllegalStateException("no picture " + name, e);
        }
        int[] pos = { 0 };
        // The magic token is read and skipped; the next two tokens are the width and then the
        // height.
        token(file, pos); // P1
        int width = Integer.parseInt(token(file, pos));
        int height = Integer.parseInt(token(file, pos));
        byte[] pixels = new byte[width * height];
        // pos[0] advances on every byte, and only '0' or '1' bytes fill pixels, in row order, so
        // the white space after the header and between digits is passed over; the loop stops after
        // width * height pixels.
        for (int i = 0; i < pixels.length; pos[0]++) {
            if (file[pos[0]] == '0' || file[pos[0]] == '1') {
                pixels[i++] = (byte) (file[pos[0]] - '0');
            }
        }
        canvas = new Canvas(Canvas.TYPE_PIXELS, 0, 0, width, height, pixels);
        loaded.put(name, canvas);
        return canvas;
    }

    /** The next header token of a PBM file, skipping white space and # comments. */
    private static String token(byte[] file, int[] pos) {
        while (Character.isWhitespace(file[pos[0]]) || file[pos[0]] == '#') {
            // A '#' skips to the end of its line; the increment below then steps past the newline.
            if (file[pos[0]] == '#') {
                while (file[pos[0]] != '\n') {
                    pos[0]++;
                }
            }
            pos[0]++;
        }
        int start = pos[0];
        // Stops on the white space after the token, which the next call skips.
        while (!Character.isWhitespace(file[pos[0]])) {
            pos[0]++;
        }
        return new String(file, start, pos[0] - start);
    }

    private static class Picture extends Pic {
        Picture(String description, Canvas canvas) {
            this.description = description;
            this.canvas = canvas;
        }
    }

    /** A plain line half the screen wide; Screen draws it twice to span the width. */
    public static class DividerHalfWidth extends Pic {
        public DividerHalfWidth() {
            description = "divider x";
            canvas = new Canvas(Canvas.TYPE_PIXELS, 0, 0, Config.LCD_WIDTH / 2, 1);
            // Lights every pixel, making a solid line one pixel thick.
            Arrays.fill(canvas.getStream(), (byte) 1);
        }
    }

    /** A plain line half the screen high; Screen draws it twice to span the height. */
    public static class DividerHalfHeight extends Pic {
        public DividerHalfHeight() {
            description = "divider y";
            canvas = new Canvas(Canvas.TYPE_PIXELS, 0, 0, 1, Config.LCD_HEIGHT / 2);
            Arrays.fill(canvas.getStream(), (byte) 1);
        }
    }
}
