/*
 * Collects the pixels delivered by an image producer into packed RGB ints. When the image
 * completes, it writes them into imageIO.source as 8-bit interleaved RGB pixel data, together with
 * matching image attributes. setDimensions must come before setPixels, because it allocates the
 * array. imageComplete always sets ready and notifies on the imageIO object, so a thread waiting
 * there resumes even after a failure.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

/**
 * Receives the pixels of an image producer and stores them in the source
 * of the {@link ImageIO} as an 8 bit RGB image.
 */
class DICOMImageConsumer
    implements ImageConsumer
{
    ImageIO imageIO;
    boolean ready = false;
    int     width,
            height;
    int[]   rgb;

    DICOMImageConsumer(ImageIO imageIO)
    {
        this.imageIO = imageIO;
    }

    public void setDimensions(int width, int height)
    {
        this.width = width;
        this.height = height;
        // Each call allocates a new array, so pixels delivered before a later setDimensions are
        // lost.
        rgb = new int[width * height];
    }

    public void setProperties(Hashtable props)
    {
    }

    public void setColorModel(ColorModel model)
    {
    }

    public void setHints(int hintflags)
    {
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          byte[] pixels, int off, int scansize)
    {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // The colour model of each call converts the palette index or pixel value into
                // default ARGB. Masking turns the signed byte into an index from 0 to 255.
                rgb[(y + j) * width + x + i] = 
                    model.getRGB(pixels[off + j * scansize + i] & 0xff);
            }
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          int[] pixels, int off, int scansize)
    {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                rgb[(y + j) * width + x + i] = 
                    model.getRGB(pixels[off + j * scansize + i]);
            }
        }
    }

    public void imageComplete(int status)
    {
        // On error, on abort, or before any dimensions are set, the source is left unchanged, but
        // waiters are still woken.
        if (status != IMAGEERROR && status != IMAGEABORTED && rgb != null) {
            byte[] data = new byte[3 * rgb.length];
            for (int i = 0; i < rgb.length; i++) {
                // Alpha is dropped, and each pixel becomes three bytes in red, green, blue order.
                data[3 * i] = (byte) (rgb[i] >> 16);
                data[3 * i + 1] = (byte) (rgb[i] >> 8);
                data[3 * i + 2] = (byte) rgb[i];
            }
            try {
                DicomImage source = imageIO.source;
                // The attributes describe the new layout: 3 samples (461), RGB (462), interleaved
                // (463), height and width (466, 467) and 8 bits allocated (475). The pixel data is
                // set last.
                source.set(461, new Integer(3));
                source.set(462, "RGB");
                source.set(463, new Integer(0));
                source.set(466, new Integer(height));
                source.set(467, new Integer(width));
                source.set(475, new Integer(8));
                source.set(476, new Integer(8));
                source.set(477, new Integer(7));
                source.set(478, new Integer(0));
                source.set(1184, data);
            }
            catch (DicomException de) {
                // A failed set is only printed when debugging. ready is still set below.
                if (Debug.DEBUG > 0) {
                    de.printStackTrace();
                }
            }
        }
        // ready is set before the notify, so a waiter that checks it after waking under imageIO's
        // monitor sees true.
        ready = true;
        synchronized (imageIO) {
            imageIO.notifyAll();
        }
    }
}
