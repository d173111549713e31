package com.garberex.dicom.image;

/**
 * Class to store a window, level -pair!
 */ 
public class WL
{
    public int window = 255;
    public int level = 0;

    /**
     * Leaves the defaults in place: window 255, level 0.
     */
    public WL() 
    { 
    }

    /**
     * Stores both values as given, with no range check.
     */
    public WL(int window, int level)
    {
        this.window = window;
        this.level = level;
    }
}
