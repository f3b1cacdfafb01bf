package pl.meldalia.autostop.mobile.utils;

/**
 * A width and height pair in pixels, such as a camera picture size.
 */
public class Dimension {

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
