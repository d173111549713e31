/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam of the JPEG codec API that the JDK no
 * longer ships; only what com.dordarex.dicom.service.IconFactory uses.
 */
package com.sun.image.codec.jpeg;

/**
 * Quality and JFIF density of an encoding; made by {@link JPEGCodec#getDefaultJPEGEncodeParam}.
 */
public interface JPEGEncodeParam {

    /** JFIF density unit: X and Y density give the pixel aspect ratio only. */
    int DENSITY_UNIT_ASPECT_RATIO = 0;

    /** JFIF density unit: dots per inch. */
    int DENSITY_UNIT_DOTS_INCH = 1;

    /** Quality 0 ... 1; forceBaseline is ignored, the encoding is always baseline. */
    void setQuality(float quality, boolean forceBaseline);

    void setDensityUnit(int unit);

    void setXDensity(int density);

    void setYDensity(int density);
}
