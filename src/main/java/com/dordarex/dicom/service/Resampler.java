/*
 * Shrinks the pixel data of a DicomObject in place to fit within given bounds and marks the object
 * as derived. resample validates its input, returns false when the image already fits, and
 * otherwise rescales all frames. setDerived then rewrites the descriptive attributes, size,
 * spacing and pixel data. Only element 63 gets a new UID; element 62 and the file meta information
 * are left unchanged.
 */
package com.dordarex.dicom.service;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.util.PixelMatrix;
import com.dordarex.dicom.util.UIDUtils;

public class Resampler {

    public static boolean resample(DicomObject dcm, int maxRows, int maxCols) 
            throws DicomException {
        // Element 1184 must hold exactly one value. A fragment list like the one IconFactory
        // writes for JPEG is rejected.
        if (maxRows <= 0 || maxCols <= 0 || dcm.getSize(1184) != 1)
            throw new IllegalArgumentException();
        PixelMatrix src = PixelMatrix.create(dcm);
        if (src.getRows() <= maxRows && src.getColumns() <= maxCols)
            return false;
        PixelMatrix.Dimension d = src.adjustRescaleDimension(maxRows, maxCols);
        setDerived(dcm, src.rescale(d.rows, d.columns, null));
        return true;
    }
            
    /**
     * Both the description text and the 1313 ratio read the old 466 and 467, so they must stay
     * ahead of the sets that overwrite those values. For example, reducing 1024x1024 to 512x512
     * gives 4.0.
     */
    private static void setDerived(DicomObject dcm, PixelMatrix dst) throws DicomException {
        dcm.set(58, "DERIVED", 0);
        dcm.set(122, "Reduced pixel resolution. Original: rows=" 
                + dcm.get(466) + ", columns=" + dcm.get(467));
        DicomObject refImage = new DicomObject();
        refImage.set(115, dcm.get(62));
        refImage.set(116, dcm.get(63));  
        dcm.set(123, refImage);
        dcm.set(63, UIDUtils.createUID());
        dcm.set(504, "01");
        // ratio of original to reduced pixel count
        dcm.set(1313, 
                new Float((float) (dcm.getI(466) * dcm.getI(467))
                / (dst.getRows() * dst.getColumns())));
        dcm.set(466, new Integer(dst.getRows()));
        dcm.set(467, new Integer(dst.getColumns()));
        setPixelAspectRatio(dcm, dst.getAspectRatio());
        setPixelSpacing(dcm, dst.getPixelSpacing());
        dcm.set(1184, dst.getPixelData());
    }
        
    private static void setPixelAspectRatio(DicomObject dcm, int[] ratio) 
            throws DicomException {
        dcm.set(473, new Integer(ratio[0]), 0);
        dcm.set(473, new Integer(ratio[1]), 1);
    }
    
    /**
     * Writes to 470 if it already holds two values, otherwise to 308. Nothing is written when
     * neither holds two values or when pxs is null.
     */
    private static void setPixelSpacing(DicomObject dcm, float[] pxs) 
            throws DicomException { 
        if (pxs != null) {
            int tag;
            if (dcm.getSize(470) == 2) {
                tag = 470;
            } else if (dcm.getSize(308) == 2) {
                tag = 308;
            } else {
                return;
            }
            dcm.set(tag, new Float(pxs[0]), 0);
            dcm.set(tag, new Float(pxs[1]), 1);
        }
    }
    
}
