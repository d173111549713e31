package com.garberex.dicom.image;

import com.garberex.dicom.DicomObject;

/**
 * A <code>DicomObject</code> that holds an image; {@link ImageIO} makes
 * image producers of its frames.
 */
public class DicomImage
    extends DicomObject
{
    /**
     * Starts empty; values are added later with set, as the consumer does.
     */
    public DicomImage()
    {
    }
}
