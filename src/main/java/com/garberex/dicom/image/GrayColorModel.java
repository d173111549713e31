/*
 * Maps integer gray pixel values in the range min..max to opaque gray ARGB colors through a lookup
 * table indexed by value minus min. Each constructor stores the range and builds a linear ramp
 * onto 0..255. setWindowLevel later overwrites that table in place, so getRGB and the channel
 * getters reflect the last window applied. The channel getters all return the low byte, because
 * every entry carries the same value in red, green and blue.
 */
package com.garberex.dicom.image;

import java.awt.image.ColorModel;

public class GrayColorModel 
    extends ColorModel
{
    private int max = 0;
    private int min = 0;
    
    /**
     * The WL - table
     */
    private int lookup[];

    /**
     * The WL-table is built by mapping each gray value seperately into an
     * RGB value using the range. This table initially maps the DicomImage 
     * values into 8Bit GrayLevels.
     */
     
    private void buildLookup()
    {
        // One entry per value in min..max inclusive, e.g. min 0 and max 4095 give 4096 entries.
        lookup = new int[max + 1 - min];
        
        //Automatically: 8BitIamges
        if(min == 0 && (max + 1) == 256) {
            for(int i = 0;i < 256;i++){
                lookup[i]  = 0xff000000 ;
                lookup[i] |= ((i & 0xff) << 16);   //Red
                lookup[i] |= ((i & 0xff) << 8);    //Green
                lookup[i] |= (i & 0xff);           //Blue
            }
            return;
        }
        
        //Scale the range min..max onto 0..255
        for(int i = 0, j = min;j < max + 1;j++){
            // Integer ramp: with min 0 and max 4095, j = 2048 gives 2048 * 255 / 4095 = 127;
            // Math.max keeps the divisor at least 1 when min equals max.
            int currentGray = ((j - min) * 255) / Math.max(max - min, 1);
            lookup[j - min]  = 0xff000000 ;               //Alpha
            lookup[j - min] |= ((currentGray & 0xff) << 16); //Red
            lookup[j - min] |= ((currentGray & 0xff) << 8);  //Green
            lookup[j - min] |= (currentGray & 0xff);         //Blue
        }
    }
    
    private void applyWindow(int window, int level)
    {
        for(int i = 0;i < lookup.length; i++){
            // Indices are offsets from min, so level is shifted by min as well; values below level
            // go black and values above level + window go white.
            if(i < level - min) {
                lookup[i] = 0xff000000; 	//Black
            }
            else if(i > (level - min + window)) {
                lookup[i] = 0xffffffff; 	//White
            }
            else {
                // With min 0, level 100 and window 200, index 200 gives 100 * 255 / 200 = 127 and
                // index 300 gives 255.
                int currentGray = (((i - (level - min)) * 255) / window); 
                lookup[i]  = 0xff000000;                         //Alpha
                lookup[i] |= ((currentGray & 0xff) << 16);       //Red
                lookup[i] |= ((currentGray & 0xff) << 8);        //Green
                lookup[i] |= (currentGray & 0xff);               //Blue
            }
        }
    }

    public GrayColorModel(int pixel_bits)
    {
        // The range starts at 0 and ends at the largest value for the bit count, e.g. 12 bits
        // gives max 4095.
        this(pixel_bits, (1 << pixel_bits) - 1);	//The default case!
    }

    /** Max Pixel Value has been given! */
    public GrayColorModel(int pixel_bits, int max)
    {
        super(pixel_bits);
        this.pixel_bits = pixel_bits;
        this.max = max;
        buildLookup();
    }
    
    public GrayColorModel(int pixel_bits, int min, int max)
    { 
        super(pixel_bits);
        this.pixel_bits = pixel_bits;
        this.min = min;
        this.max = max;
        buildLookup();
    }
    
    public void setWindowLevel(WL wl)
    {
        applyWindow(wl.window, wl.level);
    }
    
    //COLOR MODEL **************************************************************
    
    public int getAlpha(int pixel_value)
    {
        return 0x000000ff;
    }

    public int getRed(int pixel_value)
    {
        return lookup[pixel_value - min] & 0x000000ff;
    }

    public int getGreen(int pixel_value)
    {
        return lookup[pixel_value - min] & 0x000000ff;
    }

    public int getBlue(int pixel_value)
    {
        return lookup[pixel_value - min] & 0x000000ff;
    }
    
    public int getRGB(int pixel_value)
    {
        return lookup[pixel_value - min];
    }
    
    public int getMax()
    {
        return this.max;
    }
    
    public int getMin()
    {
        return this.min;
    }
    
}
