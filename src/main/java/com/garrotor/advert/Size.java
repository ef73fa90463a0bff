package com.garrotor.advert;

/**
 * Provides width and height of an immutable object
 */
public class Size
{

    /**
     * Final fields fix the size at construction. No range check is made, so zero or negative
     * values are kept as given.
     */
    protected final int width;
    protected final int height;

    /**
     * Initializes an instance of this class with given size
     *
     * @param width width
     * @param height height
     */
    public Size( int width, int height )
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns width
     *
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns height
     * @return height
     */
    public int getHeight() {
        return height;
    }
}
