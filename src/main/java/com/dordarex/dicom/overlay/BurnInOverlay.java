/*
 * Burns overlay bit planes into a data set's pixel data. setDicomObject reads the image
 * attributes, rejects layouts it cannot handle, and precomputes the byte layout and the pixel
 * value to draw, all held in fields. burnIn then reads one overlay group through Overlay, writes
 * that value into every covered pixel, and removes the group from the data set. burnInAll finds
 * the overlay groups and burns each in turn with one shared instance.
 */
package com.dordarex.dicom.overlay;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.util.EnumPMI;

// *****************************************************************************
// BurnInOverlay class
// *****************************************************************************

public class BurnInOverlay {
    //-------------------------------------------------------------------------
    // Private attributes
    //-------------------------------------------------------------------------
    private DicomObject _dcmObj;
    private int _rows;
    private int _columns;
    private int _pixelRepresentation;
    private int _planarConfiguration;
    private int _pmi;
    private int _samplesPerPixel;
    private int _sampleGap;
    private int _bitsAllocated;
    private int _bitsStored;
    private int _highBit;
    private byte[] _pixeldata;
    /**
     * The byte layout fields and the two white bytes below are computed once in setDicomObject and
     * reused for every pixel burnIn writes.
     */
    private int _bytesAllocated;
    private int _bandOffset;
    private int _bytesPerCell;
    private byte _whiteLoByte;
    private byte _whiteHiByte;


    // *****************************************************************************
    // Public static methods
    // *****************************************************************************
    /**
     *  burn-in all overlays in DICOM object
     *
     * @param  dcmobj             the source
     * @exception  DicomException will be thrown of dcmobj.cannot be burn-in
     */
    public static void burnInAll(DicomObject dcmobj) throws DicomException {
        int[] grlist = Overlay.listOverlayGroups(dcmobj);
        // Returning early means a data set without overlays is never validated, so an unsupported
        // image with no overlays raises no DicomException.
        if (grlist.length == 0) {
            return;
        }

        BurnInOverlay burnin = new BurnInOverlay(dcmobj);
        for (int i = 0; i < grlist.length; ++i) {
            burnin.burnIn(grlist[i]);
        }
    }

    // *****************************************************************************
    // Constructors
    // *****************************************************************************
    /**
     *  Constructor for the BurnInOverlay object
     *
     * @param  dcmobj             the underlying DICOM data set.
     * @exception  DicomException will be thrown of dcmobj.cannot be burn-in
     */
    public BurnInOverlay(DicomObject dcmobj) throws DicomException {
        // Any validation failure in setDicomObject escapes from the constructor, so no instance
        // exists for a rejected data set.
        setDicomObject(dcmobj);
    }


    // *****************************************************************************
    // Getters and setters
    // *****************************************************************************
    /**
     *  Gets the dicomObject attribute of the BurnInOverlay object
     *
     * @return    The dicomObject value
     */
    public DicomObject getDicomObject() {
        return _dcmObj;
    }


    /**
     *  Sets the dicomObject attribute of the BurnInOverlay object
     *
     * @param  dcmobj the new dicomObject value
     * @exception  DicomException will be thrown of dcmobj.cannot be burn-in
     */
    public void setDicomObject(DicomObject dcmobj) throws DicomException {
        // The object is stored before any check, so a failed call leaves this instance holding the
        // new object with only some fields updated.
        _dcmObj = dcmobj;
        _rows = dcmobj.getI(466);
        _columns = dcmobj.getI(467);
        _pixelRepresentation = dcmobj.getI(478);
        _pmi = EnumPMI.getConstant(dcmobj.getS(462));
        _samplesPerPixel = dcmobj.getI(461);
        // With a single sample the planar configuration is not read and is taken as 0.
        _planarConfiguration =
                (_samplesPerPixel > 1) ? dcmobj.getI(463) : 0;
        _bitsAllocated = dcmobj.getI(475);
        _bitsStored = dcmobj.getI(476);
        _highBit = dcmobj.getI(477);
        _pixeldata = (byte[]) dcmobj.get(1184);

        if (_samplesPerPixel != EnumPMI.SAMPLES[_pmi]) {
            throw new DicomException(
                    "Samples Per Pixel does not match Photometric Interpretion");
        }
        if (_pmi != 0
                && _pmi != 1
                && _pmi != 3) {
            throw new DicomException(
                    "Photometric Interpretion not support by current version of "
                    + "BurnInOverlay");
        }
        if (_bitsAllocated != 8 && _bitsAllocated != 16) {
            throw new DicomException(
                    _bitsAllocated + "bits allocated not support by current version of "
                    + "BurnInOverlay");
        }

        _bytesAllocated = _bitsAllocated / 8;
        // With planar configuration 0, 3 samples and 8 bits: bandSize 1, _bandOffset 1,
        // _bytesPerCell 3. With planar configuration 1, 3 samples, 16 bits and a 2 by 2 image:
        // bandSize 4, _bandOffset 8, _bytesPerCell 2.
        int bandSize = (_planarConfiguration == 0) ? 1 : _rows * _columns;
        _bandOffset = bandSize * _bytesAllocated;
        int bandsPerCell = (_planarConfiguration == 0) ? _samplesPerPixel : 1;
        _bytesPerCell = bandsPerCell * _bytesAllocated;
        int mask = (1 << _bitsStored) - 1;
        int sign = 0;
        // For 12 stored bits, unsigned gives mask 4095. Signed gives sign -2048 and mask 2047.
        if (_pixelRepresentation != 0) {
            sign = -(mask >> 1) - 1;
            mask >>= 1;
        }
        // for photometric interpretation 0 the minimum value is drawn, otherwise the maximum
        int white = ((_pmi == 0) ? sign : mask)
                << (_highBit + 1 - _bitsStored);
        // Example: 12 bits stored, high bit 15, unsigned: 4095 shifted left by 4 is 65520, giving
        // low byte 240 and high byte 255. The low byte is written first.
        _whiteLoByte = (byte) white;
        _whiteHiByte = (byte) (white >> 8);
    }


    // *****************************************************************************
    // Operations
    // *****************************************************************************
    /**
     *  burn-in overlay with given overlay group
     *
     * @param  grnr                the number of the overlay group
     * @exception  DicomException will be thrown of overlay cannot be burn-in
     */
    public void burnIn(int grnr) throws DicomException {
        Overlay ovl = new Overlay(_dcmObj, grnr);
        // The overlay origin is 1-based. Subtracting 1 makes it a 0-based image position.
        int orgRow = ovl.getOriginRow() - 1;
        int orgColumn = ovl.getOriginColumn() - 1;
        int rows = ovl.getRows();
        int columns = ovl.getColumns();
        for (int i = 0; i < rows; i++) {
            int row = orgRow + i;
            // Overlay rows and columns that fall outside the image are skipped, so an overlay
            // larger than the image or partly off it is clipped.
            if (row < 0 || row >= _rows) {
                continue;
            }
            for (int j = 0; j < columns; j++) {
                int col = orgColumn + j;
                if (col < 0 || col >= _columns) {
                    continue;
                }
                if (ovl.isOverlayAt(i, j)) {
                    // Example: row 1, column 2, 4 columns, 3 bytes per cell, band offset 1, 8
                    // bits: start 18, end 18 + 2 + 1 = 21. Bytes 18 to 20 are written. A pixel
                    // whose byte range lies past the array is skipped.
                    long start = ((long) row * _columns + col) * _bytesPerCell;
                    long end = start + (long) (_samplesPerPixel - 1) * _bandOffset
                            + _bytesAllocated;
                    if (start < 0 || end > _pixeldata.length) {
                        continue;
                    }
                    int index = (int) start;
                    for (int k = 0; k < _samplesPerPixel; k++, index += _bandOffset) {
                        _pixeldata[index] = _whiteLoByte;
                        if (_bytesAllocated == 2) {
                            _pixeldata[index + 1] = _whiteHiByte;
                        }
                    }
                }
            }
        }
        // The group is removed only after every covered pixel is drawn.
        _dcmObj.removeGroup(grnr);
    }

}
