/*
 * Builds the full-screen pixel image for a watch display from a chosen layout. setStyle picks the
 * layout and fills the block list with one Block per region, numbered from 0. Callers then fetch
 * blocks with getBlock and fill them through populateBlock, and getCanvas composes everything at
 * the end. getCanvas draws the blocks in list order, then the divider lines for the current layout
 * if divider is on, then a frame if border is on, so later layers are drawn after earlier ones.
 * The style and the two flags are separate state, so the flags can be toggled without rebuilding
 * the blocks.
 */
package com.zendatro.trakdotwatch18.lcd;

import com.zendatro.trakdotwatch18.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class Screen {
    private static final String TAG = "Screen";
    private boolean border = false;
    private boolean divider = false;
    /**
     * Starts at 0xFF with an empty block list. It changes only through setStyle, and getCanvas
     * reads it to choose where dividers go.
     */
    private int style = 0xFF;
    private List<Block> blocks = new ArrayList<>();

    protected void setStyle(int style) {
        this.style = style;
        // Old blocks are discarded before the new layout's blocks are added, so calling this twice
        // never piles up blocks. A style with no case is still stored but leaves the list empty.
        blocks.clear();
        switch (this.style) {
            case Config.SCREEN_I:
                blocks.add(new Block(Config.SCREEN_I, 0, null));
                break;
            case Config.SCREEN_II:
                blocks.add(new Block(Config.SCREEN_II, 0, null));
                break;
            // Each layout gets one Block per region, given the layout and a region index from 0
            // upward, with no value yet; SCREEN_IV, for example, yields four blocks indexed 0 to
            // 3.
            case Config.SCREEN_III:
                blocks.add(new Block(Config.SCREEN_III, 0, null));
                blocks.add(new Block(Config.SCREEN_III, 1, null));
                blocks.add(new Block(Config.SCREEN_III, 2, null));
                break;
            case Config.SCREEN_IV:
                blocks.add(new Block(Config.SCREEN_IV, 0, null));
                blocks.add(new Block(Config.SCREEN_IV, 1, null));
                blocks.add(new Block(Config.SCREEN_IV, 2, null));
                blocks.add(new Block(Config.SCREEN_IV, 3, null));
                break;
            case Config.SCREEN_V:
                blocks.add(new Block(Config.SCREEN_V, 0, null));
                blocks.add(new Block(Config.SCREEN_V, 1, null));
                blocks.add(new Block(Config.SCREEN_V, 2, null));
                break;
            case Config.SCREEN_VI:
                blocks.add(new Block(Config.SCREEN_VI, 0, null));
                blocks.add(new Block(Config.SCREEN_VI, 1, null));
                blocks.add(new Block(Config.SCREEN_VI, 2, null));
                break;
            case Config.SCREEN_WEATHER:
                blocks.add(new Block(Config.SCREEN_WEATHER, 0, null));
                blocks.add(new Block(Config.SCREEN_WEATHER, 1, null));
                break;
            default:
                break;
        }
    }

    protected int getStyle() {
        return style;
    }

    protected void setDivider(boolean on_off) {
        divider = on_off;
    }

    protected void setBorder(boolean on_off) {
        border = on_off;
    }

    protected boolean getDivider() {
        return divider;
    }

    protected boolean getBorder() {
        return border;
    }

    protected int getBlocksSize() {
        return blocks.size();
    }

    protected Block getBlock(int index) {
        // An index at or past the end gives null instead of throwing, and populateBlock ignores a
        // null block. A negative index still reaches List.get and throws.
        return index < blocks.size() ? blocks.get(index) : null;
    }

    /**
     * Empties the blocks but keeps the style and both flags, so a later getCanvas draws only the
     * dividers and the border.
     */
    protected void clean() {
        blocks.clear();
    }

    protected void populateBlock(Block block, int type, Object value) {
        if (null != block) {
            block.populateBlock(type, value);
        }
    }

    protected Canvas getCanvas() {
        // 96 times 128 is 12288, so the buffer holds one byte per pixel.
        Canvas screen = new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 128, new byte[12288]);
        screen.clean();
        for (int i = 0; i < blocks.size(); i++) {
            // A block that fails to draw is logged with its index and skipped, and the remaining
            // blocks still draw.
            if (!screen.drawCanvas(blocks.get(i).getCanvas()))
                Utils.Log(TAG, "fail to drawCanvas: block - " + i);
        }
        if (divider) {
            Pics2.DividerHalfWidth linex = (Pics2.DividerHalfWidth) Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_DIVIDER_X);
            Pics2.DividerHalfHeight liney = (Pics2.DividerHalfHeight) Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_DIVIDER_Y);
            Item itemx, itemy;
            // Positions are fractions of the canvas size. With a 128-pixel height, height/3 is 42
            // and height*2/3 is 85; with a 96-pixel width, width/2 is 48. Each half-width line is
            // drawn at x 0 and again at width/2 so that together they span the row.
            switch (style) {
                case Config.SCREEN_III:
                    itemx = new Item(0, screen.getHeight() / 3, linex);
                    screen.drawCanvas(itemx.getCanvas());
                    // The same Item is moved and redrawn, so the order of the setter calls decides
                    // where each copy lands.
                    itemx.setX(screen.getWidth() / 2);
                    screen.drawCanvas(itemx.getCanvas());
                    itemx.setX(0);
                    itemx.setY(screen.getHeight() * 2 / 3);
                    screen.drawCanvas(itemx.getCanvas());
                    itemx.setX(screen.getWidth() / 2);
                    screen.drawCanvas(itemx.getCanvas());
                    break;
                case Config.SCREEN_IV:
                    itemx = new Item(0, screen.getHeight() / 2, linex);
                    screen.drawCanvas(itemx.getCanvas());
                    itemx.setX(screen.getWidth() / 2);
                    screen.drawCanvas(itemx.getCanvas());
                    // The half-height vertical line is drawn from y 0 and again from height/2,
                    // which splits both halves into columns.
                    itemy = new Item(screen.getWidth() / 2, 0, liney);
                    screen.drawCanvas(itemy.getCanvas());
                    itemy.setY(screen.getHeight() / 2);
                    screen.drawCanvas(itemy.getCanvas());
                    break;
                case Config.SCREEN_V:
                    itemx = new Item(0, screen.getHeight() / 2, linex);
                    screen.drawCanvas(itemx.getCanvas());
                    itemx.setX(screen.getWidth() / 2);
                    screen.drawCanvas(itemx.getCanvas());
                    // Only one vertical piece is drawn here, starting at y 0, unlike SCREEN_IV.
                    itemy = new Item(screen.getWidth() / 2, 0, liney);
                    screen.drawCanvas(itemy.getCanvas());
                    break;
                case Config.SCREEN_VI:
                    itemx = new Item(0, screen.getHeight() / 2, linex);
                    screen.drawCanvas(itemx.getCanvas());
                    itemx.setX(screen.getWidth() / 2);
                    screen.drawCanvas(itemx.getCanvas());
                    // The single vertical piece starts at height/2 instead of 0.
                    itemy = new Item(screen.getWidth() / 2, screen.getHeight() / 2, liney);
                    screen.drawCanvas(itemy.getCanvas());
                    break;
                case Config.SCREEN_WEATHER:
                    Item item_weather = new Item(0, screen.getHeight() / 2, linex);
                    screen.drawCanvas(item_weather.getCanvas());
                    item_weather.setX(screen.getWidth() / 2);
                    screen.drawCanvas(item_weather.getCanvas());
                    break;
                default:
                    break;
            }
        }
        if (border) {
            // The frame uses freshly constructed pictures instead of generateFixedPic, and it is
            // drawn whether or not the dividers were.
            Pics2.DividerHalfWidth linex = new Pics2.DividerHalfWidth();
            Pics2.DividerHalfHeight liney = new Pics2.DividerHalfHeight();
            Item itemx = new Item(0, 0, linex);
            screen.drawCanvas(itemx.getCanvas());
            itemx.setX(screen.getWidth() / 2);
            screen.drawCanvas(itemx.getCanvas());
            // Each edge is made of two half-length pieces. Because the Item keeps its position
            // between draws, the horizontal pieces go top-left, top-right, bottom-right,
            // bottom-left, with the bottom edge at y height-2.
            itemx.setY(screen.getHeight() - 2);
            screen.drawCanvas(itemx.getCanvas());
            itemx.setX(0);
            screen.drawCanvas(itemx.getCanvas());
            // The vertical pieces go left-top and left-bottom, then right-bottom and right-top at
            // x width-1.
            Item itemy = new Item(0, 0, liney);
            screen.drawCanvas(itemy.getCanvas());
            itemy.setY(screen.getHeight() / 2);
            screen.drawCanvas(itemy.getCanvas());
            itemy.setX(screen.getWidth() - 1);
            screen.drawCanvas(itemy.getCanvas());
            itemy.setY(0);
            screen.drawCanvas(itemy.getCanvas());
        }
        return screen;
    }
}
