/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder of the JPEG codec API that the JDK no
 * longer ships; only what com.dordarex.dicom.service.IconFactory uses.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Writes an image as a JFIF stream; made by {@link JPEGCodec#createJPEGEncoder}.
 */
public interface JPEGImageEncoder {

    void encode(BufferedImage bi) throws IOException, ImageFormatException;

    void encode(BufferedImage bi, JPEGEncodeParam param) throws IOException, ImageFormatException;
}
