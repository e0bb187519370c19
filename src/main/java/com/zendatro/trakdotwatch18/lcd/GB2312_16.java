/*
 * Glyph size constants for 16-row fonts; FONT_SIZE is 2 * 16 = 32.
 */
package com.zendatro.trakdotwatch18.lcd;

public class GB2312_16 {
        protected static final int FONT_HEIGHT = 16;
        protected static final int FONT_WIDTH = 2;
        protected static final int FONT_SIZE = (FONT_WIDTH * FONT_HEIGHT);
}
