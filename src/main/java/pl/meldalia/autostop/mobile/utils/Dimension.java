package pl.meldalia.autostop.mobile.utils;

/**
 * A width and height pair in pixels, such as a camera picture size. Nothing reads the size that
 * CameraUtils makes, so neither value is kept.
 */
public class Dimension {

    public Dimension(int width, int height) {
    }
}
