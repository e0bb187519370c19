/*
 * Places a Pic at a given position by building a new Canvas with the Pic canvas's type, size and
 * pixel array, so both share the same pixels. With a null Pic the canvas stays null: getCanvas and
 * getDescription return null, and setX, setY, getWidth and getHeight throw NullPointerException.
 */
package com.zendatro.trakdotwatch18.lcd;

public class Item {

    private String description;
    private Canvas canvas = null;

    public Item(int x, int y, Pic pic) {
        if (pic != null) {
            this.description = pic.description;
            this.canvas = new Canvas(pic.getCanvas().getType(), x, y, pic.getCanvas().getWidth(),
                    pic.getCanvas().getHeight(), pic.getCanvas().getStream());
        }
    }

    public void setX(int x) {
        this.canvas.setX(x);
    }

    public void setY(int y) {
        this.canvas.setY(y);
    }

    public int getWidth() {
        return this.canvas.getWidth();
    }

    public int getHeight() {
        return this.canvas.getHeight();
    }

    public String getDescription() {
        return this.description;
    }

    public Canvas getCanvas() {
        return this.canvas;
    }
}
