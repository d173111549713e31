/*
 * Stand-in for com.sun.image.codec.jpeg.ImageFormatException of the JPEG codec API that the JDK
 * no longer ships; only what com.dordarex.dicom.service.IconFactory uses.
 */
package com.sun.image.codec.jpeg;

/**
 * Thrown when an image cannot be encoded.
 */
public class ImageFormatException extends RuntimeException {

    public ImageFormatException(String s) {
        super(s);
    }
}
